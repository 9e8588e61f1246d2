/*
 * Runs the shared signup and login flow for login screens. Subclasses fill mSignupRequest and call
 * signup(); when it succeeds, signup() calls login(null), which builds a login request from the
 * signup data. A successful login stores the user in AppState and then opens either onboarding or
 * the main screen. Facebook results come in through the FacebookAuth listener methods, which keep
 * the token, expiry and id; an account that is already linked goes straight to login with those
 * values. The pending signup request is written to private SharedPreferences on pause and read
 * back on resume, and one reused dialog shows progress during each server call.
 */
package com.solveria.typhoid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.solveria.typhoid.networks.FacebookAuth;

import java.io.ByteArrayInputStream;

public abstract class BaseLoginActivity extends BaseActivity implements
        FacebookAuth.FacebookAuthStateUpdateListener {

    private static final String TAG = Util.getLogTag(BaseLoginActivity.class);

    // Dialog
    private Dialog mProgress;

    // FB Login
    protected FacebookAuth mFacebookAuth;
    // the fields below are only populated when we have successfully connected to fb
    protected GraphUser mGraphUser;
    protected String mAccessToken;
    /**
     * Seconds since the epoch as a double: onFBConnected divides the session's millisecond expiry
     * by 1000.0, so 1500 ms becomes 1.5.
     */
    protected double mExpiration; // sec
    protected String mFbId;
    /**
     * Set only by onFBAccountAlreadyLinked; finishedLogin reads it to send the user to the main
     * screen instead of onboarding.
     */
    protected boolean mAlreadyFbLinked = false;

    /**
     * Collects the signup fields across screens. It stays null until retrieveSignupState finds
     * saved data or resetSignupState creates one, and signup() and login(null) both dereference
     * it, so one of those must have run first.
     */
    protected Pickleback.SignupRequest.Builder mSignupRequest;

    /**
     * Set by a save and cleared on resume, so each pause after a resume saves again.
     */
    private boolean mSavedState = false;

    /* Signup / Login Helpers that subclasses should use */

    protected void signup() {
        // Shows a non-cancelable progress dialog; the callback dismisses it on both success and
        // failure.
        showProgress(false, true, getString(R.string.signup_creating_account));
        PicklebackClient.INSTANCE.Signup(mSignupRequest.build(),
                new Rpc.Callback<Pickleback.EmptyResponse>() {
            @Override
            public void done(Status status, Pickleback.EmptyResponse response) {
                OKLog.w(TAG, "signup response " + status + " " + response);
                dismissProgress();
                if (!status.ok()) {

                    // Only a failure message containing "correct verification code" gets the
                    // verification toast and analytics event; every other failure, including a
                    // null message, gets the generic signup error.
                    if (status.message != null && status.message.contains("correct verification code")) {
                        String verification_error =
                                getString(R.string.verification_code_error);
                        Toast.makeText(BaseLoginActivity.this, verification_error,
                                Toast.LENGTH_LONG).show();
                        Analytics.track("signup_phone_verify_incorrect");
                    } else {
                        String signup_error =
                                getString(R.string.signup_error_generic_error);
                        Toast.makeText(BaseLoginActivity.this, signup_error,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    // success! log them in which will complete signup flow
                    login(null);
                }
            }
        });
    }

    /**
     * Uses the given request, or when it is null derives one from mSignupRequest. On success the
     * returned user is stored in AppState and finishedLogin decides where to go next; each failure
     * shows a toast instead.
     */
    protected void login(final Pickleback.LoginRequest.Builder _loginRequest) {
        showProgress(false, true, getString(R.string.signup_logging_new_user));
        Pickleback.LoginRequest.Builder loginRequest = _loginRequest;
        if (loginRequest == null) {
            loginRequest = Pickleback.LoginRequest.newBuilder();
            // if you already fblinked use that for login
            if (!Util.isNullOrEmpty(mSignupRequest.getFbId()) &&
                    !Util.isNullOrEmpty(mSignupRequest.getAccessToken())) {
                loginRequest.setFbId(mSignupRequest.getFbId());
                loginRequest.setAccessToken(mSignupRequest.getAccessToken());
            } else {
                // if you signed up use that for login
                loginRequest.setPassword(mSignupRequest.getPassword());
                // The first non-null of username, email and phone number becomes the login name;
                // if all three are null only the password is sent.
                if (mSignupRequest.getUsername() != null) {
                    loginRequest.setLogin(mSignupRequest.getUsername());
                } else if (mSignupRequest.getEmail() != null) {
                    loginRequest.setLogin(mSignupRequest.getEmail());
                } else if (mSignupRequest.getPhoneNumber() != null) {
                    loginRequest.setLogin(mSignupRequest.getPhoneNumber());
                }
            }
        }
        PicklebackClient.INSTANCE.Login(loginRequest.build(),
                new Rpc.Callback<Pickleback.LoginResponse>() {

            @Override
            public void done(Status status, Pickleback.LoginResponse response) {
                dismissProgress();
                if (!status.ok()) {
                    // Network errors get a connectivity hint; any other status code gets the
                    // generic login failure message.
                    if (status.code == PBError.ErrorCode.NETWORK_ERROR) {
                        String connection_error =
                                "Please check that you are connected to the internet and try again.";
                        Toast.makeText(BaseLoginActivity.this,
                                connection_error, Toast.LENGTH_LONG).show();
                    } else {
                        String login_error = "Login failed, please try again.";
                        Toast.makeText(BaseLoginActivity.this,
                                login_error, Toast.LENGTH_LONG).show();
                    }
                } else {
                    OKLog.i(TAG, "Setting logged in user");
                    AppState.INSTANCE.setLoggedInUser(response.getUser(), new Rpc.StatusCallback() {
                        @Override
                        public void done(Status status) {
                            OKLog.i(TAG, "setLoggedInUser response "+ status);
                            if (status.ok()) {
                                // onSessionLoaded runs only when AppState reports an active user
                                // after storing, but finishedLogin runs whenever setLoggedInUser
                                // succeeds.
                                if (AppState.INSTANCE.getActiveUser() != null) {
                                    AppState.INSTANCE.onSessionLoaded();
                                }
                                finishedLogin();
                            } else {
                                String login_error = "Login failed, please try again.";
                                Toast.makeText(BaseLoginActivity.this, login_error, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }
        });
    }

    /* Facebook Connection Methods (SDK Interfaces) */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        OKLog.w(TAG, "Act result "+requestCode+" "+resultCode+" "+data+" OK:"+RESULT_OK);
        // The Facebook SDK finishes the login started by openSession only when the activity result
        // is forwarded to the active session; without an active session the result is only logged.
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    protected void connectToFacebook() {
        // Creates a new FacebookAuth on each connect, with this activity as the listener, so the
        // results arrive in the onFB* methods below.
        mFacebookAuth = FacebookAuth.newInstance(this);
        mFacebookAuth.openSession(this);
    }

    @Override
    public void onFBConnected(GraphUser user) {
        mGraphUser = user;
        Session session = mFacebookAuth.getSession();
        mAccessToken = session.getAccessToken();
        mExpiration = session.getExpirationDate().getTime() / 1000.0;
        mFbId = user.getId();
    }

    @Override
    public void onFBConnectError(Response response) {
        Toast.makeText(this, R.string.activity_home_fb_connect_error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFBAccountLinked(String fbId) {
        mFbId = fbId;
    }

    @Override
    public void onFBAccountAlreadyLinked(String userId) {
        mAlreadyFbLinked = true;
        // Logs in with the id and token saved by onFBConnected, so that callback must have run
        // first. The flag set above makes finishedLogin go to the main screen.
        Pickleback.LoginRequest.Builder loginRequest = Pickleback.LoginRequest.newBuilder();
        loginRequest.setFbId(mFbId);
        loginRequest.setAccessToken(mAccessToken);
        login(loginRequest);
    }

    /* pause signup save/restore */

    @Override
    protected void onResume() {
        // Restores before super.onResume so that subclass resume code sees the saved request;
        // clearing the flag lets the next pause save again.
        retrieveSignupState();
        mSavedState = false;
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Skips saving when a subclass already called saveSignupState since the last resume.
        if (!mSavedState) {
            saveSignupState();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog first so a showing progress dialog is not left on a finishing
        // activity.
        dismissProgress();
        super.onDestroy();
    }

    /* Android Event Handlers */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            // The action bar home button closes this screen instead of navigating up.
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /* UI Helpers */

    protected void showErrorDialog(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title)
        .setMessage(message)
        .setCancelable(true)
        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        })
        .create()
        .show();
    }

    public void showProgress(boolean cancelable, boolean progress, String message) {
        // The dialog is created once and reused, and later calls only swap its content.
        if (mProgress == null) {
            mProgress = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            mProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mProgress.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        // progress=true shows the loading layout with the message. Otherwise an invisible view
        // fills the translucent dialog, so the dialog still blocks touches but shows nothing.
        if (progress) {
            View dialogStyleView = getLayoutInflater().inflate(R.layout.loading_dialog, null, false);
            mProgress.setContentView(dialogStyleView);
            TextView textView = (TextView)mProgress.findViewById(R.id.dialog_text);
            textView.setText(message);
        }
        else {
            View anyview = new View(this);
            anyview.setVisibility(View.GONE);
            mProgress.setContentView(anyview);
        }
        // Checks whether the dialog is already showing, so repeated calls just update the content.
        if (!mProgress.isShowing())
            mProgress.show();
    }

    public void dismissProgress() {
        if (mProgress != null && mProgress.isShowing())
            mProgress.dismiss();
    }

    /* Signup Disk utilities */

    protected void retrieveSignupState() {
        SharedPreferences pref = getSharedPreferences("prefs_signup", MODE_PRIVATE);
        String base64 = pref.getString("signupRequest", null);
        if (base64 == null) {
            OKLog.i(TAG, "No Sign up state found");
        } else {
            // When nothing was saved, mSignupRequest keeps whatever value it already had.
            mSignupRequest = Util.restoreRequest(base64);
        }
    }

    protected void saveSignupState() {
        SharedPreferences pref = getSharedPreferences("prefs_signup", MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // With no request, nothing is written and any earlier saved value stays, yet commit still
        // runs and the flag is still set.
        if (mSignupRequest != null) {
            edit.putString("signupRequest",
                    Base64.encodeToString(mSignupRequest.build().toByteArray(), Base64.DEFAULT));
        }
        edit.commit();
        mSavedState = true;
    }

    protected void resetSignupState() {
        // Starts a fresh request carrying the device ANDROID_ID, adds the analytics tracking id
        // when it exists, and saves it right away, replacing any earlier saved request.
        mSignupRequest = Pickleback.SignupRequest.newBuilder()
                .setDeviceId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        if (!Util.isNullOrEmpty(Analytics.getTrackingId())) {
            mSignupRequest.setMixpanelId(Analytics.getTrackingId());
        }
        SharedPreferences pref = getSharedPreferences("prefs_signup", MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("signupRequest",
                Base64.encodeToString(mSignupRequest.build().toByteArray(), Base64.DEFAULT));
        edit.commit();
    }

    /**
     * This no-argument overload only navigates to the main screen, unlike login(Builder), which
     * calls the server; the flags clear the task so Back cannot return to the login screens.
     */
    protected void login() {
        OKLog.i(TAG, "Login Complete : Going to Main Activity");
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // Clear activity stack
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    protected void onboard() {
        OKLog.i(TAG, "Signup Complete : Going to OnBoarding Activity");
        // The photo picked on CreateAccountActivity becomes the new user's avatar.
        byte[] avatar = getIntent().getByteArrayExtra(Constants.CREATE_ACCOUNT_AVATAR);
        // The avatar is uploaded only when the starting intent carried the extra.
        if (avatar != null) {
            UploadHelper.uploadAvatar(new ByteArrayInputStream(avatar), avatar.length, null);
        }
        Intent intent = new Intent(getApplicationContext(), OnBoardingActivity.class);
        // Clear activity stack
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    protected void finishedLogin() {
        // Accounts found already linked to Facebook skip onboarding; fresh signups go through it.
        if (mAlreadyFbLinked) {
            login();
        } else {
            onboard();
        }
    }
}
