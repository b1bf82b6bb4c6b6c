/*
 * Lists the photo albums of the agency stored in preferences and opens a tapped album in
 * AlbumActivity. onCreate stops early with an alert when the agency has no Flickr user name.
 * Otherwise it restores the saved AlbumInfoList or starts AlbumListHttpTask, whose result reaches
 * onDownloadReady and becomes the list adapter. Album covers are requested from
 * ImageDownloadService per row and delivered through ImageDownloadResult to onDownloadComplete,
 * matched by the URL tag. An "agency.changed" broadcast empties the current list and fetches again
 * for the new agency. The PROP_ keys are shared with AlbumActivity and LargeImageActivity for
 * extras and saved state.
 */
package mobi.zallenex.photogallery;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import mobi.zallenex.R;
import mobi.zallenex.photogallery.flickr.AlbumListHttpTask;
import mobi.zallenex.photogallery.model.AlbumInfo;
import mobi.zallenex.photogallery.model.AlbumInfoList;
import mobi.zallenex.models.agency.Agency;
import mobi.zallenex.preferences.PulsePointPreferences;
import mobi.zallenex.utils.CallbackAsyncTask;
import mobi.zallenex.utils.DownloadReadyCallback;
import mobi.zallenex.utils.ImageDownloadResult;
import mobi.zallenex.utils.ImageDownloadService;
import mobi.zallenex.utils.StringUtils;
import mobi.zallenex.utils.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumListActivity
		extends ListActivity
		implements DownloadReadyCallback<JSONObject>, ImageDownloadResult.ImageDownloadComplete
{
	private static final String TAG = AlbumListActivity.class.getName();

	static final String PROP_ALBUM_LIST = "album_list";
	static final String PROP_ALBUM = "album";
	public static final String PROP_CURRENT_IMAGE_POSITION = "image_pos";


	private ProgressBar progressBar;
	private ListItemAdapter adapter;
	private ImageDownloadResult downLoadResult;

	/**
	 * Clears the existing list in place and notifies the adapter, so the old agency's albums
	 * vanish before the new fetch. If the new agency has no Flickr user name, the list simply
	 * stays empty, with no alert.
	 */
	private BroadcastReceiver agencyChanged = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (adapter != null)
			{
				adapter.getAlbumList().clear();
				adapter.notifyDataSetChanged();
			}

			Agency agency = PulsePointPreferences.getAgency();
			if (StringUtils.hasValue(agency.getFlickrUserName()))
				startImageDownload(agency);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.gallery_list);
		Agency agency = PulsePointPreferences.getAgency();
		progressBar = (ProgressBar)findViewById(R.id.album_list_progress_bar);
		downLoadResult = new ImageDownloadResult(this);
		// Both are registered in onCreate and removed in onDestroy, so an agency change or a
		// finished cover is still seen while this screen is in the background.
		registerReceiver(agencyChanged, new IntentFilter("agency.changed"));
		registerReceiver(downLoadResult, new IntentFilter(ImageDownloadResult.ACTION));

		// The receivers are already registered before this early return. A screen opened for an
		// agency without albums can still load them after an agency change.
		if (StringUtils.isNulOrEmpty(agency.getFlickrUserName()))
		{
			// The alert is skipped on restore so rotating the screen does not repeat it.
			if (savedInstanceState == null)
				UiUtils.alert("Photo album is not setup for " + agency.getAgencyName(), this);

			return;
		}

		if (savedInstanceState != null)
		{
			AlbumInfoList albumList = (AlbumInfoList)savedInstanceState.getSerializable(PROP_ALBUM_LIST);
			// The list is missing when state was saved before any albums loaded; adapter then
			// stays null and a fetch starts.
			if (albumList != null)
			{
				adapter = new ListItemAdapter(albumList, this);
				setListAdapter(adapter);
			}
		}

		if (adapter == null)
			startImageDownload(agency);
	}

	@Override
	protected void onDestroy()
	{
		unregisterReceiver(agencyChanged);
		unregisterReceiver(downLoadResult);
		super.onDestroy();
	}

	/**
	 * The progress bar is hidden again either by the error callback or by onDownloadReady on
	 * success.
	 */
	private void startImageDownload(Agency agency)
	{
		AlbumListHttpTask downloadJSONTask = new AlbumListHttpTask(this, this);
		progressBar.setVisibility(View.VISIBLE);
		downloadJSONTask.setOnErrorCallback(new CallbackAsyncTask.ErrorCallback()
		{
			@Override
			public void onError(Throwable error)
			{
				progressBar.setVisibility(View.GONE);
			}
		});
		downloadJSONTask.execute(agency.getFlickrUserName());
	}

	@Override
	public void onDownloadReady(JSONObject json)
	{
		try
		{
			progressBar.setVisibility(View.GONE);
			AlbumInfoList albumList = new AlbumInfoList(json);
			// An empty result leaves any current adapter as it is, for example the one just
			// cleared by an agency change.
			if (albumList.size() == 0)
			{
				UiUtils.alert("Agency " + PulsePointPreferences.getAgency().getAgencyName() + " has no albums", this);
				return;
			}

			adapter = new ListItemAdapter(albumList, this);
			setListAdapter(adapter);
		}
		catch (JSONException e)
		{
			UiUtils.logAndShowFlickrConnectionError(e, this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Nothing is saved until a list exists, so a restore before that point fetches the albums
		// again.
		if (adapter != null && adapter.getAlbumList() != null)
			outState.putSerializable(PROP_ALBUM_LIST, adapter.getAlbumList());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		Intent i = new Intent(this, AlbumActivity.class);
		// Rows exist only once an adapter is set, so adapter is non-null whenever a click arrives.
		i.putExtra(PROP_ALBUM, adapter.getAlbum(position));
		startActivity(i);
	}

	/**
	 * As a static class it keeps an explicit reference to the activity for starting downloads and
	 * for inflating rows.
	 */
	private static class ListItemAdapter
			extends BaseAdapter
	{
		private final AlbumListActivity context;
		private final AlbumInfoList albumList;
		private final LayoutInflater inflater;
		private int imageBackgroundId;
		private Drawable darkBackground;
		private Drawable lightBackground;

		public ListItemAdapter(AlbumInfoList albumList, AlbumListActivity context)
		{
			this.context = context;
			this.albumList = albumList;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imageBackgroundId = UiUtils.getImageBackgroundResource(context);
			// Both row backgrounds are loaded once per adapter and shared by every row.
			darkBackground = context.getApplicationContext().getResources().getDrawable(R.drawable.dark_cell_arrow);
			lightBackground = context.getApplicationContext().getResources().getDrawable(R.drawable.light_cell_arrow);
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			DownloadImageLayout imageLayout;
			View v = convertView;
			if (v == null)
			{
				v = inflater.inflate(R.layout.list_item, null);
				imageLayout = (DownloadImageLayout)v.findViewById(R.id.album_thumb);
				imageLayout.setBackgroundResource(imageBackgroundId);
				imageLayout.getImage().setScaleType(ImageView.ScaleType.FIT_XY);
			}
			else
			{
				imageLayout = (DownloadImageLayout)v.findViewById(R.id.album_thumb);
			}

			// Rows alternate by position: 0, 2, 4 get the dark background and 1, 3, 5 the light
			// one. The shade is set on every call because a recycled row may carry the other
			// shade.
			if (position % 2 == 0)
				v.setBackgroundDrawable(darkBackground);
			else
				v.setBackgroundDrawable(lightBackground);

			TextView txtAlbumName = (TextView)v.findViewById(R.id.album_name);
			AlbumInfo album = getAlbum(position);
			String albumImageURL = album.getAlbumImageURL();
			// Same tag rule as the photo grid: a recycled row already tagged with this cover URL
			// starts no new download.
			if (!albumImageURL.equals(imageLayout.getTag()))
			{
				imageLayout.enableSpinner(true);
				imageLayout.setTag(albumImageURL);
				context.startService(ImageDownloadService.createDownloadImageIntent(context, albumImageURL, "thumbs", album.getAlbumImageFile()));
			}

			txtAlbumName.setText(album.getAlbumName());

			return v;
		}

		public AlbumInfo getAlbum(int position)
		{
			return albumList.get(position);
		}

		public AlbumInfoList getAlbumList()
		{
			return albumList;
		}

		public int getCount()
		{
			// A null list counts as zero rows.
			return albumList == null ? 0 : albumList.size();
		}

		public Object getItem(int position)
		{
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}
	}

	@Override
	public void onDownloadComplete(String url, Bitmap bitmap)
	{
		DownloadImageLayout image = (DownloadImageLayout)getListView().findViewWithTag(url);
		if (image != null)
		{
			image.setImage(bitmap);
		}
	}
}
