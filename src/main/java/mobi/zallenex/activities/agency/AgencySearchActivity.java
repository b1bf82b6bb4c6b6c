/*
 * Lets the user find agencies by typed text or by the device's last known location, and shows the
 * results in a list. Typing, focus changes and onResume all lead to executelistOrSearch, which
 * calls executeSearch. executeSearch sends an asynchronous REST request, and a successful response
 * passes through updateSearchResults into a fresh AgencySearchAdapter. The flags isListing and
 * searchByLocation, plus the debounce timer, are shared by the listeners and decide whether a
 * list-all, text or location request is issued. Tapping an agency or city row opens
 * AgencyInfoActivity with that result's id.
 */
package mobi.zallenex.activities.agency;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.activities.BaseActivity;
import mobi.zallenex.managers.LocationManager;
import mobi.zallenex.managers.ViewManager;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.AgencySearchResult;
import mobi.zallenex.services.models.SearchAgencyList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AgencySearchActivity extends BaseActivity {

    /**
     * Text shorter than this lists all agencies instead of searching, so "ab" lists everything and
     * "abc" runs a text search.
     */
    private static final int SEARCH_MIN_CHAR_COUNT = 3;
    /**
     * Delay in milliseconds passed to Timer.schedule by the text watcher.
     */
    private static final int SEARCH_DELAY_MS = 500;

    /**
     * Stops repeated short-text triggers from refetching the full list. executeSearch clears it
     * after any request, and executelistOrSearch sets it back to true only after a list-all call,
     * so it stays true until a text or location search runs.
     */
    private boolean isListing = false;
    /**
     * Replaced with a new adapter on every successful response and null until the first one
     * arrives.
     */
    private AgencySearchAdapter searchResultAdapter;
    /**
     * Kept so that onStop can dismiss the warning if it is still showing.
     */
    private PopupWindow locationPopupWarning;
    /**
     * True while the list shows location results. In that state onResume and the text watcher
     * leave the list alone, and the flag is cleared when the search field gains focus.
     */
    private boolean searchByLocation = false;
    /**
     * Created in onResume and recreated on each keystroke, so only the latest scheduled search
     * survives.
     */
    private Timer timer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_agency_search);

        initHeader();
        initSearchField();

        // Only ResultField rows (agency or city) open details, so taps on the header and the
        // disclaimer do nothing.
        ListView searchResultList = (ListView) findViewById(R.id.search_agency_list);
        searchResultList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (searchResultAdapter.getItem(position) instanceof ResultField) {
                            Intent i = new Intent(AgencySearchActivity.this, AgencyInfoActivity.class);
                            // The detail screen receives the result's id under the extra key "id".
                            i.putExtra("id", ((ResultField) searchResultAdapter.getItem(position)).getId());
                            startActivity(i);
                        }
                    }
                }
        );

        final ImageView locationIcon = (ImageView) findViewById(R.id.search_agency_location);
        locationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The icon stays hidden while a location search is in effect, and the focus
                // listener makes it visible again.
                locationIcon.setVisibility(View.GONE);
                LocationManager locManager = new LocationManager(AgencySearchActivity.this);
                locManager.getLastLocation(new LocationManager.LocationCallback() {
                    @Override
                    public void onSuccess(Location loc) {
                        // A null location is handled the same way as a failure: the
                        // location-services warning is shown and no search runs.
                        if (loc == null) {
                            locationPopupWarning = ViewManager.get().showLocationServiceOffWarning(AgencySearchActivity.this, findViewById(R.id.search_agency_root));
                        } else {

                            // Set before the text is cleared, so the text change fired by
                            // setText("") is ignored by the watcher and schedules no text search.
                            searchByLocation = true;

                            EditText searchField = (EditText) findViewById(R.id.search_agency_text);

                            //clean search field so the search will be triggered
                            findViewById(R.id.search_bar).requestFocus();
                            // The hint replaces typed text so the field shows that results come
                            // from the current location.
                            searchField.setHint(R.string.Respond_AgencySearch_CurrentLocation);
                            searchField.setText("");

                            // The query is "@" followed by latitude and longitude joined by a
                            // comma; for example, 40.0 and -75.5 give "@40.0,-75.5".
                            executeSearch("@" + loc.getLatitude() + "," + loc.getLongitude());

                        }

                    }

                    @Override
                    public void onFailure(String msg) {
                        locationPopupWarning = ViewManager.get().showLocationServiceOffWarning(AgencySearchActivity.this, findViewById(R.id.search_agency_root));
                    }
                });

            }
        });
    }



    /**
     * Dismisses the location warning popup if it is still on screen when the activity stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (locationPopupWarning != null && locationPopupWarning.isShowing()){
            locationPopupWarning.dismiss();
        }
    }

    /**
     * On return, text-driven results are refreshed, but location results are left as they are. A
     * new timer is then created for the text watcher.
     */
    @Override
    protected void onResume() {

        super.onResume();
        if(!searchByLocation) {
            executelistOrSearch();
        }
        timer = new Timer();
    }

    /**
     * Reads the current field text. Short text triggers a list-all request at most once until some
     * other request resets isListing, while text of three or more characters always triggers a
     * search.
     */
    private void executelistOrSearch() {

        EditText searchInput = (EditText) findViewById(R.id.search_agency_text);
        String searchStr = searchInput.getText().toString();

        if (searchStr.length() < SEARCH_MIN_CHAR_COUNT) {
            //list all agencies
            if (!isListing) {
                executeSearch(null);
                isListing = true;
            }
        } else {
            //search should be executed
            executeSearch(searchStr);
        }


    }

    /**
     * Builds a new adapter from each response instead of updating the existing one. In location
     * mode the keyboard is hidden because the field is not being typed into.
     */
    private void updateSearchResults(SearchAgencyList searchAgencyList) {
        searchResultAdapter = new AgencySearchAdapter(searchAgencyList.getSearchAgencies());
        final ListView searchResultList = (ListView) findViewById(R.id.search_agency_list);
        searchResultList.setAdapter(searchResultAdapter);

        if (searchByLocation){
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.search_agency_text)).getWindowToken(), 0);
        }
    }

    /**
     * Picks one of four endpoints: list-all or search, each in a sandbox or a normal variant.
     * Every success calls updateSearchResults, and every failure is only logged to Crashlytics, so
     * the list keeps showing its previous contents.
     */
    private void executeSearch(String searchStr) {
        if (searchStr == null) {
            if (PulsepointApp.isSandbox()){
                RestClient.getPulsePointApiClient().listAgencies_Sandbox(new Callback<SearchAgencyList>() {
                    @Override
                    public void success(SearchAgencyList searchAgencyList, Response response) {
                        updateSearchResults(searchAgencyList);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Crashlytics.log(Log.ERROR, "GeneralLog", error.toString());

                    }
                });
            } else {
                RestClient.getPulsePointApiClient().listAgencies(new Callback<SearchAgencyList>() {
                    @Override
                    public void success(SearchAgencyList searchAgencyList, Response response) {
                        updateSearchResults(searchAgencyList);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Crashlytics.log(Log.ERROR, "GeneralLog", error.toString());

                    }
                });
            }

        } else {
            // search should be triggered
            // sandbox
            if (PulsepointApp.isSandbox()){
                RestClient.getPulsePointApiClient().searchAgency_Sandbox(searchStr, new Callback<SearchAgencyList>() {
                    @Override
                    public void success(SearchAgencyList searchAgencyList, Response response) {
                        updateSearchResults(searchAgencyList);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Crashlytics.log(Log.ERROR, "GeneralLog", error.toString());

                    }
                });
            } else {
                RestClient.getPulsePointApiClient().searchAgency(searchStr, new Callback<SearchAgencyList>() {
                    @Override
                    public void success(SearchAgencyList searchAgencyList, Response response) {
                        updateSearchResults(searchAgencyList);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Crashlytics.log(Log.ERROR, "GeneralLog", error.toString());

                    }
                });
            }

        }
        // Runs as soon as the request is sent, not when it completes. For a list-all request the
        // caller sets the flag back to true right after this returns.
        isListing = false;
    }

    private void initHeader() {

        TextView title = (TextView) findViewById(R.id.header_title);
        // The title text is shown in upper case.
        title.setText(getString(R.string.Respond_Menu_AgencySearch).toUpperCase());

        initSliderMenu();
    }


    private void initSliderMenu() {
        final ToggleButton button = (ToggleButton) findViewById(R.id.common_header_menu);
        // ViewManager attaches the slider menu to the header's toggle button.
        ViewManager.get().attachSliderMenuToButton(this, button);
    }


    private void initSearchField() {

        final EditText searchText = (EditText) findViewById(R.id.search_agency_text);

        // Focus is requested before the focus listener is registered, so this first focus gain
        // does not trigger the listener's search.
        searchText.requestFocus();
        searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Gaining focus switches back to text mode: the location flag is cleared, the
                // current text is listed or searched, the location icon reappears and the text
                // hint is restored.
                if (hasFocus) {

                    searchByLocation = false;
                    executelistOrSearch();

                    ImageView searchLocationIcon = (ImageView) findViewById(R.id.search_agency_location);
                    searchLocationIcon.setVisibility(View.VISIBLE);

                    searchText.setHint(R.string.Respond_AgencySearch_AgencyCityOrZip);
                }
            }
        });

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Text changes made in location mode, including the setText("") in the location
                // callback, schedule nothing.
                if(!searchByLocation) {
                    if (timer != null) {
                        timer.cancel();
                    }
                    timer = new Timer();
                    // Each keystroke cancels the pending timer and starts a new one, so a search
                    // runs only once typing pauses for SEARCH_DELAY_MS (500 ms). The task hands the
                    // search to the UI thread, which reads the text field.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    executelistOrSearch();
                                }
                            });
                        }
                    }, SEARCH_DELAY_MS);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        searchText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {

                // Toggles the soft keyboard when Enter is released. Returning false still lets the
                // EditText handle the key itself.
                if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
                }
                return false;
            }
        });
    }

    /**
     * Flattens a response into a header row, one row per result and a trailing disclaimer row. For
     * two results that gives four rows, with the header showing "(2)". A null result list yields
     * only the disclaimer.
     */
    class AgencySearchAdapter extends BaseAdapter {

        /**
         * These values are returned by getItemViewType and must stay in the range 0 to TOTAL_TYPES
         * - 1, which is what ListView recycling expects.
         */
        static final int HEADER_TYPE = 0;
        static final int AGENCY_RESULT_TYPE = 1;
        static final int CITY_RESULT_TYPE = 2;
        static final int DISCLAIMER_TYPE = 3;

        static final int TOTAL_TYPES = 4;

        /**
         * Taken from the enclosing activity when the adapter is constructed.
         */
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        private List<ISearchItem> items = new ArrayList<ISearchItem>();


        public AgencySearchAdapter(List<AgencySearchResult> result) {
            if (result != null) {
                int size = result.size();
                items.add(new HeaderField(R.string.Respond_AgencySearch_Results, size));

                for (AgencySearchResult item : result) {
                    // Results whose type is AGENCY become agency rows, and every other type
                    // becomes a city row.
                    items.add(
                            (item.getType() == AgencySearchResult.Type.AGENCY) ?
                                    new AgencyResultField(item) :
                                    new CityResultField(item));
                }
                items.add(new DisclaimerField(R.string.Respond_AgencySearch_Disclaimer));

            } else {
                items.add(new DisclaimerField(R.string.Respond_AgencySearch_Disclaimer));
            }
        }


        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ISearchItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A layout is inflated only when no recycled view is supplied. ListView hands back only
         * views of the same getItemViewType, so the recycled layout always matches. Agency and
         * city rows share one layout, and their updateView overwrites both the icon and the second
         * line, so a recycled row shows no stale content.
         */
        @Override
        public View getView(int position, View convertedView, ViewGroup parent) {

            if (convertedView == null){
                int type = getItemViewType(position);
                switch (type){
                    case HEADER_TYPE:
                        convertedView = inflater.inflate(R.layout.agency_search_result_header, null);
                        break;
                    case AGENCY_RESULT_TYPE:
                    case CITY_RESULT_TYPE:
                        convertedView = inflater.inflate(R.layout.agency_search_result_item, null);
                        break;
                    case DISCLAIMER_TYPE:
                        convertedView = inflater.inflate(R.layout.agency_search_result_disclaimer, null);
                        break;

                }
            }
            getItem(position).updateView(position, convertedView);
            return convertedView;
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).getViewType();
        }

        @Override
        public int getViewTypeCount() {
            return TOTAL_TYPES;
        }
    }

    /**
     * Each row reports its view type and binds its own data into a view that was inflated for that
     * type.
     */
    interface ISearchItem {
        void updateView(final int position, final View view);
        int getViewType();
    }

    /**
     * Header row. title is a string resource id, and count is shown in parentheses, so 12 displays
     * as "(12)".
     */
    class HeaderField implements ISearchItem {

        int title;
        int count;

        public HeaderField(int title, int count) {
            this.title = title;
            this.count = count;
        }

        @Override
        public int getViewType() {
            return AgencySearchAdapter.HEADER_TYPE;
        }

        @Override
        public void updateView(int position, View view) {
            ((TextView) view.findViewById(R.id.agency_search_result_header)).setText(getString(title));
            ((TextView) view.findViewById(R.id.agency_search_result_count)).setText("(" + count + ")");
        }

    }

    /**
     * Base for rows backed by an AgencySearchResult. It fills the first text line, and its getId
     * is what the click handler passes to the detail screen.
     */
    abstract class ResultField implements ISearchItem {
        AgencySearchResult data;
        boolean initImage = false;

        public ResultField(AgencySearchResult data) {
            super();
            this.data = data;
        }

        @Override
        public void updateView(int position, View view) {
            ((TextView) view.findViewById(R.id.agency_search_result_item_display1)).setText(data.getDisplay1());
        }

        public String getId(){
            return this.data.getId();
        }

    }

    /**
     * Agency row: it shows the agency icon and sets the second line to the
     * Respond_AgencySearch_Serving text, a space and display2.
     */
    class AgencyResultField extends ResultField {

        public AgencyResultField(AgencySearchResult data) {
            super(data);
        }

        @Override
        public void updateView(int position, View view) {
            super.updateView(position, view);
            ((ImageView) view.findViewById(R.id.agency_search_result_item_image)).setImageResource(R.drawable.search_agency_icon);
            ((TextView) view.findViewById(R.id.agency_search_result_item_display2)).setText(
                    getString(R.string.Respond_AgencySearch_Serving) + " " + data.getDisplay2());
        }

        @Override
        public int getViewType() {
            return AgencySearchAdapter.AGENCY_RESULT_TYPE;
        }


    }

    /**
     * City row: it shows the city icon and sets the second line to the
     * Respond_AgencySearch_ServedBy text, a space and display2.
     */
    class CityResultField extends ResultField {

        public CityResultField(AgencySearchResult data) {
            super(data);

        }

        @Override
        public void updateView(int position, View view) {
            super.updateView(position, view);
            ((ImageView) view.findViewById(R.id.agency_search_result_item_image)).setImageResource(R.drawable.search_city_icon);
            ((TextView) view.findViewById(R.id.agency_search_result_item_display2)).setText(
                    getString(R.string.Respond_AgencySearch_ServedBy) + " " + data.getDisplay2());
        }

        @Override
        public int getViewType() {
            return AgencySearchAdapter.CITY_RESULT_TYPE;
        }
    }

    /**
     * Disclaimer row. text is a string resource id, and the adapter always adds this row last.
     */
    class DisclaimerField implements ISearchItem {

        int text;

        public DisclaimerField(int text) {
            this.text = text;
        }

        @Override
        public int getViewType() {
            return AgencySearchAdapter.DISCLAIMER_TYPE;
        }

        @Override
        public void updateView(int position, View view) {
            ((TextView) view.findViewById(R.id.agency_search_result_disclaimer)).setText(getString(text));
        }


    }

}
