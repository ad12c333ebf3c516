/*
 * Abstract activity base that adds no members to BaseActivity.
 */
package com.galnono.android.galnono;

import com.galnono.android.fooclasses.BaseActivity;

public abstract class ImageSizeUtilsBase extends BaseActivity {
}
