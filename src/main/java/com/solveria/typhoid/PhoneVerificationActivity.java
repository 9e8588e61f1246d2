/*
 * Collects a phone number during signup and reserves it with the Pickleback server, which sends an
 * SMS code. onCreate picks the starting country from the SIM, then the network, then the locale,
 * and wires the buttons. onResume offers either skipping verification or switching to Facebook,
 * based on the pending signup request. changeCountry applies choices from CountryPickerFragment.
 * verifyPhoneNumber validates the combined number, calls ReservePhone, and on success stores the
 * number on the signup request and opens VerificationCodeActivity. finishedLogin then routes to
 * login or onboarding.
 */
package com.solveria.typhoid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.solveria.typhoid.fragment.CountryPickerFragment;
import com.solveria.typhoid.utils.Validator;

import java.util.Locale;

public class PhoneVerificationActivity extends BaseLoginActivity implements
		CountryPickerFragment.CountryPickerListener {

	private boolean mCheckSimForCountry = true;

	@SuppressWarnings("unused")
	private static final String TAG = Util.getLogTag(PhoneVerificationActivity.class);

	private String mSignupPhone;
	/**
	 * Defaults used when detection finds no known country; the two values must stay a matching
	 * pair because both go into the request number.
	 */
	private String mSelectedCountryCode = "US";
	private String mSelectedCallingCode = "1";

	private TextView mPhoneNumber;
	private View mSkipPhoneVerify;
	private View mSwitchToFacebook;
	private Button mCountryCodeButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_verification);

		mSkipPhoneVerify = findViewById(R.id.skipPhoneVerify);
		mSwitchToFacebook = findViewById(R.id.switchToFacebookVerify);

        // SIM country wins over network country, which wins over the device locale; the ISO code
        // is uppercased to match the keys of Util.countryPhoneCodes.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm.getSimCountryIso() != null && tm.getSimCountryIso().length() > 0) {
                mSelectedCountryCode = tm.getSimCountryIso().toUpperCase();
        } else if (tm.getNetworkCountryIso() != null && tm.getNetworkCountryIso().length() > 0) {
                mSelectedCountryCode = tm.getNetworkCountryIso().toUpperCase();
        } else if(Locale.getDefault().getCountry() != null){
                mSelectedCountryCode = Locale.getDefault().getCountry().toUpperCase();
        }
        // An unknown country falls back to US; the calling code keeps its default of 1 in that
        // case, so the pair stays US and 1.
        String callingCode = Util.countryPhoneCodes.get(mSelectedCountryCode);
        if (callingCode != null) {
                mSelectedCallingCode = callingCode;
        } else {
                mSelectedCountryCode = "US";
        }

		mPhoneNumber = (TextView) findViewById(R.id.phoneNumber);
		mCountryCodeButton = (Button) findViewById(R.id.countryCodeButton);

		findViewById(R.id.verifyPhoneNumber).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				verifyPhoneNumber();
			}
		});

		mCountryCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onCountryButtonClicked();
			}
		});

		mPhoneNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					Analytics.track("signup_field_focused", "field", "phone_number");
				}
			}
		});

		setHomeAsUp(true);
	}

	/**
	 * Joins country, calling code and typed digits with colons, e.g. US, 1 and 5551234 give
	 * US:1:5551234; this same string is validated, reserved and stored on the signup request.
	 */
	private String getRequestPhoneNumber() {
		return mSelectedCountryCode + ":" + mSelectedCallingCode + ":" + mSignupPhone;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// mSignupRequest is inherited; without it there is nothing to verify, so the screen
		// closes.
		if(mSignupRequest == null){
			finish();
		}else if(!Util.isNullOrEmpty(mSignupRequest.getFbId())){
			mSkipPhoneVerify.setVisibility(View.VISIBLE);
			mSwitchToFacebook.setVisibility(View.GONE);
			mSkipPhoneVerify.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					// Clearing both fields lets signup go ahead without a phone number for users
					// who already have a Facebook id.
					mSignupRequest.clearVerificationCode();
					mSignupRequest.clearPhoneNumber();
					signup();
				}
			});
		}else{
			mSkipPhoneVerify.setVisibility(View.GONE);
			mSwitchToFacebook.setVisibility(View.VISIBLE);
			mSwitchToFacebook.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View view) {
					connectToFacebook();
				}
			});
		}
	}

	private void onCountryButtonClicked() {
		CountryPickerFragment countryPicker = CountryPickerFragment.newInstance(mSelectedCountryCode);
		countryPicker.show(getSupportFragmentManager(), "dialog");
	}

	@Override
	public void changeCountry(CountryPickerFragment.Country c) {
		mSelectedCountryCode = c.countryCode;
		mSelectedCallingCode = c.callingCode;
		mCountryCodeButton.setText("+" + mSelectedCallingCode);
		mCheckSimForCountry = false;
	}

	private void verifyPhoneNumber() {
		// The typed text must be read into mSignupPhone first because getRequestPhoneNumber builds
		// from that field.
		mSignupPhone = mPhoneNumber.getText().toString();
		String err = Validator.validatePhoneNumber(this, getRequestPhoneNumber());
		if (err != null) {
			mPhoneNumber.setError(err);
		} else {
			// The field stays disabled while ReservePhone is in flight and is re-enabled in the
			// callback whatever the outcome.
			mPhoneNumber.setEnabled(false);
			showProgress(false, true, getString(R.string.ph_verification_verifying_ph));
			Analytics.track("signup_phone_input_loaded");
			Pickleback.ReservePhoneRequest req = Pickleback.ReservePhoneRequest.newBuilder()
					.setPhoneNumber(getRequestPhoneNumber())
					.setSendSMS(true)
					.build();
			PicklebackClient.INSTANCE.ReservePhone(req, new Rpc.Callback<Pickleback.EmptyResponse>() {
				@Override
				public void done(Status status, Pickleback.EmptyResponse response) {
					mPhoneNumber.setEnabled(true);
					dismissProgress();
					if(!status.ok()){
						// Every BAD_REQUEST shows the number-taken toast, but the analytics event
						// only fires when the server message contains "already taken".
						if(status.code == PBError.ErrorCode.BAD_REQUEST){
							if(status.message != null && status.message.contains("already taken")) {
								Analytics.track("signup_phone_taken");
							}
							Toast.makeText(PhoneVerificationActivity.this, R.string.ph_verification_num_taken, Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(PhoneVerificationActivity.this, (status.message != null && status.message.length() > 0) ? status.message : getString(R.string.ph_verification_error), Toast.LENGTH_LONG).show();
						}
					}else{
						mSignupRequest.setPhoneNumber(getRequestPhoneNumber());
						final Intent intent = new Intent(PhoneVerificationActivity.this, VerificationCodeActivity.class);
						// An avatar passed into this screen is forwarded so the next step still
						// has it.
						if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("createAccountAvatar")){
							intent.putExtra("createAccountAvatar", getIntent().getExtras().getByteArray("createAccountAvatar"));
						}
						// Signup state, which now includes the phone number, is saved before the
						// next activity starts.
						saveSignupState();
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						PhoneVerificationActivity.this.startActivity(intent);
					}
				}
			});
		}
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	protected void finishedLogin(){
		// mAlreadyFbLinked is inherited; accounts already linked log in, others go through
		// onboarding.
		if (mAlreadyFbLinked) {
			login();
		} else {
			onboard();
		}
	}
}
