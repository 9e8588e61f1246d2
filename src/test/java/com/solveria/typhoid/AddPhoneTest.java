/*
 * Robolectric test of adding a phone number in settings. GB is picked in the country picker, and
 * an invalid number is refused inside the dialog. A valid number then appears as unverified, and
 * the code the stub server recorded verifies it. Each step waits for its UI or AppState result
 * before going on.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solveria.typhoid.adapters.NavigationAdapter;
import com.solveria.typhoid.fragment.CountryPickerFragment;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServers;

/**
 * Settings add a phone number: the country comes from the picker, a bad number is refused on the
 * spot, a good one is listed unverified and verified with the code the server texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AddPhoneTest {
    @Test
    public void phoneFromCountryPickerIsAddedAndVerified() throws Exception {
        StubServers.start();
        StubServers.pickleback.addUser("annlee", "secret1", "Ann", "Lee", null);
        final MainActivity main = Screens.logIn("annlee", "secret1");
        ((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(null, NavigationAdapter.SETTINGS, 0);
        Screens.await("settings", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return main.findViewById(R.id.add_phone) != null;
            }
        });
        // The settings fragment is captured here because the country picker is shown in its child
        // fragment manager under the tag "dialog".
        final Fragment settings = ContactCardTest.top(main);

        main.findViewById(R.id.add_phone).performClick();
        // The latest shown AlertDialog at this point is the add-phone dialog.
        final AlertDialog phoneDialog = ShadowAlertDialog.getLatestAlertDialog();
        phoneDialog.findViewById(R.id.country_code).performClick();
        Screens.await("the country picker", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // The wait needs both the fragment and its view, since the view exists only after
                // the fragment has been added and created.
                return settings.getChildFragmentManager().findFragmentByTag("dialog") != null
                        && settings.getChildFragmentManager().findFragmentByTag("dialog").getView() != null;
            }
        });
        // The picker's root view is the country list itself.
        ListView countries = (ListView) settings.getChildFragmentManager().findFragmentByTag("dialog").getView();
        // Clicks every row whose country code is GB; the loop does not stop at the first match.
        for (int i = 0; i < countries.getAdapter().getCount(); i++) {
            if (((CountryPickerFragment.Country) countries.getAdapter().getItem(i)).countryCode.equals("GB")) {
                countries.performItemClick(null, i, 0);
            }
        }
        // Choosing GB sets the code field to "+44".
        assertEquals("+44", ((TextView) phoneDialog.findViewById(R.id.country_code)).getText().toString());

        EditText number = (EditText) phoneDialog.findViewById(R.id.phone_number);
        // The '#' makes the number invalid. Submitting sets an error on the field and leaves the
        // dialog open.
        number.setText("7700#123");
        phoneDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(number.getError());
        assertTrue(phoneDialog.isShowing());

        // Spaces are accepted and dropped. With the country and dial code this gives the stored
        // form GB:44:7700900123.
        number.setText("7700 900123");
        phoneDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final String phone = "GB:44:7700900123";
        Screens.await("the unverified phone", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return AppState.INSTANCE.getActiveUser().getUnverifiedPhoneNumbers().contains(phone);
            }
        });
        assertFalse(phoneDialog.isShowing());

        ((ViewGroup) main.findViewById(R.id.phone_number_holder)).getChildAt(0).performClick();
        // Clicking the first row in phone_number_holder opens a confirm dialog, and its positive
        // button leads to the code prompt.
        final AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The prompt is detected as any latest dialog that is no longer the confirm dialog.
        Screens.await("the code prompt", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return ShadowAlertDialog.getLatestAlertDialog() != confirm;
            }
        });
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The code comes from the stub server's record for this number, and the field is found by
        // searching the prompt's view tree.
        editText(prompt.getWindow().getDecorView()).setText(StubServers.pickleback.smsCode(phone));
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Screens.await("the verified phone", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return AppState.INSTANCE.getActiveUser().getVerifiedPhoneNumbers().contains(phone);
            }
        });
        // After verification the number must move from the unverified list to the verified one.
        assertFalse(AppState.INSTANCE.getActiveUser().getUnverifiedPhoneNumbers().contains(phone));
    }

    /** The code prompt's field, which has no id. */
    private static EditText editText(View v) {
        // A depth-first search that returns the first EditText in child order. A view that is
        // neither an EditText nor a ViewGroup ends in null.
        if (v instanceof EditText) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
