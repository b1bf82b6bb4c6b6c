/*
 * Shows one page of a first-time-use flow: a headline, HTML body text, an optional toggle action
 * button, and either an image or agency information. The nested Builder packs every setting into
 * an arguments Bundle. onCreate reads that Bundle into fields through initBundle, and onCreateView
 * binds the views and calls setupView to apply them, so initBundle must run before setupView.
 * updateBundle repeats both steps on a view that already exists. Clicking the button flips the
 * inner FTUFragmentActionButton's state and reports the page position and new state to the host
 * activity, which onAttach requires to implement OnActionButtonClickListener.
 */
package mobi.zallenex.ui.views.ftu;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.List;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.models.agency.Agency;
import mobi.zallenex.models.agency.RoamingAgency;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.utils.Util;

public class FTUFragment extends Fragment
{
	/**
	 * Argument keys shared by Builder, which writes them, and initBundle, which reads them back.
	 */
	public static final String FRAGMENT_POSITION = "fragment_position";
	public static final String HEADLINE_TEXT = "ftu_headline_text";
	public static final String BODY_TEXT = "ftu_body_text";
	public static final String SHOW_BUTTON = "ftu_show_button";
	public static final String BUTTON_TEXT_POSITIVE = "ftu_button_text_positive";
	public static final String BUTTON_TEXT_NEGATIVE = "ftu_button_text_negative";
	public static final String BUTTON_IS_SELECTED = "button_is_selected";
	public static final String IMAGE_IS_RESOURCE = "image_is_resource";
	public static final String IMAGE_ID = "ftu_image_id";
	public static final String AGENCY_IS_AVAILABLE = "agency_is_available";
	public static final String AGENCY = "agency";
	public static final String IMAGE_STYLE = "image_style";


	@BindView(R.id.ftu_image) ImageView ftuImageView;
	@BindView(R.id.ftu_headline) TextView ftuHeadlineTextView;
	@BindView(R.id.ftu_body_text) TextView ftuBodyTextView;
	@BindView(R.id.ftu_agency_name) TextView ftuAgencyNameTextView;
	@BindView(R.id.ftu_eula) TextView eulaTextView;
    @BindView(R.id.ftu_button) ToggleButton ftuButton;
    @BindView(R.id.roaming_agency_list) RecyclerView roaming_agency_list;
    @BindView(R.id.ftu_header_container) LinearLayout ftu_header_container;
	

