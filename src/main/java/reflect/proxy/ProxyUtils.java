package reflect.proxy;

import android.os.Build;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;

/**
 * Static utility methods pertaining to {@link Proxy} instances.
 */
public abstract class ProxyUtils {

    /**
     * Creates a proxy for an interface using a custom invocation handler.
     *
     * This method is equivalent to:
     *
     *     Object proxy = Proxy.newProxyInstance(ProxyUtils.class.getClassLoader(),
     *         new Class<?>[] { type }, handler);
     *
     * @return the proxy or null if the handler is null
     */
    public static Object createProxy(Class<?> type, InvocationHandler handler) {
        if (handler == null) {
            return null;
        }
        Object proxy = Proxy.newProxyInstance(ProxyUtils.class.getClassLoader(),
                new Class[] { type }, handler);
        return type.cast(proxy);
    }

    /**
     * Returns true if the container contains item. Also, if debug build, returns
     * true if the container contains item + ":dev".
     *
     * @param container the collection of strings
     * @param item  primary item to pass to contains
     *
     */
    public static boolean containsWithDev(Collection<?> container, String item) {
        return container.contains(item) || (isDebugBuild() && container.contains(item + ":dev"));
    }

    /**
     * Returns an invocation handler that translates invocations into invocations of a
     * wrapped delegate, via reflection.
     *
     * @param delegate the delegate, or null if none is required
     * @return the handler or null if the delegate is null
     */
    public static InvocationHandler handlerFor(Object delegate) {
        if (delegate == null) {
            return null;
        }
        return new ReflectiveInvocationHandler(delegate);
    }

    /**
     * Returns a corresponding method in a specified class loader.  Used when we need
     * to translate a method signature from one class loader to another.
     * @param method the method
     * @param loader the desired class loader
     * @return the resolved method
     * @throws ClassNotFoundException if the corresponding class could not be found in the loader
     * @throws NoSuchMethodException if the corresponding method could not be found in the loader
     */
    public static Method resolveMethod(Method method, ClassLoader loader)
            throws ClassNotFoundException, NoSuchMethodException {
        Class<?> clazz = Class.forName(method.getDeclaringClass().getName(), true, loader);
        Class<?>[] oldParamTypes = method.getParameterTypes();
        Class<?>[] newParamTypes = new Class<?>[oldParamTypes.length];
        for (int i = 0; i < oldParamTypes.length; i++) {
            Class<?> type = oldParamTypes[i];
            newParamTypes[i] = type.isPrimitive() ? type : Class.forName(type.getName(), true, loader);
        }
        return clazz.getDeclaredMethod(method.getName(), newParamTypes);
    }

    /**
     * If the specified handler was provided by {@link #handlerFor},
     * returns the corresponding delegate object.
     *
     * @param handler the handler, or null if none is available
     * @return the delegate, or null if the handler is null
     */
    public static Object unwrap(InvocationHandler handler) {
        if (handler == null) {
            return null;
        }
        return ((ReflectiveInvocationHandler)handler).getTarget();
    }

    /**
     * True if this is an userdebug or eng build.
     *
     * @return true if this is a debug build
     */
    private static boolean isDebugBuild() {
        return "eng".equals(Build.TYPE) || "userdebug".equals(Build.TYPE);
    }

    /**
     * Invocation handler that translates invocations into invocations
     * of a wrapped delegate, via reflection.
     *
     */
    private static class ReflectiveInvocationHandler implements InvocationHandler {

        private final Object target;

        public ReflectiveInvocationHandler(Object target) {
            this.target = target;
        }

        public Object getTarget() {
            return target;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            ClassLoader classLoader = target.getClass().getClassLoader();
            try {
                Method reflectiveMethod = resolveMethod(method, classLoader);
                return reflectiveMethod.invoke(target, args);
            } catch (InvocationTargetException e) {
                // Rethrow the exception thrown by the delegate itself.
                throw e.getTargetException();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Reflection failed for method " + method, e);
            }
        }
    }
}
