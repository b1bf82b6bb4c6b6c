/*
 * Shows a PDF one page at a time as a zoomable bitmap, using the platform PdfRenderer. The
 * document is cached in the app cache directory under its title. onStart opens the cached copy,
 * or, when there is none, downloads it on a background task whose completion opens it. The
 * descriptor, renderer and open page are shared fields that closeRenderer releases in reverse
 * order of opening; onStop calls it, so each return to the screen reopens the document at page 0.
 * The page buttons call previousPage and nextPage, which move currentPage by one within the page
 * count.
 */
package mobi.zallenex.ui.views.stations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ortiz.touchview.TouchImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import mobi.zallenex.R;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.ui.views.BaseActivity;

public class PrePlanActivity extends BaseActivity {

    /**
     * The title is shown in the header and also used as the cache file name; the URL is passed to
     * RestClient to build the download address.
     */
    public static final String DOCUMENT_TITLE_KEY = "key.map.layer.preplan.title";
    public static final String DOCUMENT_URI_KEY = "key.map.layer.preplan.url";

    @BindView(R.id.pdfViewer)
    TouchImageView mImageView;

    @BindView(R.id.pageControls)
    LinearLayout pageControls;

    @BindView(R.id.Page)
    TextView txtPage;

    @BindView(R.id.pageBack)
    ImageView pageBack;

    @BindView(R.id.pageForward)
    ImageView pageForward;

    /**
     * Zero-based index of the page on screen, set only by showPage.
     */
    private int currentPage = 0;

