/*
 * Lets the signed-in user edit their own account. onCreateView fills the name, bio, username,
 * avatar and privacy switches from AppState's active user, lists the emails and phones, and wires
 * up the buttons. The save button and each switch flip send an UpdateProfileRequest. Its answer,
 * through ProfileUpdateCallback, copies the fields that request carried into the active user,
 * saves the user and fires PROFILE_UPDATED. Adding a phone runs from the add-phone dialog into
 * addPhone, which builds a "country:callingCode:national" number, validates it and reserves it
 * with the server. The country picker, the phone dialog and addPhone all share mCountryCode and
 * callingCode, which onCreateView seeds before any dialog can open.
 */
package com.solveria.typhoid.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.solveria.typhoid.AppState;
import com.solveria.typhoid.Constants;
import com.solveria.typhoid.HomeActivity;
import com.solveria.typhoid.MainActivity;
import com.solveria.typhoid.NotificationCenter;
import com.solveria.typhoid.PBError;
import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.PicklebackClient;
import com.solveria.typhoid.R;
import com.solveria.typhoid.Rpc;
import com.solveria.typhoid.Status;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.fragment.CountryPickerFragment;
import com.solveria.typhoid.model.User;
import com.solveria.typhoid.utils.Validator;
import com.solveria.typhoid.views.UserAvatarView;

import java.util.List;
import java.util.Locale;

/**
 * The signed-in user's account: name, photo and description, username, emails and phone numbers
 * (add a phone, verify), connected networks and privacy switches.
 */
