/*
 * Builds the Live, Log and Map button bar from an inflated layout and sends its clicks to the
 * owning IncidentListActivity, either as a refresh in live or log mode or as a launch of the map
 * screen. The buttons are looked up only once inflation finishes, so setActiveMenu and the click
 * handlers depend on onFinishInflate having run first. Click handling also needs setParentActivity
 * to have been called. The remembered active menu decides what the refresh button reloads and
 * which button images look selected.
 */
package mobi.zallenex.incidents;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import mobi.zallenex.R;
import mobi.zallenex.utils.UiUtils;

/**
 * Custom Layout for "Live, Log, Map" menu on pulsepoint layout
 * 
 */
public class IncidentsMenuLayout extends LinearLayout implements View.OnClickListener {
	private ImageButton mapButton;
	private ImageButton refreshButton;
	private ImageButton logButton;
	private ImageButton liveButton;
	/**
	 * Set only through setActiveMenu and null until then; while it is null the refresh button
	 * reloads nothing.
	 */
	private ActiveMenu active;
	
	/**
	 * Must be set before the log, live or refresh buttons are clicked, since their handlers call
	 * it without a null check.
	 */
	IncidentListActivity incidentListActivity;
	
	public enum ActiveMenu {
		LIVE, LOG, MAP
	}
	
	public void setParentActivity(IncidentListActivity incidentListActivity) {
		this.incidentListActivity = incidentListActivity;
	}
	
	/**
	 * Call only after inflation, because the image update uses the button fields assigned in
	 * onFinishInflate.
	 */
	public void setActiveMenu(ActiveMenu menu) {
		this.active = menu;
		setupActiveMenuSelection();
	}
	
	public IncidentsMenuLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public IncidentsMenuLayout(Context context) {
		super(context);
	}
	
	@Override
	protected void onFinishInflate() {
		LayoutInflater inflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
		// Passing this as the root attaches the inflated menu as children of this layout, so the
		// returned view is this layout itself.
		View menu = inflator.inflate(R.layout.incidents_menu, this);
		
		final ImageButton legendDialogButton = (ImageButton) menu.findViewById(R.id.imagebutton);
		
		// Shows the unit status color legend in a cancelable dialog whose single OK button only
		// dismisses it.
		legendDialogButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				AlertDialog alert;
				builder.setTitle("Unit Status Colors");
				builder.setPositiveButton("OK", null);
				builder.setCancelable(true);
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View legendView = inflater.inflate(R.layout.legenddialoglayout, null);
				builder.setView(legendView);
				alert = builder.create();
				alert.show();	
			}
		});

		mapButton = (ImageButton) menu.findViewById(R.id.img_map);
		logButton = (ImageButton) menu.findViewById(R.id.img_log);
		liveButton = (ImageButton) menu.findViewById(R.id.img_live);
		refreshButton = (ImageButton) menu.findViewById(R.id.img_refresh);


		mapButton.setOnClickListener(this);
		logButton.setOnClickListener(this);
		liveButton.setOnClickListener(this);
		refreshButton.setOnClickListener(this);
	}

	public void onClick(View v) {
		if(v.getId() == R.id.img_log) {
			incidentListActivity.refresh(false);
		} else if(v.getId() == R.id.img_live) {
			incidentListActivity.refresh(true);			
		} else if(v.getId() == R.id.img_refresh) {
			// Refresh repeats the mode of the active menu: LIVE reloads with true, LOG reloads
			// with false, and MAP or an unset menu reloads nothing.
			if(active == ActiveMenu.LIVE) 
				incidentListActivity.refresh(true);
			else if(active == ActiveMenu.LOG)
				incidentListActivity.refresh(false);
		} else if(v.getId() == R.id.img_map) {
			try {				
				Intent intent = new Intent(getContext(), IncidentsMapActivity.class);
				getContext().startActivity(intent);
			} catch(NoClassDefFoundError e) {
				UiUtils.showToastErrorMessage("Google Maps API is not installed on this device", e, getContext());
				mapButton.setEnabled(false);
			}
		}
	}
	
	
	/**
	 * LIVE and LOG give the active button its plain drawable and the other two their _f2
	 * drawables, while MAP sets the _f2 drawable on all three.
	 */
	private void setupActiveMenuSelection() {
		Resources res = getResources();
		
		switch(active) {
		case LIVE: {
			logButton.setImageDrawable(res.getDrawable(R.drawable.log_f2));
			liveButton.setImageDrawable(res.getDrawable(R.drawable.live));
			mapButton.setImageDrawable(res.getDrawable(R.drawable.map_f2));
			break;
		}
		case LOG: {
			logButton.setImageDrawable(res.getDrawable(R.drawable.log));
			liveButton.setImageDrawable(res.getDrawable(R.drawable.live_f2));
			mapButton.setImageDrawable(res.getDrawable(R.drawable.map_f2));
			break;
		}
		case MAP: {
			logButton.setImageDrawable(res.getDrawable(R.drawable.log_f2));
			liveButton.setImageDrawable(res.getDrawable(R.drawable.live_f2));
			mapButton.setImageDrawable(res.getDrawable(R.drawable.map_f2));
			break;
		}
			
		}
	}
}
