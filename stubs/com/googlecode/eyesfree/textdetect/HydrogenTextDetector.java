// Stand-in for the tess-two API that runs on tess4j (the text detector beside it): keeps the detector
// parameters and tells whether the source image holds light text on a dark background.
package com.googlecode.eyesfree.textdetect;

import com.googlecode.leptonica.android.Pix;

public class HydrogenTextDetector {
    /** Tuning of the edge, blob-pair and cluster stages; kept as given, the polarity test below does not read them. */
    public static class Parameters {
        public int edge_tile_x, edge_tile_y, edge_thresh, edge_avg_thresh;
        public boolean skew_enabled;
        public float single_min_aspect, single_max_aspect, single_min_density;
        public int single_min_area;
        public float pair_h_ratio, pair_d_ratio, pair_h_dist_ratio, pair_v_dist_ratio, pair_h_shared;
        public int cluster_width_spacing, cluster_min_blobs, cluster_min_edge, cluster_min_edge_avg;
        public float cluster_shared_edge, cluster_h_ratio, cluster_min_aspect, cluster_min_fdr;
    }

    private Parameters params = new Parameters();
    private Pix source;

    public Parameters getParameters() {
        return params;
    }

    public void setParameters(Parameters params) {
        this.params = params;
    }

    public void setSourceImage(Pix pix) {
        source = pix;
    }

    /**
     * Splits the luminance at its Otsu threshold; text is the smaller class, so the text is white
     * when the dark pixels are the majority (the background).
     */
    public boolean isWhiteText() {
        int[] px = source == null ? null : source.getPixels();
        if (px == null || px.length == 0)
            return false;
        int[] hist = new int[256];
        for (int c : px)
            hist[(((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000]++;
        long total = px.length, sumAll = 0;
        for (int i = 0; i < 256; i++)
            sumAll += (long) i * hist[i];
        long dark = 0, sumDark = 0, darkAtBest = 0;
        double best = -1;
        for (int t = 0; t < 256; t++) {
            dark += hist[t];
            sumDark += (long) t * hist[t];
            if (dark == 0 || dark == total)
                continue;
            double m0 = (double) sumDark / dark, m1 = (double) (sumAll - sumDark) / (total - dark);
            double between = (double) dark * (total - dark) * (m0 - m1) * (m0 - m1);
            if (between > best) {
                best = between;
                darkAtBest = dark;
            }
        }
        return best >= 0 && darkAtBest * 2 > total;
    }

    public void clear() {
        source = null;
    }
}
