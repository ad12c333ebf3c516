/*
 * Lifts the Android runtime's hidden API restrictions for this process. It reaches the VMRuntime
 * singleton through reflection and exempts every member signature starting with "L", which matches
 * every class descriptor.
 */
package app.hiddenapi;

import com.galnono.android.bypass.ReflectBypass;

import java.lang.reflect.Method;

public abstract class HiddenApiUnlocker {
   
	public static void unlockHiddenApi() {
		try {
			Method getRuntime =  ReflectBypass.getDeclaredMethod(Class.forName("dalvik.system.VMRuntime"), "getRuntime");
			getRuntime.setAccessible(true);
			Object vmRuntimeInstance = getRuntime.invoke(null);
			Method setHiddenApiExemptions = ReflectBypass.getDeclaredMethod(vmRuntimeInstance.getClass(), "setHiddenApiExemptions", String[].class);
			setHiddenApiExemptions.setAccessible(true);
			setHiddenApiExemptions.invoke(vmRuntimeInstance, (Object) new String[]{"L"});
		} catch (Throwable throwable) {
			// Failures are only printed, so the app continues with the restrictions still in
			// place.
			throwable.printStackTrace();
		}
	}
}
