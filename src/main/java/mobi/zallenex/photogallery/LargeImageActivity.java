/*
 * Pages full-size through an album's photos with horizontal flings. The album and start position
 * come from saved state or the launching intent, and the title shows the album name with "n of
 * total". A ViewSwitcher alternates its two DownloadImageLayout views. Each move makes the hidden
 * view currentImage, requests the large image for the new position and animates the switch.
 * onDownloadComplete sets a bitmap only if its URL is the current position's large image, so a
 * result for a photo already swiped past is ignored.
 */
package mobi.zallenex.photogallery;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewSwitcher;

import mobi.zallenex.R;
import mobi.zallenex.photogallery.model.AlbumInfo;
import mobi.zallenex.photogallery.model.ImageInfo;
import mobi.zallenex.utils.ImageDownloadResult;
import mobi.zallenex.utils.ImageDownloadService;
import mobi.zallenex.utils.UiUtils;

public class LargeImageActivity
		extends Activity
		implements GestureDetector.OnGestureListener, ImageDownloadResult.ImageDownloadComplete
{
	private static final String TAG = "PulsePoint Large Image Activity";
	/**
	 * Distances are in pixels measured on the x axis; the velocity is in pixels per second, as
	 * GestureDetector reports it.
	 */
	private static final int SWIPE_MIN_DISTANCE = 20;
	private final int SWIPE_MAX_DISTANCE = 500;
	private final int SWIPE_MIN_VELOCITY = 100;
	private GestureDetector detector;
	private ViewSwitcher switcher;
	private DownloadImageLayout currentImage;
	private AlbumInfo album;
	private Animation slideLeftIn;
	private Animation slideLeftOut;
	private Animation slideRightIn;
	private Animation slideRightOut;

	private int currentPos;
	private int listSize;
	private ImageDownloadResult downLoadResult;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image);
		detector = new GestureDetector(this, this);
		switcher = (ViewSwitcher)findViewById(R.id.image_flipper);
		downLoadResult = new ImageDownloadResult(this);
		// Registered for the whole life of the screen, so a photo finishing while paused is still
		// shown.
		registerReceiver(downLoadResult, new IntentFilter(ImageDownloadResult.ACTION));

		try
		{
			if (savedInstanceState != null)
				loadProperties(savedInstanceState);
			else
				loadProperties(getIntent().getExtras());

			setTitle(album.getAlbumName());

			// Cached photo count used for every bounds check and for the title.
			listSize = album.getImageURLs().size();

			slideLeftIn = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
			slideLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
			slideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
			slideRightOut = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);

			setTextPosition();
			currentImage = (DownloadImageLayout)findViewById(R.id.flipper_image1);
			downloadImage(currentPos);
		}
		catch (Exception e)
		{
			// Any failure here, such as missing extras, shows the connection error dialog instead
			// of the photo.
			UiUtils.logAndShowFlickrConnectionError(e, this);
		}
	}

	@Override
	protected void onDestroy()
	{
		unregisterReceiver(downLoadResult);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putSerializable(AlbumListActivity.PROP_ALBUM, album);
		outState.putInt(AlbumListActivity.PROP_CURRENT_IMAGE_POSITION, currentPos);
		super.onSaveInstanceState(outState);
	}

	private void loadProperties(Bundle properties)
	{
		album = (AlbumInfo)properties.getSerializable(AlbumListActivity.PROP_ALBUM);
		// A missing position opens the first photo.
		currentPos = properties.getInt(AlbumListActivity.PROP_CURRENT_IMAGE_POSITION, 0);
	}

	private void setTextPosition()
	{
		// For example, position 0 in an album of 12 photos gives "(1 of 12)".
		setTitle(String.format("%s     (%d of %d)", album.getAlbumName(), (currentPos + 1), listSize));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Every touch is fed to the detector so flings are recognised; the default handling still
		// decides the return value.
		detector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	private void downloadImage(int position)
	{
		// An out-of-range position, including any position in an empty album, requests nothing and
		// leaves the view as it was.
		if (position >= 0 && position <= listSize - 1)
		{
			currentImage.enableSpinner(true);
			String url = album.getImageURLs().get(position).getLargeImageURL();
			Intent downloadService = ImageDownloadService.createDownloadImageIntent(this, url, album.getAlbumId() + "_images", album.getImageURLs().get(position).getImageName());
			startService(downloadService);
		}
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// Horizontal travel over 500 pixels is ignored. A drag from x=600 to x=50 covers 550
		// pixels and is rejected, while one from x=300 to x=200 at 150 pixels per second counts.
		// That second example moves right to left, so it calls swipeLeft and shows the next photo.
		if (Math.abs(e1.getX() - e2.getX()) > SWIPE_MAX_DISTANCE)
			return false;

		if (Math.abs(velocityX) > SWIPE_MIN_VELOCITY && Math.abs(e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE)
		{
			if (e1.getX() > e2.getX())
				swipeLeft();
			else
				swipeRight();

			return true;
		}

		return false;
	}

	private void swipeRight()
	{
		// At the first photo a rightward fling does nothing.
		if (currentPos <= 0)
			return;
		currentPos--;
		setImage(slideLeftIn, slideRightOut);
	}

	private void swipeLeft()
	{
		// At the last photo a leftward fling does nothing.
		if (currentPos >= listSize - 1)
			return;
		currentPos++;
		setImage(slideRightIn, slideLeftOut);
	}

	private void setImage(Animation inAnimation, Animation outAnimation)
	{
		setTextPosition();
		// currentImage must point at the incoming hidden view before downloadImage runs, because
		// the spinner and the later bitmap both go to currentImage. showNext then brings that view
		// in with the chosen animations.
		currentImage = (DownloadImageLayout)switcher.getNextView();
		downloadImage(currentPos);
		switcher.setInAnimation(inAnimation);
		switcher.setOutAnimation(outAnimation);
		switcher.showNext();
	}

	/**
	 * Only onFling acts on gestures; these other callbacks do nothing and consume no events.
	 */
	public boolean onDown(MotionEvent event)
	{
		return false;
	}

	public void onLongPress(MotionEvent event)
	{
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		return false;
	}

	public void onShowPress(MotionEvent event)
	{
	}

	public boolean onSingleTapUp(MotionEvent event)
	{
		return false;
	}

	@Override
	public void onDownloadComplete(String url, Bitmap bitmap)
	{
		// Example: a swipe from photo 3 to photo 4 while 3 is still loading makes 3's URL differ
		// from the expected one, so its bitmap is dropped.
		String expectedUrl = album.getImageURLs().get(currentPos).getLargeImageURL();
		Log.d(TAG, "onDownloadComplete: " + url + " currentUrl:" + expectedUrl);
		if (url.equals(album.getImageURLs().get(currentPos).getLargeImageURL()))
			currentImage.setImage(bitmap);
	}
}
