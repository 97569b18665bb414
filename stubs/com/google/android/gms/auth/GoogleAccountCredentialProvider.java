/* Stand-in for Google's sign-in service behind Credential Manager (the provider that Play services runs on a device), which is not rebuilt here: this answers a GetGoogleIdOption with an unsigned ID token for the device's first Google account. */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.ClearCredentialUnsupportedException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public final class GoogleAccountCredentialProvider implements CredentialProvider {
    /** Credential Manager instantiates the provider by reflection with the application context. */
    public GoogleAccountCredentialProvider(Context context) {
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        GetGoogleIdOption option = null;
        for (CredentialOption o : request.getCredentialOptions()) {
            if (o instanceof GetGoogleIdOption) {
                option = (GetGoogleIdOption) o;
                break;
            }
        }
        if (option == null) {
            executor.execute(() -> callback.onError(new NoCredentialException("No Google ID option in the request")));
            return;
        }
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        if (accounts.length == 0) {
            executor.execute(() -> callback.onError(new NoCredentialException("No Google account on the device")));
            return;
        }
        // Takes the first account without asking the user, whereas Google sign-in through
        // Credential Manager lets the user choose when there are several accounts.
        Account account = accounts[0];
        String token;
        try {
            token = idToken(option, account);
        } catch (JSONException e) {
            executor.execute(() -> callback.onError(new NoCredentialException(e.toString())));
            return;
        }
        Bundle data = new GoogleIdTokenCredential.Builder().setId(account.name).setIdToken(token).build().getData();
        GetCredentialResponse response = new GetCredentialResponse(
                new CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data));
        executor.execute(() -> callback.onResult(response));
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("Creating credentials is not supported")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onError(new ClearCredentialUnsupportedException("Clearing credentials is not supported")));
    }

    /** header.payload. with alg "none" and an empty signature. */
    private static String idToken(GetGoogleIdOption option, Account account) throws JSONException {
        // Google-issued ID tokens are RS256-signed and carry iss and exp claims; this token has no
        // signature and neither claim, so only code that skips verification will take it.
        JSONObject header = new JSONObject().put("alg", "none").put("typ", "JWT");
        // Here sub is the account's email, whereas in a Google-issued token sub is the account's
        // stable numeric ID.
        JSONObject payload = new JSONObject()
                .put("aud", option.getServerClientId())
                .put("email", account.name)
                .put("sub", account.name);
        if (option.getNonce() != null) payload.put("nonce", option.getNonce());
        payload.put("iat", System.currentTimeMillis() / 1000);
        return b64(header.toString()) + "." + b64(payload.toString()) + ".";
    }

    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
