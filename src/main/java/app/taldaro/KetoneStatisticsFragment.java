/*
 * Shows ketone statistics for the last 7, 14 or 30 days up to today: count, normal, high, average
 * in mmol/L and a pie chart. onCreate sets the defaults and onStart builds the statistics
 * repository. A one-shot global layout listener waits until the pie view has a width, then loads
 * the results, fills the summary and selects the 7-day button. Each later change of the day
 * buttons reloads and redraws once that width is known. The fragment owns the pie bitmap and
 * recycles it before replacing it and on destroy. The share button sends a capture of the whole
 * root layout.
 */
package app.taldaro;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.peltalin.tdlink.hm.MainActivity;
import com.peltalin.tdlink.hm.R;
import com.peltalin.tdlink.hm.view.ChartEntry;

import analysis.ReadingStatistics;
import app.model.MeasureSlot;
import app.model.ReportPeriod;
import reading.GlucoseStats;
import app.util.DatabaseHelper;
import app.util.DateFormatUtils;
import app.util.NumberFormatter;
import app.util.PreferenceUtils;
import app.util.ShareUtils;
import app.util.ViewBitmapRenderer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class KetoneStatisticsFragment extends Fragment {

    private TextView countText;
    private TextView normalText;
    private TextView highText;
    private TextView avgText;
    private TextView unitText;
    private ImageView pieView;
    private RadioGroup daysGroup;

    private RelativeLayout rootLayout;
    private MainActivity activity;
    private boolean demoMode;
    private Bitmap pieBitmap;
    /**
     * Start at seven days and the ALL slot in onCreate; only the day buttons change range, and
     * category is never changed after that.
     */
    private ReportPeriod range;
    private MeasureSlot category;
    private ImageButton shareButton;
    private ImageView bar7View;
    private ImageView bar14View;
    private ImageView bar30View;
    private SQLiteDatabase database;
    private DatabaseHelper dbSession;
    private ReadingStatistics statsRepository;
    /**
     * Holds the repository's statistics keyed by slot; it is replaced on every reload, and
     * updateSummary reads only the ALL entry.
     */
    private HashMap<MeasureSlot, GlucoseStats> resultsByCategory;
    /**
     * Stays 0 until the first layout pass measures the pie view. A nonzero value both sizes the
     * bitmap and allows the radio listener to reload.
     */
    private int pieWidth;

    /**
     * Layout passes can happen before the pie view is measured, so the work waits for a positive
     * width and then removes the listener so it runs once.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (pieView != null) {
                if (pieView.getWidth() > 0) {
                    pieWidth = pieView.getWidth();
                    reloadResults();
                    updateSummary();
                    KetoneStatisticsFragment.this.rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
                    // If the 7-day button was not already checked, this fires daysCheckListener,
                    // which shows the 7-day bar and reloads once more now that pieWidth is set.
                    daysGroup.check(R.id.rb_7day);
                }
            }
        }
    };

    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The capture covers the whole root layout, including the summary texts, not just the
            // pie. It is recycled right after it is handed to shareImage.
            Bitmap bitmap = ShareUtils.captureView(rootLayout);
            if (bitmap != null) {
                ShareUtils.shareImage(activity, "", bitmap);
                bitmap.recycle();
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener emptyCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        }
    };

    private RadioGroup.OnCheckedChangeListener daysCheckListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // All three bars are hidden first, so only the bar of the chosen range is visible
            // afterwards. An unknown id leaves range unchanged and no bar shown.
            hideBars();
            if (group.getId() == R.id.rg_days) {
                switch (checkedId) {
                    case R.id.rb_7day:
                        range = ReportPeriod.Seven;
                        bar7View.setVisibility(View.VISIBLE);
                        break;
                    case R.id.rb_14day:
                        range = ReportPeriod.Foruteen;
                        bar14View.setVisibility(View.VISIBLE);
                        break;
                    case R.id.rb_30day:
                        range = ReportPeriod.Thirdty;
                        bar30View.setVisibility(View.VISIBLE);
                        break;
                }
                // Before the first layout the width is 0, so a check made earlier only records the
                // range; the layout listener does the first load.
                if (pieWidth != 0) {
                    reloadResults();
                    updateSummary();
                }
            }
        }
    };

    public static KetoneStatisticsFragment newInstance() {
        return new KetoneStatisticsFragment();
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Also stores the activity that onStart later uses for the preference and database
        // lookups, so onCreate must run before onStart.
        loadDemoFlag();
        range = ReportPeriod.Seven;
        category = MeasureSlot.ALL;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedState) {
        super.onCreateView(layoutInflater, viewGroup, savedState);
        View view = layoutInflater.inflate(R.layout.ketone_statistics, viewGroup, false);
        bindViews(view);
        setListeners();
        return view;
    }

    @Override
    public void onStart() {
        // The demo flag is read again on every start, so a preference changed while the fragment
        // was stopped takes effect. The flag is parsed the same way as in loadDemoFlag.
        this.demoMode = Boolean.valueOf(PreferenceUtils.getPreference(activity, "DEMO_MODE", Boolean.FALSE).toString()).booleanValue();
        this.dbSession = DatabaseHelper.getInstance(activity);
        this.database = dbSession.getDatabase();
        // The repository is ready before super.onStart, ahead of any layout pass that could call
        // reloadResults.
        this.statsRepository = ReadingStatistics.getInstance(database, demoMode);
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the pie bitmap the fragment owns; setting it to null keeps it from being recycled
        // a second time.
        if (this.pieBitmap != null) {
            this.pieBitmap.recycle();
            this.pieBitmap = null;
        }
    }

    private void bindViews(View v) {
        this.rootLayout = (RelativeLayout) v.findViewById(R.id.rl_root);
        this.shareButton = (ImageButton) v.findViewById(R.id.ib_share);
        this.daysGroup = (RadioGroup) v.findViewById(R.id.rg_days);
        this.countText = (TextView) v.findViewById(R.id.tv_count);
        this.normalText = (TextView) v.findViewById(R.id.tv_normal);
        this.highText = (TextView) v.findViewById(R.id.tv_high);
        this.avgText = (TextView) v.findViewById(R.id.tv_avg);
        this.unitText = (TextView) v.findViewById(R.id.tv_unit);
        this.pieView = (ImageView) v.findViewById(R.id.iv_pie);
        this.bar7View = (ImageView) v.findViewById(R.id.imageViewBarLight7);
        this.bar14View = (ImageView) v.findViewById(R.id.imageViewBarLight14);
        this.bar30View = (ImageView) v.findViewById(R.id.imageViewBarLight30);
    }

    private void setListeners() {
        this.shareButton.setOnClickListener(this.shareClickListener);
        this.rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
        this.daysGroup.setOnCheckedChangeListener(this.daysCheckListener);
    }

    private void loadDemoFlag() {
        this.activity = (MainActivity) getActivity();
        this.demoMode = Boolean.valueOf(PreferenceUtils.getPreference(activity, "DEMO_MODE", Boolean.FALSE).toString()).booleanValue();
    }

    private void reloadResults() {
        // The window includes both ends, so N days start N−1 days before today.
        Date endDate = DateFormatUtils.today();
        Calendar cal = Calendar.getInstance();
        cal.setTime(endDate);
        switch (range){
            case Seven:
                // For example, with today as the 10th, Seven moves the start back 6 days to the
                // 4th, covering the 4th through the 10th.
                cal.add(Calendar.DATE, -7 + 1);
                break;
            case Foruteen:
                cal.add(Calendar.DATE, -14 + 1);
                break;
            case Thirdty:
                cal.add(Calendar.DATE, -30 + 1);
                break;
        }
        Date startDate = cal.getTime();
        if (this.resultsByCategory == null) {
            this.resultsByCategory = new HashMap<MeasureSlot, GlucoseStats>();
        } else {
            this.resultsByCategory.clear();
        }
        // The map from getKtStats replaces the field, so the map allocated or cleared above is not
        // what updateSummary reads.
        this.resultsByCategory = this.statsRepository.getKtStats(startDate, endDate, this.activity, this.demoMode);
    }

    private void hideBars() {
        this.bar7View.setVisibility(View.INVISIBLE);
        this.bar14View.setVisibility(View.INVISIBLE);
        this.bar30View.setVisibility(View.INVISIBLE);
    }

    private void updateSummary() {
        String format;
        // The unit label is always mmol/L here, whatever glucose unit is set elsewhere.
        this.unitText.setText( getString(R.string.mmol_l));
        if (this.resultsByCategory != null) {
            GlucoseStats stats = null;
            // ALL is the only category handled, and stats is taken from the map's ALL entry.
            switch (this.category){
                case ALL:
                    stats = this.resultsByCategory.get(MeasureSlot.ALL);
                    break;
            }
            // A zero total shows the no-value text in all four fields and frees and clears the
            // pie, so no chart from an earlier range is left on screen.
            if (stats.getTotalCount() == 0.0d) {
                this.countText.setText(R.string.no_value);
                this.normalText.setText(R.string.no_value);
                this.highText.setText(R.string.no_value);
                this.avgText.setText(R.string.no_value);
                if (this.pieBitmap != null) {
                    this.pieBitmap.recycle();
                    this.pieBitmap = null;
                }
                this.pieView.setImageBitmap(null);
                return;
            }
            this.countText.setText(NumberFormatter.format(stats.getTotalCount(), "###"));
            this.normalText.setText(NumberFormatter.format(stats.getNormalCount(), "###"));
            this.highText.setText(NumberFormatter.format(stats.getHighCount(), "###"));
            format = String.valueOf(stats.getAverage());
            this.avgText.setText(NumberFormatter.formatDecimal( format));
            // Builds three slices in a fixed order: normal, an empty slice and high. Only the high
            // slice gets a label.
            List<ChartEntry> entries = new ArrayList<ChartEntry>(0);
            for (int i = 0; i < 3; i++) {
                ChartEntry entry = new ChartEntry();
                switch (i) {
                    case 0:
                        // The normal slice is total minus high. With 10 readings and 3 high, the
                        // slices are 7, 0 and 3, drawn against a total of 10.
                        entry.value = stats.getTotalCount() - stats.getHighCount();
                        entry.color = getResources().getColor(R.color.statistics_pieChart_normal_color);
                        entry.label = "";
                        break;
                    case 1:
                        entry.value = 0;
                        entry.color = getResources().getColor(R.color.statistics_pieChart_normal_color);
                        entry.label = "";
                        break;
                    case 2:
                        entry.value = stats.getHighCount();
                        entry.color = getResources().getColor(R.color.statistics_pieChart_high_color);
                        entry.label = getString(R.string.high);
                        break;
                }
                entries.add(entry);
            }
            // The pie bitmap is square at the measured view width, and the old bitmap is recycled
            // before the new one is made so only one is held at a time.
            int pieSize = this.pieWidth;
            if (this.pieBitmap != null) {
                this.pieBitmap.recycle();
                this.pieBitmap = null;
            }
            this.pieBitmap = ViewBitmapRenderer.renderBitmap( this.activity, pieSize, entries, stats.getTotalCount(), false, true, 0);
            this.pieView.setImageBitmap( this.pieBitmap);
            return;
        }
        // Reached only when the results map is null; all fields get the no-value text and the pie
        // image is cleared without recycling the held bitmap.
        this.countText.setText(R.string.no_value);
        this.normalText.setText(R.string.no_value);
        this.highText.setText(R.string.no_value);
        this.avgText.setText(R.string.no_value);
        this.pieView.setImageBitmap(null);
    }
}
