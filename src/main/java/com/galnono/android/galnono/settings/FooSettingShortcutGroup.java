/*
 * Lists the shortcut groups kept in ShortcutGroupCache and lets the user add, rename, edit, delete
 * and export them. The ListView adapter reads the cache directly for its count and rows. Because
 * of that, every change is followed by notifyDataSetChanged() to redraw the list. Each row's
 * delete, edit and menu icons carry the row position as their tag, and three shared listeners turn
 * that tag back into a group. The static showShortcutEditDialog() creates a new group or edits an
 * existing one, tells the main UI through the "shortcut_group" key, and then runs the caller's
 * refresh callback.
 */
package com.galnono.android.galnono.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import callback.DismissListener2;

import app.config.GestureConfig;
import app.config.PinStore;
import app.config.ShortcutGroupCache;
import app.config.ShortcutGroupCache.Group;
import app.model.FloatWindowManager;
import app.model.ListPopup;
import app.model.TaskContext;
import app.netdisk.dialog.NamedEditDialog;
import app.plugin.action.GroupPlugin;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.DisplayUtil;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import app.util2.ViewDimens;

import com.galnono.android.FooApp;
import com.galnono.android.FooInternalUI;
import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.galnono.FVMainUIService;
import com.galnono.android.galnono.GalnoNoMainUI;
import com.galnono.android.galnono.ShortcutUtils;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.plugin.PluginMenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * init() must run before any row is shown, because it creates the adapter that the row listeners
 * refresh.
 */
public class FooSettingShortcutGroup extends FooInternalUI {
    
