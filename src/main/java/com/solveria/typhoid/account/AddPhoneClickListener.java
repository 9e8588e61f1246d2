/*
 * Shows the dialog for adding a phone number to the account settings fragment. The country-code
 * label in the dialog shows the fragment's current calling code and opens a country picker when
 * tapped, and the number field formats its text as a phone number. Save joins "+", the calling
 * code and the typed text, passes the result to the fragment's addPhone, and then dismisses the
 * dialog. The dialog is kept in the fragment's phoneDialog field, so the fragment and the save
 * handler both work on the same instance.
 */
package com.solveria.typhoid.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solveria.typhoid.MainActivity;
import com.solveria.typhoid.R;
import com.solveria.typhoid.fragment.CountryPickerFragment;
import com.solveria.typhoid.views.ViewUtils;

class AddPhoneClickListener implements View.OnClickListener {
    final AccountSettingsFragment fragment;
    final MainActivity activity;

    AddPhoneClickListener(AccountSettingsFragment fragment, MainActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.phone_dialog, null, false);
        ViewUtils.setViewOnClick(dialogView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the fragment's current calling code and is shown as a child
                // of the fragment, so it is tied to the fragment's lifecycle.
                CountryPickerFragment dialog = CountryPickerFragment.newInstance(fragment.callingCode);
                dialog.show(fragment.getChildFragmentManager(), "dialog");
            }
        }, R.id.country_code);
        ((TextView) dialogView.findViewById(R.id.country_code)).setText("+" + fragment.callingCode);
        final EditText phoneEditText = (EditText) dialogView.findViewById(R.id.phone_number);
        phoneEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        phoneEditText.setInputType(InputType.TYPE_CLASS_PHONE);

        View.OnClickListener goListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, calling code 44 and typed text "7911 123456" give "+447911 123456".
                // Any characters added by the formatting watcher stay in the string.
                String phone = "+" + fragment.callingCode + phoneEditText.getText().toString();
                // The EditText is passed along with the assembled number, so addPhone can use the
                // field itself as well as its value.
                fragment.addPhone(phoneEditText, phone);
                if (fragment.phoneDialog != null && fragment.phoneDialog.isShowing()) {
                    fragment.phoneDialog.dismiss();
                }
            }
        };
        fragment.phoneDialog = new AlertDialog.Builder(activity)
                .setView(dialogView)
                .setTitle(R.string.add_phone)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // the button's click handling is replaced below after show(),
                        // so saving doesn't close the dialog by itself
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).create();
        // This asks for the keyboard when the dialog window gains focus, so the user can start
        // typing at once. It must be set before show() to apply on the first display.
        fragment.phoneDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        fragment.phoneDialog.show();

        // getButton returns the button only after the dialog is shown, so this lookup must stay
        // after show(). After this, goListener alone decides when Save dismisses the dialog.
        Button b = fragment.phoneDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(goListener);
    }
}
