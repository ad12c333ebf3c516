/*
 * Immutable event value with an optional code and a required payload and priority. The constructor
 * throws NullPointerException for a null payload, which is checked first, or for a null priority.
 * equals accepts any EventBase and compares through its accessors, treating two null codes as
 * equal. hashCode mixes the same three fields.
 */
package app.event;

/**
 * Immutable implementation of {@link EventBase}.
 */
final class Event extends EventBase {

    private final Integer code;
    private final Object payload;
    private final Priority priority;

    Event(Integer code, Object payload, Priority priority) {
        this.code = code;
        if (payload == null) {
            throw new NullPointerException("Null payload");
        }
        this.payload = payload;
        if (priority == null) {
            throw new NullPointerException("Null priority");
        }
        this.priority = priority;
    }

    @Override
    public Integer code() {
        return code;
    }

    @Override
    public Object payload() {
        return payload;
    }

    @Override
    public Priority priority() {
        return priority;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof EventBase) {
            EventBase that = (EventBase) o;
            return (this.code == null ? that.code() == null : this.code.equals(that.code()))
                    && this.payload.equals(that.payload())
                    && this.priority.equals(that.priority());
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h = 1;
        // Multiply-then-xor per field with 1000003. A null code adds 0, and so does code 0, so
        // those two events hash alike but are not equal.
        h *= 1000003;
        h ^= (code == null) ? 0 : code.hashCode();
        h *= 1000003;
        h ^= payload.hashCode();
        h *= 1000003;
        h ^= priority.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "Event{"
                + "code=" + code + ", "
                + "payload=" + payload + ", "
                + "priority=" + priority
                + "}";
    }

}
