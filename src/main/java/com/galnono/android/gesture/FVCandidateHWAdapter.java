/*
 * Shows handwriting candidates as fixed-size, centred TextViews, one per CandidateData.
 * setCandidates builds the item list from strings. promoteCandidate can first reorder those
 * strings so a preferred candidate comes first. isSymbol checks a string against a fixed
 * punctuation set.
 */
package com.galnono.android.gesture;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import app.capture.CandidateData;

import app.util2.ResourceUtil;
import app.util2.ViewDimens;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FVCandidateHWAdapter extends FVCandidateAdapter {

    /**
     * isSymbol matches whole strings exactly, so "!!" or " !" is not a symbol.
     */
    public static final String[] symbols = new String[]{"!", "#", "$", "%", "&", "*", "(", ")", "_", ";", "'", "\"", ",", "?", "+", "="};


    public FVCandidateHWAdapter(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final CandidateData item = items.get(position);
        View view = holder.view;
        // Reassigning the holder's item makes a recycled view report the candidate now bound to it
        // when clicked.
        holder.item = item;
        ((TextView) view).setText(item.text);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView candidate = new TextView(context);
        candidate.setBackgroundResource(R.drawable.click_bg);
        candidate.setTextColor(ResourceUtil.getColor2(R.color.text_candidate_word));
        candidate.setGravity(Gravity.CENTER);
        // Sizes are 44 and 48 passed through ViewDimens.toPixels for the current context.
        candidate.setLayoutParams(new ViewGroup.LayoutParams(ViewDimens.toPixels(context, 44), ViewDimens.toPixels(context, 48)));
        // The holder starts with no item; onBindViewHolder sets it before the view is shown.
        return new ViewHolder(candidate, null);
    }

    public boolean isSymbol(String s) {
        for (String symbol : symbols) {
            if (symbol.equals(s))
                return true;
        }
        return false;
    }

    public void setCandidates(ArrayList<String> data) {
        this.items = new ArrayList<>();
        // With fewer than two strings the list stays empty: ["a"] shows nothing, while ["a","b"]
        // shows both.
        if (data.size() > 1)
            this.items.addAll(CandidateData.fromStrings(data));
        notifyDataSetChanged();
    }

    private static final String[] separators = {".", "@", ":", "/"};

    // 用于提升候选词的字符组合: 键为第一个时, 把第二个移到最前
    private static final String[][] swapPairs = {
            {"c", "o"},
            {"C", "O"},
            {".", "c"}
    };

    /**
     * Reorders the given list in place and returns that same list. With a null key or a key that
     * matches no pair, it comes back unchanged. Example: key "c" with ["a","o","b"] finds "o" at
     * index 1 and gives ["o","a","b"]. If the target is already first (index 0) or absent (-1),
     * nothing moves.
     */
    public ArrayList promoteCandidate(String key, ArrayList<String> data) {
        if (key != null) {
            int swapPairIndex = -1;
            for (int i = 0; i < swapPairs.length; i++) {
                // There is no break, so if several pairs shared a key the last match would win.
                if (swapPairs[i][0].equals(key)) {
                    swapPairIndex = i;
                }
            }
            if (swapPairIndex >= 0) {
                int index = data.indexOf(swapPairs[swapPairIndex][1]);

                if (index > 0) {
                    // move to front
                    String tmp = data.remove(index);
                    data.add(0, tmp);
                }
            }
        }
        return data;
    }
}
