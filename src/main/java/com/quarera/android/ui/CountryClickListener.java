/*
 * Builds a radio list of the two offered countries, UK and FR, with the one Config currently holds
 * pre-checked. It then hands the group and a CountryDialogCallback to DialogManager, and that
 * callback reads the checked button when the dialog's buttons are pressed.
 */
package com.quarera.android.ui;

import android.preference.Preference;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quarera.android.tools.DialogManager;
import com.quarera.common.enums.COUNTRY;
import com.quarera.conf.Config;

import java.util.Arrays;
import java.util.List;

class CountryClickListener extends PreferencesActivity.CustomPreferenceClickListener {

    final PreferencesActivity activity;

    CountryClickListener(final PreferencesActivity activity) {
        // This qualified super call makes the given activity the enclosing instance, which the
        // inner class CustomPreferenceClickListener requires.
        activity.super();
        this.activity = activity;
    }

    @Override
    public boolean onClick(final Preference o) {
        final COUNTRY country = Config.getCountry();

        final RadioGroup radioGroup = new RadioGroup(activity);
        final List<COUNTRY> countries = Arrays.asList(COUNTRY.UK, COUNTRY.FR);
        for (final COUNTRY countryIter : countries) {
            final RadioButton radioButton = new RadioButton(activity);
            radioButton.setText(countryIter.getFullName());
            // The tag carries the enum so the callback can map the checked button back to a
            // COUNTRY without parsing its text.
            radioButton.setTag(countryIter);
            radioGroup.addView(radioButton);
            // If the saved country is neither UK nor FR, no button starts checked.
            if (country == countryIter) {
                radioButton.setChecked(true);
            }
        }

        final MaterialDialog.SingleButtonCallback cb = new CountryDialogCallback(this, radioGroup);

        DialogManager.showCountryDialog(activity, radioGroup, cb);

        // False is passed back through onPreferenceClick as the framework's handled flag.
        return false;
    }
}
