/*
 * Shows the AI settings panel: a list with one row per client from AbstractAiClient.createClients,
 * plus a row that picks the active client. Tapping a list row opens an API key editor for that
 * client; the row's menu icon opens a model picker, which sends the user to the key editor first
 * when a model outside getModelList is chosen while no key is set. Rows wrap clients in
 * AiEngineItem, whose root instance, holding no client, is what produces the rows. Edits go
 * straight to the client objects and the list is redrawn with notifyDataSetChanged; initUi must
 * run first, since it creates listView and aiEngineItem.
 */
package com.galnono.android.galnono.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.galnono.android.dialog.ChoiceDialog;
import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.dialog.GridListDialog;
import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.fooclasses.CircleImageView;
import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.modules.filemgr.FileDetailViewHolder;
import com.galnono.android.modules.filemgr.FileViewHolder;
import com.galnono.android.modules.fs.ui.BaseViewHolder;
import com.galnono.android.modules.fs.ui.widget.FileContentWidget;

import fileview.adapter.DetailItemAdapter;
import app.ai2.AbstractAiClient;
import app.ai2.AiSession;
import app.ai2.DoubaoProvider;
import file.filter.FileFilter;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.item.TextContentItem;
import app.model.FloatWindowManager;
import app.model.TaskContext;
import ui.SetDefaultDialog;
import app.util2.ResourceUtil;
import app.util2.TypedMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AI engine settings — lets the user select and configure API key
 * for the active AI backend.
 */
public class FooSettingAI extends AccessibilityWarningView {

    /**
     * Created in initUi; ClearApiKeyClickListener redraws it through getListView.
     */
    private FileContentWidget listView;
    private FrameLayout listContainer;
    private com.galnono.android.widget.FVPrefItem aiEngineItem;
    private boolean initialized = false;

    public FooSettingAI(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }

