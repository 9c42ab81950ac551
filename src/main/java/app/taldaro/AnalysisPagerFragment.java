/*
 * Hosts five analysis pages in a swipeable pager. A nested adapter creates each page fragment the
 * first time its position is requested and keeps it in a field of this fragment, so later requests
 * get the same instance, even from a new adapter. setupPager installs the adapter on the child
 * fragment manager and opens page 0. onCreateView builds a renderer over the content view, and
 * onDestroyView clears the shared state again.
 */
package app.taldaro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import androidx.fragment.app.FragmentPagerAdapter;

import render.AnalysisRenderer;

public class AnalysisPagerFragment extends BasePagerFragment {

    /**
     * Cached page fragments stay null until the adapter first asks for their position; they belong
     * to the outer fragment, not to the adapter.
     */
    private LabResultsFragment labResultsFragment;
    private StatisticsFragment statisticsFragment;
    private GlucoseTrendFragment glucoseTrendFragment;
    private KetoneStatisticsFragment ketoneStatisticsFragment;
    private TrendChartFragment trendFragment;
    public static String TAG = "BGAnalysisPager";
    private TabPagerAdapter pagerAdapter;

    public static AnalysisPagerFragment newInstance() {

        return new AnalysisPagerFragment();
    }

    private class TabPagerAdapter extends FragmentPagerAdapter {
        /**
         * Must match the number of cases in getItem(); a position outside 0 to 4 returns null.
         */
        private int pageCount = 5;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions map to pages as 0 lab results, 1 statistics, 2 glucose trend, 3 ketone
            // statistics and 4 trend chart; each branch builds its page once and afterwards
            // returns the cached one.
            switch (position) {
                case 0:
                    if (labResultsFragment == null) {
                        labResultsFragment = LabResultsFragment.newInstance();
                    }
                    return labResultsFragment;
                case 1:
                    if (statisticsFragment == null) {
                        statisticsFragment = StatisticsFragment.newInstance();
                    }
                    return statisticsFragment;
                case 2:
                    if (glucoseTrendFragment == null) {
                        glucoseTrendFragment = GlucoseTrendFragment.newInstance();
                    }
                    return glucoseTrendFragment;
                case 3:
                    if (ketoneStatisticsFragment == null) {
                        ketoneStatisticsFragment = KetoneStatisticsFragment.newInstance();
                    }
                    return ketoneStatisticsFragment;
                case 4:
                    if (trendFragment == null) {
                        trendFragment = TrendChartFragment.newInstance();
                    }
                    return trendFragment;
                default:
                    return null;
            }
        }
    }

    @Override
    protected void setupPager() {
        // The child fragment manager ties the page fragments to this fragment's lifecycle rather
        // than to the activity's.
        this.pagerAdapter = new AnalysisPagerFragment.TabPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(this.pagerAdapter);
        viewPager.setCurrentItem(0);
        // Kept equal to the pager's item so that both start on the first page.
        currentPage = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Runs on every view creation and replaces any renderer already held in the class-level
        // field with one bound to this content view and activity.
        AnalysisPagerFragment.analysisRenderer = new AnalysisRenderer(this.contentView, this.getActivity());
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The renderer holds this view and its activity.
        BasePagerFragment.clearState();
    }
}
