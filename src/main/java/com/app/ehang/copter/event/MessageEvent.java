/*
 * Carries an EventType and an argument to the onEventMainThread(MessageEvent) handlers of
 * registered subscribers. Either field stays null when the chosen constructor does not set it.
 */
package com.app.ehang.copter.event;

/**
 * The event posted on EventBus: a type and its argument.
 */
public class MessageEvent {

    private EventType eventType;
    private Object args;

    public MessageEvent() {
    }

    public MessageEvent(EventType eventType) {
        this.eventType = eventType;
    }

    public MessageEvent(EventType eventType, Object args) {
        this.eventType = eventType;
        this.args = args;
    }

    /**
     * The event type stays null here; the string comes back through getArgs() as an Object.
     */
    public MessageEvent(String args) {
        this.args = args;
    }

    public EventType getEventType() {
        return eventType;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public Object getArgs() {
        return args;
    }

    public void setArgs(Object args) {
        this.args = args;
    }
}
