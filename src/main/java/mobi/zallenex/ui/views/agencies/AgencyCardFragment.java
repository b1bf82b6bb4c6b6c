/*
 * Pager page that shows one agency's name and logo and opens that agency's profile when tapped.
 * newInstance stores the three strings as fragment arguments, onCreate copies them into fields,
 * and onCreateView builds the card from those fields. The fragment must therefore be created
 * through newInstance, or getArguments has nothing to read.
 */
package mobi.zallenex.ui.views.agencies;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import mobi.zallenex.R;
import mobi.zallenex.services.RestClient;

public class AgencyCardFragment extends Fragment {

	private String agencyLogo;
	private String agencyName;
	private String agencyId;

	public AgencyCardFragment() {
	}

	/**
	 * The framework keeps a Bundle of arguments when it recreates the fragment, unlike plain
	 * constructor parameters.
	 */
	public static AgencyCardFragment newInstance(String agencyLogo, String agencyName, String agencyId) {
		AgencyCardFragment f = new AgencyCardFragment();
		Bundle args = new Bundle();
		args.putString("agencyLogo", agencyLogo);
		args.putString("agencyName", agencyName);
		args.putString("agencyId", agencyId);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		agencyLogo = getArguments().getString("agencyLogo");
		agencyName = getArguments().getString("agencyName");
		agencyId = getArguments().getString("agencyId");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.pager_agency_view, container, false);
		TextView title = (TextView) rootView.findViewById(R.id.agency_name);
		title.setText(agencyName);

		final ImageView agencyLogoView = (ImageView) rootView.findViewById(R.id.agency_logo);
		// The logo id is turned into an image URL for size 110, and the app's image loader places
		// the result into the view.
		RestClient.getPulsePointImageLoader(getActivity()).load(RestClient.getPulsePointImageURL(agencyLogo, getActivity(), 110)).into(agencyLogoView);
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent agencyIntent = new Intent(getActivity(), AgencyProfileActivity.class);
				// The profile screen receives the agency under the extra key id.
				agencyIntent.putExtra("id", agencyId);
				startActivity(agencyIntent);
			}
		});
		return rootView;
	}
}
