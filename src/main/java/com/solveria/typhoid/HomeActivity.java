/*
 * Landing screen for signed-out users, offering login, Facebook signup or phone-number signup.
 * Both signup buttons clear any earlier signup state through resetSignupState before opening
 * CreateAccountActivity, telling it the chosen method with the "fbSignup" extra. The action bar is
 * hidden on every resume and has no home-as-up arrow.
 */
package com.solveria.typhoid;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

public class HomeActivity extends BaseLoginActivity {
    private static final String TAG = Util.getLogTag(HomeActivity.class);
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView add content,
        // otherwise Android throws.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY); 
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.registerWithFacebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// Clears leftover signup data so a new account flow doesn't pick up a previous
            	// attempt.
            	resetSignupState();                
                Intent i = new Intent(HomeActivity.this, CreateAccountActivity.class);
                i.putExtra("fbSignup", true);
                startActivity(i);
            }
        });

        findViewById(R.id.registerWithPhoneNumber).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	resetSignupState();
                Intent i = new Intent(HomeActivity.this, CreateAccountActivity.class);
                i.putExtra("fbSignup", false);
                startActivity(i);
            }
        });
    }	

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Done in onStart so the up arrow stays off each time the screen becomes visible again.
        setHomeAsUp(false);
    }

	/**
	 * When the stored signup request already has a phone number, jumps to code verification and
	 * finishes this screen so back does not return here.
	 */
	private void redirectIfSignupInProgress() {
		if (mSignupRequest != null && mSignupRequest.hasPhoneNumber()) {
			Intent intent = new Intent(this, VerificationCodeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}
	
	@Override
    protected void onResume() {
        // Hidden before super.onResume, on each resume, so the overlay action bar stays out of
        // view whenever the screen is shown.
        getActionBar().hide();
 
        super.onResume();
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 switch (item.getItemId()) {
         // The home button acts like the back key.
         case android.R.id.home: {
             onBackPressed();
             return true;
         }
     }
     return super.onOptionsItemSelected(item);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_home, menu);
        return true;
    }

}
