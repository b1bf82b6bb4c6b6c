// Stand-in for the host's PDF engine (pdfium, native code that Robolectric lacks) behind Android's
// PdfRenderer: it reads the page count and each page's size (in points) from the document's page
// objects, and renders a page blank. Registered for every test in robolectric.properties.
package mobi.zallenex;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false, minSdk = 35)
public class ShadowPdfProcessor {
    /**
     * Matches a page object, with /Type /Page but not /Pages, up to its MediaBox of four numbers:
     * left, bottom, right, top. [^>]*? stops at the first '>', so a page whose MediaBox sits only
     * in a parent node isn't matched.
     */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?!s)[^>]*?/MediaBox\\s*\\[\\s*(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s*\\]");

    /**
     * Holds one width-and-height pair per page in points, in the order the pages appear in the
     * file.
     */
    private final List<int[]> pages = new ArrayList<>();

    @Implementation
    protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
        // ISO-8859-1 maps each byte to one char, so binary streams decode without error and
        // offsets match bytes.
        String text = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
        // Input without the PDF header is rejected with an IOException, as a failed load.
        if (!text.startsWith("%PDF-")) {
            throw new IOException("file not in PDF format or corrupted");
        }
        Matcher m = PAGE.matcher(text);
        while (m.find()) {
            // Width is right minus left and height is top minus bottom, truncated: [0 0 612 792]
            // gives 612 by 792.
            pages.add(new int[] {(int) (Double.parseDouble(m.group(3)) - Double.parseDouble(m.group(1))),
                    (int) (Double.parseDouble(m.group(4)) - Double.parseDouble(m.group(2)))});
        }
    }

    @Implementation
    protected int getNumPages() {
        // The count is however many page objects the pattern matched.
        return pages.size();
    }

    @Implementation
    protected int getPageWidth(int index) {
        return pages.get(index)[0];
    }

    @Implementation
    protected int getPageHeight(int index) {
        return pages.get(index)[1];
    }

    /**
     * The bitmap is left as it came, so every page renders blank.
     */
    @Implementation
    protected void renderPage(int index, Bitmap destination, Rect clip, Matrix transform, RenderParams params, boolean renderFormFields) {
    }

    @Implementation
    protected void retainPage(int index) {
    }

    @Implementation
    protected void releasePage(int index) {
    }

    @Implementation
    protected void ensurePdfDestroyed() {
    }
}
