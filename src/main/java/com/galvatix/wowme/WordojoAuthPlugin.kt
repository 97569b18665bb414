/*
 * Asks Android Credential Manager for a Google ID token on behalf of a JS caller and settles that
 * same Capacitor call with the outcome. The method reads the client id and nonce, wraps a Google
 * ID option in a credential request and starts an asynchronous lookup. It returns before any
 * result. A callback later either resolves the call with the token and profile fields or rejects
 * it with the code "google_failed" or "cancelled".
 */
package com.galvatix.wowme

import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

/**
 * Gets a Google ID token natively via Android Credential Manager and returns it
 * to the JS layer. Rejects with "not_ready" when no server client id is given.
 */
@CapacitorPlugin(name = "WordojoAuth")
class WordojoAuthPlugin : Plugin() {
    @PluginMethod
    fun googleIdToken(call: PluginCall) {
        val clientId = call.getString("serverClientId")
        val nonce = call.getString("nonce")
        // A null and an empty client id are both rejected before Credential Manager is touched.
        if (clientId.isNullOrEmpty()) {
            call.reject("Google sign-in isn't set up yet", "not_ready")
            return
        }

        // Unfiltered accounts let any Google account on the device be offered, not only ones that
        // were used before. A missing or empty nonce becomes null, so no nonce is set.
        val option = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(clientId)
            .setNonce(nonce.orEmpty().ifEmpty { null })
            .build()
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(option)
            .build()

        // Callbacks run on the main executor. The CancellationSignal is not kept, so the request
        // cannot be cancelled from here.
        CredentialManager.create(context).getCredentialAsync(
            activity,
            request,
            CancellationSignal(),
            ContextCompat.getMainExecutor(context),
            object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                override fun onResult(result: GetCredentialResponse) {
                    val cred = result.credential
                    try {
                        // Only a Google ID token credential is accepted. Any other credential type
                        // is rejected as "google_failed".
                        if (cred is CustomCredential &&
                            cred.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                            // A parse failure from createFrom ends up in the catch below and
                            // rejects the call as "google_failed".
                            val g = GoogleIdTokenCredential.createFrom(cred.data)
                            val out = JSObject()
                            out.put("idToken", g.idToken)
                            out.put("email", g.id)
                            out.put("name", g.displayName)
                            call.resolve(out)
                        } else {
                            call.reject("Google didn't return a sign-in", "google_failed")
                        }
                    } catch (e: Exception) {
                        call.reject("Google didn't return a sign-in", "google_failed", e)
                    }
                }

                override fun onError(e: GetCredentialException) {
                    // Only user cancellation gets its own code; every other error passes on the
                    // exception message under "google_failed".
                    val cancelled = e is GetCredentialCancellationException
                    call.reject(
                        if (cancelled) "Cancelled" else e.message.toString(),
                        if (cancelled) "cancelled" else "google_failed",
                        e
                    )
                }
            }
        )
    }
}
