/*
 * Shows the honors screen: a grid of honor icons grayed by progress, a ranking line and a notice
 * toggle, all set up once by setupViews. The ranking is kept in HonorPrefs. On setup with no
 * stored ranking, fetchHonorScore downloads honors in the background; otherwise syncHonorScore may
 * upload them once per day. Background results reach the UI by posting to the main thread, which
 * refreshes the grid or rereads the ranking from HonorPrefs. honorScore is written both by those
 * background threads and by the main thread.
 */
package com.galnono.android.galnono;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooInternalUI;
import com.galnono.android.fooclasses.GrayImageView;
import com.galnono.android.galnono.fvvideoplayer.R;

import java.text.DecimalFormat;
import java.util.List;

import app.model.FloatWindowManager;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.DateUtils;
import app.util2.DisplayUtil;
import app.util2.LocaleUtils;
import app.util2.ResourceUtil;

import honor.HonorDetailDialog;
import honor.HonorInfo;
import honor.HonorManager;
import honor.HonorPrefs;

public class FooHonorUI extends FooInternalUI {

    /**
     * Created in setupViews; refreshAdapter relies on it being set.
     */
    RecyclerView.Adapter adapter;
    private Context context;
    /**
     * Guards setupViews so listeners, the adapter and background work are created only once per
     * view.
     */
    private boolean initialized = false;
    private RecyclerView recyclerView = null;
    private int honorScore = 947724145;
    private TextView rankingTitle;

    public FooHonorUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    class HonorViewHolder extends RecyclerView.ViewHolder {
        GrayImageView icon;

        public HonorViewHolder(View v) {
            super(v);
            icon = v.findViewById(R.id.item_img);
        }
    }

    /**
     * 本地没有排名时在后台获取
     * @return 是否已开始获取
     */
    private boolean fetchHonorScore() {
        // A stored ranking above zero means no fetch is needed; returning false then lets
        // setupViews try a sync instead.
        honorScore = HonorPrefs.getInstance().getRanking();
        if (honorScore > 0) {
            return false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A result of -1 is treated as failure: no sync time is saved and the UI is not
                // refreshed.
                honorScore = HonorManager.getInstance().downloadHonors();
                if (honorScore != -1) {
                    HonorPrefs.getInstance().putSyncTime(System.currentTimeMillis());
                    AndroidUtils.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // Posted to the main thread because the adapter and the text view are
                            // touched there.
                            refreshAdapter();
                        }
                    });
                }
            }
        }).start();
        return true;
    }

    private void updateRankingText() {
        // Reads the stored ranking, so the text shows what HonorPrefs holds rather than the last
        // value a background call returned.
        honorScore = HonorPrefs.getInstance().getRanking();
        // The title view is looked up once and aligned to the locale's reading direction.
        if (rankingTitle == null) {
            rankingTitle = findViewById(R.id.tv_ranking_title);
            rankingTitle.setGravity(LocaleUtils.isRtl ? Gravity.RIGHT : Gravity.LEFT);
        }

        DecimalFormat df = new DecimalFormat("###,###");
        // Zero or below shows the none string, and 500000 or more shows 500000+; any other value
        // is grouped by thousands, so 12345 becomes 12,345 in an English locale. Numbers go inside
        // a colored font span parsed by Html.fromHtml.
        if (honorScore <= 0) {
            rankingTitle.setText(R.string.action_none);
        } else if(honorScore >= 500000) {
            rankingTitle.setText(Html.fromHtml(ResourceUtil.getFormattedString(R.string.honor_ranking, "<font color=\"#c2185b\">500000+</font>")));
        } else {
            rankingTitle.setText(Html.fromHtml(ResourceUtil.getFormattedString(R.string.honor_ranking, "<font color=\"#c2185b\">" + df.format(honorScore) + "</font>")));
        }
    }

    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
        updateRankingText();
    }

    private void syncHonorScore() {
        // Both times are reduced to compact dates, so the comparison is per calendar day, not per
        // 24 hours.
        int syncTime = DateUtils.toCompactDate(HonorPrefs.getInstance().getSyncTime());
        int currTime = DateUtils.toCompactDate(System.currentTimeMillis());
        boolean synced = AppSettings2.getInstance().getBoolean("honor_score_synced", false);

        // No upload happens if one already ran today or if honor_score_synced is false in
        // settings.
        if (syncTime == currTime || !synced) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                honorScore = HonorManager.getInstance().uploadHonors();
                if (honorScore != -1) {
                    // Unlike the fetch path, this path stores the uploaded result as the ranking
                    // before the text is updated.
                    HonorPrefs.getInstance().putRanking(honorScore);
                    HonorPrefs.getInstance().putSyncTime(System.currentTimeMillis());
                    AndroidUtils.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            updateRankingText();
                        }
                    });
                }
            }
        }).start();
    }

    public void setupViews() {
        if (initialized)
            return;
        initialized = true;
        setOnClickListener(null);
        findViewById(R.id.title_bar_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });

        updateRankingText();

        CheckBox noticeBox = (CheckBox) findViewById(R.id.cb_honor_notice);
        noticeBox.setChecked(AppSettings2.getInstance().isHonorNoticeFlag());
        findViewById(R.id.v_honor_notice).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The new state comes from the stored flag, not from the checkbox, and the
                // checkbox is then set to match.
                boolean checked = !AppSettings2.getInstance().isHonorNoticeFlag();
                noticeBox.setChecked(checked);
                AppSettings2.getInstance().setHonorNoticeFlag(checked);
            }
        });

        final List<HonorInfo> list = HonorManager.getInstance().getHonors();
        recyclerView = (RecyclerView) findViewById(R.id.id_recyclerview);
        // Four columns in portrait and six otherwise, decided once at setup.
        GridLayoutManager layoutManager = new GridLayoutManager(context, DisplayUtil.isPortrait() ? 4 : 6);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new RecyclerView.Adapter() {

            @Override
            public int getItemCount() {
                return list.size();
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder arg0, int arg1) {
                final HonorInfo info = list.get(arg1);
                HonorViewHolder viewHolder = (HonorViewHolder) arg0;
                viewHolder.icon.setImageResource(info.getIcon());
                // The ratio is capped at 1 and mapped to 0.92 - 0.84 * ratio, so 0 gives 0.92, 0.5
                // gives 0.5, and 1 or more gives 0.08; the result goes to setGrayRate.
                float gray = info.getRatio();
                if (gray != 0f || gray != 1f) {
                    if (gray > 1f) {
                        gray = 1f;
                    }
                    gray = 0.92f - 0.84f * gray;
                }
                viewHolder.icon.setGrayRate(gray);
                viewHolder.icon.invalidate();

                // A new listener is set on each bind, so the dialog shows the honor at the
                // currently bound position.
                arg0.itemView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        HonorDetailDialog dialog = new HonorDetailDialog(context, info, FloatWindowManager.getUICreatorOf(v));
                        dialog.show();
                    }
                });
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup arg0, int arg1) {
                // Inflated through the theme-aware inflater without a parent.
                return new HonorViewHolder(ThemeLayoutInflater.from(context).inflate(R.layout.foo_honor_item, null));
            }
        };
        recyclerView.setAdapter(adapter);

        // One setup never starts both a fetch and a sync: the sync is tried only when no fetch was
        // needed.
        if (!fetchHonorScore()) {
            syncHonorScore();
        }
    }

}
