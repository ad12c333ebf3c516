package callback;

/**
 * Registered with the accessibility service (FooAccessibilityService.addListener) by helpers that
 * follow it; its users declare no callback methods on it.
 */
public interface AccessibilityEventListener {
}
