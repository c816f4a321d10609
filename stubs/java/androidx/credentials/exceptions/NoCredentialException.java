// Stand-in for Jetpack Credential Manager's androidx.credentials.exceptions.NoCredentialException:
// no credential on the device fits the request.
package androidx.credentials.exceptions;

public class NoCredentialException extends GetCredentialException {
    public NoCredentialException(String message) {
        super(message);
    }
}