    public void initUi() {
        // Guards against repeated setup; later calls return at once.
        if (initialized)
            return;
        initialized = true;
        setOnClickListener(null);

        findViewById(R.id.title_bar_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FooSettingAI.this.dismiss();
            }
        });

        refresh();

        // Row taps are handled by the item observer below, so the widget's own item dispatch is
        // left empty.
        listView = new FileContentWidget(getContext()) {
            @Override
            protected void dispatchItemClick(ExtraItem extraItem) {
                // no sub-navigation for AI engine list
            }
        };
        listView.setViewMode(2);
        listView.getAdapter().setAdapter(new AiListAdapter(getContext()));
        listView.getAdapter().setItemClickEnabled(true);
        // Every row is an AiEngineItem, so the cast holds; modelToSet is null because a plain key
        // edit does not change the model.
        listView.getAdapter().setItemObserver((f) -> {
            // click item => show API key dialog
            AiEngineItem engineItem = (AiEngineItem) f;
            showApiKeyDialog(engineItem, null);
        });

        // An item with no client acts as the root: opening it lists one AiEngineItem per client.
        AiEngineItem rootItem = new AiEngineItem(null);
        listView.openItem(rootItem);

        listView.getContentView();

        // AI engines list section
        listContainer = (FrameLayout) findViewById(R.id.v_list_container);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        listContainer.addView(listView.getContentView(), lp);


        // Engine selection item
        aiEngineItem = (com.galnono.android.widget.FVPrefItem) findViewById(R.id.v_ai_engine);
        aiEngineItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openEngineList(FooSettingAI.this);
            }
        });
        // The first description comes from a fresh AiSession's getName, while later choices show
        // the client's display name through updateEngineDesc.
        AiSession currentSvc = new AiSession();
        aiEngineItem.setDescText(ResourceUtil.getFormattedString(R.string.setting_current, currentSvc.getName()));
    }

    /**
     * List entry wrapping one AI client; with a null client it is the root entry, and its key,
     * icon and title accessors then return null or a placeholder.
     */
    public static class AiEngineItem extends TextContentItem {

        private AbstractAiClient engine;

        public AiEngineItem(AbstractAiClient engine) {
            super("", null);
            this.engine = engine;
        }

        static AbstractAiClient getBackend(AiEngineItem item) {
            return item.engine;
        }

        /**
         * Never exposes the key: any non-null key, even an empty one, shows as six asterisks,
         * while a missing client or key shows the null_by_default text.
         */
        public String getKeyMask() {
            String key = ResourceUtil.getString(R.string.null_by_default);
            if (engine != null && engine.getApiKey() != null) {
                key = "******";
            }

            return key;
        }

        public String getApiKey() {
            return engine != null ? engine.getApiKey() : null;
        }

        /**
         * Only the root lists children, building a new AiEngineItem for each client createClients
         * returns; a client entry returns an empty list, so the tree is one level deep.
         */
        @Override
        public List list(FileFilter filter, TypedMap parameters) {
            List list = new ArrayList();
            if (engine == null) {
                for (AbstractAiClient backend : (List<AbstractAiClient>) AbstractAiClient.createClients()) {
                    list.add(new AiEngineItem(backend));
                }
            }

            return list;
        }

        public Bitmap getIcon() {
            return engine != null ? engine.getIcon() : null;
        }

        @Override
        public String getLocation() {
            return "";
        }

        @Override
        public String getTitle2() {
            return engine != null ? engine.getDisplayName() : null;
        }

        /**
         * Does nothing on the root entry.
         */
        public void setApiKey(String key) {
            if (engine != null)
                engine.setApiKey(key);
        }
    }

    /**
     * Static bridges used by listeners and helper classes such as ClearApiKeyClickListener to
     * reach this panel's private members.
     */
    static FileContentWidget getListView(FooSettingAI settings) {
        return settings.listView;
    }

    static void openEngineList(FooSettingAI settings) {
        settings.showEngineList();
    }

    static void showModelChoiceFor(FooSettingAI settings, android.content.Context ctx, TaskContext taskCtx, AbstractAiClient svc) {
        settings.showModelChoices(ctx, taskCtx, svc);
    }

    static void selectEngine(FooSettingAI settings, AbstractAiClient engine) {
        settings.updateEngineDesc(engine);
    }

    /**
     * Display names and clients come from one createClients call and keep the same order, so a
     * tapped position indexes both lists.
     */
    private void showEngineList() {
        SetDefaultDialog dialog = new SetDefaultDialog(context, FloatWindowManager.getUICreatorOf(listContainer));
        dialog.setTitle(ResourceUtil.getString(R.string.action_choose));

        List<AbstractAiClient> clients = AbstractAiClient.createClients();
        List<String> names = new ArrayList<>();
        for (AbstractAiClient c : clients) {
            names.add(c.getDisplayName());
        }
        dialog.setItems(names, clients, new GridListDialog.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                dialog.dismiss();
                AbstractAiClient selected = clients.get(position);
                // Stores the chosen client id before the description text is updated.
                AbstractAiClient.setClientType(selected.getClientId());
                selectEngine(FooSettingAI.this, selected);
            }
        });
        dialog.show();
    }

    private void updateEngineDesc(AbstractAiClient backend) {
        aiEngineItem.setDescText(ResourceUtil.getFormattedString(R.string.setting_current, backend.getDisplayName()));
    }

    /**
     * Edits one client's key; when modelToSet is non-null, that model is set only after a key is
     * confirmed.
     */
    private void showApiKeyDialog(final AiEngineItem engine, final String modelToSet) {
        final EditTextDialog editDialog = new EditTextDialog(context, ResourceUtil.getString(R.string.api_key),
                null, FloatWindowManager.getUICreatorOf(this));
        editDialog.setPositiveButton(R.string.button_confirm, v -> {
            String apiKey = editDialog.getText();
            // An empty entry over an existing key means delete: the user confirms first and
            // ClearApiKeyClickListener clears the key. With no existing key, an empty entry is
            // stored as it is, so key null plus input "" stores "".
            if (TextUtils.isEmpty(apiKey) && !TextUtils.isEmpty(engine.getApiKey())) {
                confirmDelete(new ClearApiKeyClickListener(this, engine, editDialog));
                return;
            }
            engine.setApiKey(apiKey);

            // Applied after the key so a model that needs a key is set only once one has been
            // entered.
            if (modelToSet != null) {
                AiEngineItem.getBackend(engine).setModel(modelToSet);
            }

            editDialog.dismiss();
            listView.getAdapter().notifyDataSetChanged();
        });
        // Prefills the current key, so confirming unchanged input stores the same key again.
        editDialog.getEditText().setText(engine.getApiKey());
        editDialog.setDefaultNegativeButton();
        editDialog.show();
    }

    /**
     * Closes the confirmation before running the delete action, passing it the confirm button's
     * view.
     */
    private void confirmDelete(final View.OnClickListener doDeleteClickLister) {
        final MessageDialog confirmDlg = new MessageDialog(context, ResourceUtil.getString(R.string.action_hint),
                ResourceUtil.getString(R.string.api_key)
                        + " " + ResourceUtil.getString(R.string.delete_confirm),
                FloatWindowManager.getUICreatorOf(this));
        confirmDlg.setDefaultNegativeButton();
        confirmDlg.setPositiveButton(R.string.button_confirm, new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                confirmDlg.dismiss();
                doDeleteClickLister.onClick(v);
            }
        });
        confirmDlg.show();
    }

    private void showModelChoices(android.content.Context ctx, TaskContext taskCtx, final AbstractAiClient svc) {
        // getModels supplies the choices; null gives an empty list.
        final String[] models = svc.getModels();
        final List<String> items = new java.util.ArrayList<>();
        if (models != null) {
            for (String m : models) items.add(m);
        }

        final ChoiceDialog dialog = new ChoiceDialog(ctx, taskCtx) {
            // Models that also appear in getModelList are drawn in a different color from the
            // rest.
            @Override
            protected void onBindItem(ChoiceDialog.ItemViewHolder holder, int index) {
                String item = items.get(index);
                List<String> list = Arrays.asList(svc.getModelList());

                if (list.contains(item)) {
                    holder.titleView.setTextColor(ResourceUtil.getColor2(R.color.text_app_backuped));
                } else {
                    holder.titleView.setTextColor(ResourceUtil.getColor2(R.color.text_dlg_list_text));
                }

            }
        };

        dialog.setTitle(ResourceUtil.getString(R.string.action_choose));
        // The preselected index comes from getSelectedModel for DoubaoProvider and from
        // getModel(0) for other clients; a model missing from the choices gives -1, which falls
        // back to the first entry.
        String selectedModel = svc.getModel(0);
        int checked = (svc instanceof DoubaoProvider)
                ? items.indexOf(((DoubaoProvider) svc).getSelectedModel())
                : items.indexOf(selectedModel);
        if (checked < 0) checked = 0;
        // With no API key, choosing a model not in getModelList closes the picker and opens the
        // key editor carrying that model, returning false; every other choice returns true.
        dialog.setItemClickInterceptor((index, item) -> {
            if (svc.getApiKey() == null) {
                dialog.dismiss();
                List<String> list = Arrays.asList(svc.getModelList());
                final String model = (String) item;
                if (!list.contains(model)) {
                    AiEngineItem engineItem = new AiEngineItem(svc);
                    showApiKeyDialog(engineItem, model);
                    return false;
                }
            }

            return true;
        });

        dialog.setSingleChoiceItems(items, checked, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dlgInterface, int which) {
                // Sets the chosen model directly on the client without asking for a key.
                dialog.dismiss();
                String model = items.get(which);
                svc.setModel(model);
            }
        });

        dialog.show();
    }

    /**
     * Row binder for the engine list; as an inner class it reaches the enclosing panel to open the
     * model picker.
     */
    class AiListAdapter extends DetailItemAdapter {

        public AiListAdapter(Context context) {
            super(context);
        }

        @Override
        public void bindViewHolder(BaseViewHolder viewHolder, Object o) {
            bindItem((FileViewHolder) viewHolder, (FileItem2) o);
        }

        @Override
        public void bindItem(FileViewHolder holder, FileItem2 item) {
            // Lets the base adapter bind first, then overrides its visible fields.
            super.bindItem(holder, item);
            final AiEngineItem engineItem = (AiEngineItem) item;

            CircleImageView imageView = (CircleImageView) holder.itemView
                    .findViewById(R.id.item_img_circle);
            // When the layout has a circle image, the client icon goes there on a gray background
            // and the default image view is hidden.
            if (imageView != null) {
                imageView.setCircleBitmap(true, ResourceUtil.getBitmap(R.drawable.home_icon_bg_gray));
                imageView.setImageBitmap(engineItem.getIcon());
                imageView.setVisibility(View.VISIBLE);
                holder.imageView.setVisibility(View.GONE);
            }
            holder.textView.setText(engineItem.getTitle2());
            final FileDetailViewHolder viewHolder = (FileDetailViewHolder) holder;
            viewHolder.countText.setVisibility(View.GONE);
            viewHolder.timeText.setVisibility(View.GONE);
            // The size column shows the masked key state instead of a size.
            viewHolder.sizeText.setText(engineItem.getKeyMask());

            MenuImageView v = (MenuImageView) holder.itemView.findViewById(R.id.iv_last);
            v.setVisibility(View.VISIBLE);
            // The trailing menu icon opens the model picker for this row's client, hosted by the
            // panel's UI creator.
            v.setOnClickListener(v1 -> {
                FooSettingAI ui = getSettings();
                showModelChoiceFor(ui, this.context, FloatWindowManager.getUICreatorOf(ui), AiEngineItem.getBackend(engineItem));
            });
        }

        private FooSettingAI getSettings() {
            return FooSettingAI.this;
        }
    }
}