    /**
     * Non-null only between an open, in openRenderer or at download completion, and the next
     * closeRenderer.
     */
    private PdfRenderer mPdfRenderer;
    private PdfRenderer.Page mCurrentPage;
    private ParcelFileDescriptor mFileDescriptor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preplan_activity);
        ButterKnife.bind(this);
        String pdfTitle = getIntent().getExtras().getString(DOCUMENT_TITLE_KEY);
        initHeader(pdfTitle);
    }

    @Override
    public void onStart() {
        super.onStart();
        String pdfTitle = getIntent().getExtras().getString(DOCUMENT_TITLE_KEY);
        String pdfUrl = getIntent().getExtras().getString(DOCUMENT_URI_KEY);
        try {
            // IO errors are only logged, leaving the screen without a page.
            openRenderer(this, pdfTitle, pdfUrl);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        try {
            // Releases page, renderer and descriptor before the activity stops, so onStart can
            // open them again.
            closeRenderer();
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    /**
     * Resolves filename inside the canonical cache directory and rejects any result not strictly
     * below it. A title of ../x, or one resolving to the directory itself, throws IOException. The
     * trailing separator in the prefix keeps a sibling path such as cacheX from passing.
     */
    private static File cacheFile(Context context, String filename) throws IOException {
        File dir = context.getCacheDir().getCanonicalFile();
        File file = new File(dir, filename).getCanonicalFile();
        if (!file.getPath().startsWith(dir.getPath() + File.separator)) {
            throw new IOException("Invalid document name: " + filename);
        }
        return file;
    }

    private void openRenderer(Context context, String filename, String url) throws IOException {
        File file = cacheFile(context, filename);
        // A cached file is reused without any check that it is current.
        if (!file.exists()) {
            // Nothing is shown until the task's onPostExecute opens the downloaded file.
            new RetrievePDFfromUrl(context, filename).execute(RestClient.getPulsePointImageURL(url, this, 0));
        } else {
            // Closing first releases any renderer from an earlier open before these fields are
            // overwritten.
            closeRenderer();
            mFileDescriptor = ParcelFileDescriptor.open(file,ParcelFileDescriptor.MODE_READ_ONLY);
            if (mFileDescriptor != null) {
                mPdfRenderer = new PdfRenderer(mFileDescriptor);
            }
            showPage(0);
        }
    }

    private void closeRenderer() throws IOException {
        if (null != mCurrentPage) {
            mCurrentPage.close();
            mCurrentPage = null;
        }
        // the renderer may not exist yet while the document is still downloading
        if (mPdfRenderer != null) {
            mPdfRenderer.close();
            mPdfRenderer = null;
        }
        if (mFileDescriptor != null) {
            mFileDescriptor.close();
            mFileDescriptor = null;
        }
    }

    /**
     * Shows the specified page of PDF to the screen.
     *
     * @param index The page index.
     */
    private void showPage(int index) {
        // A document with no pages leaves the view as it was.
        if (mPdfRenderer.getPageCount() <= 0) {
            return;
        }

        // Page controls appear only for multi-page documents; Back is hidden on the first page and
        // Forward on the last. For example, index 2 of 3 pages hides Forward and shows Page 3 of
        // 3.
        if(mPdfRenderer.getPageCount() > 1){
            pageBack.setVisibility(View.VISIBLE);
            pageForward.setVisibility(View.VISIBLE);
            if(index == 0){
                pageBack.setVisibility(View.INVISIBLE);
            }
            if (index + 1 == mPdfRenderer.getPageCount()){
                pageForward.setVisibility(View.INVISIBLE);
            }
            txtPage.setText("Page " + (index + 1) + " of " + mPdfRenderer.getPageCount());
            pageControls.setVisibility(View.VISIBLE);
        }

        // PdfRenderer allows one open page at a time, so the previous page is closed before
        // another is opened.
        if (null != mCurrentPage) {
            mCurrentPage.close();
        }

        currentPage = index;

        // Use `openPage` to open a specific page in PDF.
        mCurrentPage = mPdfRenderer.openPage(index);

        // Important: the destination bitmap must be ARGB (not RGB).
        Bitmap bitmap = Bitmap.createBitmap(mCurrentPage.getWidth(), mCurrentPage.getHeight(), Bitmap.Config.ARGB_8888);

        // Here, we render the page onto the Bitmap.
        // To render a portion of the page, use the second and third parameter. Pass nulls to get the default result.
        // Pass either RENDER_MODE_FOR_DISPLAY or RENDER_MODE_FOR_PRINT for the last parameter.
        mCurrentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        // The bitmap matches the page size in points, so zooming in the TouchImageView scales this
        // image rather than rendering again.
        mImageView.setImageBitmap(bitmap);
    }

    public void previousPage() {
        // Does nothing on the first page.
        int index = currentPage;
        if (index > 0) {
            showPage(index - 1);
        }
    }
    public void nextPage() {
        // The check index + 1 <= count means index < count. On the last page of a 3-page document,
        // currentPage is 2, index is 3, the check fails and nothing happens.
        int index = currentPage + 1;
        if (index + 1 <= mPdfRenderer.getPageCount()) {
            showPage(index);
        }
    }

    /**
     * Downloads the document into the cache on a background thread, then opens it on the main
     * thread; as an inner class it writes the activity's renderer fields directly.
     */
    class RetrievePDFfromUrl extends AsyncTask<String, Void, File> {
        Context context;
        String filename;

        public RetrievePDFfromUrl(Context context, String filename) {
            this.context = context;
            this.filename = filename;
        }

        @Override
        protected File doInBackground(String... strings) {
            try {
                File file = cacheFile(context, filename);
                HttpURLConnection connection = (HttpsURLConnection) new URL(strings[0]).openConnection();

                try {
                    // The body is written only when the status is 200.
                    if (connection.getResponseCode() == 200) {
                        // Data goes to a .part file and is renamed only after the stream ends, so
                        // an interrupted download never leaves a partial file under the final name
                        // that openRenderer's exists check would accept.
                        File partFile = new File(file.getPath() + ".part");
                        try (InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                             FileOutputStream fileOutputStream = new FileOutputStream(partFile)) {

                            // Copies in 1 KB chunks until read returns -1 at the end of the
                            // stream.
                            byte[] buffer = new byte[1024];
                            int size;
                            while ((size = inputStream.read(buffer)) != -1) {
                                fileOutputStream.write(buffer, 0, size);
                            }
                        }
                        if (!partFile.renameTo(file)) {
                            throw new IOException("Could not store " + file);
                        }
                    }
                } finally {
                    // The connection is released whether or not reading succeeded.
                    connection.disconnect();
                }
                return file;
            } catch (IOException e) {
                // Any IO failure is logged and passed to onPostExecute as null.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(File file) {
            // the download failed
            if (file == null) {
                return;
            }
            try {
                // Same open sequence as openRenderer's cached branch; closing first drops anything
                // opened in the meantime.
                closeRenderer();
                mFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                if (mFileDescriptor != null) {
                    mPdfRenderer = new PdfRenderer(mFileDescriptor);
                }
                showPage(0);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
