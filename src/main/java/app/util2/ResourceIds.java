/*
 * Exposes raw resource IDs from the generated R class as int constants, so code in this package
 * can refer to them through this class without importing that R class.
 */
package app.util2;

import com.galnono.android.galnono.fvvideoplayer.R;

public abstract class ResourceIds {
    /**
     * Each constant holds the same id as the R.raw field it copies, and can be passed anywhere a
     * raw resource id is expected, such as Resources.openRawResource.
     */
    public static final int pic_face_arrow = R.raw.pic_face_arrow;
    public static final int ai_models_config = R.raw.ai_models_config;
    public static final int fv_traineddata = R.raw.fv_traineddata;
    public static final int cjk_config = R.raw.cjk_config;
    public static final int dkmd = R.raw.dkmd;
    public static final int galnono = R.raw.galnono;
    public static final int keyword_web_map = R.raw.keyword_web_map;
    public static final int libftp = R.raw.libftp;
    public static final int libwebdav = R.raw.libwebdav;
    public static final int example1 = R.raw.example1;
    public static final int example2 = R.raw.example2;
    public static final int example3 = R.raw.example3;
    public static final int example4 = R.raw.example4;

    public static final int region_clip_heart = R.raw.region_clip_heart;
    public static final int region_clip_star = R.raw.region_clip_star;

    public static final int weichat_detect_caffemodel = R.raw.weichat_detect_caffemodel;
    public static final int weichat_detect_prototxt = R.raw.weichat_detect_prototxt;

    public static final int weichat_sr_caffemodel = R.raw.weichat_sr_caffemodel;
    public static final int weichat_sr_prototxt = R.raw.weichat_sr_prototxt;

    public static final int wf_wx_scan = R.raw.wf_wx_scan;

    public static final int wf_wx_share = R.raw.wf_wx_share;
}
