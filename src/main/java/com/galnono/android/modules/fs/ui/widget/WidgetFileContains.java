/*
 * Shows a folder's content summary on up to three lines: counts of folders, files, pictures, music
 * and videos, with optional sizes. bindViews must run after the layout is inflated and before any
 * count setter, because every view reference starts null. Each setter leads to updateViews, which
 * first tries to fit the media counts on line one. If they do not fit, it redraws once with them
 * on line two, and moves video to line three when all three sizes are shown.
 */
package com.galnono.android.modules.fs.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util2.FileUtils;
import app.util2.LocaleUtils;
import com.galnono.android.galnono.fvvideoplayer.R;

public class WidgetFileContains extends LinearLayout {

    private View lineOnePart1;
    private View lineOnePart2;
    private View lineOne;
    private View lineTwo;
    private View lineThree;

    private ImageView folderIcon;
    private ImageView fileIcon;
    private ImageView picIcon;
    private ImageView musicIcon;
    private ImageView videoIcon;

    private TextView folderNum;
    private TextView fileNum;
    private TextView picNum;
    private TextView musicNum;
    private TextView videoNum;

    private ImageView picIcon2;
    private ImageView musicIcon2;
    private ImageView videoIcon2;
    private TextView picNum2;
    private TextView musicNum2;
    private TextView videoNum2;
    private TextView videoNum3;
    /**
     * When true, the folder count shows even at zero; otherwise it is hidden when there are no
     * folders. The file count is always shown.
     */
    private boolean showZeroFolder = true;


