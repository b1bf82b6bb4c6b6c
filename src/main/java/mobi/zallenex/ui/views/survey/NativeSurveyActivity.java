/*
 * Shows a server-driven survey one page at a time in a ViewPager2 whose swiping is turned off, so
 * only the Next and Back buttons move between pages. loadSurvey fetches the first page for the
 * incident, resource and device taken from the intent and this device. Each question fragment
 * reports answers through onAnswerSelected, which records them in the current page's request
 * object and enables Next only when every required question is answered. Next posts that request
 * and appends the returned page. Back steps to an earlier stored page and starts a fresh request
 * for it. The page list and currentPage/currentPageRequest must stay in step with the pager
 * position.
 */
package mobi.zallenex.ui.views.survey;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import butterknife.ButterKnife;

import mobi.zallenex.R;
import mobi.zallenex.models.survey.SurveyAnswer;
import mobi.zallenex.models.survey.SurveyPage;
import mobi.zallenex.models.survey.SurveyQuestion;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.SurveyRequestData;
import mobi.zallenex.utils.DeviceID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NativeSurveyActivity
    extends AppCompatActivity
    implements SurveyQuestionFragment.OnAnswerSelectedListener
{
    Button surveyNextButton;
    Button surveyBackButton;
    ViewPager2 viewPager;

    String incidentId;
    String resource;
    String deviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setTheme(R.style.BottomNavTheme);
        setContentView(R.layout.activity_survey_native);

        ButterKnife.bind(this);

        super.onCreate(savedInstanceState);

        // handle edge to edge views
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            // The insets are returned rather than consumed, so child views still receive them.
            return windowInsets;
        });

        // getStringExtra returns null when the extra is absent, and that null is then passed
        // unchanged into both survey requests.
        incidentId = getIntent().getStringExtra("incidentId");
        resource = getIntent().getStringExtra("resource");

        deviceId = DeviceID.getDeviceID().toString();

        // init adapter
        surveyQuestionAdapter = new SurveyQuestionAdapter(NativeSurveyActivity.this);
        viewPager.setAdapter(surveyQuestionAdapter);
        // With swiping off, the pager moves only through setCurrentItem calls in onNextClick and
        // onBackClick, which also keep currentPage and currentPageRequest in step.
        viewPager.setUserInputEnabled(false);

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position)
            {
                super.onPageSelected(position);

                // On the first page there is nowhere to go back to, so the button reads Cancel,
                // matching onBackClick finishing the activity at position 0.
                if (position==0)
                {
                    surveyBackButton.setText(getString(R.string.PulsePoint_Cancel));
                }
                else
                {
                    surveyBackButton.setText(getString(R.string.PulsePoint_Back));
                }
            }
        });

        loadSurvey();
    }

    SurveyQuestionAdapter surveyQuestionAdapter;
    /**
     * currentPage is the page last shown; currentPageRequest collects the answers for that page
     * and is replaced whenever the shown page changes.
     */
    SurveyPage currentPage;
    SurveyRequestData currentPageRequest;

    private void loadSurvey()
    {
        RestClient.getPulsePointApiClient().getNativeSurvey(
                resource,
                incidentId,
                deviceId,
                new Callback<SurveyPage>()
                {
                    @Override
                    public void success(SurveyPage surveyPage, Response response)
                    {
                        // add the first page
                        surveyQuestionAdapter.addPage(surveyPage);

                        currentPageRequest = new SurveyRequestData(surveyPage);

                        // update the page container
                        updatePageContainer(surveyPage);
                    }

                    @Override
                    public void failure(RetrofitError retrofitError)
                    {
                    }
                });
    }

    private void updatePageContainer(SurveyPage surveyPage)
    {
        currentPage = surveyPage;

        // A page flagged survey-complete is the last one: Next turns into Done, which onNextClick
        // treats as finish, and Back is hidden.
        if (currentPage.isSurveyComplete())
        {
            surveyNextButton.setText(getString(R.string.AED_Done));
            surveyBackButton.setVisibility(View.GONE);
        }
        else
        {
            surveyNextButton.setText(getString(R.string.AED_Next));
        }

        // Run on every page change, so a page whose required questions are all answered, or that
        // has none, opens with Next already enabled.
        if (currentPageRequest.hasUnansweredRequiredQuestions())
        {
            surveyNextButton.setEnabled(false);
        }
        else
        {
            surveyNextButton.setEnabled(true);
        }
    }

    @Override
    public void onAnswerSelected(SurveyQuestion question, SurveyAnswer answer, String userText)
    {
        // Answers from questions that are not on the current page are ignored, so a fragment still
        // alive for another page cannot write into this page's request.
        if (currentPage.hasQuestionId(question.getId()))
        {
            // requests only contain the QuestionID and AnswerID or the text input
            if (question.isRadioType())
            {
                // A radio answer is stored as question ID mapped to answer ID; a user-defined
                // choice also stores its free text keyed by the answer ID.
                currentPageRequest.addAnswer(question.getId(), answer.getId());

                if (answer.isUserDefinedAnswer())
                {
                    currentPageRequest.addAnswer(answer.getId(), userText);
                }
            }
            else if (question.isTextType())
            {
                currentPageRequest.addAnswer(question.getId(), userText);
            }

            if (currentPageRequest.hasUnansweredRequiredQuestions())
            {
                surveyNextButton.setEnabled(false);
            }
            else
            {
                surveyNextButton.setEnabled(true);
            }
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment)
    {
        // Every question fragment attached to this activity gets it as its answer listener,
        // including fragments the pager re-creates later.
        if (fragment instanceof SurveyQuestionFragment)
        {
            ((SurveyQuestionFragment)fragment).setOnAnswerSelectedListener(this);
        }
    }

    public void onNextClick()
    {
        // On the final page, Done just closes the activity without posting the page's answers.
        if (currentPage.isSurveyComplete())
        {
            finish();
        }
        else
        {
            RestClient.getPulsePointApiClient().postNativeSurvey(
                    resource,
                    incidentId,
                    deviceId,
                    currentPageRequest.clean(),
                    new Callback<SurveyPage>()
                    {
                        @Override
                        public void success(SurveyPage surveyPage, Response response)
                        {
                            int currentViewPagerSlot = viewPager.getCurrentItem();

                            // Example: with pages [P0, P1, P2], the user backs up to slot 1 and
                            // presses Next; clearItems(1) drops P2, the adapter is set again so
                            // the pager discards the stale page, and slot 1 is restored without
                            // animation before the new page is added at slot 2.
                            if (currentViewPagerSlot < (surveyQuestionAdapter.getItemCount()-1))
                            {
                                // remove stale pages after the current one
                                surveyQuestionAdapter.clearItems(currentViewPagerSlot);

                                // reset pager
                                viewPager.setAdapter(surveyQuestionAdapter);
                                viewPager.setCurrentItem(currentViewPagerSlot, false);
                            }

                            surveyQuestionAdapter.addPage(surveyPage);

                            currentPageRequest = new SurveyRequestData(surveyPage);

                            // The returned page was just appended at currentViewPagerSlot + 1, so
                            // this moves the pager onto it.
                            viewPager.setCurrentItem(currentViewPagerSlot + 1);

                            // update the page container
                            updatePageContainer(surveyPage);
                        }

                        @Override
                        public void failure(RetrofitError retrofitError)
                        {
                        }
                    });
        }
    }

    public void onBackClick()
    {
        // Back at position 0 cancels the whole survey.
        if (viewPager.getCurrentItem()==0)
        {
            finish();
        }
        else
        {
            // The target index is taken from the pager before moving, so the page looked up below
            // is the one now shown.
            int i = viewPager.getCurrentItem() - 1;
            viewPager.setCurrentItem(i);

            SurveyPage surveyPage = surveyQuestionAdapter.getPage(i);

            // A new request is built from the stored page object, so whatever answers were being
            // collected for the page being left are dropped.
            currentPageRequest = new SurveyRequestData(surveyPage);

            // update the page container
            updatePageContainer(surveyPage);
        }
    }
}
