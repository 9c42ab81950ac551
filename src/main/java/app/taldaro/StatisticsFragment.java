/*
 * Shows glucose reading statistics for a chosen period and time-of-day slot: counts of low, normal
 * and high readings, an average, and a pie chart. A global layout listener waits until the pie
 * image has a width, then loads per-slot stats from ReadingStatistics for the period ending now
 * and draws them. onStart must have created that repository before this happens. Changing the
 * period reloads the stats, while the five slot buttons only pick another entry from the loaded
 * map and redraw. The fragment owns the current pie bitmap, recycling it before each redraw and
 * when its view is destroyed.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.peltalin.tdlink.hm.MainActivity;
import com.peltalin.tdlink.hm.R;
import com.peltalin.tdlink.hm.view.ChartEntry;

import analysis.ReadingStatistics;
import app.model.LabUnit;
import app.model.MeasureSlot;
import app.model.ReportPeriod;
import app.util.DateFormatUtils;
import app.util.DatabaseHelper;
import app.util.MealTimeCalculator;
import app.util.NumberFormatter;
import app.util.PreferenceUtils;
import app.util.ShareUtils;
import app.util.ViewBitmapRenderer;
import reading.GlucoseStats;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class StatisticsFragment extends Fragment {
   private ImageView acImage;
   private ImageView allImage;
   private DatabaseHelper dbHelper;
   private LabUnit unit;
   private MainActivity mainActivity;
   private ImageView pieImage;
   private ImageView pcImage;
   /**
    * Width of the pie image in pixels, used as the render width of the chart bitmap; it stays 0
    * until the first layout, and daysCheckListener treats 0 as "not laid out yet" and skips
    * loading.
    */
   private int mPieWidth;
   private ImageView nightImage;
   private RadioButton acRadio;
   private TextView avgText;
   private RadioButton allRadio;
   /**
    * The bitmap currently shown in pieImage; it is recycled before a new one replaces it, when a
    * slot has no readings, and in onDestroyView, so only one chart bitmap is held at a time.
    */
   private Bitmap mPieBitmap;
   private TextView countText;
   private RadioButton nightRadio;
   private TextView unitText;
   private ImageView barLight14Image;
   private SQLiteDatabase db;
   private RadioButton sleepRadio;
   /**
    * Selected report period; loadStatistics turns it into how many days to go back from now.
    */
   private ReportPeriod dayRange;
   private ImageButton shareBtn;
   private ImageView sleepImage;
   /**
    * Stats for every slot over the current period, as returned by the repository;
    * refreshStatistics only reads one entry from it, so switching slots needs no reload.
    */
   private HashMap<MeasureSlot, GlucoseStats> timeSlotStats;
   private RadioGroup daysGroup;
   private TextView lowText;
   private ReadingStatistics repoStats;
   private ImageView bolusCalculatorImage;
   private boolean demoMode;
   private RadioButton pcRadio;
   /**
    * Selected slot key used by refreshStatistics to pick an entry from timeSlotStats; set only by
    * timeSlotCheckListener after onCreate.
    */
   private MeasureSlot timeSlot;
   private ImageView barLight7Image;
   private TextView highText;
   private RelativeLayout layoutbg;

   private ImageView barLight30Image;
   private TextView normalText;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Defaults are a 7-day period and the ALL slot, matching the rb_7day check made once the
      // first layout finishes.
      super.onCreate(savedInstanceState);
      this.loadDemoMode();
      this.dayRange = ReportPeriod.Seven;
      this.timeSlot = MeasureSlot.ALL;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);
      // The view is inflated with attachToRoot false because the fragment manager adds the
      // returned view to the container itself.
      View view = inflater.inflate(R.layout.bg_statistics, container, false);
      this.bindViews(view);
      this.bindListeners();
      return view;
   }

   /**
    * Caches every widget this fragment updates, so the listeners and refresh methods can reach
    * them without further lookups.
    */
   private void bindViews(View view) {
      this.layoutbg = view.findViewById(R.id.rl_root);
      this.shareBtn = view.findViewById(R.id.ib_share);
      this.daysGroup = view.findViewById(R.id.rg_days);
      this.allRadio = view.findViewById(R.id.rb_all);
      this.nightRadio = view.findViewById(R.id.rb_night);
      this.sleepRadio = view.findViewById(R.id.rb_sleep);
      this.acRadio = view.findViewById(R.id.rb_ac);
      this.pcRadio = view.findViewById(R.id.rb_pc);
      this.countText = view.findViewById(R.id.tv_count);
      this.lowText = view.findViewById(R.id.tv_low);
      this.normalText = view.findViewById(R.id.tv_normal);
      this.highText = view.findViewById(R.id.tv_high);
      this.avgText = view.findViewById(R.id.tv_avg);
      this.unitText = view.findViewById(R.id.tv_unit);
      this.pieImage = view.findViewById(R.id.iv_pie);
      this.barLight7Image = view.findViewById(R.id.imageViewBarLight7);
      this.barLight14Image = view.findViewById(R.id.imageViewBarLight14);
      this.barLight30Image = view.findViewById(R.id.imageViewBarLight30);
      this.acImage = view.findViewById(R.id.imageview_ac);
      this.pcImage = view.findViewById(R.id.imageview_pc);
      this.nightImage = view.findViewById(R.id.imageview_night);
      this.sleepImage = view.findViewById(R.id.imageview_sleep);
      this.allImage = view.findViewById(R.id.imageview_all);
      this.bolusCalculatorImage = view.findViewById(R.id.btn_bolus_calculator);
   }

   /**
    * The slot buttons get a click listener that does nothing; their selection is handled entirely
    * through the shared checked-change listener, which keeps them mutually exclusive.
    */
   private void bindListeners() {
      this.shareBtn.setOnClickListener(this.shareClickListener);
      this.layoutbg.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
      this.daysGroup.setOnCheckedChangeListener(this.daysCheckListener);
      this.allRadio.setOnCheckedChangeListener(this.timeSlotCheckListener);
      this.nightRadio.setOnCheckedChangeListener(this.timeSlotCheckListener);
      this.sleepRadio.setOnCheckedChangeListener(this.timeSlotCheckListener);
      this.acRadio.setOnCheckedChangeListener(this.timeSlotCheckListener);
      this.pcRadio.setOnCheckedChangeListener(this.timeSlotCheckListener);
      this.allRadio.setOnClickListener(this.noOpClickListener);
      this.nightRadio.setOnClickListener(this.noOpClickListener);
      this.sleepRadio.setOnClickListener(this.noOpClickListener);
      this.acRadio.setOnClickListener(this.noOpClickListener);
      this.pcRadio.setOnClickListener(this.noOpClickListener);
      this.bolusCalculatorImage.setOnClickListener(this.bolusClickListener);
   }

   /**
    * Computes a period ending at the current time and asks the repository for stats over it,
    * replacing the whole map; callers must call refreshStatistics afterwards to show the result.
    */
   private void loadStatistics() {
      Date endDate = DateFormatUtils.now();
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(endDate);
      // the period includes today, so go back one day less than its length
      switch(this.dayRange) {
      case Seven:
         // For example, going back 6 days from today gives a window of 7 calendar days counting
         // today.
         calendar.add(Calendar.DAY_OF_MONTH, -6);
         break;
      case Foruteen:
         // 14 days counting today, so go back 13.
         calendar.add(Calendar.DAY_OF_MONTH, -13);
         break;
      case Thirdty:
         // 30 days counting today, so go back 29.
         calendar.add(Calendar.DAY_OF_MONTH, -29);
         break;
      // Any other period leaves the start date equal to the end date.
      default:
         break;
      }

      Date startDate = calendar.getTime();
      if(this.timeSlotStats == null) {
         this.timeSlotStats = new HashMap<>();
      } else {
         this.timeSlotStats.clear();
      }

      // The returned map replaces the cleared one, and it is read later by refreshStatistics.
      this.timeSlotStats = this.repoStats.getGlucoseStats(startDate, endDate, this.mainActivity, this.demoMode);
   }

   // the pie chart can only be drawn once its width is known
   private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
         // The width is 0 until the view has been measured, so layout passes before that are
         // ignored and the listener stays registered.
         if(StatisticsFragment.this.pieImage != null && StatisticsFragment.this.pieImage.getWidth() > 0) {
            StatisticsFragment.this.mPieWidth = StatisticsFragment.this.pieImage.getWidth();
            StatisticsFragment.this.loadStatistics();
            StatisticsFragment.this.refreshStatistics();
            // The listener is removed after the first successful pass so later layouts do not
            // reload and redraw the chart.
            StatisticsFragment.this.layoutbg.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            // Checking the 7-day button runs daysCheckListener when the selection changes; since
            // mPieWidth is now set, that listener also shows the 7-day bar light and reloads the
            // stats.
            StatisticsFragment.this.daysGroup.check(R.id.rb_7day);
         }

      }
   };
   private View.OnClickListener shareClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         // The whole root layout, with its current numbers and chart, is captured as one image.
         Bitmap bitmap = ShareUtils.captureView(StatisticsFragment.this.layoutbg);
         if(bitmap != null) {
            ShareUtils.shareImage(StatisticsFragment.this.mainActivity, "", bitmap);
            // The captured bitmap is recycled as soon as shareImage returns, so it is not kept
            // after sharing starts.
            bitmap.recycle();
         }

      }
   };
   private View.OnClickListener bolusClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         // Replaces the fragment_stack container with the bolus calculator, tagged
         // "BolCalFragment", and adds the change to the back stack so Back returns to this screen.
         BolusCalculatorFragment fragment = BolusCalculatorFragment.newInstance();
         FragmentManager manager = StatisticsFragment.this.requireActivity().getSupportFragmentManager();
         FragmentTransaction transaction = manager.beginTransaction();
         transaction.replace(R.id.fragment_stack, fragment, "BolCalFragment");
         transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
         transaction.addToBackStack(null);
         transaction.commit();
      }
   };

   /**
    * Redraws the text fields and the pie chart from timeSlotStats for the current slot, without
    * reloading; the chart is sized by mPieWidth, so it is only called after the first layout.
    */
   private void refreshStatistics() {
      this.unit = LabUnit.mgdL;
      this.unitText.setText(this.getString(R.string.mg_dl));
      // The unit becomes mmol/L only when GLUCOSE_UNIT is stored and its string form is not "0";
      // for example a stored 1 gives mmol/L, while a stored 0 or a missing key keeps mg/dL.
      if(PreferenceUtils.containsPreference(this.mainActivity, "GLUCOSE_UNIT") && !"0".equals(String.valueOf(PreferenceUtils.getPreference(this.mainActivity, "GLUCOSE_UNIT", "")))) {
         this.unit = LabUnit.mmolL;
         this.unitText.setText(this.getString(R.string.mmol_l));
      }

      if(this.timeSlotStats != null) {
         GlucoseStats stats;
         switch(this.timeSlot) {
         case ALL:
            stats = this.timeSlotStats.get(MeasureSlot.ALL);
            break;
         case AM:
            stats = this.timeSlotStats.get(MeasureSlot.AM);
            break;
         case PM:
            stats = this.timeSlotStats.get(MeasureSlot.PM);
            break;
         case AC:
            stats = this.timeSlotStats.get(MeasureSlot.AC);
            break;
         case PC:
            stats = this.timeSlotStats.get(MeasureSlot.PC);
            break;
         default:
            stats = null;
         }

         // With no readings in the slot, every field shows the no-value text and the old chart
         // bitmap is released instead of drawing an empty pie.
         if(stats.getTotalCount() == 0.0D) {
            this.countText.setText(R.string.no_value);
            this.lowText.setText(R.string.no_value);
            this.normalText.setText(R.string.no_value);
            this.highText.setText(R.string.no_value);
            this.avgText.setText(R.string.no_value);
            if(this.mPieBitmap != null) {
               this.mPieBitmap.recycle();
               this.mPieBitmap = null;
            }

            this.pieImage.setImageBitmap(null);
         } else {
            // Counts are formatted with the "###" pattern, so they show as whole numbers.
            this.countText.setText(NumberFormatter.format(stats.getTotalCount(), "###"));
            this.lowText.setText(NumberFormatter.format(stats.getLowCount(), "###"));
            this.normalText.setText(NumberFormatter.format(stats.getNormalCount(), "###"));
            this.highText.setText(NumberFormatter.format(stats.getHighCount(), "###"));
            // The average is formatted for the selected unit, so the same stored value is shown in
            // mg/dL or mmol/L.
            this.avgText.setText(MealTimeCalculator.formatGlucose(stats.getAverage(), this.unit, this.getResources()));
            List<ChartEntry> entries = new ArrayList<>(0);

            // pie slices: normal, low, high
            for(int i = 0; i < 3; ++i) {
               ChartEntry entry = new ChartEntry();
               if(i != 0) {
                  if(i != 1) {
                     if(i == 2) {
                        entry.value = stats.getHighCount();
                        entry.color = this.getResources().getColor(R.color.statistics_pieChart_high_color);
                        entry.label = "high";
                     }
                  } else {
                     entry.value = stats.getLowCount();
                     entry.color = this.getResources().getColor(R.color.statistics_pieChart_low_color);
                     entry.label = "low";
                  }
               } else {
                  entry.value = stats.getNormalCount();
                  entry.color = this.getResources().getColor(R.color.statistics_pieChart_normal_color);
                  entry.label = "normal";
               }

               entries.add(entry);
            }

            int width = this.mPieWidth;
            // The previous chart is recycled before a new one is rendered, so two full-size
            // bitmaps are never held together.
            if(this.mPieBitmap != null) {
               this.mPieBitmap.recycle();
               this.mPieBitmap = null;
            }

            Bitmap bitmap = ViewBitmapRenderer.renderBitmap(this.mainActivity, width, entries, stats.getTotalCount(), false, true, 0);
            this.mPieBitmap = bitmap;
            this.pieImage.setImageBitmap(bitmap);
         }
      } else {
         // A null map, for example if the repository returned nothing, shows the no-value text
         // everywhere and clears the chart.
         this.countText.setText(R.string.no_value);
         this.lowText.setText(R.string.no_value);
         this.normalText.setText(R.string.no_value);
         this.highText.setText(R.string.no_value);
         this.avgText.setText(R.string.no_value);
         this.pieImage.setImageBitmap(null);
      }

   }

   public static StatisticsFragment newInstance() {
      return new StatisticsFragment();
   }

   /**
    * INVISIBLE rather than GONE keeps the bar lights' space, so the period row does not shift when
    * one of them is shown.
    */
   private void hideBarLights() {
      this.barLight7Image.setVisibility(View.INVISIBLE);
      this.barLight14Image.setVisibility(View.INVISIBLE);
      this.barLight30Image.setVisibility(View.INVISIBLE);
   }

   private View.OnClickListener noOpClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
      }
   };

   /**
    * Sets all five slot icons to their plain drawables; highlightIcon calls this first and then
    * swaps in the highlighted drawable for one icon.
    */
   private void resetIcons() {
      this.acImage.setImageResource(R.drawable.analysis_icon01);
      this.pcImage.setImageResource(R.drawable.analysis_icon02);
      this.nightImage.setImageResource(R.drawable.daily_routine_night_b);
      this.sleepImage.setImageResource(R.drawable.daily_routine_sleep_b);
      this.allImage.setImageResource(R.drawable.analysis_pie_icon_all_time_b);
   }

   /**
    * getActivity is cast to MainActivity, so this fragment must be hosted by that activity; the
    * demo flag is read from preferences as a string and parsed back to a boolean.
    */
   private void loadDemoMode() {
      this.mainActivity = (MainActivity)this.getActivity();
      this.demoMode = Boolean.valueOf(PreferenceUtils.getPreference(this.mainActivity, "DEMO_MODE", Boolean.FALSE).toString()).booleanValue();
   }

   // the time-slot buttons are not in one group, so they uncheck each other here
   private CompoundButton.OnCheckedChangeListener timeSlotCheckListener = new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
         // Unchecking the other buttons below fires this listener again for each of them with
         // isChecked false, and those calls are ignored here, so only the newly checked button
         // drives the update.
         if(isChecked) {
            int id = button.getId();
            if(id != R.id.rb_all) {
               StatisticsFragment.this.allRadio.setChecked(false);
            } else {
               StatisticsFragment.this.highlightIcon(StatisticsFragment.this.allImage);
            }

            if(id != R.id.rb_night) {
               StatisticsFragment.this.nightRadio.setChecked(false);
            } else {
               StatisticsFragment.this.highlightIcon(StatisticsFragment.this.nightImage);
            }

            if(id != R.id.rb_sleep) {
               StatisticsFragment.this.sleepRadio.setChecked(false);
            } else {
               StatisticsFragment.this.highlightIcon(StatisticsFragment.this.sleepImage);
            }

            if(id != R.id.rb_ac) {
               StatisticsFragment.this.acRadio.setChecked(false);
            } else {
               StatisticsFragment.this.highlightIcon(StatisticsFragment.this.acImage);
            }

            if(id != R.id.rb_pc) {
               StatisticsFragment.this.pcRadio.setChecked(false);
            } else {
               StatisticsFragment.this.highlightIcon(StatisticsFragment.this.pcImage);
            }

            // Each button maps to one slot key: rb_night to AM and rb_sleep to PM, the others to
            // the key of the same name; an unknown id leaves timeSlot unchanged.
            switch(id) {
            case R.id.rb_ac:
               StatisticsFragment.this.timeSlot = MeasureSlot.AC;
               break;
            case R.id.rb_all:
               StatisticsFragment.this.timeSlot = MeasureSlot.ALL;
               break;
            case R.id.rb_night:
               StatisticsFragment.this.timeSlot = MeasureSlot.AM;
               break;
            case R.id.rb_pc:
               StatisticsFragment.this.timeSlot = MeasureSlot.PC;
               break;
            case R.id.rb_sleep:
               StatisticsFragment.this.timeSlot = MeasureSlot.PM;
            }

            // Only a redraw is needed, since timeSlotStats already holds every slot for the
            // current period.
            StatisticsFragment.this.refreshStatistics();
         }

      }
   };

   /**
    * Picks the highlighted drawable by the view's id after resetting all icons; a view with none
    * of the five ids leaves every icon plain.
    */
   private void highlightIcon(ImageView view) {
      int id = view.getId();
      this.resetIcons();
      if(id != R.id.imageview_ac) {
         if(id != R.id.imageview_all) {
            if(id != R.id.imageview_night) {
               if(id != R.id.imageview_pc) {
                  if(id == R.id.imageview_sleep) {
                     this.sleepImage.setImageResource(R.drawable.daily_routine_sleep);
                  }
               } else {
                  this.pcImage.setImageResource(R.drawable.analysis_icon02_white);
               }
            } else {
               this.nightImage.setImageResource(R.drawable.daily_routine_night);
            }
         } else {
            this.allImage.setImageResource(R.drawable.analysis_pie_icon_all_time);
         }
      } else {
         this.acImage.setImageResource(R.drawable.analysis_icon01_white);
      }

   }

   private RadioGroup.OnCheckedChangeListener daysCheckListener = new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
         // All bar lights are hidden first, so that exactly the one for the checked period is
         // shown afterwards.
         StatisticsFragment.this.hideBarLights();
         if(group.getId() == R.id.rg_days) {
            switch(checkedId) {
            case R.id.rb_14day:
               StatisticsFragment.this.dayRange = ReportPeriod.Foruteen;
               StatisticsFragment.this.barLight14Image.setVisibility(View.VISIBLE);
               break;
            case R.id.rb_30day:
               StatisticsFragment.this.dayRange = ReportPeriod.Thirdty;
               StatisticsFragment.this.barLight30Image.setVisibility(View.VISIBLE);
               break;
            case R.id.rb_7day:
               StatisticsFragment.this.dayRange = ReportPeriod.Seven;
               StatisticsFragment.this.barLight7Image.setVisibility(View.VISIBLE);
            }

            // Before the first layout the chart width is unknown; the layout listener then loads
            // and draws, so nothing is done here.
            if(StatisticsFragment.this.mPieWidth == 0) {
               return;
            }

            // A new period changes the date range, so the stats are fetched again before
            // redrawing.
            StatisticsFragment.this.loadStatistics();
            StatisticsFragment.this.refreshStatistics();
         }

      }
   };

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // The chart bitmap belongs to the view that is being destroyed; a new view renders its own
      // bitmap after its first layout.
      if(this.mPieBitmap != null) {
         this.mPieBitmap.recycle();
         this.mPieBitmap = null;
      }

   }

   @Override
   public void onStart() {
      // Demo mode is read again on each start, so a change made on another screen takes effect
      // when the user returns.
      this.demoMode = Boolean.valueOf(PreferenceUtils.getPreference(this.mainActivity, "DEMO_MODE", Boolean.FALSE).toString()).booleanValue();
      // The database helper and a readable database are fetched on each start and handed to the
      // statistics repository below.
      this.dbHelper = DatabaseHelper.getInstance(this.mainActivity);
      this.db = this.dbHelper.getReadableDatabase();
      // The statistics repository is fetched with the current database and demo flag before
      // super.onStart. It must exist before loadStatistics runs from the layout or period
      // listeners; the first layout can come before onResume while the tab fades in.
      this.repoStats = ReadingStatistics.getInstance(this.db, this.demoMode);
      super.onStart();
   }
}
