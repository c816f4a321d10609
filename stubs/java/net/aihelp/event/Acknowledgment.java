// Stand-in for the AIHelp SDK's Acknowledgment: handed along with an event; nothing here answers
// an event, so it has no members.
package net.aihelp.event;

public interface Acknowledgment {
}
