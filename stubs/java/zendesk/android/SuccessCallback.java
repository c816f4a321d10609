// Stand-in for the Zendesk SDK's SuccessCallback: called with the result of a call that worked.
package zendesk.android;

public interface SuccessCallback<T> {
    void onSuccess(T value);
}
