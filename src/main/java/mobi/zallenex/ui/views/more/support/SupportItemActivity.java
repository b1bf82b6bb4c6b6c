/*
 * Shows one support answer in a WebView. It reads the title and answer from the launching intent,
 * fills an inline HTML template, and loads it. The title is HTML-encoded so that it shows as plain
 * text. The answer is inserted unchanged, so any markup in it renders as HTML.
 */
package mobi.zallenex.ui.views.more.support;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import butterknife.ButterKnife;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.ui.views.BaseActivity;

public class SupportItemActivity extends BaseActivity {

    /**
     * Filled by `ButterKnife.bind` in `onCreate`.
     */
    WebView webview;

    /**
     * The page template. The literal placeholders `{title}` and `{answer}` are replaced in
     * `onCreate`, and the styles give the page a dark background with white text.
     */
    private String html = "<!DOCTYPE html>\n" +
            "<html lang=\"en\">\n" +
            "<head>\n" +
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, minimum-scale=1, user-scalable=no, shrink-to-fit=no\">\n" +
            "<style>\n" +
            "html{-webkit-text-size-adjust:100%}\n" +
            "body{color:#ffffff;font-family:-apple-system,BlinkMacSystemFont,sans-serif;font-size:16px;background-color:#1C2D3D;padding:0;margin:0}\n" +
            "h1{font-size:20px}\n" +
            "h2{font-size:16px}\n" +
            "h3{font-size:14px}\n" +
            "h4 {font-size:12px}\n" +
            "h1,h2,h3,h4,h5,h6{color:$ffffff;font-weight:600}\n" +
            "h1,h2,h3,h4,h5,h6,br,p{margin:0}\n" +
            "a{color:#03A9F4;text-decoration:underline}\n" +
            "div{position:relative;margin:0;padding:0}\n" +
            ".title{padding:16px;background-color:#1C2D3D}\n" +
            ".answer{padding:16px}\n" +
            "iframe{border:none;background-color:black}\n" +
            "</style>\n" +
            "<title>Support Question</title>\n" +
            "</head>\n" +
            "<body>\n" +
            "<div class=\"title\"><h2>{title}</h2></div>\n" +
            "<div class=\"answer\">{answer}</div>\n" +
            "</body>\n" +
            "</html>";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_more_support_item);
        ButterKnife.bind(this);

        // translate the title
        initHeader(PulsepointApp.getTranslatedString(R.string.PulsePoint_SupportQuestion));

        // Encoding turns characters such as `<` and `&` into entities, so the title cannot add
        // tags to the page.
        String title = TextUtils.htmlEncode(getIntent().getExtras().getString("title"));

        // Read with the same key that `SupportActivity` sets; this text is used as markup.
        String answer = getIntent().getExtras().getString("answer");

        this.webview.getSettings().setJavaScriptEnabled(true);
        // `replace` substitutes every occurrence of each placeholder. A null base URL means the
        // page is loaded with no base address.
        this.webview.loadDataWithBaseURL(null,this.html.replace("{title}",title).replace("{answer}",answer), "text/html", "UTF-8", null);
    }
}
