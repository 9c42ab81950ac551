package render;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

/**
 * Holds the analysis pager's view together with the activity showing it; BasePagerFragment keeps
 * the renderer of the pager shown last.
 */
public class AnalysisRenderer {

    private final View contentView;
    private final FragmentActivity activity;

    public AnalysisRenderer(View contentView, FragmentActivity activity) {
        this.contentView = contentView;
        this.activity = activity;
    }
}