    /**
     * The group is removed from the cache by name; then the widget helper is pointed at
     * GroupPlugin's entry for that name, and the main UI is told to reload. If clearing the
     * gesture binding or removing the pin for that name reports a change, the matching settings
     * screen is opened. Any exception, such as a missing tag, is caught and the click does
     * nothing.
     */
    private OnClickListener deleteClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                int index = (Integer)v.getTag();
                final Group group = ShortcutGroupCache.getGroup(index);
                // A null group from the cache means nothing is deleted and the list is not
                // refreshed.
                if(group != null){
                    ShortcutGroupCache.deleteGroup(group.name);
                    FooApp.WebWidgetHelper.setCurrentItem(GroupPlugin.getOrCreateGroup(group.name));
                    GalnoNoMainUI.getInstance().sendKeyValue("shortcut_group", null);
                    if (GestureConfig.clearBinding(group.name, 23))
                        FVMainUIService.getInstance().openSetting("iconGestureSetting", null);
                    if (PinStore.removeActionPin(group.name, 23))
                        FVMainUIService.getInstance().openSetting("pin_apps", null);
                    
                    // The list refresh is posted to the main handler, so it runs on the main
                    // thread after this click handler returns.
                    FooApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();                            
                        }
                    });
                }
            } catch (Exception e) {
            }
        }
    };
    
    private OnClickListener editClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                int index = (Integer)v.getTag();
                Group group = ShortcutGroupCache.getGroup(index);
                // Opens the group editor with 4 and 3 as col and row. After a change, the refresh
                // callback redraws the list.
                showShortcutEditDialog(group, 4, 3, new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                }, FloatWindowManager.getUICreatorOf(FooSettingShortcutGroup.this));
            } catch (Exception e) {
            }
        }
    };   
    
    /**
     * Builds a two-item popup for the tapped row. The first item renders the group's icon and
     * creates a launcher shortcut only if an icon was produced. The second enables the group on
     * the home page, tells the main UI, and shows a success toast. Each action looks the group up
     * again by the captured position when it runs.
     */
    private OnClickListener menuClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                int index = (Integer)v.getTag();
                ListPopup listMenu = FloatWindowManager.getUICreatorOf(v).create(FooApp.context);            
                List<PluginMenuItem> menu = new ArrayList<PluginMenuItem>();

                String label = ResourceUtil.getFormattedString(R.string.add_to, ResourceUtil.getString(R.string.shortcut));
                PluginMenuItem.ActionCallback action = new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View v, String item) {
                        Group g = ShortcutGroupCache.getGroup(index);
                        Bitmap icon = ShortcutGroupCache.renderIcon(g.name, true);
                        if(icon != null)
                            ShortcutUtils.createActionShortcut(g.name, icon);
                    }
                };
                
                menu.add(new PluginMenuItem(label, action));
                label = ResourceUtil.getString(R.string.add_to_homepage);
                action = new PluginMenuItem.ActionCallback() {
                    @Override
                    public void onAction(View v, String item) {
                        Group g = ShortcutGroupCache.getGroup(index);
                        GroupPlugin.getOrCreateGroup(g.name).setEnabled(true);
                        GalnoNoMainUI.getInstance().sendKeyValue("shortcut_group", null);
                        ToastUtils.show(ResourceUtil.getString(R.string.task_success), Toast.LENGTH_LONG);
                    }
                };
                menu.add(new PluginMenuItem(label, action));
                
                listMenu.setItems(menu);
                // The popup width wraps its content and its height is 120 dp; the next line caps
                // its width at half the display width.
                listMenu.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewDimens.dpToPx(120), -1);
                listMenu.setMaxWidth(DisplayUtil.getDisplayWidth(FooApp.context)/2);
                listMenu.showAt(v);
            } catch (Exception e) {
            }
        }
    };
    

    ListView listView = null;
    ShortcutAdapter adapter = null;
    boolean initialized = false;
    
    public FooSettingShortcutGroup(Context context, AttributeSet attrs){
        super(context, attrs);
    }
    
    /**
     * With a null group, an empty-name dialog creates a new group and then reopens this method on
     * it, so the user lands straight in its editor. With an existing group, a NamedEditDialog
     * opens whose title can be tapped to rename the group. onDismiss is run after a creation,
     * after a rename, and after an edited dialog closes.
     */
    public static void showShortcutEditDialog(final Group g, final int col, final int row, final Runnable onDismiss, final TaskContext context) {
        if (g == null) {
            final EditTextDialog dialog = new EditTextDialog(FooApp.context, ResourceUtil.getString(R.string.action_new), context);
            dialog.setDefaultNegativeButton();
            dialog.setPositiveButton(R.string.action_new, new OnClickListener(){
                @Override
                public void onClick(View v) {
                    String name = dialog.getText();
                    // The empty check runs on the raw text, before "/" is replaced, and this path
                    // does not trim the name.
                    if (AndroidUtils.isEmpty(name)) {
                        ToastUtils.show(R.string.can_not_be_null, Toast.LENGTH_LONG);
                        return;
                    }
                    
                    // A "/" in the name becomes "_", e.g. "a/b" is stored as "a_b", before the
                    // duplicate check.
                    if (name.contains("/"))
                        name = name.replaceAll("/", "_");
                    // The duplicate check runs on the replaced name, so "a/b" is refused if a
                    // group "a_b" already exists.
                    if (null != ShortcutGroupCache.findGroup(name)) {
                        ToastUtils.show(ResourceUtil.getString(R.string.already_exists), Toast.LENGTH_LONG);
                        return;
                    }
                    // The new group starts with an empty item list and is marked changed. It is
                    // then added and saved under its name, and the main UI is told to reload
                    // before the dialog closes.
                    Group g = new Group();
                    g.name = name;
                    g.changed = true;
                    g.items = new ArrayList<>();
                    ShortcutGroupCache.addGroup(g);
                    ShortcutGroupCache.saveGroups(g.name);
                    FooApp.WebWidgetHelper.setCurrentInfo(GroupPlugin.getOrCreateGroup(g.name));
                    GalnoNoMainUI.getInstance().sendKeyValue("shortcut_group", null);
                    onDismiss.run();
                    dialog.dismiss();
                    
                    // The editor reopens on the freshly created group with the same col, row,
                    // callback and task context.
                    showShortcutEditDialog(g, col, row, onDismiss, context);
                }           
            });
            dialog.show();
            return;
        }
        final NamedEditDialog dialog = new NamedEditDialog(FooApp.context, g.name, context);
        dialog.setTitle(g.name);        
        dialog.setTitleClickeListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditTextDialog dlg = new EditTextDialog(FooApp.context, ResourceUtil.getString(R.string.action_rename), g.name, context);
                dlg.setDefaultNegativeButton();
                dlg.setPositiveButton(R.string.action_rename, new OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // Rename input is trimmed, and a "/" becomes "_" as in a new group's name,
                        // before all checks.
                        String newName = dlg.getText().trim().replaceAll("/", "_");
                        if (AndroidUtils.isEmpty(newName)) {
                            ToastUtils.show(R.string.can_not_be_null, Toast.LENGTH_LONG);
                            return;
                        }
                        
                        // A name that equals the current one after trimming and replacing closes
                        // the dialog without any change. For example, typing "a/b" for group "a_b"
                        // does this.
                        if (newName.equals(g.name)) {
                            dlg.dismiss();
                            return;
                        }
                        
                        if (null != ShortcutGroupCache.findGroup(newName)) {
                            ToastUtils.show(ResourceUtil.getString(R.string.already_exists), Toast.LENGTH_LONG);
                            return;
                        }
                        // oldName is kept because GroupPlugin, the gesture binding and the pin are
                        // all renamed from the old key to the new one after the cache is updated.
                        String oldName = g.name;
                        ShortcutGroupCache.renameGroup(g, newName);
                        ShortcutGroupCache.saveGroups(g.name);
                        GroupPlugin.renameGroup(oldName, newName);
                        g.name = newName;
                        GalnoNoMainUI.getInstance().sendKeyValue("shortcut_group", null);
                        // A gesture or pin settings screen is opened only when that rename reports
                        // a change and the main UI service exists.
                        if (GestureConfig.renameBinding(oldName, newName, 23) && FVMainUIService.getInstance() != null)
                            FVMainUIService.getInstance().openSetting("iconGestureSetting", null);
                        if (PinStore.setActionArg(oldName, newName, 23) && FVMainUIService.getInstance() != null)
                            FVMainUIService.getInstance().openSetting("pin_apps", null);
                        dlg.dismiss();
                        // The edit dialog's title follows the new name, and the callback lets the
                        // caller's list redraw.
                        dialog.setTitle(newName);
                        onDismiss.run();
                    }           
                });
                dlg.selectAll();
                dlg.show();
            }
        });
        dialog.setDismissListener(new DismissListener2() {
            @Override
            public void onDismiss() {
                // Closing the editor without edits or changes does nothing. Otherwise, the main UI
                // is sent this group's name, and the callback is posted to run on the main thread.
                if (!dialog.isEdited() && !dialog.isChanged())
                    return;
                GalnoNoMainUI.getInstance().sendKeyValue("shortcut_group", g.name);
                FooApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onDismiss.run();
                    }
                });
            }
        });
        dialog.show();
    }    
    
    /**
     * Runs once; later calls return immediately, so listeners and the adapter are not created
     * twice.
     */
    public void init() {
        if (initialized)
            return;
        initialized = true;
        
        // A null click listener still makes the panel clickable, so taps on its empty areas are
        // consumed here.
        setOnClickListener(null);
        adapter = new ShortcutAdapter();
        listView = findViewById(R.id.foo_setting_shortcut_group_list);
        
        findViewById(R.id.title_bar_back).setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                dismiss();
            }                   
        });        
        findViewById(R.id.title_bar_add).setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // Passing null to showShortcutEditDialog takes its create-new-group path.
                showShortcutEditDialog(null, 4, 3, new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                }, FloatWindowManager.getUICreatorOf(FooSettingShortcutGroup.this));
            }        
        });
        listView.setAdapter(adapter);
    }
    
    /**
     * Holds no data of its own: count, items and views all come from ShortcutGroupCache at the
     * moment they are asked for. Item ids are the row positions.
     */
    public class ShortcutAdapter extends BaseAdapter {
        @Override
        public boolean isEmpty() {
            return ShortcutGroupCache.getGroupCount() == 0;
        }
        
        @Override
        public int getCount() {
            return ShortcutGroupCache.getGroupCount();
        }

        @Override
        public Object getItem(int position) {
            return ShortcutGroupCache.getGroup(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A recycled row view is reused when given, otherwise one is inflated. The child views are
         * looked up on every call, and the position is stored in the three icon tags so the shared
         * listeners know which group was tapped.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {   
            if (convertView == null) {
                convertView = ThemeLayoutInflater.from(FooApp.context).inflate(R.layout.action_setting_item, parent, false);
            }
            
            TextView textView = (TextView) convertView.findViewById(R.id.action_setting_item_name);
            ImageView delete = (ImageView) convertView.findViewById(R.id.action_setting_item_delete);
            ImageView edit = (ImageView) convertView.findViewById(R.id.action_setting_item_edit);
            CircleImageView iconView = (CircleImageView) convertView.findViewById(R.id.action_setting_item_icon);
            ImageView menu = (ImageView) convertView.findViewById(R.id.action_setting_item_menu);
            
            Group g = ShortcutGroupCache.getGroup(position);
            // Tags are reset on every bind, so a recycled view always carries its current
            // position, not the one it was first created for.
            delete.setTag(position);
            edit.setTag(position);
            menu.setTag(position);
            delete.setOnClickListener(deleteClickListener);
            edit.setOnClickListener(editClickListener);
            menu.setOnClickListener(menuClickListener);

            textView.setText(g.name);
            
            iconView.setImageBitmap(ShortcutGroupCache.loadIcon(g.name));   
            iconView.setBgByTheme(true, -1);

            return convertView;
        }
    }
    

}
