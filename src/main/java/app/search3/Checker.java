package app.search3;

/**
 * A condition on the device (locale, manufacturer, property, app version) under which a search
 * or translate engine is offered.
 */
public interface Checker {
    boolean matches();
}
