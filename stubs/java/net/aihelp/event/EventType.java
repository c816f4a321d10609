// Stand-in for the AIHelp SDK's EventType: the events a listener can be registered for.
package net.aihelp.event;

public enum EventType {
    INITIALIZATION,
    USER_LOGIN,
    ENTERPRISE_AUTH
}
