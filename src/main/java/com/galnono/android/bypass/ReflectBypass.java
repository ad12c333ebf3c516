/*
 * Looks up a declared method of the given class object: before Android Q by invoking
 * Class.getDeclaredMethod reflectively, and from Q on by delegating to the native lookup.
 */
package com.galnono.android.bypass;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;


public abstract class ReflectBypass {

    public static Method getDeclaredMethod(Object objclazz, String findMethod, Class... partypes) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Method getDeclaredMethod = Class.class.getMethod("getDeclaredMethod", String.class, Class[].class);
            return (Method) getDeclaredMethod.invoke(objclazz, findMethod, partypes);
        }
        return NativeReflectionBypass.getDeclaredMethod(objclazz, findMethod, partypes);
    }

}
