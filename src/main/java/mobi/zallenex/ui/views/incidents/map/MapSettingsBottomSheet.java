/*
 * Presents a bottom sheet for choosing between map and satellite display and for switching map
 * layers on and off, and reports each choice to a listener. onAttach resolves that listener from
 * the host; onCreateView then marks the saved view mode and asks the API for the available layers.
 * When the reply arrives, a button is built for a fixed AED entry and then one per returned layer,
 * coloured from LocalSettings and recoloured after each tap. In landscape the sheet dismisses
 * itself without loading anything.
 */
package mobi.zallenex.ui.views.incidents.map;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.cardview.widget.CardView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.List;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.models.MapLayer;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.MapLayerAvailabilityResponse;
import mobi.zallenex.ui.views.incidents.HomeActivity;
import mobi.zallenex.utils.DeviceID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MapSettingsBottomSheet extends BottomSheetDialogFragment {
    @BindView(R.id.map_settings_view_map) ToggleButton map_settings_view_map;
    @BindView(R.id.map_settings_view_sat) ToggleButton map_settings_view_sat;

    @BindView(R.id.mapLayers) LinearLayout mapLayers;

    /**
     * Set in onAttach, which runs before onCreateView, so it is in place by the time any button
     * exists.
     */
    private HasMapSettingsDialog activityListener;

    /**
     * Callbacks the host implements; toggleMapLayer receives a layer type such as "AED".
     */
    public interface HasMapSettingsDialog {
        void onMapClick();
        void onSatClick();
        void toggleMapLayer(String layerType);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_map_settings, container, false);
        ButterKnife.bind(this, v);

        //The bottom sheet is not shown in landscape orientation
        boolean landscape = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape) {
            dismiss();
        } else {
            // The toggles start from the saved setting: true selects MAP, false SATELLITE.
            setView(PulsepointApp.LocalSettings.isViewAsMap() ? MAP_VIEW.MAP : MAP_VIEW.SATELLITE);
            fetchAvailableMapLayers();
        }
        return v;
    }

    /**
     * Sets both toggles so that exactly one is checked; any other value, including null, leaves
     * them untouched.
     */
    public void setView(MAP_VIEW mapView) {
        if (mapView == MAP_VIEW.MAP) {
            map_settings_view_map.setChecked(true);
            map_settings_view_sat.setChecked(false);
        } else if (mapView == MAP_VIEW.SATELLITE) {
            map_settings_view_sat.setChecked(true);
            map_settings_view_map.setChecked(false);
        }
    }

    /**
     * Reached from the map toggle's click handler; the toggles are corrected before the listener
     * is told, so they reflect the choice even if no listener is set.
     */
    public void showMap() {
        setView(MAP_VIEW.MAP);
        if (activityListener != null) {activityListener.onMapClick();}
    }

    public void showSat() {
        setView(MAP_VIEW.SATELLITE);
        if (activityListener != null) {activityListener.onSatClick();}
    }

    public enum MAP_VIEW{
        MAP,
        SATELLITE
    }

    /**
     * Asynchronous, so the callback runs after onCreateView has returned. On failure nothing is
     * built, so the sheet shows no layer buttons, not even AED.
     */
    private void fetchAvailableMapLayers() {
        String deviceUUID = DeviceID.getDeviceID().toString();
        int appID = 3;
        RestClient.getPulsePointApiClient()
                .getAvailableMapLayers(deviceUUID, Integer.toString(appID), new Callback<MapLayerAvailabilityResponse>() {
                    @Override public void success(MapLayerAvailabilityResponse mapLayerAvailabilityResponse, Response response) {
                        // A reply that comes after the sheet was dismissed builds no buttons.
                        if (!isAdded()) return;
                        List<MapLayer> layers = mapLayerAvailabilityResponse.getLayers();
                        // The AED entry is added before the loop, so it is always the first
                        // button, ahead of the server's layers.
                        createMapLayerButton(new MapLayer(
                                "AED",
                                "AEDs",
                                "/icons/menu_icon_aed"
                        ));
                        for (MapLayer layer : layers) {
                            createMapLayerButton(layer);
                        }
                    }
                    @Override public void failure(RetrofitError error) {
                    }
                });
    }

    /**
     * Inflated without a parent, then appended to mapLayers only after its label, icon, colour and
     * click handler are set.
     */
    public void createMapLayerButton(MapLayer layer) {
        View layerButton = getLayoutInflater().inflate(R.layout.list_item_map_layer, null);
        TextView name = (TextView)layerButton.findViewById(R.id.map_layer_label);
        name.setText(layer.getName());

        ImageView icon = (ImageView) layerButton.findViewById(R.id.map_layer_image);
        RestClient.getPulsePointImageLoader(getActivity())
                .load(RestClient.getPulsePointImageURL(layer.iconUrl(), getActivity(), 76))
                .into(icon);

        // Blue marks a layer that is off: AED reads its state from hasMapShowingAEDs, and others
        // from whether their type is in the saved layer list. A layer that is on keeps the
        // layout's own card colour until tapped.
        CardView buttonContainer = (CardView)layerButton.findViewById(R.id.map_layer_button_container);
        if (layer.getType().equals("AED")) {
            if (!PulsepointApp.LocalSettings.hasMapShowingAEDs()) {
                buttonContainer.setCardBackgroundColor(getResources().getColor(R.color.PulsePoint_Blue_500));
            }
        } else {
            if (!PulsepointApp.LocalSettings.getSavedMapLayers().contains(layer.getType())) {
                buttonContainer.setCardBackgroundColor(getResources().getColor(R.color.PulsePoint_Blue_500));
            }
        }

        View buttonHolder = layerButton.findViewById(R.id.map_layer_container);
        // The colour is read back from LocalSettings after toggleMapLayer returns, so it matches
        // only if that call has saved the new state. For example, a saved layer turns blue once
        // the toggle removes its type from the list, and white when tapped again.
        buttonHolder.setOnClickListener(v -> {
            activityListener.toggleMapLayer(layer.getType());
            if (layer.getType().equals("AED")) {
                if (!PulsepointApp.LocalSettings.hasMapShowingAEDs()) {
                    buttonContainer.setCardBackgroundColor(getResources().getColor(R.color.PulsePoint_Blue_500));
                } else {
                    buttonContainer.setCardBackgroundColor(getResources().getColor(R.color.PulsePoint_White_500));
                }
            } else {
                if (!PulsepointApp.LocalSettings.getSavedMapLayers().contains(layer.getType())) {
                    buttonContainer.setCardBackgroundColor(getResources().getColor(R.color.PulsePoint_Blue_500));
                } else {
                    buttonContainer.setCardBackgroundColor(getResources().getColor(R.color.PulsePoint_White_500));
                }
            }
        });

        mapLayers.addView(layerButton);
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that implements the interface is used directly; HomeActivity delegates to the
        // fragment tagged currentFragment, and any other host is rejected.
        if (activity instanceof HasMapSettingsDialog) {
            activityListener = (HasMapSettingsDialog) activity;
        } else if (activity instanceof HomeActivity) {
            activityListener = (HasMapSettingsDialog)getFragmentManager().findFragmentByTag("currentFragment");
        } else {
            throw new ClassCastException(activity + " must implement HasMapSettingsDialog");
        }
    }
}
