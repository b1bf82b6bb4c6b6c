// Stand-in for the Google Play services host's tasks OnSuccessListener: told the result of a stand-in Task that succeeded.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
