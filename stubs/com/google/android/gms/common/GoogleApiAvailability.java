// Stand-in for the Google Play services host's GoogleApiAvailability: the stand-in host is always present, so it reports SUCCESS; the error helpers behave as the real ones do for the other codes.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** The errors a user can fix: services missing, out of date, disabled or invalid. */
    public final boolean isUserResolvableError(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
            case ConnectionResult.SERVICE_INVALID:
                return true;
            default:
                return false;
        }
    }

    /** A dialog that tells the user what is wrong with Google Play services, or null when nothing can be done. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        if (!isUserResolvableError(errorCode)) {
            return null;
        }
        CharSequence app = activity.getApplicationInfo().loadLabel(activity.getPackageManager());
        String message;
        switch (errorCode) {
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                message = app + " won't run unless you update Google Play services.";
                break;
            case ConnectionResult.SERVICE_DISABLED:
                message = app + " won't run unless you enable Google Play services.";
                break;
            default:
                message = app + " won't run without Google Play services, which are missing from your device.";
                break;
        }
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
