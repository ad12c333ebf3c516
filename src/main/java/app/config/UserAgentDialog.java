/*
 * Builds a picker over the user agent entries in UserAgentStore, marks the entry matching the
 * given or stored current name, and reports selection, removal and addition through a
 * UserAgentListener set in show. The dialog keeps its own lists of display names and row icons,
 * which must stay index-aligned with the store. So each removal or addition changes the store and
 * both lists at the same position, then refreshes the dialog. Adding goes through two nested click
 * listeners: one opens a two-field input dialog, the other checks the input, stores it and appends
 * the row.
 */
package app.config;

import android.view.View;
import android.widget.Toast;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.UserPasswordDialog;

import java.util.ArrayList;

import app.model.TaskContext;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.AndroidUtils;
import app.util2.ToastUtils;
import com.galnono.android.galnono.fvvideoplayer.R;

public class UserAgentDialog {
    /**
     * The wrapped dialog; AddConfirmClickListener reaches it through owner to refresh the rows
     * after an addition.
     */
    ChoiceDialog dialog = null;

    public interface UserAgentListener {
        void onSelected(String name, String agent, int idx);

        void onRemoved(String name, String agent, int idx);

        void onAdded(String name, String agent, int idx);
    }

    /**
     * Null until show is called; every callback checks it, so the dialog still works with no
     * listener.
     */
    UserAgentListener listener = null;

