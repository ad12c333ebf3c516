package app.overlay;

import com.galnono.android.galnono.fvprocess.FooAccessibilityService;

public abstract class GalnoNoServiceBase extends FooAccessibilityService{
    /**
     * This method is static, so it hides the superclass getInstance rather than overriding it.
     * Here it always returns null.
     */
    public static FooAccessibilityService getInstance() {return null;}
}
