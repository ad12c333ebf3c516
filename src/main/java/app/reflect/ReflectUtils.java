/*
 * Small reflection helpers for loading a class, looking up a public method and calling it
 * statically while unwrapping the called method's own exception. getPreference delegates to
 * LibLoader with the app's files directory.
 */
package app.reflect;

import com.galnono.android.StoragePaths;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import app.util2.LibLoader;
import app.util2.LogUtil;

import lombok.SneakyThrows;

public abstract class ReflectUtils {

    @SneakyThrows
    public static Object invoke(Method method, Object... param) {
        try {
            return method.invoke(null, param);
        } catch (InvocationTargetException e) {
            Throwable exception = e.getTargetException();
            if (exception instanceof Exception) {
                throw (Exception) exception;
            }
            throw new Exception(exception.getMessage());
        }
    }


    public static Class loadClass2(Object classLoader, String className) {
        try {
            // A null loader falls back to Class.forName. Any failure, including an argument that
            // is not a ClassLoader, returns null.
            if (classLoader == null)
                return Class.forName(className);
            return ((ClassLoader) classLoader).loadClass(className);
        } catch (Exception e) {
            return null;
        }
    }

    public static Method findMethod(Class className, String methodName, Class... params) {
        try {
            // getMethod finds public methods only, inherited ones included. Any lookup failure is
            // logged and yields null.
            return className.getMethod(methodName, params);
        } catch (NoSuchMethodException e) {
            LogUtil.logError("EEE", "Can't find method:" + methodName);
        } catch (SecurityException e) {
            LogUtil.logError("EEE", "Can't get method:" + methodName + " for security issue");
        } catch (Exception e) {
            LogUtil.logError("EEE", "call method:" + methodName + " failed");
        }
        return null;
    }

    public static Object getPreference(String name) {
        return LibLoader.loadLibrary(name, StoragePaths.filesDirPath);
    }
}
