/*
 * Starts the libGDX game on Android and connects platform services before the game object is
 * created. onCreate resets a boot log file and installs a crash handler that records the latest
 * crash before passing it on to the previous handler. It holds the system splash until
 * ColdStartGate reports content ready and registers factories and providers for GPU contexts,
 * sockets, sign-in, text prompts, secret storage, languages and time zone. It then resolves the
 * API base URL, initializes Main, and applies window chrome and safe-area insets. bootLog stamps
 * each step with the time since class load, and the nested graphics class reports surface
 * re-creation to the shared AndroidGpuContexts.
 */
package valtaren.zungjunggame.android;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.core.splashscreen.SplashScreen;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidGraphics;

import valtaren.zungjunggame.BuildConfig;
import valtaren.zungjunggame.Main;
import valtaren.zungjunggame.platform.AndroidGpuContexts;
import valtaren.zungjunggame.platform.ColdStartGate;
import valtaren.zungjunggame.platform.SafeArea;

public class AndroidLauncher extends AndroidApplication {
    private static final String TAG = "ZJLauncher";

    /**
     * Lets installWindowChrome, which runs again on every focus gain, write its policy line to the
     * boot log only once per activity instance.
     */
    private boolean loggedChromePolicy;

    /** Logcat tag for boot-step lines; the same lines go to {@code zj_boot_android.log} in {@code filesDir}. */
    private static final String BOOT_TAG = "ZjBoot";

    /** Process-ish wall clock anchor for boot-step timings. */
    private static final long PROCESS_T0_MS = System.currentTimeMillis();

    /**
     * Read on each call of the GpuContextPolicy factory, because the lambda captures this activity
     * rather than the value, and handed to LossReportingGraphics by createGraphics.
     */
    private AndroidGpuContexts gpuContexts;

