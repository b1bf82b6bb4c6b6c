/*
 * Fetches a GCM registration token with the sender ID from metadata and stores it through
 * PulsepointApp.setTestNotificationToken, for use by notification troubleshooting.
 */
package mobi.zallenex.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

import mobi.zallenex.PulsepointApp;

/**
 * IntentService for GCM Trouble shooting
 */
public class TroubleshootGCMIntentService extends IntentService {
   private static final String TAG = "TroubleshootIntentService";

   public TroubleshootGCMIntentService() {
      super(TAG);
   }

   @Override
   public void onCreate() {
      super.onCreate();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      try {
         // getToken blocks on network I/O and runs on the IntentService worker thread. If any
         // exception occurs, no token is stored.
         String token = InstanceID.getInstance(this).
            getToken(PulsepointApp.getMetaData().getString("mobi.zallenex.GCMSenderId"),
                  "GCM", null);

         PulsepointApp.setTestNotificationToken(token);
      }
      catch (Exception e) {
      }
   }
}
