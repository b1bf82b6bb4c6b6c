/*
 * Shows the notification check boxes and the current agency, and sends each change both to local
 * storage and to the server. Every toggle, and every agency picked in the selector dialog, runs
 * saveNotificationPreferences. That method stores the boxes through PulsePointPreferences and
 * starts an update task. The task's success callback is the only place a newly selected agency
 * becomes the stored one. The isSaving and selectingAgency flags survive a restart through the
 * saved state bundle: onSaveInstanceState cancels the open selector and the running task, and
 * onResume restarts whichever was interrupted.
 */
package mobi.zallenex.preferences;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import mobi.zallenex.R;
import mobi.zallenex.c2dm.C2dmUtil;
import mobi.zallenex.heartbeat.HeartBeatManager;
import mobi.zallenex.incidents.IncidentInfoList;
import mobi.zallenex.models.agency.Agency;
import mobi.zallenex.rest.PulsePointAsyncTask;
import mobi.zallenex.utils.CallbackAsyncTask;
import mobi.zallenex.utils.DownloadReadyCallback;
import mobi.zallenex.utils.UiUtils;

/**
 * Preferences for the PulsePoint service.
 */
public class PreferencesActivity extends Activity implements View.OnClickListener {

  /**
   * Bundle keys for the two flags below. They are only written when set, so a missing key reads
   * back as false.
   */
  private static final String IS_SAVING = "isSaving";
  private static final String SELECTING_AGENCY = "selectingAgency";
  /**
   * The latest update task. Each save replaces it, so onSaveInstanceState only sees the most
   * recent one.
   */
  private PulsePointAsyncTask.UpdatePreferencesTask task;
  /**
   * True from the moment a save starts until its success or error callback runs. When it is
   * restored as true, onResume runs the save again.
   */
  private boolean isSaving = false;
  /**
   * True while the agency selector is open, or when onSaveInstanceState closed it rather than the
   * user.
   */
  private boolean selectingAgency = false;
  /**
   * Set by createSaveAgencySelector and cleared either on dismiss or in onSaveInstanceState. The
   * null check in onDismiss depends on that order.
   */
  private AgencySelector selector;

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.preferences);

    // The flags are restored here, before onResume reads them to resume an interrupted save or
    // selection.
    if (savedInstanceState != null) {
      isSaving = savedInstanceState.getBoolean(IS_SAVING);
      selectingAgency = savedInstanceState.getBoolean(SELECTING_AGENCY);
    }

    // Created here but only shown by saveNotificationPreferences. It is closed by the task
    // callbacks or by onSaveInstanceState.
    progress = UiUtils.createProgressDialog("Saving...", this);

    chkCPR = (CheckBox) findViewById(R.id.cpr);
    chkStructureFile = (CheckBox) findViewById(R.id.sf);
    chkWorkingStructreFire = (CheckBox) findViewById(R.id.wsf);
    chkVegetationFire = (CheckBox) findViewById(R.id.veg);
    chkWorkingVegetationFire = (CheckBox) findViewById(R.id.wveg);
    chkVihicleAccident = (CheckBox) findViewById(R.id.tc);
    chkExpandedVihicleAccident = (CheckBox) findViewById(R.id.tce);
    chkTechnicalRescue = (CheckBox) findViewById(R.id.tech);
    chkNews = (CheckBox) findViewById(R.id.news);
    chkCERT = (CheckBox) findViewById(R.id.cert);
    chkDisaster = (CheckBox) findViewById(R.id.disaster);
    chkHazardousMaterials = (CheckBox) findViewById(R.id.hm);
    btnChangeAgency = (ImageButton) findViewById(R.id.changeAgency);
    btnInfo = (ImageButton) findViewById(R.id.cprInfo);
    btnAgencyName = (Button) findViewById(R.id.agencyName);

    NotificationPreferences notifications = PulsePointPreferences.getNotificationPreferences();

    // The boxes are filled before their listeners are attached below, so loading the stored values
    // does not trigger a save or start the heartbeat.
    chkCPR.setChecked(notifications.isCPR());
    chkStructureFile.setChecked(notifications.isStructureFile());
    chkWorkingStructreFire.setChecked(notifications.isWorkingStructureFire());
    chkVegetationFire.setChecked(notifications.isVegetationFire());
    chkWorkingVegetationFire.setChecked(notifications.isWorkingVegetationFire());
    chkVihicleAccident.setChecked(notifications.isVihicleAccident());
    chkExpandedVihicleAccident.setChecked(notifications.isExpandedVihicleAccident());
    chkTechnicalRescue.setChecked(notifications.isTechnicalRescue());
    chkNews.setChecked(notifications.isNews());
    chkCERT.setChecked(notifications.isCERT());
    chkDisaster.setChecked(notifications.isDisaster());
    chkHazardousMaterials.setChecked(notifications.isHazardousMaterials());

    // show the current agency and hook up the buttons
    if (PulsePointPreferences.getAgency() != null) {
      btnAgencyName.setText(PulsePointPreferences.getAgency().getAgencyName());
    }
    btnAgencyName.setOnClickListener(this);
    btnChangeAgency.setOnClickListener(this);
    btnInfo.setOnClickListener(this);
    
    chkCPR.setOnCheckedChangeListener(checkChangedListener);
    chkStructureFile.setOnCheckedChangeListener(checkChangedListener);
    chkWorkingStructreFire.setOnCheckedChangeListener(checkChangedListener);
    chkVegetationFire.setOnCheckedChangeListener(checkChangedListener);
    chkWorkingVegetationFire.setOnCheckedChangeListener(checkChangedListener);
    chkVihicleAccident.setOnCheckedChangeListener(checkChangedListener);
    chkExpandedVihicleAccident.setOnCheckedChangeListener(checkChangedListener);
    chkTechnicalRescue.setOnCheckedChangeListener(checkChangedListener);
    chkNews.setOnCheckedChangeListener(checkChangedListener);
    chkCERT.setOnCheckedChangeListener(checkChangedListener);
    chkDisaster.setOnCheckedChangeListener(checkChangedListener);
    chkHazardousMaterials.setOnCheckedChangeListener(checkChangedListener);

  }

  private void createSaveAgencySelector() {
    selector = new AgencySelector(this); // select the agency
    selector.setOnDismissListener(new DialogInterface.OnDismissListener() {
      public void onDismiss(DialogInterface dialog) {
        // A selector that onSaveInstanceState cancelled is cleared already; its flag stays set so
        // onResume opens the selector again.
        if (selector == null) return;

        selectingAgency = false; // we are done selecting the agency

        if (selector.isStatusOK()) {
          // The agency is only held here. The update task's success callback writes it to
          // PulsePointPreferences, so a failed save leaves the stored agency unchanged.
          selectedAgency = selector.getSelectedAgency();

          if (selectedAgency != null) {
            btnAgencyName.setText(selectedAgency.getAgencyName()); // update the
                                                                   // label with the
                                                                   // new agency
            saveNotificationPreferences(); // update the server
          }
        }
        selector = null; // done
      }
    });
  }

  private PulsePointAsyncTask.UpdatePreferencesTask createUpdatePreferencesTask() {
    // Uses the agency just picked if there is one, otherwise the stored one. One of them must be
    // non-null, or getAgencyId is called on null.
    String agecnyId = selectedAgency != null ? selectedAgency.getAgencyId() : PulsePointPreferences.getAgency()
        .getAgencyId();

    PulsePointAsyncTask.UpdatePreferencesTask task = new PulsePointAsyncTask.UpdatePreferencesTask(agecnyId,
        new DownloadReadyCallback<Void>() {
      public void onDownloadReady(Void result) {
        // Clearing the flag here means a later onResume does not repeat this save.
        isSaving = false;
        progress.dismiss();
        if (selectedAgency != null) {
          PulsePointPreferences.setAgency(selectedAgency);
          // The incident lists are cleared only when an agency was selected, so lists loaded for
          // the previous agency are not kept.
          IncidentInfoList.setLiveIncidents(null); // clear the live & recent
                                                   // incidents
          IncidentInfoList.setRecentIncidents(null);

          // Sent after the new agency is stored, so any receiver that calls getAgency gets the new
          // one.
          PreferencesActivity.this.sendBroadcast(new Intent("agency.changed")); // announce
                                                                                // the
                                                                                // agency
                                                                                // change
        }
      }
    }, this);

    task.setOnErrorCallback(new CallbackAsyncTask.ErrorCallback() {
      public void onError(Throwable error) {
        // Like the success path, this closes the dialog and clears the flag. The notification
        // values written locally before the task started are kept.
        progress.dismiss();
        isSaving = false;
        UiUtils.logAndShowPulsePointConnectionError(error, PreferencesActivity.this);
      }
    });
    
    return task;
  }
  
  
  
  
  /**
   * Builds the one listener shared by all twelve check boxes. It is created in a field
   * initializer, so it exists before onCreate attaches it.
   */
  private CompoundButton.OnCheckedChangeListener createChangeListener () {
    return new CompoundButton.OnCheckedChangeListener() {

      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Every toggle saves the whole set, so a quick series of taps starts one task per tap.
        saveNotificationPreferences();
  
        // Only the CPR box does more than save: checking it shows a notice and starts the
        // heartbeat, and unchecking it stops the heartbeat.
        if (buttonView.getId() == R.id.cpr) {
          // if CPR is checked - start the heart beat, otherwise stop it
          if (isChecked) {
            UiUtils
                .alert(
                    "You will receive a notification in the event your help may be needed. Remember to always respond in a safe, responsible and respectful manner.",
                    "CPR/AED", PreferencesActivity.this);
            HeartBeatManager.startHeartBeat(PreferencesActivity.this);
          }
          else {
            HeartBeatManager.stopHeartBeat();
          }
        }
      }
    };
   
    
  }
  
  @Override
  protected void onResume() {
    super.onResume();

    // A save takes priority. If both flags were restored, the selector is not reopened in this
    // pass.
    if (isSaving) {
      // a save operation was underway, run it again
      saveNotificationPreferences();
    }
    else if (selectingAgency) {
      // we were in the progress of selecting another agency
      // continue the process
      createSaveAgencySelector();
      selector.selectAgency();
    }

    // Keeps the label in line with the stored agency, even when that agency changed while this
    // activity was not in front.
    refresh();
  }

  /**
   * @see android.view.View.OnClickListener#onClick(android.view.View)
   */
  public void onClick(View v) {
    switch (v.getId()) {
      // Both agency controls open the same selector. Each click builds a new selector and replaces
      // the previous reference.
      case R.id.agencyName:
        createSaveAgencySelector();
        selector.selectAgency();
        break;
      case R.id.changeAgency:
        createSaveAgencySelector();
        selector.selectAgency();
        break;
      case R.id.cprInfo:
        UiUtils.alert(
            "The purpose of this notification is to alert a trained bystander to nearby sudden cardiac emergencies where the potential need for citizen CPR and AED use is high.",
            "CPR/AED", PreferencesActivity.this);
        break;
    }

  }

  /**
   * Saves the notifications.
   */
  private void saveNotificationPreferences() {
    // build the preferences from the check boxes
    NotificationPreferences notifications = new NotificationPreferences();

    // The registration id is sent with the server update. PulsePointPreferences keeps it only in
    // its cached copy and does not write it to storage.
    notifications.setRegistrationId(C2dmUtil.getRegistrationId(this)); // set C2DM registration id
    notifications.setCPR(chkCPR.isChecked());
    notifications.setStructureFile(chkStructureFile.isChecked());
    notifications.setWorkingStructreFire(chkWorkingStructreFire.isChecked());
    notifications.setVegetationFire(chkVegetationFire.isChecked());
    notifications.setWorkingVegetationFire(chkWorkingVegetationFire.isChecked());
    notifications.setVihicleAccident(chkVihicleAccident.isChecked());
    notifications.setExpandedVihicleAccident(chkExpandedVihicleAccident.isChecked());
    notifications.setTechnicalRescue(chkTechnicalRescue.isChecked());
    notifications.setNews(chkNews.isChecked());
    notifications.setCERT(chkCERT.isChecked());
    notifications.setDisaster(chkDisaster.isChecked());
    notifications.setHazardousMaterials(chkHazardousMaterials.isChecked());

    // save our notification preferences locally
    PulsePointPreferences.setNotificationPreferences(notifications);

    // now go update pulsepoint
    progress.show();
    // Local storage is updated before the server call, so it holds the new values even when the
    // upload fails.
    isSaving = true;
    // A new task is built for each save and kept in the field so onSaveInstanceState can cancel
    // it.
    task = createUpdatePreferencesTask();
    task.execute(notifications);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The selector reference is nulled right after cancel. Its dismiss callback then returns early
    // and leaves selectingAgency true, so onResume reopens the dialog.
    if (selector != null) {
      selector.cancel();
      selector = null;
      selectingAgency = true;
      outState.putBoolean(SELECTING_AGENCY, true);
    }

    // Only a task that is still running is recorded. A task that has already finished is not
    // resumed.
    if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
      task.cancel();
      outState.putBoolean(IS_SAVING, true);
    }

    // dismiss the progress dialog
    progress.cancel();
  }

  /**
   * The label only changes when an agency is stored. Otherwise it keeps its previous text.
   */
  public void refresh() {
    if (PulsePointPreferences.getAgency() != null) {
      btnAgencyName.setText(PulsePointPreferences.getAgency().getAgencyName());
    }
  }

  private CheckBox chkCPR;
  private CheckBox chkStructureFile;
  private CheckBox chkWorkingStructreFire;
  private CheckBox chkVegetationFire;
  private CheckBox chkWorkingVegetationFire;
  private CheckBox chkVihicleAccident;
  private CheckBox chkExpandedVihicleAccident;
  private CheckBox chkTechnicalRescue;
  private CheckBox chkNews;
  private CheckBox chkCERT;
  private CheckBox chkDisaster;
  private CheckBox chkHazardousMaterials;

  private Dialog progress;
  private Button btnAgencyName;
  private ImageButton btnChangeAgency;
  private ImageButton btnInfo;
  /**
   * The agency chosen in the selector during this activity instance. It stays set after the save,
   * so later saves also send its id and store it again.
   */
  private Agency selectedAgency;
  private final CompoundButton.OnCheckedChangeListener checkChangedListener = createChangeListener();

}
