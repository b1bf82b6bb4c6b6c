package mobi.zallenex.ui.views.maplayers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ortiz.touchview.TouchImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import mobi.zallenex.R;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.ui.views.BaseActivity;

/**
 * Shows a cached or downloaded PDF one page at a time; the file is cached by document id, so a
 * second open skips the download.
 */
public class PrePlanActivity extends BaseActivity {

    public static final String DOCUMENT_ID_KEY = "key.map.layer.preplan.id";
    public static final String DOCUMENT_URI_KEY = "key.map.layer.preplan.url";
    public static final String DOCUMENT_TITLE_KEY = "key.map.layer.preplan.title";

    TextView txtLoading;

    TextView txtEmpty;

    TouchImageView mImageView;

    LinearLayout pageControls;

    TextView txtPage;

    ImageView pageBack;

    ImageView pageForward;

    /**
     * PdfRenderer
     */
    private PdfRenderer mPdfRenderer;

    /**
     * Zero-based index of the page on screen; previousPage and nextPage step from it.
     */
    private int currentPage = 0;

    /**
     * Page using the current file descriptor.
     */
    private PdfRenderer.Page mCurrentPage;

    /**
     * File descriptor of the PDF.
     */
    private ParcelFileDescriptor mFileDescriptor;

    /**
     * True between onStart and onStop.
     */
    private boolean mStarted;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preplan_activity);
        ButterKnife.bind(this);

        Bundle data = getIntent().getExtras();
        String documentTitle = data.getString(DOCUMENT_TITLE_KEY);

        // Maximum scale of the image.
        mImageView.setMaxZoom(4f);

        initHeader(documentTitle);

    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle data = getIntent().getExtras();
        String documentId = data.getString(DOCUMENT_ID_KEY);
        String uri = data.getString(DOCUMENT_URI_KEY);
        mStarted = true;
        try {
            // Runs on every start because onStop closes the renderer and descriptor; any exception
            // here is swallowed.
            openRenderer(this, documentId, uri);
        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {
        mStarted = false;
        try {
            // Throws if the renderer was never opened (download pending or failed); the catch
            // keeps onStop from crashing.
            closeRenderer();
        } catch (Exception e) {
        }
        super.onStop();
    }

    /**
     * Sets up a {@link PdfRenderer} and related resources.
     */
    private void openRenderer(Context context, String documentId, String uri) throws IOException {

        // The cache file name is the document id, so two documents with the same id share one
        // file.
        File file = new File(context.getCacheDir(), documentId);
        if (!file.exists()) {
            // Not cached yet: download it first
            txtEmpty.setVisibility(View.GONE);
            txtLoading.setVisibility(View.VISIBLE);
            // The download result arrives in onPostExecute, which opens the renderer and shows
            // page 0.
            new RetrievePDFfromUrl(context, documentId).execute(RestClient.getPulsePointImageURL(uri, this, 0));


        } else {
            try {
                mFileDescriptor = ParcelFileDescriptor.open(file,
                        ParcelFileDescriptor.MODE_READ_ONLY);

                // This is the PdfRenderer we use to render the PDF.
                if (mFileDescriptor != null) {
                    mPdfRenderer = new PdfRenderer(mFileDescriptor);
                }


                // Always starts at the first page, so the page index is not kept across stop and
                // start.
                showPage(0);
            } catch (Exception ex) {
                txtLoading.setVisibility(View.GONE);
                txtEmpty.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Closes the {@link PdfRenderer} and related resources.
     *
     * @throws IOException When the PDF file cannot be closed.
     */
    private void closeRenderer() throws IOException {
        // The page must be closed before its renderer, and the renderer before its descriptor.
        if (null != mCurrentPage) {
            mCurrentPage.close();
            mCurrentPage = null;
        }
        mPdfRenderer.close();
        mFileDescriptor.close();
    }

    private void showPage(int index) {

        PdfRenderer pdfRenderer = mPdfRenderer;

        // An empty PDF leaves the loading text visible and no page shown.
        if (pdfRenderer.getPageCount() <= 0) {
            return;
        }
        // Page controls appear only for multi-page documents; a single page keeps them hidden.
        if (pdfRenderer.getPageCount() > 1) {

            pageBack.setVisibility(View.VISIBLE);
            pageForward.setVisibility(View.VISIBLE);
            // The first page hides the back arrow and the last hides the forward arrow; INVISIBLE
            // keeps the layout from shifting.
            if (index == 0)
                PrePlanActivity.this.pageBack.setVisibility(View.INVISIBLE);
            if (index + 1 == pdfRenderer.getPageCount())
                PrePlanActivity.this.pageForward.setVisibility(View.INVISIBLE);

            this.txtPage.setText("Page " + (index + 1) + " of " + pdfRenderer.getPageCount());
            pageControls.setVisibility(View.VISIBLE);
        }
        // Make sure to close the current page before opening another one.
        if (null != mCurrentPage) {
            mCurrentPage.close();
        }

        // Set before opening so paging works from the new index even if rendering fails.
        currentPage = index;

        // Use `openPage` to open a specific page in PDF.
        mCurrentPage = pdfRenderer.openPage(index);

        // Important: the destination bitmap must be ARGB (not RGB).
        // Upper limit for the bitmap size, in bytes
        final int maxMemory = 50 * 1024 * 1024;

        int width = mCurrentPage.getWidth();
        int height = mCurrentPage.getHeight();

        // Get the current memory usage values (4 bytes per pixel in the ARGB format)
        long memory = (long) width * height * 4L;
        float scale = 1;

        // Too much memory? Scale this thing down
        if (memory > maxMemory) {
            // The square root scales both sides so the area drops to the limit, e.g. a 5000x5000
            // page (100 MB) scales by about 0.707 to 3535x3535 (about 50 MB).
            scale = (float)Math.sqrt((double)maxMemory / memory);
            width = (int)(width * scale);
            height = (int)(height * scale);
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The PDF may be transparent; a white fill keeps the page from showing as black.
        canvas.drawColor(Color.WHITE);

        Matrix matrix = new Matrix();
        // The same scale is passed to render so the page content shrinks to fit the smaller
        // bitmap.
        matrix.setScale(scale, scale);

        Rect rectangle = new Rect(0, 0, width, height);
        // Perform the render
        mCurrentPage.render(bitmap, rectangle, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

        // Display the page
        mImageView.setImageBitmap(bitmap);

        txtLoading.setVisibility(View.GONE);
        txtEmpty.setVisibility(View.GONE);

    }


    /**
     * Inner class so it can reach the activity fields; it runs after the activity may have
     * stopped.
     */
    class RetrievePDFfromUrl extends AsyncTask<String, Void, File> {
        Context context;
        String filename;
        public RetrievePDFfromUrl(Context applicationContext, String filename) {
            this.context = applicationContext;
            this.filename = filename;
        }

        @Override
        protected File doInBackground(String... params) {
            // we are getting input stream from url and storing it in our device
            File file = new File(context.getCacheDir(), filename);
            File part = null;
            try {
                URL url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                try {
                    int response = connection.getResponseCode();

                    // Any non-200 response still returns the file, which then does not exist, and
                    // opening it fails in onPostExecute.
                    if (response == HttpURLConnection.HTTP_OK) {

                        // download the file into a temporary file, moved into place once complete
                        part = File.createTempFile("pdf" + filename, ".part", context.getCacheDir());
                        InputStream input = new BufferedInputStream(
                                connection.getInputStream() );
                        try {
                            OutputStream output = new FileOutputStream(part);
                            try {
                                // Streams in 1 KB chunks so the whole PDF is never held in memory.
                                byte data[] = new byte[1024];
                                int count;
                                while ((count = input.read(data)) != -1) {
                                    output.write(data, 0, count);
                                }
                            } finally {
                                output.close();
                            }
                        } finally {
                            input.close();
                        }
                        part.renameTo(file);
                    }
                } finally {
                    connection.disconnect();
                }

            } catch (Exception e) {
                // onPostExecute shows the empty state for a null file
                return null;
            } finally {
                if (part != null) {
                    part.delete();
                }
            }

            // The file only appears under its cache name after the copy has finished.
            return file;

        }

        /**
         * A null file makes open throw, which shows the empty state instead of the page.
         */
        protected void onPostExecute(File file) {
            // A stopped activity opens the cached file again in onStart.
            if (!PrePlanActivity.this.mStarted || PrePlanActivity.this.isFinishing()) {
                return;
            }
            try {
                PrePlanActivity.this.mFileDescriptor = ParcelFileDescriptor.open(file,
                        ParcelFileDescriptor.MODE_READ_ONLY);

                // This is the PdfRenderer we use to render the PDF.
                if (mFileDescriptor != null) {
                    PrePlanActivity.this.mPdfRenderer = new PdfRenderer(mFileDescriptor);
                }


                PrePlanActivity.this.showPage(0);
            } catch (Exception ex) {
                PrePlanActivity.this.txtLoading.setVisibility(View.GONE);
                PrePlanActivity.this.txtEmpty.setVisibility(View.VISIBLE);
            }
        }
    }

    public void previousPage(){
        if(this.currentPage>0)
            this.showPage(this.currentPage-1);

    }

    public void nextPage(){
        // Moves forward only when another page exists, e.g. with 3 pages, from index 1 (1+2<=3)
        // but not from index 2.
        if(this.currentPage+2<=this.mPdfRenderer.getPageCount())
            this.showPage(this.currentPage+1);

    }
}
