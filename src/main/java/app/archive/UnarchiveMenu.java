/*
 * Builds a menu holding one extract button, created once in the constructor; buildMenuItems
 * returns that same list whatever selection it receives. Clicking the button runs extractArchive
 * on the shared menuModel, then refresh.
 */
package app.archive;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.talretro.StringIds;
import app.util2.ResourceUtil;

import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;
import com.galnono.android.galnono.fvvideoplayer.R;

public class UnarchiveMenu extends AbsMultiMenuWidget {
    private List buttons;
    private Context context;

    public UnarchiveMenu(Context context) {
        this.context = context;
        buttons = new ArrayList();
        UnarchiveButton unarchiveButton = new UnarchiveButton(this,
                R.drawable.toolbar_unarchive, ResourceUtil.getString(StringIds.extract),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((ZipActions)menuModel).extractArchive();
                        menuModel.refresh();
                    }
                });
        buttons.add(unarchiveButton);
    }

    @Override
    public List buildMenuItems(List list) {
        return buttons;
    }
}
