package app.picker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.galnono.android.FooApp;
import com.galnono.android.galnono.Start;
import com.galnono.android.galnono.fvvideoplayer.R;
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

    @Test
    public void fi10_actionChoiceOpensTheActionList() throws Exception {
        new Start().launch();
        ActionPicker.showActionPickerWithFlags(FooApp.uiCreator, (k, d) -> { }, false, false, false, null, null, null, null, null, false, false);
        shadowOf(Looper.getMainLooper()).idle();
        android.view.ViewGroup dlg = ReflectionHelpers.getField(FooApp.uiCreator, "dlgContainer");
        android.view.View row = com.galnono.android.galnono.Jobs.find(dlg, FooApp.context.getString(R.string.action));
        while (!row.isClickable())
            row = (android.view.View) row.getParent();
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, dlg.getChildCount());
        assertNotNull(com.galnono.android.galnono.Jobs.find(dlg.getChildAt(1), FooApp.context.getString(R.string.button_confirm)));
    }
}
