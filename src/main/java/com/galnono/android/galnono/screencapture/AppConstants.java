package com.galnono.android.galnono.screencapture;

/**
 * Class-name tests on the class names that accessibility nodes report.
 */
class AppConstants {
    /** The named class is c or a subclass of it; a class that does not load must match c's name. */
    static boolean isInstanceOf(CharSequence className, Class c) {
        if (className == null) return false;
        String name = className.toString();
        if (name.equals(c.getName())) return true;
        try {
            return c.isAssignableFrom(Class.forName(name));
        } catch (Throwable e) {
            return false;
        }
    }

    static boolean containsClassName(CharSequence className, CharSequence part) {
        return className != null && className.toString().contains(part);
    }
}
