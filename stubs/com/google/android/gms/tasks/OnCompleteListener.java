// Stand-in for the Play services task callback (no registry serves Play services): told when a Task ends.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
