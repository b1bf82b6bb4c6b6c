/*
 * Lists the agencies of a roaming agency on the first-time-use page, each row showing a logo, a
 * name and a follow toggle. Rows start as followed. Unfollowing removes the agency from the app
 * and from the my-feed filter and records it in the unfollowed set; following again adds it back
 * and drops it from the set. Rebinding reads that set, so a recycled row shows the state chosen
 * for its own agency.
 */
package mobi.zallenex.ui.views.ftu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.managers.AppSettingsManager;
import mobi.zallenex.models.agency.Agency;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.utils.Util;

public class FTURoamingAgenciesAdapter extends RecyclerView.Adapter<FTURoamingAgenciesAdapter.ViewHolder>
{
    private final Context context;
    private final List<Agency> agencies;
    /**
     * Agencies unfollowed in this list, matched through Agency's equals and hashCode; any agency
     * not in the set is shown as followed.
     */
    private final Set<Agency> unfollowed = new HashSet<>();

    public FTURoamingAgenciesAdapter(Context context, List<Agency> roamingAgencies)
    {
        super();
        this.context = context;
        this.agencies = roamingAgencies;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.list_item_roamingagency_search_result, parent, false);
        // Return a new holder instance
        ViewHolder viewHolder = new ViewHolder(itemView);
        return viewHolder;
    }

    /**
     * Adapter behavior on binding to and individual list item.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position)
    {
        final Agency agency = agencies.get(position);

        // Clear the existing image
        RestClient.getPulsePointImageLoader(context).cancelRequest(holder.agencyLogo);
        // Any pending logo load for this recycled view is cancelled and the image cleared, so the
        // previous row's logo cannot show up on this row.
        holder.agencyLogo.setImageDrawable(null);

        RestClient.getPulsePointImageLoader(context)
                .load(RestClient.getPulsePointImageURL(agency.getAgencyLogo(),
                                                       context,
                                                       110))
                .into(holder.agencyLogo);
        holder.agencyName.setText(agency.getAgencyName());

        // set the state of the button
        holder.followButton.setTag(agency.getAgencyId());
        // Bootstrap agency list as true, unless unfollowed here; the old listener is detached first.
        holder.followButton.setOnCheckedChangeListener(null);
        // With the old listener removed, any checked change made while setting this state reaches
        // no listener, so binding alone never adds or removes an agency.
        Util.toggleCheckmarkButton(holder.followButton, !unfollowed.contains(agency));
        // Checked adds and unchecked removes; in each branch the button is also set explicitly to
        // match the new state.
        holder.followButton.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            if (isChecked)
            {
                // add agency
                PulsepointApp.addAgency(agency);
                unfollowed.remove(agency);
                Util.toggleCheckmarkButton(holder.followButton, true);
            }
            else
                {
                // remove agency
                PulsepointApp.removeAgency(agency);
                unfollowed.add(agency);
                // remove agency from filters
                AppSettingsManager.removeAgencyFromMyFeed(agency.getAgencyId());
                Util.toggleCheckmarkButton(holder.followButton, false);
            }
        });

        // set the state of the button container
        holder.buttonContainer.setTag(agency.getAgencyId());
        // Tapping anywhere in the container decides from the button's current checked state and
        // does the same work the toggle listener does for the opposite state.
        holder.buttonContainer.setOnClickListener( view ->
        {
            if (!holder.followButton.isChecked())
            {
                // add agency
                PulsepointApp.addAgency(agency);
                unfollowed.remove(agency);
                Util.toggleCheckmarkButton(holder.followButton, true);
            }
            else{
                // remove agency
                PulsepointApp.removeAgency(agency);
                unfollowed.add(agency);
                // remove agency from filters
                AppSettingsManager.removeAgencyFromMyFeed(agency.getAgencyId());
                Util.toggleCheckmarkButton(holder.followButton, false);
            }
        });

    }

    // Return the total count of items
    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return (agencies != null) ? agencies.size() : 0;
    }

    // Provide a direct reference to each view
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        ImageView agencyLogo;
        TextView agencyName;
        LinearLayout buttonContainer;
        ToggleButton followButton;

        /**
         * Views are looked up once per holder and reused whenever the holder is rebound.
         */
        public ViewHolder(View itemView)
        {
            super(itemView);
            agencyLogo = itemView.findViewById(R.id.roaming_agency_logo);
            agencyName = itemView.findViewById(R.id.roaming_agency_name);
            buttonContainer = itemView.findViewById(R.id.btn_container);
            followButton = itemView.findViewById(R.id.btn_following);
        }
    }

}
