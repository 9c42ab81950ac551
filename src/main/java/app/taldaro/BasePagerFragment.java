package app.taldaro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.peltalin.tdlink.hm.R;

import render.AnalysisRenderer;

/**
 * A fragment showing its pages in a ViewPager; subclasses give the pages in setupPager().
 */
public class BasePagerFragment extends Fragment {

    // Renderer of the pager shown last; it belongs to that pager's view.
    public static AnalysisRenderer analysisRenderer;

    protected ViewPager viewPager;
    protected int currentPage;
    protected View contentView;

    /**
     * Drops the static pager state; called on every tab change, when the pager's view goes away.
     */
    public static void clearState() {
        analysisRenderer = null;
    }

    /**
     * Sets the pager's adapter; called once the pager view has been created.
     */
    protected void setupPager() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.base_pager, container, false);
        viewPager = (ViewPager) contentView.findViewById(R.id.view_pager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
            }
        });
        setupPager();
        return contentView;
    }
}
