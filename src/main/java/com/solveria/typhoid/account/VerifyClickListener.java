/*
 * Click handler that asks the user to confirm, then starts verification of a phone number or an
 * email address. For email, a successful resend request is reported through onVerified straight
 * away. For phone, a successful resend opens a prompt for the code. The VerifyPhone result either
 * reports onVerified or offers a retry that reopens the prompt. Failed resend requests go to
 * onFail. A wrong code only shows the retry dialog and never calls onFail.
 */
package com.solveria.typhoid.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.OKLog;
import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.PicklebackClient;
import com.solveria.typhoid.R;
import com.solveria.typhoid.Rpc;
import com.solveria.typhoid.Status;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.views.ViewUtils;

public class VerifyClickListener implements View.OnClickListener {
    private static final String TAG = Util.getLogTag(VerifyClickListener.class);

    /**
     * value holds the phone number or email address. phone chooses the RPC path and is passed back
     * to the listener unchanged.
     */
    private final String value;
    private final boolean phone;
    private final OnVerifiedListener listener;

    public VerifyClickListener(String value, boolean phone, OnVerifiedListener listener) {
        this.value = value;
        this.phone = phone;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // This word is substituted into the verify_message format string shown in the confirmation
        // dialog.
        final String s = phone ? "phone" : "email";
        final Context context = v.getContext();
        new AlertDialog.Builder(context)
                .setMessage(String.format(context.getString(R.string.verify_message), s))
                .setPositiveButton("Verify", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The phone request carries the current user id along with the number,
                        // while the email request carries only the address.
                        if (phone) {
                            OKLog.w(TAG, "verifyPhone " + value);
                            final Pickleback.ResendPhoneVerificationRequest req =
                                    Pickleback.ResendPhoneVerificationRequest.newBuilder()
                                            .setUserId(AppState.INSTANCE.getMyId())
                                            .setPhoneNumber(value)
                                            .build();
                            PicklebackClient.INSTANCE.ResendPhoneVerification(req,
                                    new Rpc.Callback<Pickleback.EmptyResponse>() {
                                        @Override
                                        public void done(Status status, Pickleback.EmptyResponse response) {
                                            // Only a successful resend leads to the code prompt.
                                            // Any failure status ends the flow with onFail.
                                            if (status.ok()) {
                                                promptForVerificationCode(value, context);
                                            } else {
                                                listener.onFail(value, phone);
                                            }
                                        }
                                    });
                        } else {
                            Pickleback.ResendEmailVerificationRequest req = Pickleback.ResendEmailVerificationRequest.newBuilder()
                                    .setEmail(value)
                                    .build();
                            PicklebackClient.INSTANCE.ResendEmailVerification(req,
                                    new Rpc.Callback<Pickleback.EmptyResponse>() {
                                        @Override
                                        public void done(Status status, Pickleback.EmptyResponse response) {
                                            if (status.ok()) {
                                                // Here onVerified fires as soon as the resend
                                                // request succeeds, which means the message was
                                                // sent, not that the address was confirmed.
                                                listener.onVerified(value, phone);
                                            } else {
                                                listener.onFail(value, phone);
                                            }
                                        }
                                    });
                            // The log line is written after the request is issued, not after it
                            // completes.
                            OKLog.w(TAG, "resendEmail " + value);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Builds and shows a dialog with a single-line numeric field for the code. It forces the
     * keyboard open and submits the code for phoneNumber on OK. It is called again on Try Again,
     * and each call creates a new dialog and field.
     */
    private void promptForVerificationCode(final String phoneNumber, final Context act) {
        final EditText et = new EditText(act);
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        et.setSingleLine();
        AlertDialog alert = new AlertDialog.Builder(act)
                .setTitle(R.string.enter_verification_code)
                .setMessage(R.string.enter_4_digit_code_text)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The typed text is sent as is, and the code is not checked locally.
                        Pickleback.VerifyPhoneRequest req = Pickleback.VerifyPhoneRequest.newBuilder()
                                .setPhoneNumber(phoneNumber)
                                .setUserId(AppState.INSTANCE.getMyId())
                                .setVerificationCode(et.getText().toString())
                                .build();
                        PicklebackClient.INSTANCE.VerifyPhone(req, new Rpc.Callback<Pickleback.EmptyResponse>() {
                            @Override
                            public void done(Status status, Pickleback.EmptyResponse response) {
                                // Try Again starts the prompt over with the same number. Cancel
                                // does nothing, so the listener hears nothing on this path.
                                if (!status.ok()) {
                                    new AlertDialog.Builder(act)
                                            .setTitle("Oops")
                                            .setMessage(R.string.incorrect_code_try_again)
                                            .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    promptForVerificationCode(phoneNumber, act);
                                                }
                                            })
                                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                }
                                            }).show();
                                } else {
                                    // value is reported, which equals phoneNumber because the
                                    // prompt is only opened with value. true marks it as a phone
                                    // entry.
                                    listener.onVerified(value, true);
                                }
                            }
                        });
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // The cast requires the view's context to be an Activity. The keyboard is
                        // hidden here because SHOW_FORCED below keeps it open until it is hidden
                        // explicitly.
                        View v = ((Activity) act).getCurrentFocus();
                        if (v != null) {
                            InputMethodManager inputManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                    }
                }).create();
        // 15dp is converted to pixels and used as left and right spacing around the field, with no
        // top or bottom spacing.
        final int fifteen = ViewUtils.pxFromDp(act, 15);
        alert.setView(et, fifteen, 0, fifteen, 0);
        alert.show();
        // Focus is given to the field before the keyboard is forced open, so typed digits go into
        // it.
        et.requestFocus();
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Receives the outcome of a verification attempt. On the phone path, onFail is called only
     * when the resend fails.
     */
    public static interface OnVerifiedListener {
        /**
         * Called when the verification request succeeds.
         *
         * @param value the email address or phone number of the entry
         * @param phone was this entry a phone number
         */
        void onVerified(String value, boolean phone);

        /**
         * Called when the verification request fails.
         *
         * @param value the email address or phone number of the entry
         * @param phone was this entry a phone number
         */
        void onFail(String value, boolean phone);
    }
}
