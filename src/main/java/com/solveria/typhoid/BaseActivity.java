package com.solveria.typhoid;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

/**
 * Base of every screen. The first one created in a process starts the app (AppState.init), so
 * a launch from a notification or after the process was killed finds everything in place.
 * onCreate sets no content and touches no window feature: HomeActivity requests one before it.
 */
public class BaseActivity extends FragmentActivity {
    private static final String TAG = Util.getLogTag(BaseActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Before super.onCreate, which may restore fragments that already use AppState.
        if (!AppState.INSTANCE.isInited()) {
            AppState.INSTANCE.init(getApplicationContext());
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppState.INSTANCE.onActivityResumed();
    }

    @Override
    protected void onPause() {
        AppState.INSTANCE.onActivityPaused();
        super.onPause();
    }

    public void setHomeAsUp(boolean homeAsUp) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        }
    }

    /**
     * Callable from any thread.
     */
    public void toast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public float getSp(int sp) {
        return Util.getSp(this, sp);
    }

    /**
     * Signs in with a Google token (callable from any thread), then completes the login the way
     * a password login does: the user is stored, the session is loaded and finishedLogin runs.
     */
    public void googleSignIn(final Pickleback.GoogleSignInRequest.Builder req) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PicklebackClient.INSTANCE.GoogleSignIn(req.build(), new Rpc.Callback<Pickleback.LoginResponse>() {
                    @Override
                    public void done(Status status, Pickleback.LoginResponse response) {
                        if (!status.ok()) {
                            OKLog.w(TAG, "google sign-in failed: " + status);
                            toast("Google sign-in failed, please try again.");
                            return;
                        }
                        AppState.INSTANCE.setLoggedInUser(response.getUser(), new Rpc.StatusCallback() {
                            @Override
                            public void done(Status status) {
                                if (status.ok()) {
                                    if (AppState.INSTANCE.getActiveUser() != null) {
                                        AppState.INSTANCE.onSessionLoaded();
                                    }
                                    finishedLogin();
                                } else {
                                    toast("Login failed, please try again.");
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * After a successful login: on to the main screen, as the only activity of the task.
     */
    protected void finishedLogin() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
