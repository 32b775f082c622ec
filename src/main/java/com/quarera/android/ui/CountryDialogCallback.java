/*
 * Handles the buttons of the country dialog. On the positive button it scans the radio group for
 * the checked button. If that button's country differs from the one in Config, it stores the new
 * country, finishes the preferences activity and sends the current activity back to the main one.
 * The negative button only dismisses the dialog.
 */
package com.quarera.android.ui;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quarera.common.enums.COUNTRY;
import com.quarera.conf.Config;

class CountryDialogCallback implements MaterialDialog.SingleButtonCallback {

    final CountryClickListener listener;

    final RadioGroup radioGroup;

    CountryDialogCallback(final CountryClickListener listener, final RadioGroup radioGroup) {
        this.listener = listener;
        this.radioGroup = radioGroup;
    }

    @Override
    public void onClick(final MaterialDialog dialog, final DialogAction which) {
        switch (which) {
            case POSITIVE:
                dialog.dismiss();

                final COUNTRY savedCountry = Config.getCountry();

                // Each child is cast to RadioButton, so the group must hold only the buttons
                // CountryClickListener added.
                for (int i = 0; i < radioGroup.getChildCount(); ++i) {
                    final RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);
                    if (radioButton.isChecked()) {
                        final COUNTRY newCountry = (COUNTRY) radioButton.getTag();

                        // A null tag, or the same country as the saved one, leaves Config and
                        // every open activity unchanged.
                        if (newCountry != null) {
                            if (newCountry != savedCountry) {
                                // reaload home data
                                Config.setCountry(newCountry);
                                // finish ends only the preferences screen. returnToMainActivity is
                                // then called on whatever AbstractActivity is current, which need
                                // not be that screen.
                                listener.activity.finish();
                                AbstractActivity.getCurrentActivity().returnToMainActivity();
                            }
                        }
                    }
                }

                break;
            case NEGATIVE:
                dialog.dismiss();
                break;
            default:
                break;
        }
    }
}