public class AccountSettingsFragment extends Fragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, CountryPickerFragment.CountryPickerListener,
        VerifyClickListener.OnVerifiedListener {
    private static final String TAG = Util.getLogTag(AccountSettingsFragment.class);

    /** Calling code of the phone being added ("44"), and its ISO country ("GB"). */
    String callingCode;
    /**
     * Starts as US. onCreateView replaces it, and changeCountry replaces it again when the user
     * picks a country. It is the first part of every number addPhone builds, as in
     * "GB:44:7700900123".
     */
    private String mCountryCode = "US";
    /**
     * Package-visible so the add-phone listener can read it. When a number is refused, addPhone
     * moves it to mRefusedPhoneDialog and nulls it, and takes it back on the next try.
     */
    AlertDialog phoneDialog;
    /** The open dialog while a refused number keeps it on screen. */
    private AlertDialog mRefusedPhoneDialog;

    /**
     * Kept so that callbacks arriving after onCreateView can look up rows and fields.
     */
    private View mView;
    /**
     * Built with this fragment, so a Facebook login started through it reports back to
     * onActivityResult.
     */
    private SocialConnector mSocialConnector;

    public static AccountSettingsFragment newInstance() {
        return new AccountSettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_account_settings, container, false);
        mSocialConnector = new SocialConnector(this);

        // The default country comes from the SIM, then the network, then the device locale.
        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // Each source is tried only when the one before it is null or empty; a SIM value of "gb",
        // for example, becomes "GB".
        if (!Util.isNullOrEmpty(tm.getSimCountryIso())) {
            mCountryCode = tm.getSimCountryIso().toUpperCase();
        } else if (!Util.isNullOrEmpty(tm.getNetworkCountryIso())) {
            mCountryCode = tm.getNetworkCountryIso().toUpperCase();
        } else if (!Util.isNullOrEmpty(Locale.getDefault().getCountry())) {
            mCountryCode = Locale.getDefault().getCountry().toUpperCase();
        }
        // A country missing from the phone-code table falls back to US, so the lookup below uses a
        // key the table holds.
        if (!Util.countryPhoneCodes.containsKey(mCountryCode)) {
            mCountryCode = "US";
        }
        // For "GB" this is "44"; the add-phone dialog shows it as "+44".
        callingCode = Util.countryPhoneCodes.get(mCountryCode);

        // Every field starts from AppState's active user. The switch listeners are attached only
        // after setChecked, so filling in the switches does not send an update.
        User me = AppState.INSTANCE.getActiveUser();
        ((EditText) mView.findViewById(R.id.firstNameInput)).setText(me.getFirstName());
        ((EditText) mView.findViewById(R.id.lastNameInput)).setText(me.getLastName());
        ((EditText) mView.findViewById(R.id.userDescription)).setText(me.getBio());
        ((ProfileItemView) mView.findViewById(R.id.editUsername)).setText(Util.prefixAt(me.getUsername()));
        ((UserAvatarView) mView.findViewById(R.id.userAvatarImage)).setUserId(me.getId(), true);
        ((UserAvatarView) mView.findViewById(R.id.userAvatarImage)).setEditable(this);
        ((CompoundButton) mView.findViewById(R.id.enablePrivateProfileSwitch)).setChecked(me.getData().getPrivateProfile());
        ((CompoundButton) mView.findViewById(R.id.shareOnlineStatusSwitch)).setChecked(me.getData().getShareOnlineStatus());
        ((CompoundButton) mView.findViewById(R.id.enablePrivateProfileSwitch)).setOnCheckedChangeListener(this);
        ((CompoundButton) mView.findViewById(R.id.shareOnlineStatusSwitch)).setOnCheckedChangeListener(this);
        // Needs mView to be set, because it looks up the holders inside it.
        updateEmailsAndPhones();

        mView.findViewById(R.id.saveButton).setOnClickListener(this);
        // The host activity is cast to MainActivity here and in onClick, so this fragment expects
        // to run inside one.
        mView.findViewById(R.id.add_phone).setOnClickListener(new AddPhoneClickListener(this, (MainActivity) getActivity()));
        mView.findViewById(R.id.connectFacebook).setOnClickListener(this);
        mView.findViewById(R.id.connectTwitter).setOnClickListener(this);
        mView.findViewById(R.id.connectInstagram).setOnClickListener(this);
        mView.findViewById(R.id.sign_out).setOnClickListener(this);
        // Shows the Facebook state as it is now; the registration below, keyed by this, keeps the
        // row current until onDestroyView unregisters it.
        updateFacebookRow();
        NotificationCenter.register(Constants.FACEBOOK_CONNECT_UPDATE, this, new FacebookConnectCallback());
        return mView;
    }

    @Override
    public void onDestroyView() {
        // Removes what onCreateView registered under this, so FacebookConnectCallback no longer
        // redraws a row of a destroyed view.
        NotificationCenter.unregister(this);
        super.onDestroyView();
    }

    /** Facebook was connected (SocialConnector saved the id): the row says so. */
    class FacebookConnectCallback implements NotificationCenter.Callback {
        @Override
        public void receive(Object arg1, Object arg2) {
            updateFacebookRow();
        }
    }

    private void updateFacebookRow() {
        // The user counts as connected when the Facebook id is non-empty; the row then reads the
        // Facebook label, a middle dot (U+00B7) and the connected label.
        boolean connected = !Util.isNullOrEmpty(AppState.INSTANCE.getActiveUser().getFbId());
        ((TextView) mView.findViewById(R.id.connectFacebook)).setText(getString(R.string.facebook)
                + (connected ? " \u00b7 " + getString(R.string.connected) : ""));
    }

    /**
     * One row per email and phone number; rows still to verify open the verification on a tap.
     */
    private void updateEmailsAndPhones() {
        User me = AppState.INSTANCE.getActiveUser();
        LinearLayout emails = (LinearLayout) mView.findViewById(R.id.email_address_holder);
        // Each holder is emptied before it is refilled, so calling this again after a phone is
        // added or verified rebuilds the rows instead of appending to them. Verified rows come
        // before unverified ones.
        emails.removeAllViews();
        addRows(emails, R.string.email, me.getVerifiedEmails(), true, false);
        addRows(emails, R.string.email, me.getUnVerifiedEmails(), false, false);
        LinearLayout phones = (LinearLayout) mView.findViewById(R.id.phone_number_holder);
        phones.removeAllViews();
        addRows(phones, R.string.phone_number, me.getVerifiedPhoneNumbers(), true, true);
        addRows(phones, R.string.phone_number, me.getUnverifiedPhoneNumbers(), false, true);
    }

    /**
     * Adds one ProfileItemView per value and nothing for an empty list. The verify listener gets
     * the raw stored value, not the readable text shown on the row.
     */
    private void addRows(LinearLayout holder, int title, List<String> values, boolean verified, boolean isPhone) {
        for (String value : values) {
            ProfileItemView row = new ProfileItemView(getActivity());
            row.titleView.setText(title);
            row.setText(isPhone ? readablePhone(value) : value);
            row.verifiedIcon.setVisibility(verified ? View.VISIBLE : View.GONE);
            if (!verified) {
                row.setOnClickListener(new VerifyClickListener(value, isPhone, this));
            }
            holder.addView(row);
        }
    }

    /** "GB:44:7700900123" reads as "+44 7700900123". */
    private static String readablePhone(String phone) {
        // A value that does not split into exactly three parts is shown as stored;
        // "US:1:555:0100", for example, has four parts.
        String[] parts = phone.split(":");
        return parts.length == 3 ? "+" + parts[1] + " " + parts[2] : phone;
    }

    @Override
    public void onClick(View v) {
        // The save button has no branch of its own: any click not matched below saves the profile.
        MainActivity activity = (MainActivity) getActivity();
        if (v.getId() == R.id.connectFacebook) {
            mSocialConnector.connectFacebook(activity);
        } else if (v.getId() == R.id.connectTwitter) {
            mSocialConnector.connectTwitter(activity);
        } else if (v.getId() == R.id.connectInstagram) {
            mSocialConnector.connectInstagram(activity);
        } else if (v.getId() == R.id.sign_out) {
            // Logs out before starting HomeActivity. NEW_TASK with CLEAR_TASK empties the back
            // stack, so Back cannot return to the signed-in screens. The extra tells HomeActivity
            // that it is opening after a logout.
            AppState.INSTANCE.logout();
            Intent intent = new Intent(activity, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra(Constants.EXTRA_RESET_FOR_LOGOUT, true);
            startActivity(intent);
        } else {
            saveProfile();
        }
    }

    private void saveProfile() {
        EditText firstName = (EditText) mView.findViewById(R.id.firstNameInput);
        EditText lastName = (EditText) mView.findViewById(R.id.lastNameInput);
        // The first name is checked first. On an error it is marked on that field and nothing is
        // sent; the last name is checked only once the first name passes. The bio is not
        // validated.
        String err = Validator.validateFirstName(getActivity(), firstName.getText().toString());
        if (err != null) {
            firstName.setError(err);
            return;
        }
        err = Validator.validateLastName(getActivity(), lastName.getText().toString());
        if (err != null) {
            lastName.setError(err);
            return;
        }
        // Carries only the first name, last name and bio; with the privacy fields unset,
        // profileUpdated leaves those fields alone.
        updateProfile(Pickleback.UpdateProfileRequest.newBuilder()
                .setFirstName(firstName.getText().toString())
                .setLastName(lastName.getText().toString())
                .setBio(((EditText) mView.findViewById(R.id.userDescription)).getText().toString())
                .build());
    }

    /** A privacy switch was flipped. */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each flip sends a request with a single field set. Any switch other than the
        // private-profile one is taken as the online-status switch.
        Pickleback.UpdateProfileRequest.Builder req = Pickleback.UpdateProfileRequest.newBuilder();
        if (buttonView.getId() == R.id.enablePrivateProfileSwitch) {
            req.setPrivateProfile(isChecked);
        } else {
            req.setShareOnlineStatus(isChecked);
        }
        updateProfile(req.build());
    }

    private void updateProfile(Pickleback.UpdateProfileRequest req) {
        // Each call gets its own callback that holds its request, so two quick flips are each
        // applied with the field they sent.
        PicklebackClient.INSTANCE.UpdateProfile(req, new ProfileUpdateCallback(req));
    }

    /** Applies UpdateProfile's answer with the request it answers, as two may be on their way. */
    private class ProfileUpdateCallback implements Rpc.Callback<Pickleback.EmptyResponse> {
        private final Pickleback.UpdateProfileRequest mRequest;

        ProfileUpdateCallback(Pickleback.UpdateProfileRequest request) {
            mRequest = request;
        }

        @Override
        public void done(Status status, Pickleback.EmptyResponse response) {
            profileUpdated(status, mRequest);
        }
    }

    /** UpdateProfile answered: the fields req carried become the user's. */
    private void profileUpdated(Status status, Pickleback.UpdateProfileRequest req) {
        // On failure nothing local changes; the user only sees the toast.
        if (!status.ok()) {
            Util.shortToast("Sorry, unable to save your profile now. Please try again later.");
            return;
        }
        User me = AppState.INSTANCE.getActiveUser();
        me.updateProfile(req.getFirstName(), req.getLastName(), null);
        // The has-checks make a request apply only the fields it carried; a switch request, for
        // example, leaves the bio as it was.
        if (req.hasBio()) {
            me.updateBio(req.getBio());
        }
        // Starts from the saved, merged data, so only the privacy fields set in req overwrite it
        // and the other fields keep their stored values.
        Pickleback.User.Builder data = savedUserData();
        if (req.hasPrivateProfile()) {
            data.setPrivateProfile(req.getPrivateProfile());
        }
        if (req.hasShareOnlineStatus()) {
            data.setShareOnlineStatus(req.getShareOnlineStatus());
        }
        me.updateData(data.build());
        // The user is saved to disk first, and then PROFILE_UPDATED is fired for other listeners.
        AppState.INSTANCE.saveActiveUserToDisk();
        NotificationCenter.fire(Constants.PROFILE_UPDATED);
        // Only requests from the save button set a first name, so the toast appears for a save and
        // a switch flip stays silent.
        if (req.hasFirstName()) {
            Util.shortToast(AppState.INSTANCE.context.getString(R.string.profile_saved));
        }
    }

    /**
     * The user's data with its local lists merged in (saving merges them), to build a changed
     * copy from.
     */
    private static Pickleback.User.Builder savedUserData() {
        // Saving first merges the user's local lists into the data, and the builder is then copied
        // from that merged data.
        AppState.INSTANCE.saveActiveUserToDisk();
        return AppState.INSTANCE.getActiveUser().getData().toBuilder();
    }

    /**
     * From the phone dialog: the number is "+" calling code and what was typed. A number the
     * validator refuses gets the error on the field and the dialog stays open; a good one is
     * reserved with the server and listed as not yet verified.
     */
    void addPhone(EditText phoneEditText, String phone) {
        // After a refusal the dialog is kept in mRefusedPhoneDialog. Restoring it here lets the
        // listener dismiss the dialog once a corrected number passes.
        if (phoneDialog == null) {
            phoneDialog = mRefusedPhoneDialog;
        }
        // Cuts "+" and the calling code off the front, then strips spaces, parentheses, hyphens
        // and dots. With callingCode "44", "+44 (7700) 900-123" becomes "7700900123", giving
        // "GB:44:7700900123". The text must start with "+" and the calling code, or the wrong
        // characters are cut.
        String national = phone.substring(callingCode.length() + 1).replaceAll("[\\s()\\-.]", "");
        final String requestPhone = mCountryCode + ":" + callingCode + ":" + national;
        // The validator checks the full stored form, country and calling code included.
        String err = Validator.validatePhoneNumber(getActivity(), requestPhone);
        if (err != null) {
            phoneEditText.setError(err);
            // AddPhoneClickListener dismisses only a phoneDialog it finds.
            mRefusedPhoneDialog = phoneDialog;
            phoneDialog = null;
            return;
        }
        // No SMS is sent at this step; the number is listed as unverified, and tapping its row
        // starts the verification.
        Pickleback.ReservePhoneRequest req = Pickleback.ReservePhoneRequest.newBuilder()
                .setPhoneNumber(requestPhone)
                .setSendSMS(false)
                .build();
        PicklebackClient.INSTANCE.ReservePhone(req, new PhoneReservedCallback(requestPhone));
    }

    /** Named rather than anonymous, as this class's helpers are top-level classes. */
    private class PhoneReservedCallback implements Rpc.Callback<Pickleback.EmptyResponse> {
        private final String mPhone;

        PhoneReservedCallback(String phone) {
            mPhone = phone;
        }

        @Override
        public void done(Status status, Pickleback.EmptyResponse response) {
            // BAD_REQUEST is shown as "number taken" and any other failure as a general error. In
            // both cases nothing is stored.
            if (!status.ok()) {
                Util.shortToast(AppState.INSTANCE.context.getString(status.code == PBError.ErrorCode.BAD_REQUEST
                        ? R.string.ph_verification_num_taken : R.string.ph_verification_error));
                return;
            }
            // Appends the number to the unverified list of the merged data, stores it and saves
            // it. The rows are redrawn only while the fragment is still attached to an activity.
            AppState.INSTANCE.getActiveUser().updateData(savedUserData().addUnverifiedPhoneNumbers(mPhone).build());
            AppState.INSTANCE.saveActiveUserToDisk();
            if (getActivity() != null) {
                updateEmailsAndPhones();
            }
        }
    }

    @Override
    public void changeCountry(CountryPickerFragment.Country c) {
        // Both parts change together, so the next addPhone builds its number with the picked
        // country.
        mCountryCode = c.countryCode;
        callingCode = c.callingCode;
        // The label is updated on the dialog that is open, or on the one kept after a refused
        // number. It shows the code with a plus, for example "+44".
        AlertDialog dialog = phoneDialog != null ? phoneDialog : mRefusedPhoneDialog;
        if (dialog != null && dialog.isShowing()) {
            ((TextView) dialog.findViewById(R.id.country_code)).setText("+" + callingCode);
        }
    }

    /** A phone number now verified moves to the verified list; for an email the code was sent. */
    @Override
    public void onVerified(String value, boolean phone) {
        // For an email only a toast is shown; the lists stay as they are.
        if (!phone) {
            Util.shortToast(AppState.INSTANCE.context.getString(R.string.verification_email_sent));
            return;
        }
        // Rebuilds the unverified list without value, dropping every copy of it, and then appends
        // value to the verified list. Unverified [A, B] with value A, for example, ends as
        // unverified [B] with A added to the verified list.
        Pickleback.User.Builder data = savedUserData();
        List<String> unverified = data.getUnverifiedPhoneNumbersList();
        data.clearUnverifiedPhoneNumbers();
        for (String p : unverified) {
            if (!p.equals(value)) {
                data.addUnverifiedPhoneNumbers(p);
            }
        }
        data.addVerifiedPhoneNumbers(value);
        AppState.INSTANCE.getActiveUser().updateData(data.build());
        AppState.INSTANCE.saveActiveUserToDisk();
        // The answer can arrive after the fragment has left its activity; the data is still saved,
        // but the rows are not redrawn.
        if (getActivity() != null) {
            updateEmailsAndPhones();
        }
    }

    @Override
    public void onFail(String value, boolean phone) {
        // value is the stored form, so the message reads like "GB:44:7700900123".
        Util.shortToast("Sorry, unable to verify " + value + " now. Please try again later.");
    }

    /**
     * Facebook's login screen reports back here (SocialConnector opens it for this fragment), and
     * the camera or gallery with my new photo, which is uploaded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UserAvatarView avatar = (UserAvatarView) mView.findViewById(R.id.userAvatarImage);
        // Only RESULT_OK results reach the avatar. A taken photo and a gallery pick go through
        // separate calls, and the gallery pick passes its content URI.
        if (resultCode == Activity.RESULT_OK && requestCode == Constants.INTENT_ID_TAKE_PHOTO) {
            avatar.onPhotoTaken(true);
        } else if (resultCode == Activity.RESULT_OK && requestCode == Constants.INTENT_ID_CAMERA_ROLL) {
            avatar.onCameraRollSelected(data.getData(), true);
        }
        // Every result, whatever its request code, is also handed to the active Facebook session,
        // when there is one.
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
        }
    }
}
