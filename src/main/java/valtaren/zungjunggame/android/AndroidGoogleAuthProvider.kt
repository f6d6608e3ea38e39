package valtaren.zungjunggame.android

import android.app.Activity
import android.os.CancellationSignal
import android.util.Log
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialInterruptedException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import java.util.concurrent.Executor
import valtaren.zungjunggame.BuildConfig
import valtaren.zungjunggame.platform.GoogleAuthProvider
import valtaren.zungjunggame.platform.GoogleSignInException
import valtaren.zungjunggame.platform.postToAppThread

/**
 * Android Google 로그인 — Credential Manager에 "Sign in with Google"을 요청해 ID 토큰을 받는다.
 *
 * 결과는 앱 스레드로 한 번 올린다. 실패는 [GoogleSignInException.fromAndroidCode]의 코드로 바꾼다(취소는 GoogleSignInCancelled).
 */
class AndroidGoogleAuthProvider(private val activity: Activity) : GoogleAuthProvider {

    /** Server (web) client id the ID token is issued for. */
    override val clientId: String = BuildConfig.GOOGLE_SERVER_CLIENT_ID

    override val isAvailable: Boolean = true

    private val credentialManager = CredentialManager.create(activity)

    /** Callbacks run on the binder/UI thread that delivers them; results are then posted to the app thread. */
    private val direct = Executor { it.run() }

    /** Signal of the request in flight; cancel() fires it. */
    private var inFlight: CancellationSignal? = null

    override fun requestIdToken(expectedNonce: String?, onDone: (Result<String>) -> Unit) {
        // A new request replaces an older one that has not answered yet.
        cancel()
        val signal = CancellationSignal()
        inFlight = signal
        val option = GetSignInWithGoogleOption.Builder(clientId).setNonce(expectedNonce).build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        credentialManager.getCredentialAsync(activity, request, signal, direct,
            object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                override fun onResult(result: GetCredentialResponse) {
                    val token = idTokenOf(result)
                    postToAppThread { onDone(token) }
                }

                override fun onError(e: GetCredentialException) {
                    val failure = GoogleSignInException.fromAndroidCode(codeOf(e))
                    postToAppThread { onDone(Result.failure(failure)) }
                }
            })
    }

    override fun cancel() {
        inFlight?.cancel()
        inFlight = null
    }

    /** Signing out: providers forget the account chosen last, so the next sign-in asks again. */
    override fun clearCredentialState() {
        credentialManager.clearCredentialStateAsync(ClearCredentialStateRequest(), null, direct,
            object : CredentialManagerCallback<Void?, ClearCredentialException> {
                override fun onResult(result: Void?) = Unit

                override fun onError(e: ClearCredentialException) {
                    Log.w(TAG, "clearCredentialState: ${e.type}")
                }
            })
    }

    /** Only a Google ID token credential with a non-empty token counts. */
    private fun idTokenOf(result: GetCredentialResponse): Result<String> {
        val credential = result.credential
        if (credential !is CustomCredential ||
            credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            return Result.failure(GoogleSignInException.fromAndroidCode("empty_credential"))
        }
        val token = try {
            GoogleIdTokenCredential.createFrom(credential.data).idToken
        } catch (e: GoogleIdTokenParsingException) {
            return Result.failure(GoogleSignInException.fromAndroidCode("parse"))
        }
        if (token.isEmpty()) return Result.failure(GoogleSignInException.fromAndroidCode("empty_credential"))
        return Result.success(token)
    }

    private fun codeOf(e: GetCredentialException): String = when (e) {
        is GetCredentialCancellationException -> "cancelled"
        is GetCredentialInterruptedException -> "interrupted"
        is NoCredentialException -> "no_credential"
        is GetCredentialProviderConfigurationException -> "provider_config"
        is GetCredentialUnsupportedException -> "unsupported"
        else -> e.type
    }

    private companion object {
        const val TAG = "ZJGoogleAuth"
    }
}
