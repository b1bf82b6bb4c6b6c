/*
 * Shows a web survey whose address arrives as the url extra, under a shared header titled with the
 * survey title whose close button finishes the activity. With no url the web view loads nothing
 * and only the header shows.
 */
package mobi.zallenex.ui.views.cprmode;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.BindView;

import mobi.zallenex.R;
import mobi.zallenex.utils.Util;

public class SurveyActivity extends Activity {

    @BindView(R.id.survey_root)
    ViewGroup surveyContainer;

    @BindView(R.id.surveyView)
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);

        ButterKnife.bind(this);

        initHeader();

        // get survey url
        String surveyUrl = getIntent().getStringExtra("url");
        // JavaScript is turned on only when there is a page to load.
        if (!Util.isNullOrEmpty(surveyUrl)) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // navigating back to the organisation's own site closes the survey
                    boolean shouldOverride = false;
                    // Returning true stops the web view from loading the matching URL; any other
                    // link returns false and loads inside the same web view.
                    if (url.contains("responder-app.example")) {
                        finish();
                        shouldOverride = true;
                    }

                    return shouldOverride;
                }
            });

            webView.loadUrl(surveyUrl);
        }
    }

    private void initHeader() {
        View commonheader = getLayoutInflater().inflate(R.layout.common_header, null);
        // Index 0 puts the header first in the root container.
        surveyContainer.addView(commonheader, 0);

        ((TextView) findViewById(R.id.header_title)).setText(getString(R.string.Respond_Survey_Title));
        findViewById(R.id.common_header_menu).setVisibility(View.GONE);

        // Add button to common header
        Button button = (Button) getLayoutInflater().inflate(R.layout.button, (ViewGroup) findViewById(R.id.common_header_button_container), true).findViewById(R.id.button);
        button.setText(R.string.PulsePoint_Close);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
