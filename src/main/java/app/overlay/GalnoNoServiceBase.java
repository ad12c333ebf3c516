package app.overlay;

import com.galnono.android.galnono.fvprocess.FooAccessibilityService;

public class GalnoNoServiceBase extends FooAccessibilityService{
}
