// Stand-in for the AIHelp SDK's AsyncEventListener: receives an event as JSON text.
package net.aihelp.event;

public interface AsyncEventListener {
    void onAsyncEventReceived(String event, Acknowledgment acknowledgment);
}
