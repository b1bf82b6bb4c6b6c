/*
 * Supplies one question fragment per stored survey page to the survey pager, holding the pages in
 * order in a list. Pages are appended as the server returns them, and the tail can be cut back to
 * a given position. Each change notifies the pager as a whole data set.
 */
package mobi.zallenex.ui.views.survey;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

import mobi.zallenex.models.survey.SurveyPage;

class SurveyQuestionAdapter extends FragmentStateAdapter {

    ArrayList<SurveyPage> pages = new ArrayList<>();

    public SurveyQuestionAdapter(NativeSurveyActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @Override
    public Fragment createFragment(int i) {
        SurveyQuestionFragment surveyQuestionFragment = new SurveyQuestionFragment();
        Bundle bundle = new Bundle();
        // Each fragment receives its page object through its arguments, so the pager can re-create
        // the fragment from the stored page.
        bundle.putSerializable("key-survey-page", getPage(i));
        surveyQuestionFragment.setArguments(bundle);
        return surveyQuestionFragment;
    }

    public void addPage(SurveyPage page)
    {
        pages.add(page);
        notifyDataSetChanged();
    }

    public SurveyPage getPage(int i)
    {
        return pages.get(i);
    }

    public void clearItems(int fromStart)
    {
        // Keeps indices 0 through fromStart and removes the rest; with four pages and fromStart 1,
        // pages 2 and 3 go, and with fromStart on the last index nothing is removed.
        pages.subList(fromStart + 1, pages.size()).clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }
}
