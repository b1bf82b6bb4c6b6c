/*
 * Shows one album's photos as a grid of thumbnails and opens a tapped photo in LargeImageActivity.
 * The album arrives as a serialized AlbumInfo, from saved state or from the launching intent. If
 * it holds no photos yet, AlbumPhotosHttpTask fetches the photo JSON and onDownloadReady adds the
 * photos to the album, installs the adapter and swaps the progress bar for the grid. Each cell
 * tags itself with its thumbnail URL and starts ImageDownloadService. The ImageDownloadResult
 * receiver then calls onDownloadComplete, which finds the cell by that tag and sets the bitmap.
 */
package mobi.zallenex.photogallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.List;

import mobi.zallenex.R;
import mobi.zallenex.photogallery.flickr.AlbumPhotosHttpTask;
import mobi.zallenex.photogallery.model.AlbumInfo;
import mobi.zallenex.photogallery.model.ImageInfo;
import mobi.zallenex.utils.DownloadReadyCallback;
import mobi.zallenex.utils.ImageDownloadResult;
import mobi.zallenex.utils.ImageDownloadService;
import mobi.zallenex.utils.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumActivity
		extends Activity
		implements DownloadReadyCallback<JSONObject>, ImageDownloadResult.ImageDownloadComplete
{
	private final static String TAG = AlbumActivity.class.getName();

	private GridView gridview;

	private ImageListAdapter adapter;
	private ProgressBar progressBar;
	private int imageBackgroundId;
	private ImageDownloadResult downLoadResult;
	private AlbumInfo album;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);
		gridview = (GridView)findViewById(R.id.gallery_grid);
		progressBar = (ProgressBar)findViewById(R.id.gallery_progress_bar);
		setOnItemClickListener();
		imageBackgroundId = UiUtils.getImageBackgroundResource(this);
		downLoadResult = new ImageDownloadResult(this);
		// Registered for the whole life of the screen, so a thumbnail finishing while paused is
		// still delivered to its cell.
		registerReceiver(downLoadResult, new IntentFilter(ImageDownloadResult.ACTION));

		// On restore a saved album that already holds its photos gets its adapter here, and the
		// later fetch is skipped because adapter is non-null.
		if (savedInstanceState != null)
		{
			album = (AlbumInfo)savedInstanceState.getSerializable(AlbumListActivity.PROP_ALBUM);

			// A restored album with zero photos leaves adapter null, so the photo JSON is fetched
			// again below.
			if (album.getImageURLs().size() != 0)
			{
				adapter = new ImageListAdapter(album, this);
				gridview.setAdapter(adapter);
				progressBar.setVisibility(View.GONE);
				gridview.setVisibility(View.VISIBLE);
			}

		}
		else
		{
			// The launching intent must carry the album under PROP_ALBUM; otherwise album stays
			// null and setTitle below throws.
			album = (AlbumInfo)getIntent().getExtras().getSerializable(AlbumListActivity.PROP_ALBUM);
		}

		setTitle(album.getAlbumName());

		// Null until the photos are loaded, so the photo JSON is requested for an album without them.
		if (adapter == null)
		{
			AlbumPhotosHttpTask downloadJSONTask = new AlbumPhotosHttpTask(this, this);
			downloadJSONTask.execute(album.getAlbumId());
		}
	}

	@Override
	protected void onDestroy()
	{
		// Pairs with the registration in onCreate so the receiver stops calling into this screen
		// once it is gone.
		unregisterReceiver(downLoadResult);
		super.onDestroy();
	}

	@Override
	public void onDownloadComplete(String url, Bitmap bitmap)
	{
		// findViewWithTag matches by equals on the tag, so a recycled cell now tagged with another
		// URL is not hit. A cell scrolled out of the grid yields null and the bitmap is dropped.
		DownloadImageLayout image = (DownloadImageLayout)gridview.findViewWithTag(url);
		if (image != null)
		{
			image.setImage(bitmap);
		}
	}

	@Override
	public void onDownloadReady(JSONObject json)
	{
		try
		{
			// The photos go into the same album instance that onSaveInstanceState writes out, so a
			// restore after this point skips the fetch.
			album.addPhotos(json);
			adapter = new ImageListAdapter(album, this);
			gridview.setAdapter(adapter);
			progressBar.setVisibility(View.GONE);
			gridview.setVisibility(View.VISIBLE);
		}
		catch (JSONException e)
		{
			// On a parse failure the progress bar stays up and the grid stays hidden.
			UiUtils.logAndShowFlickrConnectionError(e, this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putSerializable(AlbumListActivity.PROP_ALBUM, album);
		super.onSaveInstanceState(outState);
	}

	public class ImageListAdapter
			extends BaseAdapter
	{
		private final Context context;
		private final AlbumInfo album;

		public ImageListAdapter(AlbumInfo album, Context context)
		{
			this.context = context;
			this.album = album;
		}

		@Override
		public int getCount()
		{
			return album.getImageURLs().size() == 0 ? 0 : album.getImageURLs().size();
		}

		@Override
		public Object getItem(int position)
		{
			// Item and id are just the position; the click listener works from the position alone.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			DownloadImageLayout imageLayout;

			if (convertView == null)
			{
				imageLayout = new DownloadImageLayout(context);
				imageLayout.getImage().setScaleType(ImageView.ScaleType.FIT_XY);
				imageLayout.setBackgroundResource(imageBackgroundId);
			}
			else
			{
				imageLayout = (DownloadImageLayout)convertView;
			}

			List<ImageInfo> images = album.getImageURLs();
			ImageInfo imageInfo = images.get(position);
			String url = imageInfo.getThumbnailURL();

			// A reused cell already tagged with this URL keeps its spinner or image and starts no
			// second download. For example, a cell that showed photo 0 and is reused for photo 12
			// has a different tag, so it is retagged, its spinner is shown and the new thumbnail
			// is requested. A late bitmap for photo 0 then finds no cell with that tag.
			if (!imageInfo.getThumbnailURL().equals(imageLayout.getTag()))
			{
				imageLayout.setTag(url);
				imageLayout.enableSpinner(true);
				context.startService(ImageDownloadService.createDownloadImageIntent(context, url, album.getAlbumId() + "_thumbs", imageInfo.getImageName()));
			}

			return imageLayout;
		}
	}

	private void setOnItemClickListener()
	{
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> grid, View view, int position, long id)
			{
				Intent intent = new Intent(AlbumActivity.this, LargeImageActivity.class);
				try
				{
					// The whole album is passed so the large-image screen can page through every
					// photo, starting at the tapped position.
					intent.putExtra(AlbumListActivity.PROP_ALBUM, album);
					intent.putExtra(AlbumListActivity.PROP_CURRENT_IMAGE_POSITION, position);
					startActivity(intent);
				}
				catch (Exception e)
				{
					UiUtils.logAndShowFlickrConnectionError(e, AlbumActivity.this);
				}
			}
		});
	}
}
