/*
 * Edits the daily routine through SavePromptFragment's load, hasChanges and save cycle. Five text
 * views each open a 24-hour TimePickerDialog seeded from their own text, and an HourWheelButton
 * picks the after-meal interval as an index into IntervalHours. load fills the views from
 * MealTimeCalculator, save writes them back as preferences, and hasChanges compares the two.
 */
package app.taldaro;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Locale;
import java.util.Map;

import app.model.IntervalHours;
import app.util.MealTimeCalculator;
import app.util.NumberFormatter;
import app.util.PreferenceUtils;

import com.peltalin.tdlink.hm.R;
import com.peltalin.tdlink.hm.widget.actionsheet.HourWheelButton;
import com.peltalin.tdlink.hm.widget.wheel.WheelView;

/**
 * The daily routine that sorts readings into meal periods: get-up, meal and sleep times
 * ("HH:mm") and how long after a meal its reading is taken (EAT_TIME, in hours).
 */
public class DailyRoutineFragment extends SavePromptFragment {

    public static final String TAG = "DailyRoutineFragment";

    /**
     * KEYS, VIEW_IDS and timeViews are parallel: index i of each refers to the same routine time,
     * so all three must keep the same order and length.
     */
    private static final String[] KEYS = {"GET_UP_TIME", "BREAKFAST_TIME", "LUNCH_TIME", "DINNER_TIME", "SLEEP_TIME"};

    private static final int[] VIEW_IDS = {R.id.tv_get_up, R.id.tv_breakfast, R.id.tv_lunch, R.id.tv_dinner, R.id.tv_sleep};

    private TextView[] timeViews = new TextView[KEYS.length];

    private HourWheelButton eatTimeButton;

    /** Index into IntervalHours. */
    private int eatTimeIndex;

    public static DailyRoutineFragment newInstance() {
        return new DailyRoutineFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.daily_routine, container, false);
        root.findViewById(R.id.btn_back).setOnClickListener(backClickListener);
        root.findViewById(R.id.tv_title).setOnClickListener(backClickListener);
        for (int i = 0; i < KEYS.length; i++) {
            final TextView timeView = (TextView) root.findViewById(VIEW_IDS[i]);
            timeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The text must read "HH:mm", as load and onTimeSet write it; text without a
                    // colon or with non-digits makes parseInt or time[1] throw.
                    String[] time = timeView.getText().toString().split(":");
                    new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker picker, int hour, int minute) {
                            // Zero-padded, so hour 7, minute 5 gives "07:05", which compares equal
                            // to a stored "07:05" in hasChanges.
                            timeView.setText(String.format(Locale.US, "%02d:%02d", hour, minute));
                        }
                    }, Integer.parseInt(time[0]), Integer.parseInt(time[1]), true).show();
                }
            });
            timeViews[i] = timeView;
        }
        eatTimeButton = (HourWheelButton) root.findViewById(R.id.wb_eat_time);
        eatTimeButton.setOnResultListener(new HourWheelButton.HourResultListener() {
            @Override
            public void onOpening() {
                // Seeds the wheel with the current index each time it opens, including a choice
                // not yet saved.
                eatTimeButton.setSelectedIndex(eatTimeIndex);
            }

            @Override
            public void onResult(WheelView wv, int selIndex) {
                // -1 only tells that the sheet closed
                if (selIndex >= 0) {
                    showEatTime(selIndex);
                }
            }
        });
        load();
        return root;
    }

    private void showEatTime(int index) {
        eatTimeIndex = index;
        // The label is the formatted hour count followed by the after_meal_hours entry at the same
        // index, so that array needs one entry per IntervalHours constant.
        eatTimeButton.setText(NumberFormatter.format(getActivity(), IntervalHours.values()[index].getHours())
                + getResources().getStringArray(R.array.after_meal_hours)[index]);
    }

    @Override
    protected void load() {
        Map<String, String> times = MealTimeCalculator.loadMealTimes(getActivity());
        for (int i = 0; i < KEYS.length; i++) {
            timeViews[i].setText(times.get(KEYS[i]));
        }
        // The stored duration's ordinal serves as the index, matching how showEatTime looks it up
        // in IntervalHours.values().
        showEatTime(MealTimeCalculator.loadEatDuration(getActivity()).ordinal());
    }

    @Override
    protected void save() {
        for (int i = 0; i < KEYS.length; i++) {
            PreferenceUtils.putPreference(getActivity(), KEYS[i], timeViews[i].getText().toString());
        }
        // Saves the interval's hours as a Float rather than the index; load reads it back through
        // loadEatDuration and its ordinal.
        PreferenceUtils.putPreference(getActivity(), "EAT_TIME", Float.valueOf(IntervalHours.values()[eatTimeIndex].getHours()));
    }

    @Override
    public boolean hasChanges() {
        Map<String, String> times = MealTimeCalculator.loadMealTimes(getActivity());
        for (int i = 0; i < KEYS.length; i++) {
            // Compares exact text, so "7:05" against a stored "07:05" counts as a change.
            if (!times.get(KEYS[i]).equals(timeViews[i].getText().toString())) {
                return true;
            }
        }
        // Reached only when all five times match; the answer then rests on the interval index
        // alone.
        return eatTimeIndex != MealTimeCalculator.loadEatDuration(getActivity()).ordinal();
    }
}
