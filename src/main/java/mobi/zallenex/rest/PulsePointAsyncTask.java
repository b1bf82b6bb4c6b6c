package mobi.zallenex.rest;

import android.content.Context;

import java.util.List;

import mobi.zallenex.heartbeat.HeartBeatPreferences;
import mobi.zallenex.incidents.AEDInfo;
import mobi.zallenex.incidents.IncidentInfoList;
import mobi.zallenex.models.agency.Agency;
import mobi.zallenex.preferences.NotificationPreferences;
import mobi.zallenex.preferences.PulsePointPreferences;
import mobi.zallenex.utils.CallbackAsyncTask;
import mobi.zallenex.utils.DownloadReadyCallback;
import mobi.zallenex.utils.UiUtils;

/**
 * A PulsePointAPI call run off the UI thread, its result handed to the callback on the UI thread.
 * A failure shows the connection error on the given context unless the caller sets its own error
 * callback.
 */
public abstract class PulsePointAsyncTask<Params, Result> extends CallbackAsyncTask<Params, Result> {

    public PulsePointAsyncTask(DownloadReadyCallback<Result> callback, final Context context) {
        super(callback);
        setOnErrorCallback(new ErrorCallback() {
            @Override
            public void onError(Throwable t) {
                UiUtils.logAndShowPulsePointConnectionError(t, context);
            }
        });
    }

    /**
     * The distances and accuracy for location updates.
     */
    public static class HeartBeatSettingTask extends PulsePointAsyncTask<Void, HeartBeatPreferences> {
        public HeartBeatSettingTask(DownloadReadyCallback<HeartBeatPreferences> callback, Context context) {
            super(callback, context);
        }

        @Override
        protected HeartBeatPreferences _doInBackground(Void... params) throws Exception {
            return PulsePointAPI.getHeartBeatSettings();
        }
    }

    /**
     * Stores the server's current record of the chosen agency (name, radio feed, photo account);
     * does nothing while no agency is chosen.
     */
    public static class UpdateAgencyInfoTask extends PulsePointAsyncTask<Void, Void> {
        public UpdateAgencyInfoTask(Context context) {
            super(null, context);
        }

        @Override
        protected Void _doInBackground(Void... params) throws Exception {
            Agency agency = PulsePointPreferences.getAgency();
            if (agency != null) {
                PulsePointPreferences.setAgency(PulsePointAPI.getAgency(agency.getAgencyId()));
            }
            return null;
        }
    }

    /**
     * The AED nearest to the incident whose id is params[0]; null when there is none.
     */
    public static class NearestAEDTask extends PulsePointAsyncTask<String, AEDInfo> {
        public NearestAEDTask(DownloadReadyCallback<AEDInfo> callback, Context context) {
            super(callback, context);
        }

        @Override
        protected AEDInfo _doInBackground(String... params) throws Exception {
            return PulsePointAPI.getNearestAED(params[0]);
        }
    }

    /**
     * The chosen agency's open incidents.
     */
    public static class LiveIncidentsTask extends PulsePointAsyncTask<Void, IncidentInfoList> {
        public LiveIncidentsTask(DownloadReadyCallback<IncidentInfoList> callback, Context context) {
            super(callback, context);
        }

        @Override
        protected IncidentInfoList _doInBackground(Void... params) throws Exception {
            return PulsePointAPI.getIncidents(PulsePointPreferences.getAgency().getAgencyId(), true);
        }
    }

    /**
     * The chosen agency's recently closed incidents.
     */
    public static class RecentIncidentsTask extends PulsePointAsyncTask<Void, IncidentInfoList> {
        public RecentIncidentsTask(DownloadReadyCallback<IncidentInfoList> callback, Context context) {
            super(callback, context);
        }

        @Override
        protected IncidentInfoList _doInBackground(Void... params) throws Exception {
            return PulsePointAPI.getIncidents(PulsePointPreferences.getAgency().getAgencyId(), false);
        }
    }

    /**
     * The AEDs in the chosen agency's area.
     */
    public static class AEDListTask extends PulsePointAsyncTask<Void, List<AEDInfo>> {
        public AEDListTask(DownloadReadyCallback<List<AEDInfo>> callback, Context context) {
            super(callback, context);
        }

        @Override
        protected List<AEDInfo> _doInBackground(Void... params) throws Exception {
            return PulsePointAPI.getAEDs(PulsePointPreferences.getAgency().getAgencyId());
        }
    }

    /**
     * Every agency to choose from.
     */
    public static class AgencyListTask extends PulsePointAsyncTask<Void, List<Agency>> {
        public AgencyListTask(DownloadReadyCallback<List<Agency>> callback, Context context) {
            super(callback, context);
        }

        @Override
        protected List<Agency> _doInBackground(Void... params) throws Exception {
            return PulsePointAPI.getAgencies();
        }
    }

    /**
     * Sends the notification choices in params[0] for the given agency.
     */
    public static class UpdatePreferencesTask extends PulsePointAsyncTask<NotificationPreferences, Void> {
        private final String agencyId;

        public UpdatePreferencesTask(String agencyId, DownloadReadyCallback<Void> callback, Context context) {
            super(callback, context);
            this.agencyId = agencyId;
        }

        @Override
        protected Void _doInBackground(NotificationPreferences... params) throws Exception {
            PulsePointAPI.updateNotificationPreferences(params[0], agencyId);
            return null;
        }
    }
}
