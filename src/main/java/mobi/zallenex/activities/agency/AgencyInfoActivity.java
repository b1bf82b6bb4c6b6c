/*
 * Shows one agency's profile screen. It sets up the layout, the header and a map that cannot be
 * moved, then fetches the agency using the "id" extra. The response fills the text and logo,
 * centres the map, builds the follow toggle, loads a sponsor image and starts a gallery preview.
 * The gallery needs two chained calls: the Flickr user name is resolved to a user id, and that id
 * then fetches albums that become clickable tiles. The follow toggle reads the shared
 * followed-agency list from PulsepointApp. It either adds or removes the agency, or blocks the tap
 * with a dialog once the follow limit is reached.
 */
package mobi.zallenex.activities.agency;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.activities.BaseActivity;
import mobi.zallenex.activities.agency.gallery.GalleryAlbumListActivity;
import mobi.zallenex.activities.agency.gallery.GalleryPhotoListActivity;
import mobi.zallenex.managers.ViewManager;
import mobi.zallenex.models.Agency;
import mobi.zallenex.models.gallery.GalleryAlbum;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.FlickrGalleryList;
import mobi.zallenex.services.models.FlickrUser;
import mobi.zallenex.utils.FlickrGalleryUtil;
import mobi.zallenex.utils.Util;
import mobi.zallenex.activities.notifications.SettingActivity;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AgencyInfoActivity extends BaseActivity {

	/**
	 * Sent as the count argument of the album request and used to decide which tile becomes the
	 * "all albums" link. With 3, only an album at index 2 that is also the last in the list gets
	 * that role.
	 */
	private static final int GALLERY_PREVIEW = 3;

	/**
	 * Built on the first limit error and then reused, so repeated taps show the same dialog
	 * instead of creating new ones.
	 */
	private AlertDialog maxAgencyDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agency_info);
		initHeader();
		if (getMapView() != null) {
			// MapView needs the activity's lifecycle forwarded to it, starting here and continuing
			// in onResume, onPause and onDestroy below.
			getMapView().onCreate(savedInstanceState);
		}

		// Initialises the maps library before loadAgencyMap uses CameraUpdateFactory.
		MapsInitializer.initialize(this);
		initMapIfNeeded();

		final String id = getIntent().getExtras().getString("id");
		// All three steps work from the same fetched Agency. On failure the error is only logged,
		// so the profile fields stay as the layout left them.
		RestClient.getPulsePointApiClient().getAgency(id, new Callback<Agency>() {
			@Override
			public void success(Agency response, Response response2) {
				showAgencyInfo(response);
				loadAgencyGallery(response);
				showSponsor(response);
			}

			@Override
			public void failure(RetrofitError error) {
				Crashlytics.log(Log.ERROR, "GeneralLog", error.toString());
			}
		});
	}

	private void showSponsor(Agency agency) {
		// With no sponsor image the view keeps its layout content.
		if (!Util.isNullOrEmpty(agency.getSponsorImage())) {
			ImageView sponsorImg = (ImageView) findViewById(R.id.agency_sponsor_image);
			RestClient.getPulsePointImageLoader(this).load(
					RestClient.getPulsePointImageURL(agency.getSponsorImage(), this, 100)).into(sponsorImg);
		}
	}

	private void loadAgencyGallery(final Agency agency) {
		// The album request takes a user id, not a name, so the agency's user name is looked up
		// first. The nested request runs only when that lookup returns a user.
		RestClient.getFlickrAPIServiceAPIService().findUserId(agency.getFlickrUserName(), new Callback<FlickrUser>() {
			@Override
			public void success(FlickrUser flickrUser, Response response) {
				if (flickrUser != null && flickrUser.getUser() != null) {
					RestClient.getFlickrAPIServiceAPIService().getAlbumList(flickrUser.getUser().getId(),
						GALLERY_PREVIEW, new Callback<FlickrGalleryList>() {
						@Override
						public void success(FlickrGalleryList flickrGalleryList, Response response) {
							List<GalleryAlbum> albums = flickrGalleryList.getAlbums();
							// The section title is set only when albums exist, so an agency with
							// no albums keeps the layout's default title.
							if (!Util.isNullOrEmpty(albums)) {
								((TextView) findViewById(R.id.agency_photo_title)).setText(
									R.string.Respond_AgencyProfile_RecentAgencyPhotos);
								showGallery(agency, albums);
							}
						}

						@Override
						public void failure(RetrofitError error) {
							Crashlytics.log(Log.ERROR, "GeneralLog", error.getMessage());
						}
					});
				}
			}

			@Override
			public void failure(RetrofitError error) {
				Crashlytics.log(Log.ERROR, "GeneralLog", error.getMessage());
			}
		});
	}

	private void showGallery(final Agency agency, List<GalleryAlbum> albums) {
		if (albums != null) {
			ViewGroup container = (ViewGroup) findViewById(R.id.gallery);

			for (int i = 0; i < albums.size(); i++) {
				final GalleryAlbum album = albums.get(i);
				// A full preview row turns its last tile into a link to all albums
				final boolean lastAlbum = (i == albums.size() - 1) && (i == GALLERY_PREVIEW - 1);

				View albumView = getLayoutInflater().inflate(R.layout.gallery_album_vertical, null);
				// If the title is empty, the text is not set at all, even for the last tile, so
				// the "all albums" label appears only when that album has a title.
				if (!Util.isNullOrEmpty(album.getTitle())) {
					((TextView) albumView.findViewById(R.id.album_text)).setText(
						lastAlbum ? getString(R.string.Respond_AgencyProfile_AllAlbums) : album.getTitle());
				}

				if (!Util.isNullOrEmpty(album.getImageUrl())) {
					ImageView imageView = (ImageView) albumView.findViewById(R.id.album_image);
					// The preview URL combines the album's farm, server, image id and secret from
					// its gallery data.
					String url = FlickrGalleryUtil.getPreviewPhotoURL(
						album.getGalleryData().getFarm(),
						album.getGalleryData().getServer(),
						album.getImageUrl(),
						album.getGalleryData().getSecret());
					RestClient.getFlickrImageLoader(this).load(url).into(imageView);
				}

				// The last tile of a full row opens the album list by user name. Every other tile
				// opens the photo list for its own album.
				albumView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent;
						if (lastAlbum) {
							intent = new Intent(AgencyInfoActivity.this, GalleryAlbumListActivity.class);
							intent.putExtra("username", agency.getFlickrUserName());
							intent.putExtra("agency_name", agency.getAgencyName());
						} else {
							intent = new Intent(AgencyInfoActivity.this, GalleryPhotoListActivity.class);
							intent.putExtra("gallery_album_id", album.getId());
							intent.putExtra("gallery_album_name", album.getTitle());
						}
						startActivity(intent);
					}
				});
				container.addView(albumView);
			}
		}
	}

	private void initHeader() {
		// The header shows a back button in place of the menu, and the back button just closes
		// this screen.
		findViewById(R.id.common_header_menu).setVisibility(View.GONE);
		findViewById(R.id.common_header_back).setVisibility(View.VISIBLE);
		findViewById(R.id.common_header_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initMapIfNeeded() {
		GoogleMap map = getMapView().getMap();
		if (map != null) {
			// The map is display only: all gestures and zoom controls are turned off. If getMap
			// returns null, nothing is set here, and onResume tries again.
			map.getUiSettings().setAllGesturesEnabled(false);
			map.getUiSettings().setZoomControlsEnabled(false);
		}
	}

	private MapView getMapView() {
		return (MapView) findViewById(R.id.agency_info_map);
	}

	protected void showAgencyInfo(final Agency agency) {
		((TextView) findViewById(R.id.header_title)).setText(agency.getInitial());
		((TextView) findViewById(R.id.agency_name)).setText(agency.getAgencyName());

		if (!Util.isNullOrEmpty(agency.getAgencyLogo())) {
			ImageView agencyLogo = (ImageView) findViewById(R.id.agency_logo);
			RestClient.getPulsePointImageLoader(this).load(
					RestClient.getPulsePointImageURL(agency.getAgencyLogo(), this, 110))
					.into(agencyLogo);
			// The logo fades from transparent to opaque over 200 ms.
			Animation ani = new AlphaAnimation(0.0f, 1.0f);
			ani.setDuration(200);
			agencyLogo.setAnimation(ani);
		}

		if (!Util.isNullOrEmpty(agency.getServedCities())) {
			// Each city is appended after a space and in upper case, with a comma after every city
			// except the last. For example, the cities "Austin" and "Dallas" give the prefix text
			// followed by " AUSTIN, DALLAS".
			StringBuilder str = new StringBuilder(getString(R.string.Respond_AgencySearch_Serving));
			int size = agency.getServedCities().size();
			for (int i = 0; i < size; i++) {
				String city = agency.getServedCities().get(i).getAgencyCity();
				str.append(" ").append(city.toUpperCase());
				if (i != size - 1)
					str.append(",");
			}
			((TextView) findViewById(R.id.agency_serving)).setText(str.toString());
		}

		((TextView) findViewById(R.id.agency_description)).setText(agency.getDescription());
		loadAgencyMap(agency);
		initFollowState(agency);
	}

	private void initFollowState(final Agency agency) {
		// The toggle is created in the header container when the agency info is shown, before the
		// followed list is known. Its text and listeners are set in the callback.
		final ToggleButton followButton = ViewManager.get().createToggleButton(this,
				(ViewGroup) findViewById(R.id.common_header_button_container));

		PulsepointApp.getMyAgencies(new PulsepointApp.GetMyAgenciesCallback() {
			@Override
			public void onMyAgenciesReady(List<Agency> selectedAgencies) {
				if (selectedAgencies != null) {
					// Whether the agency is followed depends on List.contains, and so on how
					// Agency defines equality.
					boolean favorite = selectedAgencies.contains(agency);
					followButton.setTextOn(getString(R.string.Respond_AgencyProfile_Following));
					followButton.setTextOff(getString(R.string.Respond_AgencyProfile_Follow));
					followButton.setChecked(favorite);
					followButton.setTextColor(
							getResources().getColorStateList(R.color.toggle_button_text));
					// When the agency is not followed and the list is already at MAX_AGENCY_COUNT,
					// every touch is consumed. Returning true keeps the toggle from changing and
					// shows the limit dialog instead. A followed agency still gets the normal
					// listener, so it can always be unfollowed.
					if (!favorite && selectedAgencies.size() >= SettingActivity.MAX_AGENCY_COUNT) {
						followButton.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								showMaxCountError();
								return true;
							}
						});
					} else {
						// The listener is attached after setChecked, so setting the initial state
						// does not add or remove the agency.
						followButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

								if (isChecked) {
									PulsepointApp.addAgency(agency);
								} else {
									PulsepointApp.removeAgency(agency);
								}
							}
						});
					}
				}
			}
		});
	}

	private void showMaxCountError() {
		if (maxAgencyDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.Respond_AgencyProfile_MaximumFollowingMessage)
					.setPositiveButton(R.string.PulsePoint_OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			maxAgencyDialog = builder.create();
		}
		maxAgencyDialog.show();
	}

	private void loadAgencyMap(Agency agency) {
		GoogleMap map = getMapView().getMap();
		if (map == null) {
			return;
		}
		// Centres the camera on the agency at zoom 14. The second move then scrolls the camera 130
		// pixels along the y axis, so the agency point sits off the vertical centre.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(
			new LatLng(agency.getLatitude(), agency.getLongitude()), 14.0f));
		map.moveCamera(CameraUpdateFactory.scrollBy(
			0, 130.0f));
	}

	@Override
	protected void onPause() {
		super.onPause();
		getMapView().onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Map setup runs again here because getMap may have returned null during onCreate.
		initMapIfNeeded();
		getMapView().onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getMapView().onDestroy();
	}
}
