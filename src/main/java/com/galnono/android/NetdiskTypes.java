package com.galnono.android;

import app.util2.ResourceUtil;

import com.galnono.android.galnono.fvvideoplayer.R;

/**
 * The cloud drives a netdisk location can be made for (the types NetdiskFile opens), as
 * {type code, label} pairs.
 */
public class NetdiskTypes {
    public static final String[][] entries = {
            {"googleDrive", ResourceUtil.getString(R.string.netdisk_gdrive)},
            {"oneDrive", ResourceUtil.getString(R.string.netdisk_onedrive)},
            {"baidu", ResourceUtil.getString(R.string.netdisk_baidu)},
    };
}
