package app.util2;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reads and writes fields and calls methods of one object by name, private ones too, looking
 * through its class and superclasses.
 */
public class ReflectUtil {
    private final Object target;

    private ReflectUtil(Object target) {
        this.target = target;
    }

    public static ReflectUtil wrap(Object target) {
        return new ReflectUtil(target);
    }

    private Field findField(String name) throws NoSuchFieldException {
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    public Object getField(String name) throws Exception {
        return findField(name).get(target);
    }

    /** True when the field was set. */
    public boolean setField(String name, Object value) {
        try {
            findField(name).set(target, value);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public Object invoke(String name, Class[] types, Object[] args) throws Exception {
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, types);
                m.setAccessible(true);
                return m.invoke(target, args);
            } catch (NoSuchMethodException e) {
            }
        }
        throw new NoSuchMethodException(name);
    }
}