	/**
	 * Page index taken from the arguments; 1 enables tap-to-show-EULA on the body text, and 4
	 * together with an agency switches the page to agency info.
	 */
	private int _fragmentPosition;
	/**
	 * Stays null unless SHOW_BUTTON was set in the arguments; setupView hides the button view
	 * while this is null.
	 */
	private FTUFragmentActionButton _actionButton = null;
    private String _ftuHeadlineText;
	private String _ftuBodyText;
	private int _ftuImageResourceId;
	private Agency _ftuAgency;
	private boolean _alignImageToBottom;
    private FTURoamingAgenciesAdapter roamingAgencyAdapter;


    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// initialize the bundle values
		initBundle(getArguments());
	}
	
	private void initBundle(Bundle b)
	{
		// With no arguments every field keeps its default: no button, image id 0 and no agency.
		// Button, image and agency are only ever overwritten, never cleared, so on updateBundle a
		// bundle without them leaves the previous button, image id or agency in place.
		if (b != null)
		{
			_fragmentPosition = b.getInt(FRAGMENT_POSITION);
			_ftuHeadlineText = b.getString(HEADLINE_TEXT);
			_ftuBodyText = b.getString(BODY_TEXT);
			
			boolean hasButton = b.getBoolean(SHOW_BUTTON, false);
			if (hasButton)
			{
				// When Builder set no negative text the key is absent and reads as an empty string
				// here, so the button then shows no label in its off state.
				_actionButton = new FTUFragmentActionButton(b.getString(BUTTON_TEXT_POSITIVE, ""), 
															b.getString(BUTTON_TEXT_NEGATIVE, ""),
															b.getBoolean(BUTTON_IS_SELECTED, false));
			}
			
			boolean hasImage = b.getBoolean(IMAGE_IS_RESOURCE, false);
			if (hasImage)
			{
				_ftuImageResourceId = b.getInt(IMAGE_ID);
			}
			
			boolean hasAgency = b.getBoolean(AGENCY_IS_AVAILABLE, false);
			if (hasAgency)
			{
				_ftuAgency = (Agency)b.getSerializable(AGENCY);
			}
			
			_alignImageToBottom = b.getBoolean(IMAGE_STYLE, false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_ftu, container, false);

        /** Bind all ButterKnife annotations */
        ButterKnife.bind(this, rootView);
		
		setupView();

		return rootView;
	}
	
	/**
	 * Applies the fields read by initBundle to the bound views, so both initBundle and view
	 * binding must already have run. Before Html.fromHtml, body newlines are replaced with <br />
	 * because HTML parsing collapses plain line breaks; for example "A\nB" then shows on two
	 * lines. Only position 4 with an agency takes the agency branch; every other page hides the
	 * agency name and loads the image id.
	 */
	private void setupView()
	{
		// headline
		ftuHeadlineTextView.setText(_ftuHeadlineText);
		
		// body text
        ftuBodyTextView.setText(Html.fromHtml(_ftuBodyText.replaceAll("\n", "<br />") ));
		
		// button
		if (_actionButton == null)
		{
			ftuButton.setVisibility(View.GONE);
		}
		else
		{
			// Attaching makes the button visible and applies its texts and current selected state.
			_actionButton.attach(ftuButton);
		}

		// image or agency name
		if (_fragmentPosition == 4 && _ftuAgency != null)
		{
			showAgencyInfo(_ftuAgency);
		}
		else
		{
			ftuAgencyNameTextView.setVisibility(View.GONE);
			showFtuImage();
		}
		
		// special alignment styles
		if (_alignImageToBottom == true)
		{
			// This runs after the image or agency branch, so it replaces any layout params
			// showAgencyInfo set: full-size, gravity bottom, pixel margins of 40 left and right
			// and 100 on top, with the image scaled to fit inside.
			LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
																						LinearLayout.LayoutParams.MATCH_PARENT);
			imageLayoutParams.gravity = Gravity.BOTTOM;
			imageLayoutParams.setMargins(40, 100, 40, 0);
			ftuImageView.setLayoutParams(imageLayoutParams);
			ftuImageView.setScaleType(ScaleType.FIT_CENTER);
		}
		
		// disclaimer specifics
		if (_fragmentPosition == 1)
		{
			// setup listener to show the disclaimer
			ftuBodyTextView.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// hide the image, show the disclaimer
					ftuImageView.setVisibility(View.GONE);
					// Tapping the body on page 1 swaps the image for the EULA text; nothing in
					// this class switches it back.
					eulaTextView.setVisibility(View.VISIBLE);
				}
			});
		}
		
		// Runs on every setup, including each updateBundle, marking this page as visible to the
		// user.
		this.setUserVisibleHint(true);
	}
	
	/**
	 * Re-reads arguments from a new bundle and reapplies them to the views that are already bound;
	 * it relies on onCreateView having run, since setupView uses the bound view fields directly.
	 */
	public void updateBundle(Bundle b)
	{
		initBundle(b);
		setupView();
	}
	
	
	
	///// ACTION BUTTON STUFF //////
	OnActionButtonClickListener onActionButtonClickListener;
	public interface OnActionButtonClickListener
	{
		public void onActionButtonClickListener(int fragmentPosition, boolean isSelected);
	}
	
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		
	    // This makes sure that the container activity has implemented
	    // the callback interface. If not, it throws an exception
	    try 
	    {
	    	// The cast throws ClassCastException when the activity lacks the interface; it is
	    	// rethrown with the activity's description so the message names the host that is
	    	// wrong.
	    	onActionButtonClickListener = (OnActionButtonClickListener) activity;
	    } 
	    catch (ClassCastException e) 
	    {
	    	throw new ClassCastException(activity.toString() + " must implement OnActionButtonClickListener");
	    }
	}

	/**
	 * Reachable only while the button is visible, which setupView allows only when _actionButton
	 * exists. The state is toggled before the callback, so the listener receives the new value:
	 * clicking a selected button reports false.
	 */
	@OnClick(R.id.ftu_button)
	public void onActionButtonClick()
	{
		// toggle button
		_actionButton.toggle();
		
		// fire callbacks
		onActionButtonClickListener.onActionButtonClickListener(_fragmentPosition, _actionButton.isSelected());
	}
	
	/**
	 * Flips the state and refreshes the button without notifying the listener; does nothing when
	 * the page has no button.
	 */
	public void toggleActionButton()
	{
		if (_actionButton != null)
			_actionButton.toggle();
	}
	
	public void disableActionButton()
	{
		_actionButton.disable();
	}
	
	/**
	 * Holds the button's on and off texts and selected flag apart from the view, so the state can
	 * be toggled or disabled and then pushed to whichever ToggleButton attach bound.
	 */
	private class FTUFragmentActionButton
	{
		private final String _ftuButtonTextPositive;
		private final String _ftuButtonTextNegative;
		private boolean _buttonIsSelected;
		private ToggleButton ftuButton;
		
		public FTUFragmentActionButton(String ftuButtonTextPositive, 
									   String ftuButtonTextNegative, 
									   boolean buttonIsSelected)
		{
			_ftuButtonTextPositive = ftuButtonTextPositive;
			// A null negative text falls back to the positive text, so the on and off labels are
			// then the same.
			_ftuButtonTextNegative = (ftuButtonTextNegative == null ? ftuButtonTextPositive : ftuButtonTextNegative);
			_buttonIsSelected = buttonIsSelected;
		}
		
		public String getPositiveText()
		{
			return _ftuButtonTextPositive;
		}
		
		public String getNegativeText()
		{
			return _ftuButtonTextNegative;
		}
		
		public boolean isSelected()
		{
			return _buttonIsSelected;
		}
		
		public void attach(ToggleButton ftuButton)
		{
			this.ftuButton = ftuButton;
			updateView();
		}
		
		public void toggle()
		{
			_buttonIsSelected = !_buttonIsSelected;
			updateView();
		}
		
		/**
		 * Forces the unselected state, makes the button half transparent, disables it and greys
		 * its text, then refreshes labels and checkmark; attach must have run first because the
		 * ToggleButton field is used directly.
		 */
		public void disable()
		{
			_buttonIsSelected = false;
			ftuButton.setAlpha(.5f);
			ftuButton.setEnabled(false);
			ftuButton.setTextColor(getResources().getColor(R.color.abc_primary_text_disable_only_material_dark));
			updateView();
		}

		/**
		 * Shows the button, sets its off and on labels, and hands the current selected flag to
		 * Util.toggleCheckmarkButton.
		 */
		private void updateView()
		{
			ftuButton.setVisibility(View.VISIBLE);
			ftuButton.setTextOff(getNegativeText());
			ftuButton.setTextOn(getPositiveText());
			Util.toggleCheckmarkButton(ftuButton, isSelected());
		}
	}
	
	
	
	
	
	
	
	
	///// AGENCY STUFF /////
	private void showAgencyInfo(Agency ftuAgency)
	{
        // A roaming agency that holds several agencies gets a list instead: all of them are added
        // through PulsepointApp.addAgencies, the header is hidden, and each row can be unfollowed
        // in the adapter. Any other agency, including a roaming one with a single agency, falls
        // through to the name and logo layout below.
        if (ftuAgency instanceof RoamingAgency)
        {
            RoamingAgency roamingAgency = (RoamingAgency) ftuAgency;
            if (roamingAgency.hasMultipleAgencies())
            {
                List<Agency> agencies = roamingAgency.getAgencyList();
                PulsepointApp.addAgencies(agencies);

                roaming_agency_list.setLayoutManager(new LinearLayoutManager(getContext()));
                DividerItemDecoration itemDecor = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
                roaming_agency_list.addItemDecoration(itemDecor);
                ftu_header_container.setVisibility(View.GONE);
                roaming_agency_list.setVisibility(View.VISIBLE);
                roamingAgencyAdapter = new FTURoamingAgenciesAdapter(getContext(), agencies);
                roaming_agency_list.setAdapter(roamingAgencyAdapter);
                return;
            }
        }

        // No multiple agencies
        ftuAgencyNameTextView.setText(ftuAgency.getAgencyName());
		ftuAgencyNameTextView.setVisibility(View.VISIBLE);
		// Agency layout: the name is visible and the image is full width, wrap-content height,
		// with pixel margins of 40 at the sides, 100 on top and 40 below.
		LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
																					ViewGroup.LayoutParams.WRAP_CONTENT);
		imageLayoutParams.setMargins(40, 100, 40, 40);
		ftuImageView.setLayoutParams(imageLayoutParams);
		ftuImageView.setScaleType(ScaleType.FIT_CENTER);

		
		// The logo is fetched only when its value is non-empty; otherwise the image view is left
		// as it is.
		if (!Util.isNullOrEmpty(ftuAgency.getAgencyLogo()))
		{
			RestClient.getPulsePointImageLoader(PulsepointApp.getContext())
						.load(RestClient.getPulsePointImageURL(ftuAgency.getAgencyLogo(), PulsepointApp.getContext(), 200))
						.into(ftuImageView);
		}
	}

	private void showFtuImage()
	{
		RestClient.getPulsePointImageLoader(getActivity()).load(_ftuImageResourceId).into(ftuImageView);
	}
	
	
	
	
	
	/**
	 * Builder class for building instances of PulsePoint FTUFragments
	 *
	 */
	public static class Builder
	{
		/**
		 * Collects every argument until build attaches the Bundle to a new fragment; setters
		 * called after build are not read by an already created fragment's onCreate unless it has
		 * not run yet.
		 */
		private final Bundle arguments = new Bundle();
		
		public Builder(int fragmentPosition, String headline, String bodyText)
		{
			arguments.putInt(FRAGMENT_POSITION, fragmentPosition);
			arguments.putString(HEADLINE_TEXT, headline);
			arguments.putString(BODY_TEXT, bodyText);
		}
		
		/**
		 * Translates both resource ids to strings, then delegates to the string constructor.
		 */
		public Builder(int fragmentPosition, int headlineResourceId, int bodyResourceId)
		{
			this(fragmentPosition, 
					PulsepointApp.getTranslatedString(headlineResourceId),
					PulsepointApp.getTranslatedString(bodyResourceId));
		}
		
		public void setAgency(Agency agency)
		{
			arguments.putSerializable(AGENCY, agency);
			arguments.putBoolean(AGENCY_IS_AVAILABLE, true);
		}

		/**
		 * Passes -1 as the negative id, which the overload treats as no negative text and so
		 * leaves BUTTON_TEXT_NEGATIVE unset.
		 */
		public Builder configureActionButton(int buttonTextPositiveResourceId,  
											 boolean buttonIsSelected)
		{
			// show button
			return configureActionButton(buttonTextPositiveResourceId, -1, buttonIsSelected);
		}
		
		public Builder configureActionButton(int buttonTextPositiveResourceId, 
											 int buttonTextNegativeResourceId, 
											 boolean buttonIsSelected)
		{
			// show button
			arguments.putBoolean(SHOW_BUTTON, true);
			
			// button text
			arguments.putString(BUTTON_TEXT_POSITIVE, PulsepointApp.getTranslatedString(buttonTextPositiveResourceId));
			
			// negative text is optional
			if (buttonTextNegativeResourceId != -1)
			{
				arguments.putString(BUTTON_TEXT_NEGATIVE, PulsepointApp.getTranslatedString(buttonTextNegativeResourceId));
			}
			
			// button is selected?
			arguments.putBoolean(BUTTON_IS_SELECTED, buttonIsSelected);
			
			return this;
		}
		
		public void setImageResourceId(int imageResourceId)
		{
			arguments.putInt(IMAGE_ID, imageResourceId);
			arguments.putBoolean(IMAGE_IS_RESOURCE, true);
		}
		
		public void alignImageToBottom()
		{
			arguments.putBoolean(IMAGE_STYLE, true);
		}
		
		/**
		 * Each call creates a new fragment carrying the collected arguments, which its onCreate
		 * reads through initBundle.
		 */
		public FTUFragment build()
		{
			FTUFragment fragment = new FTUFragment();
			fragment.setArguments(arguments);
			return fragment;
		}
	}


}
