package app.picker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.galnono.android.FooApp;
import com.galnono.android.galnono.Start;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** FI10: picking an action target. */
@RunWith(RobolectricTestRunner.class)
public class ActionPickerJobsTest {
    @Test
    public void fi10_actionPickerOpensItsCategoryMenu() throws Exception {
        new Start().launch();
        ActionPicker.showActionPicker(FooApp.uiCreator, (k, d) -> { });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((Boolean) ActionPicker.dialogShowing);
        assertNotNull(ReflectionHelpers.getStaticField(ActionPicker.class, "resultCallback"));
    }

}
