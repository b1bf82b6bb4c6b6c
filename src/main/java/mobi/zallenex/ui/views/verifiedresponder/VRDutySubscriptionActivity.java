/*
 * Lets a responder pick agencies, unit groups for each agency and an optional start date and time,
 * then posts the group subscription through RestClient and returns the picks to the caller.
 * onCreate reads three things from the launching intent: the earlier groups, the eligible agency
 * ids and an optional UTC start string. From these it derives selectedAgencies and builds the
 * agency pills and one group row per agency. Agency and group choices happen in VRAgenciesActivity
 * and VRUnitGroupsActivity. Their replies arrive in onActivityResult, which rebuilds the views
 * through setAgencies and setUnitGroups. submit validates the shared selectedAgencies,
 * selectedGroups, selectedDate and selectedTime before posting.
 */
package mobi.zallenex.ui.views.verifiedresponder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.managers.ServerSettingsManager;
import mobi.zallenex.models.agency.Agency;
import mobi.zallenex.models.verifiedresponder.VRUnitGroup;
import mobi.zallenex.models.verifiedresponder.VRUser;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.KnownResponderAgency;
import mobi.zallenex.services.models.UnitGroupSubscription;
import mobi.zallenex.ui.views.BaseActivity;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class VRDutySubscriptionActivity extends BaseActivity {

    /**
     * Shows one pill per selected agency with its short name. The resource id passed to super is 0
     * because getView inflates the pill layout itself and reuses convertView when it is given one.
     */
    static class AgencyAdapter extends ArrayAdapter<Agency> {
        public AgencyAdapter(Context context, ArrayList<Agency> agency) {
            super(context, 0, agency);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_vr_unit_group_pill, parent, false);
            }

            Agency agency = getItem(position);
            if (agency != null) {
                TextView agencyLabel =(TextView) convertView.findViewById(R.id.agency_sub_item_label);
                agencyLabel.setText(agency.getShortName());
            }
            return convertView;
        }
    }

    /** The request code under which VRHomeActivity opens this screen. */
    public static final int SET_DUTY_STATUS = 419;
    /**
     * Carries the start moment as a "yyyy-MM-dd'T'HH:mm:ss" UTC string, both in the launching
     * intent and in the result of a scheduled submit.
     */
    public static final String SELECTED_DUTY_TIME_KEY = "vr.agency.unit.time.key";
    /**
     * Ids of the agencies the user may choose from; they are handed on unchanged to
     * VRAgenciesActivity.
     */
    public static final String AVAILABLE_AGENCIES = "vr.agency.with.units.key";

    /**
     * Final and shared with every AgencyAdapter, so clear and add in onActivityResult change the
     * same list the grid shows. Entries are added only after containsAgencyId, or into an empty
     * list, so each agency id appears at most once.
     */
    private final ArrayList<Agency> selectedAgencies = new ArrayList<>();

    /**
     * Null until groups come from the intent or from VRUnitGroupsActivity. Each group's agency id
     * ties it to a selected agency.
     */
    private ArrayList<VRUnitGroup> selectedGroups;

    /**
     * Holds the picked calendar day; submit takes the day from here and the hour and minute from
     * selectedTime. When the start comes from the intent, both fields point to the same parsed
     * Date.
     */
    private Date selectedDate;
    private Date selectedTime;

    private AgencyAdapter agencyAdapter;
    private ArrayList<String> availAgencyIds;

    @BindView(R.id.subscription_agency_field)
    LinearLayout subscriptionAgencyField;
    @BindView(R.id.subscription_agency_list)
    GridView subscriptionAgencyList;

    @BindView(R.id.unit_group_empty_container)
    LinearLayout unitGroupEmptyContainer;
    @BindView(R.id.subscription_groups_field)
    LinearLayout subscriptionGroupsField;
    @BindView(R.id.unit_group_container)
    LinearLayout unitGroupContainer;

    @BindView(R.id.subscription_date_field)
    EditText dateField;
    @BindView(R.id.subscription_time_field)
    EditText timeField;

    DatePickerDialog datePicker;
    TimePickerDialog timePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vr_duty_subscription);

        ButterKnife.bind(this);
        initHeader(PulsepointApp.getTranslatedString(R.string.PulsePoint_VR_OnDuty));

        @SuppressWarnings("unchecked")
        ArrayList <VRUnitGroup> selected = (ArrayList <VRUnitGroup>) getIntent().getExtras().get("vr.agency.unit.group.key");
        selectedGroups = selected;
        // Seeds selectedAgencies with each distinct agency id found among the earlier groups, in
        // first-seen order.
        if(selectedGroups != null) {
            for(VRUnitGroup ug : selectedGroups) {
                if(!containsAgencyId(ug.getAgencyId())) {
                    selectedAgencies.add(PulsepointApp.getMyAgencyById(ug.getAgencyId()));
                }
            }
        }

        availAgencyIds = getIntent().getStringArrayListExtra(AVAILABLE_AGENCIES);

        String selectedDateStr = getIntent().getStringExtra(SELECTED_DUTY_TIME_KEY);
        if(selectedDateStr != null) {
            // Parsed as UTC, while the display formats below use the device zone. A stored
            // "...T18:30:00" therefore shows as 2:30 PM on a device at UTC-4.
            SimpleDateFormat sdfUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
            // If parsing fails, both Date fields stay null and the text fields stay empty, so
            // submit treats the request as an immediate start.
            try {
                selectedDate = sdfUTC.parse(selectedDateStr);
                selectedTime = selectedDate;

                SimpleDateFormat formatOut = new SimpleDateFormat("E, MMM d, yyyy");
                dateField.setText(formatOut.format(selectedDate));

                // "hh:mm a" gives text such as "02:30 PM"; on 24-hour devices "H:mm" gives
                // "14:30".
                SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
                if (DateFormat.is24HourFormat(this)) {
                    timeFormat  = new SimpleDateFormat("H:mm");
                }
                timeField.setText(timeFormat.format(selectedTime));

            } catch (ParseException ignored) {}
        }

        // Keeps only the verified agencies whose ids are in the eligible list. With a null list
        // nothing is kept and agencyCount stays 0.
        ArrayList <KnownResponderAgency> kras = new ArrayList<>();

        int agencyCount = 0;
        for(KnownResponderAgency kra : ServerSettingsManager.getVerifiedAgencies()) {
            if (availAgencyIds != null && availAgencyIds.contains(kra.getAgencyID())) {
                kras.add(kra);
                agencyCount++;
            }
        }

        // When exactly one agency is eligible and none came from the earlier groups, that agency
        // is chosen automatically.
        if(selectedAgencies.isEmpty() && agencyCount == 1) {
            selectedAgencies.add(PulsepointApp.getMyAgencyById(kras.get(0).getAgencyID()));
        }


        setAgencies();

        // Only with more than one eligible agency do the field and its pills open the selector;
        // otherwise the agency choice cannot be changed here.
        if(agencyCount > 1){
            subscriptionAgencyField.setOnClickListener(v -> launchAgencySelector());
            subscriptionAgencyList.setOnItemClickListener((parent, view, position, id) -> launchAgencySelector());
        }

        setUnitGroups();
        // TYPE_NULL stops the soft keyboard from opening, so a tap only opens the picker.
        dateField.setInputType(InputType.TYPE_NULL);
        dateField.setOnClickListener(v -> {
            // The picker always opens on today, not on a date chosen earlier.
            Calendar now = Calendar.getInstance();
            int mDay = now.get(Calendar.DAY_OF_MONTH);
            int mMonth = now.get(Calendar.MONTH);
            int mYear = now.get(Calendar.YEAR);

            datePicker = new DatePickerDialog(VRDutySubscriptionActivity.this,
                    (view, year, monthOfYear, dayOfMonth) -> {
                        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");

                        try {
                            // monthOfYear counts from 0, so March arrives as 2 and is written as 3
                            // before parsing. The result is that day at local midnight.
                            selectedDate = formatter.parse(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
                            SimpleDateFormat formatterOut = new SimpleDateFormat("E, MMM d, yyyy");
                            dateField.setText(formatterOut.format(selectedDate));
                        } catch (ParseException ignored) {}

                    }, mYear, mMonth, mDay);
            datePicker.show();
        });

        timeField.setInputType(InputType.TYPE_NULL);
        timeField.setOnClickListener(v -> {
            Calendar now = Calendar.getInstance();
            int hour = now.get(Calendar.HOUR_OF_DAY);
            int minute = now.get(Calendar.MINUTE);

            timePicker = new TimePickerDialog(VRDutySubscriptionActivity.this,
                    (view, hourOfDay, minute1) -> {
                        // "H:m" accepts unpadded text such as "9:5". submit later reads only the
                        // hour and minute of the parsed Date.
                        SimpleDateFormat formatter = new SimpleDateFormat("H:m");

                        try {
                            selectedTime = formatter.parse(hourOfDay + ":" + minute1);

                            SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
                            if (DateFormat.is24HourFormat(VRDutySubscriptionActivity.this)) {
                                timeFormat  = new SimpleDateFormat("H:mm");
                            }

                            timeField.setText(timeFormat.format(selectedTime));
                        } catch (ParseException ignored) {}

                    }, hour, minute, false);
            timePicker.show();
        });

        agencyAdapter = new AgencyAdapter(this, selectedAgencies);
        subscriptionAgencyList.setAdapter(agencyAdapter);
    }

    /**
     * Returns the ids in selection order. They go to VRAgenciesActivity as its preselection and
     * back to the caller after a successful submit.
     */
    public ArrayList<String> getAgencyIds() {
        final ArrayList<String> agencyIds = new ArrayList<>();
        for(Agency agency : selectedAgencies) {
            agencyIds.add(agency.getAgencyId());
        }
        return agencyIds;
    }
    /**
     * Linear scan of selectedAgencies. It keeps agency entries unique and filters groups by agency
     * after an agency change.
     */
    public boolean containsAgencyId(String id) {
        for(Agency agency : selectedAgencies) {
            if(agency.getAgencyId().equals(id)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Sends the current selection and the eligible ids; the reply comes back in onActivityResult
     * under GET_AGENCIES.
     */
    public void launchAgencySelector() {
        Intent agencySelectIntent = new Intent(this, VRAgenciesActivity.class);
        agencySelectIntent.putExtra("vr.agency.unit.agency.id.key", getAgencyIds());
        agencySelectIntent.putStringArrayListExtra(AVAILABLE_AGENCIES, availAgencyIds);
        startActivityForResult(agencySelectIntent, VRAgenciesActivity.GET_AGENCIES);
    }

    /**
     * Sends the groups of every agency together with the one agency id. The reply replaces
     * selectedGroups as a whole.
     */
    public void launchUnitGroupSelector(String agencyId) {
        Intent groupSelectIntent = new Intent(this, VRUnitGroupsActivity.class);
        groupSelectIntent.putExtra("vr.agency.unit.agency.id.key",agencyId);
        groupSelectIntent.putExtra("vr.agency.unit.group.key",selectedGroups);
        startActivityForResult(groupSelectIntent, VRUnitGroupsActivity.GET_UNITS);
    }

    /**
     * Sizes the agency field at 42dp per selected agency, with one row as the minimum. The size is
     * cast to int before multiplying, so three agencies at 480 dpi give 3 × 126 = 378 px.
     */
    public void setAgencies() {
        if (selectedAgencies != null) {
            agencyAdapter = new AgencyAdapter(this, selectedAgencies);
            subscriptionAgencyList.setAdapter(agencyAdapter);

            if (selectedAgencies.isEmpty()) {
                subscriptionAgencyField.getLayoutParams().height = (int) getSize(42f);
            }else{
                subscriptionAgencyField.getLayoutParams().height =  selectedAgencies.size() * (int) getSize(42f);
            }
        }else{
            subscriptionAgencyField.getLayoutParams().height = (int) getSize(42f);
        }
    }
    /**
     * Converts dp to px by scaling with densityDpi / 160. For example, 42 at 320 dpi gives 84.
     */
    private float getSize(float value) {
        return value * (getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Rebuilds the group section from scratch. removeAllViews runs before one row is added per
     * agency in selection order, so repeated calls do not stack rows. With no agency selected,
     * only the placeholder shows, and tapping it just shows a toast.
     */
    public void setUnitGroups() {
        if (selectedAgencies.isEmpty()) {
            unitGroupContainer.setVisibility(View.GONE);
            unitGroupEmptyContainer.setVisibility(View.VISIBLE);
            subscriptionGroupsField.setOnClickListener(v -> Toast.makeText(this, "Please Select an Agency", Toast.LENGTH_LONG).show());
        }else {
            unitGroupEmptyContainer.setVisibility(View.GONE);
            unitGroupContainer.setVisibility(View.VISIBLE);
            unitGroupContainer.removeAllViews();

            for(Agency agency : selectedAgencies) {
                createUnitGroupForAgencyView(agency);
            }
        }
    }

    /**
     * Builds the row for one agency, labelled with its short name and a translated suffix. Tapping
     * the row, its list or any of its pills opens the group selector for that agency only.
     */
    private void createUnitGroupForAgencyView(Agency agency) {
        final String groupsLabel = agency.getShortName() + " " + PulsepointApp.getTranslatedString(R.string.PulsePoint_VR_UnitsAndGroups);

        @SuppressLint("InflateParams")
        View subView = getLayoutInflater().inflate(R.layout.list_item_vr_unit_group_selector, null);
        TextView label = subView.findViewById(R.id.subscription_groups_label);
        label.setText(groupsLabel);

        LinearLayout fieldContainer= subView.findViewById(R.id.subscription_groups_field);

        fieldContainer.setOnClickListener(v -> launchUnitGroupSelector(agency.getAgencyId()));

        // Keeps only the groups whose agency id matches this row's agency.
        if(selectedGroups != null) {

            ArrayList<VRUnitGroup> groups = new ArrayList<>();
            for (VRUnitGroup group :selectedGroups) {
                if (group.getAgencyId().equals(agency.getAgencyId())) {
                    groups.add(group);
                }
            }
            RecyclerView unitGroupListView = subView.findViewById(R.id.subscription_unit_list);
            unitGroupListView.setOnClickListener(v -> launchUnitGroupSelector(agency.getAgencyId()));

            // Lays the pills out left to right from the start edge, wrapping onto new lines.
            FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(this);
            flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
            flexboxLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
            unitGroupListView.setLayoutManager(flexboxLayoutManager);

            UnitGroupAdapter adapter = new UnitGroupAdapter(this, groups);
            adapter.setClickListener(() -> launchUnitGroupSelector(agency.getAgencyId()));
            unitGroupListView.setAdapter(adapter);

            // A row with no groups for its agency is fixed at 100dp high.
            if(groups.isEmpty()) {
                fieldContainer.getLayoutParams().height = (int) getSize(100f);
            }
        }

        unitGroupContainer.addView(subView);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any result other than RESULT_OK, such as a cancelled picker, leaves all state unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if ( requestCode == VRAgenciesActivity.GET_AGENCIES) {
                ArrayList<String> agencyIds = intent.getExtras().getStringArrayList("vr.agency.unit.agency.id.key");
                // Clears and refills in place so the adapter's list stays the same object.
                // containsAgencyId drops duplicate ids in the reply.
                selectedAgencies.clear();

                if (agencyIds != null) {
                    for (String agencyId : agencyIds) {
                        if (!containsAgencyId(agencyId)) {
                            selectedAgencies.add(PulsepointApp.getMyAgencyById(agencyId));
                        }
                    }
                }

                // Drops the groups of deselected agencies. For example, groups for A and B with
                // only A kept leaves just A's groups, so the rows and the check in submit agree.
                if (selectedGroups != null) {
                    ArrayList<VRUnitGroup> selectForUnits = new ArrayList<>();
                    for(VRUnitGroup ug : selectedGroups) {
                        if(containsAgencyId(ug.getAgencyId())) {
                            selectForUnits.add(ug);
                        }
                    }
                    selectedGroups = selectForUnits;
                }
                setAgencies();
                setUnitGroups();
            } else if (requestCode == VRUnitGroupsActivity.GET_UNITS) {
                // Replaces the groups of every agency with the returned list. Agencies are
                // unchanged here, so only the group rows are rebuilt.
                selectedGroups = (ArrayList<VRUnitGroup>) intent.getExtras().get("vr.agency.unit.group.key");
                setUnitGroups();

            }
        }
    }

    /**
     * Returns true only when each selected agency has at least one group with its id. It needs
     * selectedGroups to be non-null, which submit checks first.
     */
    private boolean hasUnitsAssignedForAllSelectedAgencies() {
        boolean hasAll = true;
        for(Agency agency : selectedAgencies) {
            boolean includesUnit = false;
            for (VRUnitGroup group : selectedGroups) {
                if(group.getAgencyId().equals(agency.getAgencyId())) {
                    includesUnit = true;
                    break;
                }
            }
            if (!includesUnit) {
                hasAll = false;
                break;
            }
        }
        return hasAll;
    }

    @OnClick(R.id.on_duty_button_submit)
    public void submit() {
        if (selectedAgencies == null || selectedAgencies.isEmpty()) {
            Toast.makeText(this, "Please Select an Agency", Toast.LENGTH_LONG).show();
        } else if (selectedGroups == null || !hasUnitsAssignedForAllSelectedAgencies()) {
            Toast.makeText(this, "Please Select Unit / Groups For All Selected Agencies", Toast.LENGTH_LONG).show();
        } else if (selectedDate != null && selectedTime == null) {
            // A chosen date is not dropped for an immediate start while its time is missing.
            Toast.makeText(this, "Please Select a Time", Toast.LENGTH_LONG).show();
        } else if (selectedDate == null || selectedTime == null) {
            // Posts the groups without a start time. On success the result carries no time key;
            // only success closes the screen.
            RestClient.getPulsePointApiClient().postUnitGroupSubscriptions(new UnitGroupSubscription(selectedGroups), new Callback<VRUser>() {
                @Override
                public void success(VRUser vrUser, Response response) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("vr.agency.unit.group.key", selectedGroups);
                    returnIntent.putExtra("vr.agency.unit.agency.id.key", getAgencyIds());

                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }

                @Override
                public void failure(RetrofitError error) {}
            });
        } else {
            // specific date
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat sdfUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            // Uses the same UTC format that onCreate parses, so the value round-trips through
            // SELECTED_DUTY_TIME_KEY.
            sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

            // A local-zone Calendar takes the picked day and replaces its hour and minute. A day
            // at local midnight plus a 14:30 pick gives 14:30 local on that day.
            Calendar date = Calendar.getInstance();
            date.setTime(selectedDate);
            date.set(Calendar.HOUR_OF_DAY, selectedTime.getHours());
            date.set(Calendar.MINUTE, selectedTime.getMinutes());

            final String formattedDate = sdfUTC.format(date.getTime());

            long now = System.currentTimeMillis();
            // A start equal to now is accepted. A past moment only shows a toast and posts
            // nothing.
            if (now <= date.getTimeInMillis()) {
                RestClient.getPulsePointApiClient().postUnitGroupSubscriptions(new UnitGroupSubscription(selectedGroups, formattedDate), new Callback<VRUser>() {
                    @Override
                    public void success(VRUser vrUser, Response response) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("vr.agency.unit.group.key", selectedGroups);
                        returnIntent.putExtra("vr.agency.unit.agency.id.key", getAgencyIds());
                        // Returns the UTC start string so the caller can reopen this screen with
                        // it.
                        returnIntent.putExtra(SELECTED_DUTY_TIME_KEY, formattedDate);
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    }

                    @Override
                    public void failure(RetrofitError error) {}
                });
            } else {
                Toast.makeText(this, "Please Select a Future Date", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows one pill per group label. Clicks report no position, because every pill in a row opens
     * the same agency's selector.
     */
    static class UnitGroupAdapter extends RecyclerView.Adapter<UnitGroupAdapter.ViewHolder> {

        private final LayoutInflater mInflater;
        private final ArrayList<VRUnitGroup> unitGroups;
        private ItemClickListener mClickListener;

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView label;
            ViewHolder(View itemView) {
                super(itemView);
                label = itemView.findViewById(R.id.agency_sub_item_label);
                // The listener is read at click time, so setting it after the holders exist still
                // takes effect. While it is null, clicks are ignored.
                itemView.setOnClickListener(view -> {
                    if (mClickListener != null) mClickListener.onItemClick();
                });
            }
        }

        public UnitGroupAdapter(Context context, ArrayList<VRUnitGroup> unitGroups) {
            this.mInflater = LayoutInflater.from(context);
            // Holds the given list itself, not a copy; createUnitGroupForAgencyView passes a fresh
            // list for each row.
            this.unitGroups = unitGroups;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Reuses the agency pill layout, so both adapters fill the same label id.
            View view = mInflater.inflate(R.layout.list_item_vr_unit_group_pill, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            VRUnitGroup ug = unitGroups.get(position);
            holder.label.setText(ug.getLabel());
        }

        @Override
        public int getItemCount() {
            return unitGroups.size();
        }

        // allows clicks events to be caught
        void setClickListener(ItemClickListener itemClickListener) {
            this.mClickListener = itemClickListener;
        }

        public interface ItemClickListener {
            void onItemClick();
        }
    }
}
