/*
 * Declares a native method lookup; the native library is loaded once at class init, and a load
 * failure is only printed.
 */
package com.galnono.android.bypass;

import java.lang.reflect.Method;

 abstract class NativeReflectionBypass {
    static {
        try {
            System.loadLibrary("fvpa");
        }catch(Throwable throwable){
            throwable.printStackTrace();
        }
    }

    public static native Method getDeclaredMethod(Object objclazz, String findMethod, Class[] partypes);

}