    /**
     * Writes to logcat first, then appends the line plus a newline to the boot log; a null
     * filesDir or any file error skips only the file write. Example: a step reached 250 ms after
     * the class loaded is written as "android +250ms step".
     */
    private void bootLog(String step) {
        long dt = System.currentTimeMillis() - PROCESS_T0_MS;
        String msg = "android +" + dt + "ms " + step;
        android.util.Log.i(BOOT_TAG, msg);
        try {
            java.io.File dir = getFilesDir();
            if (dir == null) {
                return;
            }
            java.io.File out = new java.io.File(dir, "zj_boot_android.log");
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(out, true)) {
                fos.write((msg + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
        } catch (Throwable ignored) {
            /* logcat still receives the line */
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Opening with append=false truncates the previous run's log, so the file holds one cold
        // start whose header carries the time anchor; later bootLog calls append to it.
        try {
            java.io.File dir = getFilesDir();
            if (dir != null) {
                java.io.File out = new java.io.File(dir, "zj_boot_android.log");
                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(out, false)) {
                    String hdr = "--- android cold start " + PROCESS_T0_MS + " ---\n";
                    fos.write(hdr.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }
            }
        } catch (Throwable ignored) {
        }
        bootLog("onCreate:enter savedInstance=" + (savedInstanceState != null)
                + " sdk=" + Build.VERSION.SDK_INT);

        // The old handler is captured before it is replaced, so it still receives every crash
        // after the crash file has been written.
        Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        final java.io.File crashFile = new java.io.File(getFilesDir(), "last-crash.txt");
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                java.io.StringWriter sw = new java.io.StringWriter();
                error.printStackTrace(new java.io.PrintWriter(sw));
                String body = "thread=" + thread.getName() + "\n" + sw;
                // append=false keeps only the most recent crash in the file.
                try (java.io.FileOutputStream out = new java.io.FileOutputStream(crashFile, false)) {
                    out.write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }
                android.util.Log.e(TAG, body, error);
            } catch (Throwable ignored) {
            }
            // Runs even when writing the file failed, because that write has its own try block.
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, error);
            }
        });
        // Keep the system splash up until ColdStartGate reports the content as ready.
        ColdStartGate.reset();
        // The keep-on-screen predicate runs on every draw pass; log only once, on the ready transition.
        final boolean[] loggedSplashExit = {false};
        // The splash is installed before super.onCreate, the order the androidx splash API
        // expects.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        splashScreen.setKeepOnScreenCondition(() -> {
            boolean ready = ColdStartGate.isContentReady();
            // The one-element array is the mutable flag the lambda can change; returning true
            // below keeps the splash visible.
            if (ready && !loggedSplashExit[0]) {
                loggedSplashExit[0] = true;
                bootLog("splash:release contentReady=true");
            }
            return !ready;
        });
        bootLog("onCreate:SplashScreen installed keepUntil=ColdStartGate");
        super.onCreate(savedInstanceState);

        // Created after super.onCreate and before initialize(Main), so the field is set before the
        // game object exists.
        gpuContexts = new AndroidGpuContexts();
        valtaren.zungjunggame.platform.GpuContextPolicy.Companion.setFactory(() -> gpuContexts);
        valtaren.zungjunggame.platform.WebSocketClient.Companion
                .setFactory(AndroidWebSocketClient::new);
        // These factories capture this activity, so each provider they build is bound to this
        // activity instance.
        valtaren.zungjunggame.platform.GoogleAuthProvider.Companion
                .setFactory(() -> new AndroidGoogleAuthProvider(this));
        valtaren.zungjunggame.platform.OverlayTextPrompt.Companion
                .setFactory(() -> new AndroidOverlayTextPrompt(this));
        // Built once; the provider below returns this same instance on every call.
        final AndroidKeystoreSecretBox secretBox =
            AndroidKeystoreSecretBox.create();
        valtaren.zungjunggame.state.PlatformSecretBox.INSTANCE.setProvider(() -> secretBox);
        // Platform language tags, taken from the device configuration.
        final java.util.List<String> languageTags =
            AndroidSystemLanguages.preferredTags(getResources().getConfiguration());
        // The tags are a snapshot taken when onCreate runs; the provider keeps returning them even
        // if the device language changes later.
        valtaren.zungjunggame.i18n.PlatformLanguages.INSTANCE.setProvider(() -> languageTags);
        // Device IANA zone id and UTC offset in minutes; the offset is computed at call time.
        valtaren.zungjunggame.platform.PlatformTimeZone.INSTANCE.setProvider(
            () -> java.time.ZoneId.systemDefault().getId());
        // Converts the zone offset at the given instant to whole minutes. Example: an offset of
        // +5:30 gives 19800 seconds, and 19800 / 60 = 330; a null millis throws inside the try and
        // also yields null.
        valtaren.zungjunggame.platform.PlatformTimeZone.INSTANCE.setOffsetProvider(millis -> {
            try {
                return java.time.ZoneId.systemDefault().getRules()
                    .getOffset(java.time.Instant.ofEpochMilli(millis.longValue()))
                    .getTotalSeconds() / 60;
            } catch (Throwable ignored) {
                return null;  // unknown offset
            }
        });
        applyApiBaseUrl();
        bootLog("onCreate:after super api=" + valtaren.zungjunggame.net.ApiConfig.INSTANCE.getBaseUrl());

        AndroidApplicationConfiguration configuration = new AndroidApplicationConfiguration();
        // Window chrome is handled by installWindowChrome() instead of libGDX immersive mode.
        configuration.useImmersiveMode = false;
        // Asks libGDX to keep the screen awake while the game runs.
        configuration.useWakelock = true;

        bootLog("onCreate:initialize(Main) begin");
        initialize(new Main(), configuration);
        bootLog("onCreate:initialize(Main) returned (GL create/render may still be pending)");
        // Runs after initialize because installSafeAreaInsets reads the graphics view that
        // initialize creates.
        installWindowChrome();
        installSafeAreaInsets();
        bootLog("onCreate:exit");
    }

    // libGDX 1.13.1's AndroidApplication builds its AndroidGraphics itself and has no such hook,
    // so nothing calls this yet: surface re-creation is not reported to gpuContexts.
    protected AndroidGraphics createGraphics(AndroidApplicationConfiguration config) {
        // Uses the configured resolution strategy, or FillResolutionStrategy when none is set.
        com.badlogic.gdx.backends.android.surfaceview.ResolutionStrategy res =
                config.resolutionStrategy != null
                        ? config.resolutionStrategy
                        : new com.badlogic.gdx.backends.android.surfaceview.FillResolutionStrategy();
        return new LossReportingGraphics(this, config, res, gpuContexts);
    }

    /**
     * Uses the build's API origin when {@code ApiConfig} accepts it; otherwise applies an
     * optional {@code filesDir/dev-api-url.txt} override. A missing file keeps the current URL.
     */
    private void applyApiBaseUrl() {
        // When the build's origin is accepted, the dev file is never read.
        if (valtaren.zungjunggame.net.ApiConfig.INSTANCE.bakeBaseUrl(BuildConfig.API_BASE_URL)) {
            bootLog("api-base-url: baked " + valtaren.zungjunggame.net.ApiConfig.INSTANCE.getBaseUrl());
            return;
        }
        try {
            java.io.File dir = getFilesDir();
            if (dir == null) return;
            java.io.File file = new java.io.File(dir, "dev-api-url.txt");
            if (!file.isFile()) {
                bootLog("dev-api-url: missing, using " + valtaren.zungjunggame.net.ApiConfig.INSTANCE.getBaseUrl());
                return;
            }
            String content;
            try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
                // The buffer is sized to the file's length; Math.max maps a -1 end-of-stream
                // result to zero bytes, so content becomes empty instead of the String constructor
                // throwing.
                byte[] buf = new byte[(int) file.length()];
                int n = in.read(buf);
                content = new String(buf, 0, Math.max(n, 0), java.nio.charset.StandardCharsets.UTF_8);
            }
            // Passes the file text together with this device's LAN address, which is null when
            // none is found.
            valtaren.zungjunggame.net.ApiConfig.INSTANCE.applyDevUrlFile(content, localLanIpv4());
            bootLog("dev-api-url: applied " + valtaren.zungjunggame.net.ApiConfig.INSTANCE.getBaseUrl());
        } catch (Throwable t) {
            bootLog("dev-api-url: " + t.getMessage());
        }
    }

    /**
     * First non-loopback, non-link-local IPv4 address of an up network interface.
     * Null when none is found.
     */
    private static String localLanIpv4() {
        // Interfaces are scanned in enumeration order, skipping those that are down or loopback;
        // the first matching IPv4 address wins. Any error, including a null interface list, ends
        // the search with null.
        try {
            for (java.net.NetworkInterface ni
                    : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (java.net.InetAddress addr
                        : java.util.Collections.list(ni.getInetAddresses())) {
                    if (addr instanceof java.net.Inet4Address
                            && !addr.isLoopbackAddress() && !addr.isLinkLocalAddress()) {
                        String ip = addr.getHostAddress();
                        if (ip != null && !ip.startsWith("169.254.")) return ip;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    @Override
    protected void onResume() {
        // Logged before super so the line precedes the libGDX lifecycle work.
        bootLog("onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        bootLog("onPause");
        super.onPause();
    }

    /** Edge-to-edge layout with the status bar hidden and the navigation bar kept. */
    private void installWindowChrome() {
        if (!loggedChromePolicy) {
            loggedChromePolicy = true;
            bootLog("windowChrome: edge-to-edge, status hidden, navigation kept (sdk="
                    + Build.VERSION.SDK_INT + ")");
        }
        // API 30 and later use WindowInsetsController; older versions fall back to system UI
        // visibility flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Window window = getWindow();
            // Lets the game draw behind the system bars instead of the window insetting its
            // content.
            window.setDecorFitsSystemWindows(false);
            WindowInsetsController controller = window.getInsetsController();
            // With no controller, the decor change above still applies but the status bar stays
            // visible.
            if (controller == null) return;
            // A swipe shows hidden bars only for a while before they hide again.
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsets.Type.statusBars());
        } else {
            // FULLSCREEN hides the status bar; the LAYOUT flags draw content behind both bars
            // without hiding the navigation bar, and IMMERSIVE_STICKY restores the hidden state
            // after a swipe.
            getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applied on each focus gain, so the hidden status bar is restored after another window
        // held focus.
        if (hasFocus) installWindowChrome();
    }

    private void installSafeAreaInsets() {
        // The cutout mode is set before the listener so the insets it reports include the cutout
        // areas.
        allowLayoutIntoDisplayCutout();
        // The cast requires the graphics created by initialize to be an AndroidGraphics.
        AndroidGraphics graphics = (AndroidGraphics) getGraphics();
        View view = graphics.getView();
        if (view == null) {
            android.util.Log.w(TAG, "SafeArea: graphics view is null; insets will stay zero");
            return;
        }
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            applySafeAreaFromInsets(insets);
            // The insets are returned unconsumed, so the view's normal inset handling still
            // receives them.
            return insets;
        });
        // requestApplyInsets schedules a dispatch to the listener; getRootWindowInsets reads the
        // current values right away and is null while the view is not attached.
        view.requestApplyInsets();
        WindowInsets current = view.getRootWindowInsets();
        if (current != null) applySafeAreaFromInsets(current);
    }

    private void allowLayoutIntoDisplayCutout() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        // The layout params must be written back for the new cutout mode to take effect.
        getWindow().setAttributes(lp);
    }

    /**
     * Each edge takes the larger of the cutout and navigation bar insets; status bar insets are
     * left out. Example: cutout top 80 and bar top 0 give 80, while cutout bottom 0 and bar bottom
     * 126 give 126.
     */
    private static void applySafeAreaFromInsets(WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            android.graphics.Insets cutout =
                    insets.getInsets(WindowInsets.Type.displayCutout());
            android.graphics.Insets bars =
                    insets.getInsets(WindowInsets.Type.navigationBars());
            SafeArea.setPixels(
                    Math.max(cutout.left, bars.left),
                    Math.max(cutout.top, bars.top),
                    Math.max(cutout.right, bars.right),
                    Math.max(cutout.bottom, bars.bottom));
            return;
        }
        applySafeAreaFromInsetsPreR(insets);
    }

    @SuppressWarnings("deprecation")
    private static void applySafeAreaFromInsetsPreR(WindowInsets insets) {
        // getDisplayCutout is null when the display has no cutout, which counts as 0; stable
        // insets count the system bars as if they were shown, so the top here can include the
        // status bar height.
        android.view.DisplayCutout cutout = insets.getDisplayCutout();
        SafeArea.setPixels(
                Math.max(cutout == null ? 0 : cutout.getSafeInsetLeft(),
                        insets.getStableInsetLeft()),
                Math.max(cutout == null ? 0 : cutout.getSafeInsetTop(),
                        insets.getStableInsetTop()),
                Math.max(cutout == null ? 0 : cutout.getSafeInsetRight(),
                        insets.getStableInsetRight()),
                Math.max(cutout == null ? 0 : cutout.getSafeInsetBottom(),
                        insets.getStableInsetBottom()));
    }

    /**
     * Reports GPU context loss: every surface creation after the first one means a new
     * EGL context, which is passed on to {@link AndroidGpuContexts}.
     */
    private static final class LossReportingGraphics extends AndroidGraphics {
        /** Whether the first surface has already been created. */
        private boolean seenSurface = false;
        private final AndroidLauncher launcher;
        private final AndroidGpuContexts contexts;

        LossReportingGraphics(
                AndroidLauncher application,
                AndroidApplicationConfiguration config,
                com.badlogic.gdx.backends.android.surfaceview.ResolutionStrategy strategy,
                AndroidGpuContexts contexts) {
            // The super constructor builds the view that maybeForceContextLoss inspects, so that
            // call must come after it.
            super(application, config, strategy);
            this.launcher = application;
            this.contexts = contexts;
            maybeForceContextLoss();
        }

        /**
         * Debug builds only: when the system property {@code debug.zj.force_egl_context_loss}
         * is {@code 1}, turns off EGL context preservation on pause, so backgrounding the app
         * destroys the context and the loss path runs on resume.
         */
        private void maybeForceContextLoss() {
            if (!BuildConfig.DEBUG) return;
            // The property must be exactly "1"; an unreadable property reads as "" and leaves
            // preservation on.
            if (!"1".equals(systemProperty("debug.zj.force_egl_context_loss"))) return;
            // Only a GLSurfaceView offers the preserve-on-pause switch, so any other view is left
            // unchanged.
            if (getView() instanceof android.opengl.GLSurfaceView) {
                ((android.opengl.GLSurfaceView) getView()).setPreserveEGLContextOnPause(false);
                android.util.Log.i(TAG, "egl-loss: preserve OFF (debug.zj.force_egl_context_loss=1)");
            }
        }

        /**
         * Reads a platform system property through reflection, with "" as the default; any failure
         * is logged and returns "".
         */
        private static String systemProperty(String key) {
            try {
                Class<?> props = Class.forName("android.os.SystemProperties");
                java.lang.reflect.Method get =
                        props.getMethod("get", String.class, String.class);
                Object v = get.invoke(null, key, "");
                return v == null ? "" : v.toString();
            } catch (Throwable t) {
                android.util.Log.i(TAG, "egl-loss: property '" + key + "' unavailable ("
                        + t.getMessage() + ")");
                return "";
            }
        }

        @Override
        public void onSurfaceCreated(javax.microedition.khronos.opengles.GL10 gl,
                javax.microedition.khronos.egl.EGLConfig config) {
            // libGDX finishes its own surface setup before the first-or-later decision is made.
            super.onSurfaceCreated(gl, config);
            // The flag belongs to this graphics instance, so a new instance treats its first
            // surface as the initial one again.
            if (seenSurface) {
                // Second and later creation means a new EGL context; recovery is handled by the contexts.
                launcher.bootLog("surface:recreated — EGL context is new; requesting recovery");
                contexts.onSurfaceRecreated();
            } else {
                seenSurface = true;
                launcher.bootLog("surface:first — initial creation, not a loss");
            }
        }
    }
}
