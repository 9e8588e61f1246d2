/*
 * Walks the phone sign-up flow against the stub, building each activity from the intent the screen
 * before it started. The first test checks that the form refuses an empty first name and attaches
 * a picked photo. It then goes through number, SMS code and onboarding to MainActivity, and waits
 * for the photo to reach the upload stub. The second test uses a locale with no country and checks
 * that the number is accepted and that an SMS code is held for it under a US key. Both tests write
 * a fixed ANDROID_ID into secure settings first.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.widget.TextView;

import com.solveria.typhoid.views.UserAvatarView;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServers;

/**
 * Sign-up with a phone number: the form (an empty field is refused) with a photo, the number, the SMS
 * code, onboarding, then MainActivity; the photo becomes the new user's avatar.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    @Test
    public void phoneSignUpLandsOnMain() throws Exception {
        StubServers.start();
        // The same fixed ANDROID_ID is written before any screen is built in both tests.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.registerWithPhoneNumber).performClick();

        CreateAccountActivity form = Robolectric.buildActivity(CreateAccountActivity.class,
                Screens.awaitStarted(CreateAccountActivity.class)).setup().get();
        // The first name is deliberately left empty so that the first Next is refused.
        TextView firstName = (TextView) form.findViewById(R.id.firstName);
        ((TextView) form.findViewById(R.id.lastName)).setText("Lee");
        ((TextView) form.findViewById(R.id.username)).setText("annlee");
        ((TextView) form.findViewById(R.id.password)).setText("secret1");
        ((TextView) form.findViewById(R.id.email)).setText("ann@example.com");
        form.findViewById(R.id.next).performClick();
        assertNotNull(firstName.getError());
        // awaitStarted has already consumed the form's own intent, so a null peek means Next
        // started nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // Tapping the avatar raises a chooser. Existing Photo leads to the pick that pickPhoto
        // answers.
        form.findViewById(R.id.avatarImage).performClick();
        RoomTests.choose("Existing Photo");
        Screens.pickPhoto(form);
        final UserAvatarView avatar = (UserAvatarView) form.findViewById(R.id.avatarImage);
        // The picked image is awaited rather than asserted, because it reaches the avatar view
        // only after the looper runs.
        Screens.await("the picked photo", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return avatar.getRawImage() != null;
            }
        });
        // With the first name filled in, the second Next is expected to pass.
        firstName.setText("Ann");
        form.findViewById(R.id.next).performClick();
        PhoneVerificationActivity phone = Robolectric.buildActivity(PhoneVerificationActivity.class,
                Screens.awaitStarted(PhoneVerificationActivity.class)).setup().get();
        ((TextView) phone.findViewById(R.id.phoneNumber)).setText("5551234567");
        phone.findViewById(R.id.verifyPhoneNumber).performClick();

        // The code is read from the stub for this number. No button is pressed after it is typed,
        // so entering the code alone must lead on to onboarding.
        VerificationCodeActivity code = Robolectric.buildActivity(VerificationCodeActivity.class,
                Screens.awaitStarted(VerificationCodeActivity.class)).setup().get();
        ((TextView) code.findViewById(R.id.verificationCode))
                .setText(StubServers.pickleback.smsCode("US:1:5551234567"));

        OnBoardingActivity onboarding = Robolectric.buildActivity(OnBoardingActivity.class,
                Screens.awaitStarted(OnBoardingActivity.class)).setup().get();
        // By the time onboarding shows, the new account is the active user.
        assertEquals("annlee", AppState.INSTANCE.getActiveUser().getUsername());
        // Going back from onboarding is expected to start MainActivity.
        onboarding.onBackPressed();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                Screens.awaitStarted(MainActivity.class)).setup().get();
        assertFalse(main.isFinishing());
        // The upload is polled because it finishes after MainActivity is up. Its key is avatars/
        // followed by the new user's id.
        Screens.await("the sign-up photo on the server", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return StubServers.uploads.get("bubonic", "avatars/" + AppState.INSTANCE.getMyId()) != null;
            }
        });
    }

    /** A device with no SIM or network country and a locale without one takes the default +1. */
    @Test
    public void phoneNumberWithoutACountryGoesOutAsUs() throws Exception {
        StubServers.start();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // The default locale is saved and restored in finally, because the app's state and this
        // JVM outlive each test of the class.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("en"));
        try {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            home.findViewById(R.id.registerWithPhoneNumber).performClick();
            // This screen is built directly, without the intent that the home tap started.
            PhoneVerificationActivity phone = Robolectric.buildActivity(PhoneVerificationActivity.class).setup().get();
            TextView number = (TextView) phone.findViewById(R.id.phoneNumber);
            number.setText("5559876543");
            phone.findViewById(R.id.verifyPhoneNumber).performClick();
            // No error on the field means the number was accepted without a country.
            assertNull(number.getError());
            Screens.awaitStarted(VerificationCodeActivity.class);
            // A code held under the US key shows that the number went out with the default prefix.
            assertNotNull(StubServers.pickleback.smsCode("US:1:5559876543"));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
