// Stand-in for the Google Play services host's tasks OnFailureListener: told the exception of a stand-in Task that failed.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