    public UserAgentDialog(TaskContext taskContext, boolean showTitle, String currentAgent) {
        this.dialog = new ChoiceDialog(FooApp.context, ResourceUtil.getString(StringResources.setting_web_user_agent), taskContext);
        if (showTitle) {
            this.dialog.setTitle(ResourceUtil.getString(StringResources.netdisk_baidu) + " " + ResourceUtil.getString(StringResources.setting_web_user_agent));
        }
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Integer> icons = new ArrayList<>();
        int selectedIdx = -1;
        // An empty currentAgent falls back to the stored current name, and matching below is by
        // name, ignoring case.
        if (AndroidUtils.isEmpty(currentAgent)) currentAgent = UserAgentStore.getCurrentName();
        // addAll copies the names into a local list, so the "(current)" suffix added below changes
        // only the displayed text and not the store's names.
        names.addAll(UserAgentStore.getNames());
        // Only the first case-insensitive match is marked; selectedIdx stays -1 when none matches,
        // so any tapped row counts as a change.
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(currentAgent)) {
                selectedIdx = i;
                names.set(i, names.get(i) + " (" + ResourceUtil.getString(StringResources.current) + ")");
                break;
            }
        }

        // Preset rows get 0 as their icon and only rows from presetCount() on get the delete icon;
        // with 8 presets and 2 user entries, icons holds eight zeros followed by two delete icons.
        for (int i = 0; i < UserAgentStore.presetCount(); i++) {
            icons.add(0);
        }
        for (int i = UserAgentStore.presetCount(); i < names.size(); i++) {
            icons.add(R.drawable.toolbar_delete);
        }
        dialog.setShowRadio(false);

        // Held in a one-element array so the lambdas below can read it and shift it after
        // removals.
        final int[] selected = {selectedIdx};
        // Tapping the row already marked current only closes the dialog. Values are read from the
        // store by index because names.get would return the suffixed display text.
        dialog.setSingleChoiceItems(names, -1, (dialogInterface, which) -> {
            dialog.dismiss();
            if (which != selected[0]) {
                if (listener != null) {
                    listener.onSelected(UserAgentStore.getName(which), UserAgentStore.getAgent(which), which);
                }
            }
        });

        // Name and agent are read before UserAgentStore.remove so the listener still receives the
        // removed entry's values.
        dialog.setRightIcons(icons, (dialog1, which) -> {
            String name = UserAgentStore.getName(which);
            String agent = UserAgentStore.getAgent(which);
            UserAgentStore.remove(which);
            names.remove(which);
            icons.remove(which);
            if (listener != null) {
                listener.onRemoved(name, agent, which);
            }
            // Removing a row above the current one shifts the current index down so it keeps
            // pointing at the same entry; current 9 with row 8 removed gives current 8.
            if (which < selected[0]) {
                selected[0]--;
            } else if (which == selected[0]) {
                // When the current row itself is removed, index 1 becomes current, the listener is
                // told, and that row gets the suffix.
                selected[0] = 1;
                if (listener != null) {
                    listener.onSelected(UserAgentStore.getName(1), UserAgentStore.getAgent(selected[0]), selected[0]);
                }
                names.set(selected[0], names.get(selected[0]) + " (" + ResourceUtil.getString(StringResources.current) + ")");
            }
            // Refreshes both columns from the edited lists; the null arguments pass no new click
            // handler.
            dialog.setRightIcons(icons, null, null, null);
            dialog.setSingleChoiceItems(names, -1, null);
        }, null, null);

        dialog.setTitleActionIcon(R.drawable.toolbar_new, ResourceUtil.getString(StringResources.action_new), new AddAgentClickListener(this, taskContext, names, icons));
    }

    /**
     * Holds the dialog's names and icons lists by reference, so rows appended here are also seen
     * by the removal handler.
     */
    static class AddAgentClickListener implements View.OnClickListener {
        final UserAgentDialog owner;
        final TaskContext taskContext;
        final ArrayList names;
        final ArrayList icons;

        AddAgentClickListener(UserAgentDialog owner, TaskContext taskContext, ArrayList names, ArrayList icons) {
            this.owner = owner;
            this.taskContext = taskContext;
            this.names = names;
            this.icons = icons;
        }

        @Override
        public void onClick(View v) {
            // The user/password dialog serves as a two-field form: the first field takes the name
            // and the second the agent string.
            UserPasswordDialog idPasswordDialog = new UserPasswordDialog(FooApp.context, ResourceUtil.getString(StringResources.action_add), "", "", taskContext);
            idPasswordDialog.setInputNames(ResourceUtil.getString(StringResources.name), ResourceUtil.getString(StringResources.setting_web_user_agent));
            idPasswordDialog.setDefaultNegativeButton();
            idPasswordDialog.setPositiveButton(StringResources.action_add, new AddConfirmClickListener(this, idPasswordDialog));
            idPasswordDialog.show();
        }

        /**
         * Runs on the input dialog's add button; returning early leaves that dialog open so the
         * input can be corrected.
         */
        static class AddConfirmClickListener implements View.OnClickListener {
            final AddAgentClickListener outer;
            final UserPasswordDialog idPasswordDialog;

            AddConfirmClickListener(AddAgentClickListener outer, UserPasswordDialog idPasswordDialog) {
                this.outer = outer;
                this.idPasswordDialog = idPasswordDialog;
            }

            @Override
            public void onClick(View v) {
                String name = idPasswordDialog.getAccount();
                String agent = idPasswordDialog.getPassword();
                if (AndroidUtils.isEmpty(name) || AndroidUtils.isEmpty(agent)) {
                    ToastUtils.show(StringResources.can_not_be_null, Toast.LENGTH_LONG);
                    return;
                }
                // The duplicate check ignores case and covers presets and stored entries alike.
                if (UserAgentStore.containsName(name)) {
                    ToastUtils.show(StringResources.already_exists, Toast.LENGTH_LONG);
                    return;
                }
                // The store is updated first, so the new entry takes the last store index, which
                // matches the names.size() - 1 passed to onAdded.
                UserAgentStore.add(name, agent);
                idPasswordDialog.dismiss();
                outer.names.add(name);
                outer.icons.add(R.drawable.toolbar_delete);
                outer.owner.dialog.setRightIcons(outer.icons, null, null, null);
                outer.owner.dialog.setSingleChoiceItems(outer.names, -1, null);
                if (outer.owner.listener != null) {
                    outer.owner.listener.onAdded(name, agent, outer.names.size() - 1);
                }
            }
        }
    }

    /**
     * The listener is set here, before the user can act; each call replaces any earlier listener.
     */
    public void show(UserAgentListener listener) {
        this.listener = listener;
        dialog.show();
    }
}
