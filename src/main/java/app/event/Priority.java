package app.event;

/** How urgently an event is to be delivered. */
public enum Priority {
    DEFAULT,
    VERY_LOW
}
