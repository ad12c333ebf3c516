// Stand-in for the tess-two API that runs on tess4j: a tess4j result iterator over the last recognition.
package com.googlecode.tesseract.android;

import android.util.Pair;

import net.sourceforge.tess4j.ITessAPI;

import java.util.ArrayList;

public class ResultIterator {
    private ITessAPI.TessResultIterator it;

    ResultIterator(ITessAPI.TessResultIterator it) {
        this.it = it;
    }

    /**
     * The recogniser's alternatives for the current element with their confidences (0..100), best
     * first. Only symbols have alternatives; at other levels the element's text is the one entry.
     */
    public ArrayList<Pair<String, Double>> getChoicesAndConfidence(int level) {
        ArrayList<Pair<String, Double>> list = new ArrayList<>();
        if (level != TessBaseAPI.PageIteratorLevel.RIL_SYMBOL) {
            String text = TessBaseAPI.takeText(TessBaseAPI.api.TessResultIteratorGetUTF8Text(it, level));
            if (text != null)
                list.add(new Pair<>(text, (double) TessBaseAPI.api.TessResultIteratorConfidence(it, level)));
            return list;
        }
        ITessAPI.TessChoiceIterator ci = TessBaseAPI.api.TessResultIteratorGetChoiceIterator(it);
        if (ci == null)
            return list;
        do {
            String text = TessBaseAPI.api.TessChoiceIteratorGetUTF8Text(ci);
            if (text != null)
                list.add(new Pair<>(text, (double) TessBaseAPI.api.TessChoiceIteratorConfidence(ci)));
        } while (TessBaseAPI.api.TessChoiceIteratorNext(ci) != 0);
        TessBaseAPI.api.TessChoiceIteratorDelete(ci);
        return list;
    }

    public void delete() {
        if (it != null)
            TessBaseAPI.api.TessResultIteratorDelete(it);
        it = null;
    }
}
