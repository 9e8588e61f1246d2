/*
 * Runs the account-creation screen: it collects first name, last name, username, password and
 * email, and can prefill them from a Facebook login. Next validates the fields locally, then asks
 * the server about the username. On an ok status it copies the non-empty fields, plus Facebook
 * credentials if any, into the inherited mSignupRequest, saves sign-up state and opens
 * PhoneVerificationActivity with the avatar bytes. On each resume the fields are refilled from
 * mSignupRequest; if that request is null, the screen closes. Focus changes and avatar edits are
 * reported to Analytics.
 */
package com.solveria.typhoid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Response;
import com.facebook.model.GraphUser;
import com.solveria.typhoid.utils.ImageUtil;
import com.solveria.typhoid.utils.Validator;
import com.solveria.typhoid.views.UserAvatarView;

import java.util.Arrays;

public class CreateAccountActivity extends BaseLoginActivity {

    /**
     * Log tag built from the class, used when Facebook returns no email.
     */
    public static final String TAG = Util.getLogTag(CreateAccountActivity.class);

    private EditText mUserFirstName, mUserLastName, mUsername, mPassword, mEmail;
    private Button mNext;
    private View mImportFromFacebookButton;
    private UserAvatarView mUserAvatarView;
    /**
     * One listener instance is shared by all five input fields; it tells them apart by view id.
     */
    private View.OnFocusChangeListener mMixpanelFocusListener;
    /**
     * True when the launching intent asked for Facebook sign-up; it decides whether Facebook
     * connects at once and whether the import button is shown.
     */
    private boolean mFbSignUp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);
        // getExtras() is null when the intent carries no extras, so mFbSignUp then keeps its
        // default of false.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.mFbSignUp = extras.getBoolean("fbSignup", false);
        }
        mUserFirstName = (EditText)findViewById(R.id.firstName);
        mUserLastName = (EditText)findViewById(R.id.lastName);
        mUsername = (EditText)findViewById(R.id.username);
        mPassword = (EditText)findViewById(R.id.password);
        mEmail = (EditText)findViewById(R.id.email);
        mNext = (Button)findViewById(R.id.next);

        TextView tos = (TextView)findViewById(R.id.tosFooter);
        tos.setTypeface(AppState.INSTANCE.fontRegular);
        // The terms string is parsed as HTML, and LinkMovementMethod makes its links tappable;
        // without the movement method, links would render but not respond.
        tos.setText(Html.fromHtml(getString(R.string.create_account_tos)));
        tos.setMovementMethod(LinkMovementMethod.getInstance());

        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The server check only runs when every field passes validation; otherwise the
                // errors set by validate stay on the fields and nothing is sent.
                if (validate()) {
                    checkIfUserNameTaken();
                }
            }
        });
        mImportFromFacebookButton = findViewById(R.id.importFromFacebookButton);
        mImportFromFacebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connectToFacebook();
            }
        });
        // In Facebook mode the connection starts immediately, which also shows the progress dialog
        // from the override below.
        if (mFbSignUp) {
            // connect to Facebook if you came here from there
            connectToFacebook();
            // hide import if you're coming here from the Facebook dialog
            mImportFromFacebookButton.setVisibility(View.GONE);
        } else {
            mImportFromFacebookButton.setVisibility(View.VISIBLE);
        }
        mUserAvatarView = (UserAvatarView)findViewById(R.id.avatarImage);
        mUserAvatarView.setOnAvatarTappedListener(new UserAvatarView.OnAvatarTappedListener() {
            @Override
            public void onAvatarTapped() {
                Analytics.track("signup_change_avatar_tapped");
            }
        });
        // Avatar photos taken or picked arrive in onActivityResult, which passes them back to this
        // view.
        mUserAvatarView.setEditable(this);

        mMixpanelFocusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Both names stay null when focus is lost or the id is not one of the five fields,
                // so the check further down tracks nothing in those cases.
                String fieldName = null;
                String analyticName = null;
                if (hasFocus) {
                    switch (v.getId()) {
                        case R.id.firstName:
                            fieldName = "signup_field_focused";
                            analyticName = "first";
                            break;
                        case R.id.lastName:
                            fieldName = "signup_field_focused";
                            analyticName = "last";
                            break;
                        case R.id.username:
                            fieldName = "signup_field_focused";
                            analyticName = "username";
                            break;
                        case R.id.email:
                            fieldName = "signup_field_focused";
                            analyticName = "email_address";
                            break;
                        case R.id.password:
                            fieldName = "signup_field_focused";
                            analyticName = "password";
                            break;
                    }
                }
                if (!Util.isNullOrEmpty(analyticName) && !Util.isNullOrEmpty(fieldName)) {
                    Analytics.track(fieldName, "field", analyticName);
                }
            }
        };
        // A field missing from the layout yields null and is skipped rather than causing a crash.
        for (Integer id : Arrays.asList(R.id.firstName, R.id.lastName, R.id.username, R.id.password, R.id.email)) {
            View view = findViewById(id);
            if (view != null) {
                view.setOnFocusChangeListener(mMixpanelFocusListener);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fields are refilled before the null check; restoreSignUpFields does nothing when
        // mSignupRequest is null, and the activity then finishes.
        restoreSignUpFields();
        if (mSignupRequest == null) {
            finish();
        }
    }

    @Override
    protected void connectToFacebook() {
        super.connectToFacebook();
        showProgress(false, true, getString(R.string.create_account_fb_progress));
    }

    /**
     * Every validator runs even after one fails, so all invalid fields show their errors at once.
     * Each Validator call returns null for a valid value or an error message; any message makes
     * the result false.
     */
    private boolean validate() {
        boolean valid = true;
        String error = Validator.validateFirstName(this, mUserFirstName.getText().toString());
        if (error != null) {
            mUserFirstName.setError(error);
            valid = false;
        }

        error = Validator.validateLastName(this, mUserLastName.getText().toString());
        if (error != null) {
            mUserLastName.setError(error);
            valid = false;
        }

        error = Validator.validateUsername(this, mUsername.getText().toString());
        if (error != null) {
            mUsername.setError(error);
            valid = false;
        }

        error = Validator.validatePassword(this, mPassword.getText().toString());
        if (error != null) {
            mPassword.setError(error);
            valid = false;
        }

        error = Validator.validateEmail(this, mEmail.getText().toString());
        if (error != null) {
            mEmail.setError(error);
            valid = false;
        }
        return valid;
    }

    /**
     * Shows progress, sends the typed username to the server and dismisses progress first in the
     * callback. An ok status is treated as the name being usable and moves sign-up forward.
     */
    public void checkIfUserNameTaken() {
        Pickleback.CheckUsernameRequest req = Pickleback.CheckUsernameRequest.newBuilder()
                .setUsername(mUsername.getText().toString())
                .build();
        showProgress(false, true, getString(R.string.create_account_progress));
        PicklebackClient.INSTANCE.CheckUsername(req, new Rpc.Callback<Pickleback.EmptyResponse>() {
            @Override
            public void done(Status status, Pickleback.EmptyResponse response) {
                dismissProgress();
                if (status.ok()) {
                    // After a Facebook connection, the request gets the Facebook id, token and
                    // expiry, and the password is set to "". A non-empty password field overwrites
                    // that below: typed "abc" ends as "abc", while a blank field leaves "".
                    if (mGraphUser != null) {
                        mSignupRequest
                                .setFbId(mGraphUser.getId())
                                .setAccessToken(mAccessToken)
                                .setExpiresIn(mExpiration)
                                .setPassword("");
                    }
                    // Only non-empty fields are copied, so a blank field keeps whatever
                    // mSignupRequest already held.
                    if (!Util.isNullOrEmpty(mUserFirstName.getText().toString())) {
                        mSignupRequest.setFirstName(mUserFirstName.getText().toString());
                    }
                    if (!Util.isNullOrEmpty(mUserLastName.getText().toString())) {
                        mSignupRequest.setLastName(mUserLastName.getText().toString());
                    }
                    if (!Util.isNullOrEmpty(mUsername.getText().toString())) {
                        mSignupRequest.setUsername(mUsername.getText().toString());
                    }
                    if (!Util.isNullOrEmpty(mPassword.getText().toString())) {
                        mSignupRequest.setPassword(mPassword.getText().toString());
                    }
                    if (!Util.isNullOrEmpty(mEmail.getText().toString())) {
                        mSignupRequest.setEmail(mEmail.getText().toString());
                    }
                    Intent verifyIntent = new Intent(getApplicationContext(), PhoneVerificationActivity.class);
                    // An avatar is attached only if the view holds a bitmap; it travels as a byte
                    // array under Constants.CREATE_ACCOUNT_AVATAR.
                    if(mUserAvatarView.getRawImage() != null && mUserAvatarView.getRawImage().bm != null) {
                        verifyIntent.putExtra(Constants.CREATE_ACCOUNT_AVATAR, ImageUtil.bitmapToByteArray(mUserAvatarView.getRawImage().bm));
                    }
                    // Sign-up state is saved before the verification screen starts.
                    saveSignupState();
                    startActivity(verifyIntent);
                } else {
                    // Only BAD_REQUEST shows an error, on the username field, using the server
                    // message when it is non-empty and a fixed text otherwise. Other failures just
                    // close the progress dialog.
                    if (status.code == PBError.ErrorCode.BAD_REQUEST) {
                        mUsername.setError(
                                status.message != null && status.message.length() > 0 ? status.message
                                        : "Error communicating with server, try again later.");
                    }
                }
            }
        });
    }

    @Override
    public void onFBConnected(GraphUser user) {
        // Fields are filled from mGraphUser rather than the user argument, after the superclass
        // handler has run.
        super.onFBConnected(user);
        mImportFromFacebookButton.setVisibility(View.GONE);
        dismissProgress();
        mUserAvatarView.setImageUrl("http://graph.facebook.com/" + mGraphUser.getId() + "/picture?type=square");
        mUserFirstName.setText(mGraphUser.getFirstName());
        mUserLastName.setText(mGraphUser.getLastName());
        // The email property can be absent; the field is then left unchanged and a warning is
        // logged.
        String email = (String)mGraphUser.getProperty("email");
        if ( email != null ) {
            mEmail.setText(email);
        } else {
            OKLog.w(TAG, "no email for facebook user " + mGraphUser.getId());
        }
    }

    @Override
    public void onFBConnectError(Response response) {
        // Closes the progress dialog opened by connectToFacebook and asks the user to retry.
        dismissProgress();
        Toast.makeText(this, "There was an error connecting to Facebook. Please try again.", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Enables the action bar's up navigation each time the screen starts.
        setHomeAsUp(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled, so a cancelled camera or picker leaves the avatar as
        // it was. The camera-roll branch passes the picked item's Uri from data to the avatar
        // view.
        if (resultCode == Activity.RESULT_OK && requestCode == Constants.INTENT_ID_TAKE_PHOTO) {
            mUserAvatarView.onPhotoTaken(false);
            Analytics.track("signup_change_avatar_changed");
        } else if (resultCode == Activity.RESULT_OK && requestCode == Constants.INTENT_ID_CAMERA_ROLL) {
            mUserAvatarView.onCameraRollSelected(data.getData(), false);
            Analytics.track("signup_change_avatar_changed");
        }
    }

    /**
     * Copies only non-empty values from mSignupRequest into the fields, so a blank saved value
     * never clears text already in a field.
     */
    private void restoreSignUpFields() {
        if (mSignupRequest != null) {
            if (!Util.isNullOrEmpty(mSignupRequest.getFirstName())) {
                mUserFirstName.setText(mSignupRequest.getFirstName());
            }
            if (!Util.isNullOrEmpty(mSignupRequest.getLastName())) {
                mUserLastName.setText(mSignupRequest.getLastName());
            }
            if (!Util.isNullOrEmpty(mSignupRequest.getUsername())) {
                mUsername.setText(mSignupRequest.getUsername());
            }
            if (!Util.isNullOrEmpty(mSignupRequest.getPassword())) {
                mPassword.setText(mSignupRequest.getPassword());
            }
            if (!Util.isNullOrEmpty(mSignupRequest.getEmail())) {
                mEmail.setText(mSignupRequest.getEmail());
            }
        }
    }
}
