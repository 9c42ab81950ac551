/*
 * Shows a help dialog with the bolus formula, built from localized labels, and a close button that
 * dismisses it. onCreateView inflates the layout, binds both views, attaches the close listener
 * and fills the formula text, in that order, since the later steps use the fields that bindViews
 * sets.
 */
package app.taldaro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.peltalin.tdlink.hm.R;

public class BolusFormulaFragment extends NoBorderDialogFragment {

    private TextView formulaText;
    private ImageButton closeButton;

    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BolusFormulaFragment.this.dismiss();
        }
    };

    private void bindViews(View view) {
        formulaText = view.findViewById(R.id.tv_formula);
        closeButton = view.findViewById(R.id.ib_close);
    }

    private void setFormulaText() {
        // Each of the six terms is a string resource, so the formula follows the device language;
        // the pattern fixes the operators as (a/b) + (c - d)/e = f.
        formulaText.setText(String.format("(%s/%s) + (%s - %s)/%s = %s",
                getString(R.string.car_intake), getString(R.string.car_factor),
                getString(R.string.blood_glucose), getString(R.string.goal_bg),
                getString(R.string.corr_factor), getString(R.string.r_dosage)));
    }

    public static BolusFormulaFragment newInstance() {
        BolusFormulaFragment fragment = new BolusFormulaFragment();
        return fragment;
    }

    private void setupListeners() {
        closeButton.setOnClickListener(closeClickListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The result of super.onCreateView is discarded and replaced by the inflated help_bol_cal
        // layout.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.help_bol_cal, container, false);
        bindViews(view);
        setupListeners();
        setFormulaText();
        return view;
    }
}