    public WidgetFileContains(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * itemCount counts the categories with a positive count; for 3 folders, 10 files and 2
     * pictures it is 3, enough to allow the two-line form. lineThree is hidden at the start of
     * every call so an earlier third line does not linger.
     */
    private void updateViews(boolean firstLine, long dirNum, long fileNum, long picNum, long picSize, long musicNum,
                             long musicSize, long videoNum, long videoSize) {
        int itemCount = (dirNum > 0 ? 1 : 0) + (fileNum > 0 ? 1 : 0) + (picNum > 0 ? 1 : 0) + (musicNum > 0 ? 1 : 0)
                + (videoNum > 0 ? 1 : 0);
        lineThree.setVisibility(View.GONE);
        ImageView curPicIcon;
        ImageView curMusicIcon;
        ImageView curVideoIcon;
        TextView curPicNum;
        TextView curMusicNum;
        TextView curVideoNum;
        // The media counts go either to the line-one views or to the line-two views; the set not
        // chosen keeps its old state and is hidden with its line.
        if (firstLine) {
            lineTwo.setVisibility(View.GONE);
            lineOnePart2.setVisibility(View.VISIBLE);
            curPicIcon = picIcon;
            curMusicIcon = musicIcon;
            curVideoIcon = videoIcon;
            curPicNum = this.picNum;
            curMusicNum = this.musicNum;
            curVideoNum = this.videoNum;
        } else {
            lineTwo.setVisibility(View.VISIBLE);
            lineOnePart2.setVisibility(View.GONE);
            curPicIcon = picIcon2;
            curMusicIcon = musicIcon2;
            curVideoIcon = videoIcon2;
            curPicNum = picNum2;
            curMusicNum = musicNum2;
            curVideoNum = videoNum2;
        }

        if (showZeroFolder) {
            folderIcon.setVisibility(View.VISIBLE);
            folderNum.setVisibility(View.VISIBLE);
        } else {
            folderIcon.setVisibility(dirNum > 0 ? View.VISIBLE : View.GONE);
            folderNum.setVisibility(dirNum > 0 ? View.VISIBLE : View.GONE);
        }
        folderNum.setText(LocaleUtils.formatNumber(dirNum));

        this.fileNum.setText(LocaleUtils.formatNumber(fileNum));

        curPicIcon.setVisibility(picNum > 0 ? View.VISIBLE : View.GONE);
        curPicNum.setVisibility(picNum > 0 ? View.VISIBLE : View.GONE);
        // A size of zero or less, such as the -1 from setCounts, leaves only the number; a
        // positive size adds the formatted size in parentheses.
        curPicNum.setText(LocaleUtils.formatNumber(picNum) + (picSize > 0 ? (" (" + FileUtils.formatSize(picSize) + ")") : ""));

        curMusicIcon.setVisibility(musicNum > 0 ? View.VISIBLE : View.GONE);
        curMusicNum.setVisibility(musicNum > 0 ? View.VISIBLE : View.GONE);
        curMusicNum.setText(LocaleUtils.formatNumber(musicNum) + (musicSize > 0 ? (" (" + FileUtils.formatSize(musicSize) + ")") : ""));

        curVideoIcon.setVisibility(videoNum > 0 ? View.VISIBLE : View.GONE);
        curVideoNum.setVisibility(videoNum > 0 ? View.VISIBLE : View.GONE);
        curVideoNum.setText(LocaleUtils.formatNumber(videoNum) + (videoSize > 0 ? (" (" + FileUtils.formatSize(videoSize) + ")") : ""));

        if (firstLine) {
            // Both parts are measured without constraints to get their natural widths. Before the
            // view is laid out, lineOne.getWidth() is 0, so with three or more categories the test
            // always picks two lines.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            lineOnePart1.measure(widthSpec, heightSpec);
            int l1Width = lineOnePart1.getMeasuredWidth();
            lineOnePart2.measure(widthSpec, heightSpec);
            int l2Width = lineOnePart2.getMeasuredWidth();
            // the first line does not fit: lay out again over two lines
            if (itemCount >= 3 && l1Width + l2Width >= lineOne.getWidth()) {
                // The recursive call passes false, so it cannot recurse a second time.
                updateViews(false, dirNum, fileNum, picNum, picSize, musicNum, musicSize, videoNum, videoSize);
            }
        } else if (picSize > 0 && musicSize > 0 && videoSize > 0) {
            // all sizes shown: move the video entry to the third line
            curVideoIcon.setVisibility(View.GONE);
            curVideoNum.setVisibility(View.GONE);
            lineThree.setVisibility(View.VISIBLE);
            // Copies the text already set on the line-two video view, so the size suffix carries
            // over to line three.
            videoNum3.setText(curVideoNum.getText());
        }
    }

    /**
     * Looks up the views by id among this layout's children; call it once after inflation and
     * before any setter.
     */
    public void bindViews() {
        lineOnePart1 = findViewById(R.id.v_line_1_part1);
        lineOnePart2 = findViewById(R.id.v_line_1_part2);
        lineOne = findViewById(R.id.v_line_1);
        lineTwo = findViewById(R.id.v_line_2);
        lineThree = findViewById(R.id.v_line_3);

        folderIcon = findViewById(R.id.iv_folder);
        fileIcon = findViewById(R.id.iv_file);
        picIcon = findViewById(R.id.iv_pic);
        musicIcon = findViewById(R.id.iv_music);
        videoIcon = findViewById(R.id.iv_video);

        folderNum = findViewById(R.id.tv_folder_num);
        fileNum = findViewById(R.id.tv_file_num);
        picNum = findViewById(R.id.tv_pic_num);
        musicNum = findViewById(R.id.tv_music_num);
        videoNum = findViewById(R.id.tv_video_num);

        picIcon2 = findViewById(R.id.iv_pic_2);
        musicIcon2 = findViewById(R.id.iv_music_2);
        videoIcon2 = findViewById(R.id.iv_video_2);

        picNum2 = findViewById(R.id.tv_pic_num_2);
        musicNum2 = findViewById(R.id.tv_music_num_2);
        videoNum2 = findViewById(R.id.tv_video_num_2);

        videoNum3 = findViewById(R.id.tv_video_num_3);

    }

    /**
     * Picture, music and video counts are set to zero, which hides all three.
     */
    public void setFolderAndFileCount(long dirCount, long fileCount) {
        this.setCounts(dirCount, fileCount, 0, 0, 0);
    }

    /**
     * Sizes are passed as -1, so no size suffix appears.
     */
    public void setCounts(long dirCount, long fileCount, long picCount, long musicCount, long videoCount) {
        setAllCounts(dirCount, fileCount, picCount, -1, musicCount, -1, videoCount, -1);
    }

    public void setAllCounts(long dirCount, long fileCount, long picCount, long picSize, long musicCount, long musicSize, long videoCount, long videoSize) {
        this.updateViews(true, dirCount, fileCount, picCount, picSize, musicCount, musicSize, videoCount, videoSize);
    }

    /**
     * Takes effect on the next count update; it does not redraw by itself.
     */
    public void setShowZeroFolder(boolean showZeroFolder) {
        this.showZeroFolder = showZeroFolder;
    }
}
