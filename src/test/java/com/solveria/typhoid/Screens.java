package com.solveria.typhoid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * For tests that drive the app's screens against the local API stub (stubs.StubServers). Each test
 * class runs in a JVM of its own (surefire reuseForks=false): the app's state lives on from one of
 * its tests to the next.
 */
final class Screens {
    private Screens() {
    }

    /** Runs the main looper until done holds; the stub's replies reach it from AQuery's threads. */
    static void await(String what, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Waits until the app starts the given screen, and returns the intent that starts it. */
    static Intent awaitStarted(final Class<? extends Activity> screen) throws InterruptedException {
        final Intent[] started = new Intent[1];
        await(screen.getSimpleName(), new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                Intent i;
                while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                    if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                        started[0] = i;
                        return true;
                    }
                }
                return false;
            }
        });
        return started[0];
    }

    /** Answers the pick the screen started last with a new photo file, and returns the pick. */
    static Intent pickPhoto(Activity screen) throws IOException {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream os = new FileOutputStream(photo)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        return pick;
    }

    /**
     * Logs in on LoginActivity and returns the MainActivity it leads to. A user still active (an
     * earlier test's, whose screens stay) is signed out first, so the channel is the new user's;
     * before that the room is left, as its screen does when it goes (else its presence pings,
     * sent without a session, could sign the new user out).
     */
    static MainActivity logIn(String login, String password) throws InterruptedException {
        if (AppState.INSTANCE.getActiveUser() != null) {
            RoomManager.INSTANCE.setPresence(null, false, 0, null);
            shadowOf(Looper.getMainLooper()).idle();
            AppState.INSTANCE.logout();
        }
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) screen.findViewById(R.id.loginInput)).setText(login);
        ((TextView) screen.findViewById(R.id.passwordInput)).setText(password);
        screen.findViewById(R.id.loginButton).performClick();
        return Robolectric.buildActivity(MainActivity.class, awaitStarted(MainActivity.class)).setup().get();
    }
}
