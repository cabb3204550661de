// Stand-in for the Play services task listener: called once with the finished task.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
