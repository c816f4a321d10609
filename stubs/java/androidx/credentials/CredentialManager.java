// Stand-in for Jetpack Credential Manager's androidx.credentials.CredentialManager: answers a
// request with the credential a test set when one of the request's options asks for its type,
// else with NoCredentialException (no Google account exists). The answer comes on the main looper
// through the caller's executor and callback; a cancelled request gets no answer.
package androidx.credentials;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import java.util.concurrent.Executor;

public class CredentialManager {
    private static volatile Credential sCredential;
    private static volatile GetCredentialException sNextError;
    private static volatile long sDelayMs;

    private CredentialManager() {
    }

    /** For tests: the credential the device's account offers; null (the start) means none. */
    public static void setSignedInAccount(Credential credential) {
        sCredential = credential;
    }

    /** For tests: the next request ends with this error (the user cancels, say); null clears it. */
    public static void failNextRequest(GetCredentialException error) {
        sNextError = error;
    }

    /** For tests: how long an answer takes to come (0: at once). */
    public static void setAnswerDelayMillis(long delayMs) {
        sDelayMs = delayMs;
    }

    public static CredentialManager create(Context context) {
        return new CredentialManager();
    }

    /**
     * The context is ignored and no account picker is shown, unlike the library, which uses an
     * Activity context to show its selector before answering.
     */
    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        GetCredentialException error = sNextError;
        sNextError = null;
        Credential credential = sCredential;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (cancellationSignal != null && cancellationSignal.isCanceled()) {
                return;
            }
            if (error != null) {
                executor.execute(() -> callback.onError(error));
            } else if (credential != null && asksFor(request, credential.getType())) {
                executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
            } else {
                executor.execute(() -> callback.onError(new NoCredentialException("no credential for this request")));
            }
        }, sDelayMs);
    }

    private static boolean asksFor(GetCredentialRequest request, String type) {
        for (CredentialOption option : request.getCredentialOptions()) {
            if (option.getType().equals(type)) {
                return true;
            }
        }
        return false;
    }
}
