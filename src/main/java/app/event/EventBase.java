/*
 * Abstract event whose factories box the int code into an Event with DEFAULT or VERY_LOW priority;
 * a null payload throws.
 */
package app.event;

public abstract class EventBase {

    public static EventBase ofDefault(int code, Object payLoad) {
        return new Event(code, payLoad, Priority.DEFAULT);
    }

    public static EventBase ofVeryLow(int code, Object payLoad) {
        return new Event(code, payLoad, Priority.VERY_LOW);
    }

    public abstract Integer code();
    public abstract Object payload();
    public abstract Priority priority();

}
