/*
 * Drives a modal dialog that lets the user pick an agency from a list fetched in the background.
 * The constructor remembers the saved agency and sets up the fetch task. selectAgency builds and
 * shows the dialog and starts the fetch. onDownloadReady fills the list and pre-checks the saved
 * agency, and onItemClick records each choice. isStatusOk turns true only when OK is pressed, so
 * callers read isStatusOK and getSelectedAgency once the dismiss listener fires.
 */
package mobi.zallenex.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Collections;
import java.util.List;

import mobi.zallenex.R;
import mobi.zallenex.models.agency.Agency;
import mobi.zallenex.rest.PulsePointAsyncTask;
import mobi.zallenex.utils.CallbackAsyncTask;
import mobi.zallenex.utils.DownloadReadyCallback;
import mobi.zallenex.utils.UiUtils;

public class AgencySelector implements DownloadReadyCallback<List<Agency>>, AdapterView.OnItemClickListener  {

    private Context context;
    /**
     * Starts as the saved agency, if any, and changes on every list click, even if the dialog is
     * then cancelled.
     */
    private Agency selectedAgency;
    /**
     * Empty until the download arrives; onItemClick indexes into it by row position.
     */
    private List<Agency> agencies = Collections.emptyList();
    private ListView agencyList;
    private boolean isStatusOk = false;
    private AlertDialog alert;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Created once here. selectAgency executes it, and cancel stops it.
     */
    PulsePointAsyncTask.AgencyListTask task;

    public AgencySelector(Context context) {
        this.context = context;
        if (PulsePointPreferences.hasAgency()) {
            selectedAgency = PulsePointPreferences.getAgency();
        }
        task = new PulsePointAsyncTask.AgencyListTask(this, context);
        // On a fetch error the connection error is shown and the dialog is cancelled, which fires
        // the dismiss listener with isStatusOk still false.
        task.setOnErrorCallback(new CallbackAsyncTask.ErrorCallback() {
            @Override
            public void onError(Throwable exception) {
                UiUtils.logAndShowPulsePointConnectionError(exception, AgencySelector.this.context);
                alert.cancel();
            }
        });
    }

    /**
     * Must be called before selectAgency, because the listener is copied onto the dialog when it
     * is built.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * Clears the OK state first so a dismiss listener fired by alert.cancel sees a failed
     * selection.
     */
    public void cancel() {
        isStatusOk = false;
        task.cancel();
        if (alert != null) {
            alert.cancel();
        }
    }

    public boolean isStatusOK() {
        return isStatusOk;
    }

    public void selectAgency() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Not cancelable, so only the two buttons close the dialog.
        builder.setCancelable(false);
        builder.setTitle("Agencies");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                isStatusOk = true;
            }
        });
        // A null listener still dismisses the dialog, leaving isStatusOk false.
        builder.setNegativeButton("Cancel", null);

        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View agencyLayout = li.inflate(R.layout.agency_list, null);
        builder.setView(agencyLayout);
        agencyList = (ListView) agencyLayout.findViewById(R.id.agency_list);
        // The list stays disabled until onDownloadReady fills it.
        agencyList.setEnabled(false);
        alert = builder.create();
        alert.setOnDismissListener(dismissListener);
        alert.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        alert.requestWindowFeature(Window.FEATURE_PROGRESS);
        // The fetch starts before the dialog shows; the buttons can be changed only after show,
        // because getButton needs the shown dialog.
        task.execute();
        alert.show();
        alert.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
        // OK waits for a choice, and Cancel is allowed only when an agency is already saved, so a
        // first-time user must pick one.
        alert.getButton(Dialog.BUTTON_NEGATIVE).setEnabled(PulsePointPreferences.hasAgency());
    }

    public Agency getSelectedAgency() {
        return selectedAgency;
    }

    @Override
    public void onDownloadReady(List<Agency> agencyList) {
        this.agencyList.setEnabled(true);
        agencies = agencyList;
        // hide the progress bar
        alert.findViewById(R.id.agency_list_progressBar).setVisibility(View.GONE);

        String[] spinnerArray = new String[agencyList.size()];
        // Stays -1 when there is no saved agency or its id is not in the new list. In that case
        // nothing is pre-checked and OK stays off.
        int selectedAgencyIndex = -1;
        for (int i = 0; i < spinnerArray.length; ++i) {
            spinnerArray[i] = agencyList.get(i).getAgencyName();
            if (selectedAgency != null && agencyList.get(i).getAgencyId().equals(selectedAgency.getAgencyId())) {
                selectedAgencyIndex = i;
            }
        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, spinnerArray);
        this.agencyList.setAdapter(spinnerArrayAdapter);
        this.agencyList.setEnabled(true);

        if (selectedAgencyIndex != -1) {
            this.agencyList.setItemChecked(selectedAgencyIndex, true);
        }
        this.agencyList.setOnItemClickListener(this);

        alert.getButton(Dialog.BUTTON_POSITIVE).setEnabled(selectedAgencyIndex != -1);
        // Cancel depends on selectedAgency, which at this point is still the saved agency loaded
        // in the constructor.
        alert.getButton(Dialog.BUTTON_NEGATIVE).setEnabled(selectedAgency != null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position maps straight into agencies because the adapter rows were built in the same
        // order.
        selectedAgency = agencies.get(position);
        alert.getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
    }
}
