/*
 * A signup screen where the user enters the SMS code sent to their phone, built on
 * BaseLoginActivity's mSignupRequest and signup(). Typing the fourth character submits the code.
 * The user can also ask for the code to be resent and, depending on whether the request already
 * holds a Facebook id, either skip phone verification or connect Facebook instead. The text
 * watcher is attached in onResume and removed in onPause, and onResume closes the screen when
 * there is no signup request.
 */
package com.solveria.typhoid;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Response;
import com.facebook.model.GraphUser;

public class VerificationCodeActivity extends BaseLoginActivity {

    public static final String TAG = Util.getLogTag(VerificationCodeActivity.class);

    private View mSkipPhoneVerify;
    private View mSwitchToFacebook;
    private View mResendCode;
    private EditText mVerificationCodeInput;
    /**
     * Read from the request on each resume; it is used both by the resend action and by the number
     * label.
     */
    private String mPhoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification_code);

        mSkipPhoneVerify = findViewById(R.id.skipPhoneVerify);
        mSwitchToFacebook = findViewById(R.id.switchToFacebookVerify);
        mVerificationCodeInput = (EditText) findViewById(R.id.verificationCode);
        mResendCode = findViewById(R.id.resendCode);

        // Resending reserves the same number again with SMS sending turned on. The progress dialog
        // stays up until the reply arrives, and either outcome is shown as a toast.
        mResendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress(false, true, getString(R.string.verification_code_resending));
                Analytics.track("signup_resend_phone_code");
                Pickleback.ReservePhoneRequest req = Pickleback.ReservePhoneRequest.newBuilder()
                        .setPhoneNumber(mPhoneNumber).setSendSMS(true).build();
                PicklebackClient.INSTANCE.ReservePhone(req, new Rpc.Callback<Pickleback.EmptyResponse>() {
                    @Override
                    public void done(Status status, Pickleback.EmptyResponse result) {
                        dismissProgress();
                        if (!status.ok()) {
                            Toast.makeText(getApplicationContext(), "Error resending code", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "Code sent to " + mPhoneNumber, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onFBConnected(GraphUser graphUser) {
        super.onFBConnected(graphUser);
        // Copies the Facebook id, plus the access token and expiry held by the base class, into
        // the request and submits signup at once with whatever verification code is already set.
        mSignupRequest.setFbId(graphUser.getId())
            .setAccessToken(mAccessToken)
            .setExpiresIn(mExpiration);
        signup();
    }

    @Override
    public void onFBConnectError(Response response) {
        Toast.makeText(VerificationCodeActivity.this, R.string.verification_code_fb_fail, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        setHomeAsUp(true);
    }

    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            OKLog.w(TAG, "on text changed: "+s);
            // Fires on every change that leaves exactly 4 characters, so deleting from "12345"
            // down to "1234" also submits.
            if (s.length() == 4) {
                mSignupRequest.setVerificationCode(s.toString());
                signup();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {}
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Without a signup request there is nothing to verify, so the activity finishes before any
        // field is read from it.
        if (mSignupRequest == null) {
            finish();
            return;
        }

        // Attached only after the null check, so the watcher never runs without a signup request.
        mVerificationCodeInput.addTextChangedListener(mTextWatcher);
        mPhoneNumber = mSignupRequest.getPhoneNumber();
        // With no Facebook id yet, Facebook is offered as an alternative; with one, phone
        // verification can be skipped.
        if (mSignupRequest == null || Util.isNullOrEmpty(mSignupRequest.getFbId())) {
            mSkipPhoneVerify.setVisibility(View.GONE);
            mSwitchToFacebook.setVisibility(View.VISIBLE);
            mSwitchToFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    connectToFacebook();
                }
            });
        } else {
            mSkipPhoneVerify.setVisibility(View.VISIBLE);
            mSwitchToFacebook.setVisibility(View.GONE);
            mSkipPhoneVerify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing both fields sends the signup with the Facebook id alone.
                    mSignupRequest.clearVerificationCode();
                    mSignupRequest.clearPhoneNumber();
                    signup();
                }
            });
        }

        if (!Util.isNullOrEmpty(mPhoneNumber)) {
            // A value with three colon-separated parts is shown as "+", part 1, a space, then part
            // 2; for example "a:44:123456" becomes "+44 123456". Any other shape is shown exactly
            // as stored.
            String[] phoneComponents = mPhoneNumber.split(":");
            if (phoneComponents.length == 3)
                ((TextView) findViewById(R.id.phoneNumberLabel)).setText("+" + phoneComponents[1] + " " + phoneComponents[2]);
            else
                ((TextView) findViewById(R.id.phoneNumberLabel)).setText(mPhoneNumber);
        }
    }

    @Override
    protected void onPause() {
        // Pairs with the add in onResume. Without it, each resume would stack another watcher, and
        // a single 4-character entry would call signup several times.
        mVerificationCodeInput.removeTextChangedListener(mTextWatcher);
        super.onPause();
    }
}
