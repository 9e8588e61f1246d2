/*
 * Sign-in screen offering three routes: a login and password form, a Facebook sign-in through the
 * inherited connectToFacebook, and Google sign-in through the system account chooser. The Google
 * route runs from the chooser to onActivityResult and then onGoogleAccountSelected, which fetches
 * an OAuth token off the main thread and hands it, with the email, to the inherited googleSignIn.
 * If the token needs user consent, the returned recovery intent is launched instead. The form
 * route checks that both fields are non-empty before passing a LoginRequest builder to the
 * inherited login(req). A forgot-password dialog sends a reset request for whatever identifier the
 * user types and toasts the outcome.
 */
package com.solveria.typhoid;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class LoginActivity extends BaseLoginActivity {
    static final String TAG = Util.getLogTag(LoginActivity.class);
    private TextView mLoginInput;
    private TextView mPasswordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Both fields are used only through getText and setError, so the layout must provide views
        // with these ids that are TextViews.
        this.mLoginInput = (TextView) this.findViewById(R.id.loginInput);
        this.mPasswordInput = (TextView) this.findViewById(R.id.passwordInput);

        this.findViewById(R.id.facebookLoginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFBLoginButtonClick();
            }
        });

        this.findViewById(R.id.googleLoginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGoogleLoginButtonClick();
            }
        });

        // Only this button goes through validate; the Facebook and Google buttons never read the
        // typed fields.
        this.findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginButtonClicked();
            }
        });

        this.findViewById(R.id.forgotPasswordLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginActivity.this.onForgotPassword();
            }
        });
    }

    public void onFBLoginButtonClick() {
        Analytics.track("signin_facebook_login");
        this.connectToFacebook();
    }

    public void onGoogleLoginButtonClick() {
        // The chooser lists only accounts of type "com.google". With alwaysPromptForAccount false,
        // a single matching account may be returned without the picker being shown.
        Intent googlePicker =
                AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"},
                        false, null, null, null, null);
        // The request code must match the check in onActivityResult, or the chosen account is
        // dropped.
        this.startActivityForResult(googlePicker, Constants.INTENT_ID_CHOOSE_ACCOUNT);
    }

    private void onLoginButtonClicked() {
        Analytics.track("signin_loaded");
        if (this.validate()) {
            // The builder is handed over unbuilt, so the inherited login(req) decides when to
            // build and send it.
            Pickleback.LoginRequest.Builder req = Pickleback.LoginRequest.newBuilder();
            req.setPassword(this.mPasswordInput.getText().toString())
                    .setLogin(this.mLoginInput.getText().toString());
            this.login(req);
        }
    }

    /**
     * The login field is checked first and the check stops there. With both fields empty, only the
     * login field gets an error, and an empty password is flagged only once a login is entered.
     * Both messages fill the same format string with the field's display name.
     */
    private boolean validate() {
        boolean valid = true;
        if (Util.isNullOrEmpty(this.mLoginInput.getText().toString())) {
            valid = false;
            this.mLoginInput.setError(
                    String.format(getString(R.string.create_account_field_validation),
                            getString(R.string.create_account_username)));
        } else if (Util.isNullOrEmpty(this.mPasswordInput.getText().toString())) {
            valid = false;
            this.mPasswordInput.setError(
                    String.format(getString(R.string.create_account_field_validation),
                            getString(R.string.create_account_password)));
        }
        return valid;
    }

    @Override
    protected void finishedLogin() {
        // Overrides the base-class hook by forwarding to the inherited no-argument login().
        this.login();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Super runs for every result, so request codes other than the chooser's still reach the
        // base class.
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser, or a result for any other request code, is ignored here; data is
        // read only after both checks pass.
        if (resultCode == RESULT_OK && requestCode == Constants.INTENT_ID_CHOOSE_ACCOUNT) {
            String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (email != null) {
                onGoogleAccountSelected(email);
            }
        }
    }

    private void onGoogleAccountSelected(final String accountName) {
        OKLog.i(TAG, "Google account selected " + accountName);
        // The task's result type is the recoverable exception, so its consent intent can be
        // started from onPostExecute on the main thread. A null result means either success or a
        // failure that has already been reported.
        new AsyncTask<String, Void, UserRecoverableAuthException>() {
            private static final String SCOPE_EMAIL =
                    "https://www.googleapis.com/auth/userinfo.email";
            private static final String SCOPE_PROFILE =
                    "https://www.googleapis.com/auth/userinfo.profile";
            // The scope is "oauth2:" followed by the two scope strings separated by a space, which
            // is the form getToken expects when asking for a token covering several scopes.
            private static final String SCOPE = "oauth2:" + SCOPE_EMAIL + " " + SCOPE_PROFILE;

            @Override
            protected UserRecoverableAuthException doInBackground(
                    String... params) {
                try {
                    // getToken blocks on the network, so it runs here in doInBackground. params[0]
                    // is the same account name that is captured as accountName.
                    String token =
                            GoogleAuthUtil
                                    .getToken(LoginActivity.this, params[0], SCOPE);
                    Pickleback.GoogleSignInRequest.Builder req =
                            Pickleback.GoogleSignInRequest.newBuilder();
                    req.setEmail(accountName).setIdToken(token);
                    // googleSignIn is called from the background thread, not the main thread.
                    LoginActivity.this.googleSignIn(req);
                    return null;
                } catch (UserRecoverableAuthException recov) {
                    return recov;
                } catch (Exception e) {
                    LoginActivity.this.toast("Unexpected error logging in with google");
                    OKLog.w(TAG, "Error getting google token. " + e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(UserRecoverableAuthException ex) {
                if (ex != null) {
                    // The consent screen's result comes back to onActivityResult with this request
                    // code rather than the chooser's, so there it is only passed to super.
                    LoginActivity.this.startActivityForResult(ex.getIntent(),
                            GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE);
                }
            }
        }.execute(accountName);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.setHomeAsUp(true);
    }

    private void onForgotPassword() {
        Analytics.track("signin_forgot_password");
        // imm and input are final so the dialog's button listeners can hide the keyboard for this
        // EditText.
        final InputMethodManager imm =
                (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine();
        // The dialog field is prefilled with the text currently in the login field, found by id
        // through AQuery.
        input.setText(new AQuery(this).id(R.id.loginInput).getText());

        AlertDialog alert =
                new AlertDialog.Builder(this).setTitle("Forgot Your Password?")
                        .setMessage(
                                "Please enter a phone number, username, or an email associated "
                                        + "with your account.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                                // The request carries whatever text was entered. The toast shows
                                // the fixed success text when status.ok() is true and the status
                                // message otherwise.
                                PicklebackClient.INSTANCE.ResetPassword(
                                        Pickleback.ResetPasswordRequest.newBuilder()
                                                .setLogin(input.getText().toString()).build(),
                                        new Rpc.Callback<Pickleback.EmptyResponse>() {
                                            @Override
                                            public void done(Status status,
                                                    Pickleback.EmptyResponse f) {
                                                Toast.makeText(LoginActivity.this,
                                                        status.ok() ? "Please check "
                                                                + "your SMS or "
                                                                + "email for a link " +
                                                                        "to reset your "
                                                                + "password."
                                                                : status.message,
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel only hides the keyboard; no request is sent.
                                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                            }
                        }).create();
        // The view is set on the created dialog before show, with 15dp padding on the left and
        // right and none at the top or bottom.
        alert.setView(input, Util.getDp(this, 15), 0, Util.getDp(this, 15), 0);
        alert.show();
        // Focus goes to the field before the keyboard is toggled, so the keyboard opens for it.
        input.requestFocus();
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }
}
