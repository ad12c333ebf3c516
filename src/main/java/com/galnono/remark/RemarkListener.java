package com.galnono.remark;

/**
 * Told when the review flow can be shown and when it has been shown.
 */
public interface RemarkListener {
    void onReady();

    void onComplete();
}
