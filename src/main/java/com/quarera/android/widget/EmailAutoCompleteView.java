/*
 * Email field that prefills itself with the first account email from AccountsManager, offers every
 * account email as a suggestion, and opens the whole list on tap when there are at least two.
 */
package com.quarera.android.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;

import com.quarera.android.tools.AccountsManager;
import com.quarera.cardprint.R;

import java.util.List;

/**
 * This AutoCompleteView suggests the emails of the accounts on the device
 *
 */
public class EmailAutoCompleteView extends AppCompatAutoCompleteTextView implements View.OnClickListener {

    /**
     * Filled once per instance as a field initializer, before the constructor body runs, and the
     * same list backs the adapter.
     */
    List<String> accountEmails = AccountsManager.getAccountEmails();

    public EmailAutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if(!accountEmails.isEmpty()) {
            setText(accountEmails.get(0));
        }

        // Set adapter that retrieve email addresses present on the phone
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.view_email_autocomplete, accountEmails);
        setAdapter(adapter);

        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // With zero or one email the list adds nothing beyond the prefilled text, so only two or
        // more open it.
        if (accountEmails.size() > 1) {
            showDropDown();
        }
    }

}
