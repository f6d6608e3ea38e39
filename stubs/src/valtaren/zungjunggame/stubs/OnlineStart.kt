// STAND-IN: starts the stand-in game server and sign-in of stubs/ with the real desktop game. Test sources only.
package valtaren.zungjunggame.stubs

import valtaren.zungjunggame.desktop.DesktopLauncher
import valtaren.zungjunggame.platform.GoogleAuthProvider

/**
 * Starts [StandInServer] on localhost (port from the first argument or -Dzj.standInPort; a free
 * port otherwise), installs [StandInGoogleAuthProvider] as the platform's Google sign-in, then runs
 * the real desktop launcher with the API base URL pointing at the stand-in.
 */
object OnlineStart {
    @JvmStatic
    fun main(args: Array<String>) {
        val port = args.firstOrNull()?.toIntOrNull() ?: System.getProperty("zj.standInPort")?.toIntOrNull() ?: 0
        val server = StandInServer()
        val bound = server.start(port)
        println("Stand-in game server on http://127.0.0.1:$bound")
        GoogleAuthProvider.factory = { StandInGoogleAuthProvider() }
        try {
            System.setProperty(DesktopLauncher.API_BASE_URL_PROPERTY, "http://127.0.0.1:$bound")
            val rest = if (args.firstOrNull()?.toIntOrNull() != null) args.drop(1) else args.toList()
            DesktopLauncher.main(rest.toTypedArray())
        } finally {
            // The window has closed (or never opened); the server's threads would keep the JVM alive.
            server.stop()
        }
    }
}
