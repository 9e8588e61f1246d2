package com.solveria.typhoid.utils;

import android.content.Context;
import android.util.Patterns;

import com.solveria.typhoid.R;
import com.solveria.typhoid.Util;

import java.util.regex.Pattern;

/**
 * Provides validation utilities on form fields.
 */
public class Validator {

	/**
	 * Lengths are String.length(), which counts UTF-16 units, so a character outside the Basic
	 * Multilingual Plane counts as two.
	 */
	private static int USERNAME_MIN_LENGTH = 4;
	private static int USERNAME_MAX_LENGTH = 30;
	private static int PASSWORD_MIN_LENGTH = 4;
	private static int PASSWORD_MAX_LENGTH = 50;
	private static int NAME_MAX_LENGTH = 20;
	private static String USERNAME_SOLVERIA_CHECK = "solveria";

	// Alphanumeric with underscores only
	private static String ALPHA_NUMERIC_UNDERSCORE_VALIDATOR = "^[a-zA-Z0-9_]+$";
	private static Pattern alphaNumberUScorePattern = Pattern.compile(ALPHA_NUMERIC_UNDERSCORE_VALIDATOR);
	
	// Country ISO Code - Area Code - Phone Number
	private static String PHONE_NUMBER_VALIDATION = "[A-Z]+[-:][0-9]+[-:][0-9]+";
	/**
	 * Accepts values like "US-415-5551234" or "US:415:5551234". The two separators may be mixed,
	 * and the first part must be uppercase Latin letters.
	 */
	private static Pattern phoneNumberValidationPattern = Pattern.compile(PHONE_NUMBER_VALIDATION);

	public Validator() {}

	/**
	 * Validates field and returns error message. If no error message then it validates.
	 * 
	 * @param context
	 * @param username
	 * @return
	 */
	public static String validateUsername(Context context, String username) {
		// Checks run in order and the first failure's message is returned; null means every check
		// passed. For example, "ab" fails the 4-character minimum before any character rule is
		// tried.
		if (Util.isNullOrEmpty(username)) {
			return String.format(context.getResources().getString(R.string.create_account_validation_empty),
					context.getResources().getString(R.string.create_account_username));
		} else {
			if (username.length() < USERNAME_MIN_LENGTH) {
				return String.format(context.getResources().getString(R.string.create_account_validation_min),
						context.getResources().getString(R.string.create_account_username), USERNAME_MIN_LENGTH);
			}
			if (username.length() > USERNAME_MAX_LENGTH) {
				return String.format(context.getResources().getString(R.string.create_account_validation_max),
						context.getResources().getString(R.string.create_account_username), USERNAME_MAX_LENGTH);
			}
			// Matched case-insensitively anywhere in the name, so "MySolveRia1" is rejected.
			if (username.toLowerCase().contains(USERNAME_SOLVERIA_CHECK)) {
				return context.getResources().getString(R.string.create_account_username_okh_validation);
			}
			// Character.isLetter also accepts non-ASCII letters, which the pattern below then
			// rejects. This message therefore appears only for a leading digit, underscore or
			// symbol.
			if (!Character.isLetter(username.charAt(0))) {
				return String.format(context.getResources().getString(R.string.create_account_validation_non_num_start),
						context.getResources().getString(R.string.create_account_username));
			}
			// Used with matches(), so every character of the username must be a letter, digit or
			// underscore.
			if (!alphaNumberUScorePattern.matcher(username).matches()) {
				return String.format(
						context.getResources().getString(R.string.create_account_validation_only_valid_char),
						context.getResources().getString(R.string.create_account_username));
			}
		}
		return null;
	}

	/**
	 * Validates field and returns error message. If no error message then it validates.
	 * 
	 * @param context
	 * @param firstName
	 * @return
	 */
	public static String validateFirstName(Context context, String firstName) {
		// Only emptiness and the 20-character maximum are checked; any characters are accepted.
		if(Util.isNullOrEmpty(firstName)) {
			return String.format(context.getResources().getString(R.string.create_account_validation_empty),context.getResources().getString(R.string.create_account_first_name));
		} else {
			if(firstName.length() > NAME_MAX_LENGTH) {
				return String.format(context.getResources().getString(R.string.create_account_validation_max),
						context.getResources().getString(R.string.create_account_first_name), 
						NAME_MAX_LENGTH);
				
			}
		}
		return null;
	}

	/**
	 * Validates field and returns error message. If no error message then it validates.
	 * 
	 * @param context
	 * @param lastName
	 * @return
	 */
	public static String validateLastName(Context context, String lastName) {
		if(Util.isNullOrEmpty(lastName)) {
			return String.format(context.getResources().getString(R.string.create_account_validation_empty),context.getResources().getString(R.string.create_account_last_name));
		} else {
			if(lastName.length() > NAME_MAX_LENGTH) {
				return String.format(context.getResources().getString(R.string.create_account_validation_max),
						context.getResources().getString(R.string.create_account_last_name), 
						NAME_MAX_LENGTH);
				
			}
		}
		return null;
	}

	/**
	 * Validates field and returns error message. If no error message then it validates.
	 * 
	 * @param context
	 * @param password
	 * @return
	 */
	public static String validatePassword(Context context, String password) {
		// There are no character rules, only the length bounds of 4 to 50.
		if(Util.isNullOrEmpty(password)) {
			return String.format(context.getResources().getString(R.string.create_account_validation_empty),context.getResources().getString(R.string.create_account_password));
		} else {
			if(password.length() < PASSWORD_MIN_LENGTH) {
				return String.format(context.getResources().getString(R.string.create_account_validation_min),
						context.getResources().getString(R.string.create_account_password),
						PASSWORD_MIN_LENGTH);
				
			}
			if(password.length() > PASSWORD_MAX_LENGTH) {
				return String.format(context.getResources().getString(R.string.create_account_validation_max),
						context.getResources().getString(R.string.create_account_password),
						PASSWORD_MAX_LENGTH);
				
			}
		}
		return null;
	}

	/**
	 * Validates field and returns error message. If no error message then it validates.
	 * 
	 * @param context
	 * @param email
	 * @return
	 */
	public static String validateEmail(Context context, String email) {
		if(Util.isNullOrEmpty(email)) {
			return String.format(context.getResources().getString(R.string.create_account_validation_empty),context.getResources().getString(R.string.create_account_email));
		} else {
			// Uses the platform's Patterns.EMAIL_ADDRESS against the whole string.
			if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
				return String.format(context.getResources().getString(R.string.create_account_validation_invalid),context.getResources().getString(R.string.create_account_email));
			}
		}
		return null;
	}
	
	/**
	 * Validates field and returns error message. If no error message then it validates.
	 * 
	 * @param context
	 * @param phone
	 * @return
	 */
	public static String validatePhoneNumber(Context context, String phone) {
		if(Util.isNullOrEmpty(phone)) {
			return String.format(context.getResources().getString(R.string.create_account_validation_empty),context.getResources().getString(R.string.phone_number));
		} else {
			if(!phoneNumberValidationPattern.matcher(phone).matches()) {
				return String.format(context.getResources().getString(R.string.create_account_validation_invalid),context.getResources().getString(R.string.phone_number));
			}
		}
		return null;
	}
}
