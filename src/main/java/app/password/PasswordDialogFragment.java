/*
 * Shows a bottom sheet that cannot be dragged and opens fully expanded, for one of three password
 * flows chosen by the fragment tag: asking for the stored password, setting a new one, or changing
 * it. onCreateView reads every setting from the arguments bundle, and results leave only through
 * the static callback, which each finishing path calls and then clears before removing the
 * fragment. Entered passwords match the stored value either as an MD5 hex string or through
 * AuthSdkFacade's bcrypt check, and accepted new passwords are returned bcrypt-hashed. Wrong
 * attempts continue from the "wrong_pass_count" argument, and reaching five ends the flow through
 * onLockout. In ask mode a biometric prompt can also finish the flow.
 */
package app.password;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import app.security.AuthSdkFacade;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import iam.mobile.sdk.android.R;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

/**
 * Instance fields hold view references and settings copied from the arguments. The callback is
 * static, so every instance shares it, and a newly shown instance replaces the one an older
 * instance would report to.
 */
@SuppressWarnings("unused,WeakerAccess")
public class PasswordDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener
{
	/**
	 * In ask mode this is the only input. In change mode it holds the current password, and in add
	 * mode it holds the new password.
	 */
	private TextInputEditText firstInput;
	/**
	 * In add mode this is the repeated new password. In change mode it is the new password, with
	 * thirdInput holding its repetition.
	 */
	private TextInputEditText secondInput;
	private TextInputEditText thirdInput;
	private Button cancelButton;
	private Button continueButton;
	private Button forgotButton;
	private Executor executor;
	private BiometricPrompt biometricPrompt;
	private BiometricPrompt.PromptInfo promptInfo;
	/**
	 * Bound only for the ask and change layouts; the add flow never reaches the code that writes
	 * to it.
	 */
	private TextView remainingTriesView;
	private int minimumLength;
	/**
	 * Starts from the "wrong_pass_count" argument and rises by one per failed check; lockout fires
	 * when it reaches 5.
	 */
	private int wrongAttempts;
	private boolean regexCheck;
	private String mismatchError;
	private String tooShortError;
	private String incorrectError;
	/**
	 * Either a 32-character MD5 hex string or a bcrypt hash; both forms are accepted when
	 * comparing. An empty value closes the ask and change flows at creation with error -2.
	 */
	private String storedPassword;
	/**
	 * Keeps the set-password intro alert to one showing per instance, even though onStart runs
	 * again after each return to the foreground.
	 */
	private boolean introShown = false;
	private boolean biometricPromptShown = false; // ensures the biometric prompt is shown automatically at most once
	private boolean restoredFromState = false; // true when fragment is recreated by FragmentManager state restore

	public static String ASK_PASSWORD_TAG = "FRAGMENT_TAG_ASK_PASSWORD";
	public static String ADD_PASSWORD_TAG = "FRAGMENT_TAG_ADD_PASSWORD";
	public static String CHANGE_PASSWORD_TAG = "FRAGMENT_TAG_CHANGE_PASSWORD";
	/**
	 * Cleared after every terminal outcome, so later events such as a biometric success or a
	 * switch toggle find it null and report nothing.
	 */
	public static PasswordCallback callback;

	/**
	 * Removes the fragment with a transaction rather than dismiss(). Exceptions are swallowed, for
	 * example when the fragment is no longer attached or committing after state save throws
	 * IllegalStateException.
	 */
	private void dismissDialog()
	{
		try
		{
			hideKeyboard(getView());
			getParentFragmentManager().beginTransaction().remove(this).commit();
		}
		catch (Exception ignore) {}
	}

	/**
	 * A null view or a missing activity throws inside the try and is ignored, so calling this from
	 * onPause or dismissDialog cannot crash.
	 */
	private void hideKeyboard(View view)
	{
		try
		{
			InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		catch (Exception ignored) {}
	}

	/**
	 * Succeeds only when both strings are non-empty and the input's MD5 hex equals the stored
	 * value or bcrypt verification passes. Any other case, including an empty input, counts as a
	 * wrong attempt. Example: with wrong_pass_count 2, a miss makes 3 and shows 2 remaining. The
	 * next miss makes 4 and uses the singular string with 1 remaining, and the fifth miss locks
	 * out.
	 */
	private void checkPassword(String pass)
	{
		if (storedPassword != null && pass != null && storedPassword.length() > 0 && pass.length() > 0 &&
			(storedPassword.equals(hashMd5(pass)) || AuthSdkFacade.bcryptVerify(pass, storedPassword))) {
			// success
			if (PasswordDialogFragment.callback != null) PasswordDialogFragment.callback.onSuccess(true);
			// Cleared before the fragment is removed, so no second outcome can be delivered from
			// this instance.
			PasswordDialogFragment.callback = null;
			dismissDialog();
		} else {
			// wrong attempt
			wrongAttempts++;
			// Reports the new running total, which already includes any count carried in from the
			// arguments.
			if (PasswordDialogFragment.callback != null) PasswordDialogFragment.callback.onWrongAttempt(wrongAttempts);
			// check remaining attempts
			if (wrongAttempts >= 5) {
				// blocked
				if (PasswordDialogFragment.callback != null) PasswordDialogFragment.callback.onLockout(getActivity());
				PasswordDialogFragment.callback = null;
				dismissDialog();
			} else {
				// change texts
				remainingTriesView.setVisibility(View.VISIBLE);
				// Example: wrongAttempts 4 gives 5 - 4 = 1 and picks the singular text; values 1
				// to 3 pick the plural text with 4 to 2 remaining.
				if (wrongAttempts == 4) remainingTriesView.setText(String.format(getString(R.string.wrong_pass_singular), String.valueOf(5 - wrongAttempts)));
				else if (wrongAttempts >= 1) remainingTriesView.setText(String.format(getString(R.string.wrong_pass), String.valueOf(5 - wrongAttempts)));

				// The alert's OK button does nothing, so the bottom sheet stays open for another
				// try.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(this.incorrectError).setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id) {}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	/**
	 * Checks run in a fixed order: match, then minimumLength, then the complexity pattern when
	 * regexCheck is on, and only the first failure is shown. Example: with minimumLength 6,
	 * "abc12" typed twice passes the match check and stops at the length check. Success hands a
	 * bcrypt hash to onResult with code 0.
	 */
	private void validateNewPassword(String one, String two)
	{
		if (!one.equals(two)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(mismatchError).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id) {}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else if (one.length() < minimumLength) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(tooShortError).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id) {}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			if (regexCheck && !isComplexPassword(one)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getString(R.string.password_doesnt_match_regex)).setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id) {}
				});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				// The hash is taken from the first input; the match check above has already made
				// it equal to the second.
				if (PasswordDialogFragment.callback != null) PasswordDialogFragment.callback.onResult(true, AuthSdkFacade.bcryptHash(one), 0);
				PasswordDialogFragment.callback = null;
				dismissDialog();
			}
		}
	}

	/**
	 * Validates the new password before verifying the current one, so a mismatched, short or
	 * simple new password shows its message without using up an attempt. The attempt counting and
	 * lockout then follow the same path as checkPassword.
	 */
	private void validateChangePassword(String current, String one, String two)
	{
		if (!one.equals(two)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(mismatchError).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id) {}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else if (one.length() < minimumLength) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(tooShortError).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id) {}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			if (regexCheck && !isComplexPassword(one)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getString(R.string.password_doesnt_match_regex)).setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id) {}
				});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				// Uses the same acceptance rule as checkPassword, MD5 hex equality or bcrypt
				// verification, on the current-password field.
				if (storedPassword != null && current != null && storedPassword.length() > 0 && current.length() > 0 &&
					(storedPassword.equals(hashMd5(current)) || AuthSdkFacade.bcryptVerify(current, storedPassword))) {
					if (PasswordDialogFragment.callback != null) PasswordDialogFragment.callback.onResult(true, AuthSdkFacade.bcryptHash(one), 0);
					PasswordDialogFragment.callback = null;
					dismissDialog();
				} else {
					// wrong attempt
					wrongAttempts++;
					if (PasswordDialogFragment.callback != null) PasswordDialogFragment.callback.onWrongAttempt(wrongAttempts);
					// check remaining attempts
					if (wrongAttempts >= 5) {
						// blocked
						if (PasswordDialogFragment.callback != null) PasswordDialogFragment.callback.onLockout(getActivity());
						PasswordDialogFragment.callback = null;
						dismissDialog();
					} else {
						// change texts
						remainingTriesView.setVisibility(View.VISIBLE);
						// Same remaining-tries text as in ask mode: 4 wrong attempts give the
						// singular form with 1 left.
						if (wrongAttempts == 4) remainingTriesView.setText(String.format(getString(R.string.wrong_pass_singular), String.valueOf(5 - wrongAttempts)));
						else if (wrongAttempts >= 1) remainingTriesView.setText(String.format(getString(R.string.wrong_pass), String.valueOf(5 - wrongAttempts)));

						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(this.incorrectError).setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id) {}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
			}
		}
	}

	/**
	 * Counts only strong-class biometrics that are enrolled and ready. Anything else returns
	 * false, which hides the biometric switch or button and stops the automatic prompt.
	 */
	private boolean canUseBiometrics()
	{
		BiometricManager biometricManager = BiometricManager.from(getActivity());
		return biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
	}

	private boolean isComplexPassword(String string)
	{
		// Requires at least one digit, one lowercase and one uppercase letter, and one of the
		// listed symbols, with no whitespace and a total of 4 to 60 characters. This applies on
		// top of minimumLength, so both limits must hold.
		String regex = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[@!/?&,.;:+\\-(_)\\[\\]#\"$%])(?=\\S+$).{4,60}$";
		Pattern pattern = Pattern.compile(regex);
		// Null or empty input is rejected before matching.
		if (string == null || string.length() == 0) return false;
		return pattern.matcher(string).matches();
	}

	/**
	 * Makes the dialog non-cancelable, so back presses and outside taps do not close it. Leaving
	 * the flow goes through the cancel button, which reports error -1.
	 */
	public static PasswordDialogFragment newInstance()
	{
		PasswordDialogFragment fragment = new PasswordDialogFragment();
		fragment.setCancelable(false);
		return fragment;
	}

	/**
	 * Masks each digest byte to 0..255 and left-pads its hex to two digits, so the 16-byte digest
	 * always becomes 32 lowercase characters. Example: byte -1 becomes "ff" and byte 10 becomes
	 * "a", then "0a". If MD5 is unavailable the result is empty, which never equals the non-empty
	 * stored value.
	 */
	private String hashMd5(String string)
	{
		StringBuilder hexString = new StringBuilder();
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset, so the same text must encode
			// identically for the hashes to match.
			md.update(string.getBytes());
			byte[] hash = md.digest();
			for (byte b : hash)
			{
				String hex = Integer.toHexString(0xff & b);
				while (hex.length() < 2) hex = "0" + hex;
				hexString.append(hex);
			}
		}
		catch (NoSuchAlgorithmException e)
		{
			Log.e("md5", "md5-error", e);
		}
		return hexString.toString();
	}

	/**
	 * Builds a fresh prompt on every call, bound to the main-thread executor so the callbacks can
	 * touch the UI. Errors and failed matches only call super, which leaves the password sheet
	 * open for typing.
	 */
	private void showBiometricPrompt()
	{
		if (getContext() == null && getActivity() == null) return;
		executor = ContextCompat.getMainExecutor(getContext());
		biometricPrompt = new BiometricPrompt(getActivity(), executor, new BiometricPrompt.AuthenticationCallback()
		{
			@Override
			public void onAuthenticationError(int errorCode, @NonNull CharSequence errString)
			{
				super.onAuthenticationError(errorCode, errString);
			}

			@Override
			public void onAuthenticationFailed()
			{
				super.onAuthenticationFailed();
			}

			@Override
			public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result)
			{
				super.onAuthenticationSucceeded(result);
				// only biometric authentication counts as success
				if (PasswordDialogFragment.callback != null && (result == null || result.getAuthenticationType() == BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC))
				{
					PasswordDialogFragment.callback.onSuccess(true);
					PasswordDialogFragment.callback = null;
					dismissDialog();
				}
			}
		});
		// A negative button text is required by BiometricPrompt when device credentials are not
		// allowed. Turning confirmation off lets passive biometrics finish without an extra tap.
		promptInfo = new BiometricPrompt.PromptInfo.Builder().setTitle(getString(R.string.biometric_auth_dialog_title)).setDescription(getString(R.string.biometric_auth_dialog_description)).setNegativeButtonText(getString(R.string.biometric_auth_dialog_cancel_button)).setConfirmationRequired(false)
			.build();
		biometricPrompt.authenticate(promptInfo);
	}

	/**
	 * Reports error -4 with no password and closes; it is reachable only from the ask layout's
	 * forgot button.
	 */
	private void handleForgotPassword() {
		if (PasswordDialogFragment.callback != null) PasswordDialogFragment.callback.onResult(false, null, -4);
		PasswordDialogFragment.callback = null;
		dismissDialog();
	}

	@Override public void onAttach(Context context)
	{
		super.onAttach(context);
	}

	/**
	 * Dispatches first on the clicked view's tag string and then on the fragment tag. The cancel
	 * tag is handled the same in every mode, reporting -1. Other button tags act only in the modes
	 * that define them.
	 */
	@Override public void onClick(View view)
	{
		if (view.getTag().equals("cancel_button"))
		{
			if (PasswordDialogFragment.callback != null) PasswordDialogFragment.callback.onResult(false, null, -1);
			PasswordDialogFragment.callback = null;
			dismissDialog();
		}
		else
		{
			if (getTag().equals(ADD_PASSWORD_TAG))
			{
				if (view.getTag().equals("continue_button"))
				{
					validateNewPassword(firstInput.getText().toString(), secondInput.getText().toString());
				}
			}
			else if (getTag().equals(CHANGE_PASSWORD_TAG))
			{
				if (view.getTag().equals("continue_button"))
				{
					validateChangePassword(firstInput.getText().toString(), secondInput.getText().toString(), thirdInput.getText().toString());
				}
			}
			else if (getTag().equals(ASK_PASSWORD_TAG))
			{
				if (view.getTag().equals("continue_button"))
				{
					checkPassword(firstInput.getText().toString());
				}
				else if (view.getTag().equals("forgot_button"))
				{
					handleForgotPassword();
				}
				else if (view.getTag().equals("bio_auth_button"))
				{
					if (canUseBiometrics()) showBiometricPrompt();
				}
			}
		}
	}

	/**
	 * On show, dragging is disabled and the sheet is expanded, so it cannot be swiped away or open
	 * half-collapsed.
	 */
	@NonNull @Override public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialogInterface)
			{
				BottomSheetDialog d = (BottomSheetDialog)dialogInterface;
				d.getBehavior().setDraggable(false);
				d.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
			}
		});
		return dialog;
	}

	/**
	 * Resize mode lets the keyboard shrink the window instead of covering the inputs and buttons.
	 * Both arguments and a callback are required; without either, the flow ends with
	 * onSuccess(false).
	 */
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		View rootView = null;
		Bundle extras = getArguments();
		PasswordCallback callbackInternal = PasswordDialogFragment.callback;
		if (extras != null && callbackInternal != null)
		{
			// A non-null saved state means the system recreated the fragment. onStart then skips
			// the intro and the automatic biometric prompt.
			if (savedInstanceState != null) restoredFromState = true;
			// These defaults apply when a key is absent: length 6, no pattern check, localized
			// error texts and zero prior wrong attempts.
			minimumLength = extras.getInt("minimum_password_length", 6);
			regexCheck = extras.getBoolean("regex_password_check", false);
			mismatchError = extras.getString("error_mismatch", getString(R.string.password_error_mismatch));
			tooShortError = extras.getString("error_too_short", getString(R.string.password_error_too_short));
			incorrectError = extras.getString("error_incorrect", getString(R.string.password_error_incorrect));
			// Carries an attempt count across separate showings, so lockout can arrive after fewer
			// than five misses in this dialog.
			wrongAttempts = extras.getInt("wrong_pass_count", 0);
			if (getTag().equals(ADD_PASSWORD_TAG))
			{
				rootView = inflater.inflate(R.layout.fragment_set_password, container, false);
				firstInput = rootView.findViewById(R.id.fragment_set_password_input_one);
				secondInput = rootView.findViewById(R.id.fragment_set_password_input_two);

				if (extras.getString("length_hint") != null)
				{
					TextView messageTextview = rootView.findViewById(R.id.fragment_set_password_message);
					messageTextview.setText(extras.getString("length_hint"));
				}

				if (extras.getString("remember_hint") != null)
				{
					TextView rememberHint = rootView.findViewById(R.id.fragment_set_password_remember_hint);
					rememberHint.setText(extras.getString("remember_hint"));
				}

				if (extras.getString("password_hint") != null)
				{
					TextInputLayout passwordTextLayoutOneHint = rootView.findViewById(R.id.fragment_set_password_input_one_layout);
					passwordTextLayoutOneHint.setHint(extras.getString("password_hint"));

					TextInputLayout passwordTextLayoutTwoHint = rootView.findViewById(R.id.fragment_set_password_input_two_layout);
					passwordTextLayoutTwoHint.setHint(extras.getString("password_hint") + " " + getString(R.string.password_set_repeat_hint));
				}

				boolean numericPassword = extras.getBoolean("use_only_numeric_password", false);
				if (numericPassword)
				{
					firstInput.setInputType(InputType.TYPE_CLASS_NUMBER);
					firstInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
					secondInput.setInputType(InputType.TYPE_CLASS_NUMBER);
					secondInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}

				// The switch appears only with strong biometrics available and when the
				// "hide_biometrich_switch_button_active" argument is not true. It starts checked
				// unless "biometric_auth_active" is false, and each toggle goes straight to the
				// callback.
				if (canUseBiometrics() && !extras.getBoolean("hide_biometrich_switch_button_active", false))
				{
					SwitchCompat biometricSwitch = rootView.findViewById(R.id.fragment_password_biometric_switch);
					biometricSwitch.setChecked(extras.getBoolean("biometric_auth_active", true));
					biometricSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
					{
						@Override
						public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
						{
							if (PasswordDialogFragment.callback != null) PasswordDialogFragment.callback.onBiometricToggled(isChecked);
						}
					});
				}
				else
				{
					LinearLayout bioButtonLayout = rootView.findViewById(R.id.fragment_password_biometric_toggle_layout);
					bioButtonLayout.setVisibility(View.GONE);
				}
			}
			else if (getTag().equals(CHANGE_PASSWORD_TAG))
			{
				rootView = inflater.inflate(R.layout.fragment_change_password, container, false);
				firstInput = rootView.findViewById(R.id.fragment_change_password_input);
				secondInput = rootView.findViewById(R.id.fragment_change_password_input_one);
				thirdInput = rootView.findViewById(R.id.fragment_change_password_input_two);
				remainingTriesView = rootView.findViewById(R.id.fragment_change_password_remaining_tries_hint);
				if (wrongAttempts == 0)
				{
					remainingTriesView.setVisibility(View.GONE);
				}
				else
				{
					if (wrongAttempts == 4) remainingTriesView.setText(String.format(getString(R.string.wrong_pass_singular), String.valueOf(5 - wrongAttempts)));
					else if (wrongAttempts >= 1) remainingTriesView.setText(String.format(getString(R.string.wrong_pass), String.valueOf(5 - wrongAttempts)));
				}
				// Without a stored password there is nothing to verify against, so the change flow
				// reports -2 and closes before wiring any button.
				storedPassword = extras.getString("secure_pass", "");
				if (storedPassword.length() == 0)
				{
					if (PasswordDialogFragment.callback != null) PasswordDialogFragment.callback.onResult(false, null, -2);
					PasswordDialogFragment.callback = null;
					dismissDialog();
					return super.onCreateView(inflater, container, savedInstanceState);
				}

				if (extras.getString("length_hint") != null)
				{
					TextView messageTextview = rootView.findViewById(R.id.fragment_change_password_message);
					messageTextview.setText(extras.getString("length_hint"));
				}

				if (extras.getString("password_hint") != null)
				{
					TextInputLayout passwordTextLayout = rootView.findViewById(R.id.fragment_change_password_input_layout);
					passwordTextLayout.setHint(extras.getString("password_hint"));
				}

				if (extras.getString("new_password_hint") != null)
				{
					TextInputLayout passwordTextLayoutOne = rootView.findViewById(R.id.fragment_change_password_input_one_layout);
					passwordTextLayoutOne.setHint(extras.getString("new_password_hint"));

					TextInputLayout passwordTextLayoutTwo = rootView.findViewById(R.id.fragment_change_password_input_two_layout);
					passwordTextLayoutTwo.setHint(extras.getString("new_password_hint") + " " + getString(R.string.password_set_repeat_hint));
				}

				boolean numericPassword = extras.getBoolean("use_only_numeric_password", false);
				if (numericPassword)
				{
					firstInput.setInputType(InputType.TYPE_CLASS_NUMBER);
					firstInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
					secondInput.setInputType(InputType.TYPE_CLASS_NUMBER);
					secondInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
					thirdInput.setInputType(InputType.TYPE_CLASS_NUMBER);
					thirdInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}

				// Same switch rule as in add mode: shown only for strong biometrics and when not
				// hidden by the argument.
				if (canUseBiometrics() && !extras.getBoolean("hide_biometrich_switch_button_active", false))
				{
					SwitchCompat biometricSwitch = rootView.findViewById(R.id.fragment_password_biometric_switch);
					biometricSwitch.setChecked(extras.getBoolean("biometric_auth_active", true));
					biometricSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
					{
						@Override
						public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
						{
							if (PasswordDialogFragment.callback != null) PasswordDialogFragment.callback.onBiometricToggled(isChecked);
						}
					});
				}
				else
				{
					LinearLayout bioButtonLayout = rootView.findViewById(R.id.fragment_password_biometric_toggle_layout);
					bioButtonLayout.setVisibility(View.GONE);
				}
			}
			else if (getTag().equals(ASK_PASSWORD_TAG))
			{
				rootView = inflater.inflate(R.layout.fragment_ask_password, container, false);
				firstInput = rootView.findViewById(R.id.fragment_ask_password_input);
				remainingTriesView = rootView.findViewById(R.id.fragment_ask_password_remaining_tries);
				if (wrongAttempts == 0)
				{
					remainingTriesView.setVisibility(View.GONE);
				}
				else
				{
					if (wrongAttempts == 4) remainingTriesView.setText(String.format(getString(R.string.wrong_pass_singular), String.valueOf(5 - wrongAttempts)));
					else if (wrongAttempts >= 1) remainingTriesView.setText(String.format(getString(R.string.wrong_pass), String.valueOf(5 - wrongAttempts)));
				}
				// Same rule as change mode: an empty or absent stored password reports -2 and
				// closes.
				storedPassword = extras.getString("secure_pass", "");
				if (storedPassword.length() == 0)
				{
					if (PasswordDialogFragment.callback != null) PasswordDialogFragment.callback.onResult(false, null, -2);
					PasswordDialogFragment.callback = null;
					dismissDialog();
					return super.onCreateView(inflater, container, savedInstanceState);
				}

				if (extras.getString("length_hint") != null)
				{
					TextView messageTextview = rootView.findViewById(R.id.fragment_ask_password_message);
					messageTextview.setText(extras.getString("length_hint"));
				}

				if (extras.getString("password_hint") != null)
				{
					TextInputLayout passwordTextLayout = rootView.findViewById(R.id.fragment_ask_password_input_layout);
					passwordTextLayout.setHint(extras.getString("password_hint"));
				}

				boolean numericPassword = extras.getBoolean("use_only_numeric_password", false);
				if (numericPassword)
				{
					firstInput.setInputType(InputType.TYPE_CLASS_NUMBER);
					firstInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}

				forgotButton = rootView.findViewById(R.id.fragment_ask_password_forgot_button);
				// A label of exactly one character hides the forgot button. Any other label
				// replaces the button's text, and no label keeps the layout's default; in both of
				// those cases the click is wired.
				if (extras.getString("forgot_password_button") != null && extras.getString("forgot_password_button").length() == 1)
				{
					forgotButton.setVisibility(View.GONE);
				} else {
					if (extras.getString("forgot_password_button") != null) forgotButton.setText(extras.getString("forgot_password_button"));
					forgotButton.setOnClickListener(this);
				}

				ImageButton biometricButton = rootView.findViewById(R.id.bio_auth_button);
				// The button shows only when strong biometrics are available and
				// "biometric_auth_active" is not false, matching the condition for the automatic
				// prompt in onStart.
				if (canUseBiometrics() && getArguments().getBoolean("biometric_auth_active",true))
				{
					biometricButton.setOnClickListener(this);
				} else {
					biometricButton.setVisibility(View.GONE);
				}
			}
			else
			{
				// An unknown tag closes the fragment with no callback call.
				dismissDialog();
				return super.onCreateView(inflater, container, savedInstanceState);
			}
			// The title and both buttons are found by the same ids in whichever layout was
			// inflated, so they are wired once for all three modes.
			if (extras.getString("title") != null)
			{
				TextView titleView = rootView.findViewById(R.id.fragment_password_title);
				titleView.setText(extras.getString("title"));
			}
			continueButton = rootView.findViewById(R.id.fragment_password_continue_button);
			if (extras.getString("continue_button") != null) continueButton.setText(extras.getString("continue_button"));
			continueButton.setOnClickListener(this);

			cancelButton = rootView.findViewById(R.id.fragment_password_cancel_button);
			if (extras.getString("cancel_button") != null) cancelButton.setText(extras.getString("cancel_button"));
			cancelButton.setOnClickListener(this);
		}
		else
		{
			// Reports onSuccess(false) only when a callback exists; missing arguments alone still
			// close the fragment.
			if (callbackInternal != null) callbackInternal.onSuccess(false);
			PasswordDialogFragment.callback = null;
			dismissDialog();
			return super.onCreateView(inflater, container, savedInstanceState);
		}
		return rootView;
	}

	@Override public void onDetach()
	{
		super.onDetach();
	}

	@Override public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
	}

	@Override public void onPause()
	{
		super.onPause();
		// Hiding the keyboard here keeps it from lingering over the activity while the fragment is
		// paused.
		hideKeyboard(getView());
	}

	@Override public void onResume()
	{
		super.onResume();
	}

	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	/**
	 * Runs on every start, so the two flags keep the intro and the automatic biometric prompt to
	 * one attempt each per instance.
	 */
	@Override public void onStart()
	{
		super.onStart();
		if (getTag().equals(ADD_PASSWORD_TAG))
		{
			// The intro needs the argument set, must not have shown yet, and is skipped after a
			// state-restore recreation.
			if (getArguments().getBoolean("show_set_password_intro", false) && !introShown && !restoredFromState)
			{
				introShown = true;
				new AlertDialog.Builder(getActivity())
					.setTitle(R.string.password_set_intro_title)
					.setMessage(R.string.password_set_intro_message)
					.setCancelable(false).setPositiveButton(R.string.password_set_intro_button_ok, null).show();
			}
		} else if (getTag().equals(ASK_PASSWORD_TAG)) {
			if (!biometricPromptShown) {
				// The flag is set before the availability check, so a start without usable
				// biometrics never retries the automatic prompt later.
				biometricPromptShown = true;
				if (canUseBiometrics() && getArguments().getBoolean("biometric_auth_active", true) && !restoredFromState) {
					// show the biometric prompt after a short delay
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
					{
						@Override
						public void run() {
							try {
								showBiometricPrompt();
							} catch (Exception ignored) {}
						}
					}, 200);
				}
			}
		}
	}

	/**
	 * Serializable. onSuccess(true) reports a verified password or biometric, and onSuccess(false)
	 * reports missing arguments. onResult carries error 0 with a new bcrypt hash, -1 for cancel,
	 * -2 for an empty stored password and -4 for forgot.
	 */
	public interface PasswordCallback extends Serializable
	{
		void onWrongAttempt(int wrongAttemptNumber);
		void onLockout(Activity mainActivity);
		void onBiometricToggled(boolean biometricState);
		void onResult(boolean result, String encodedPass, int error);
		void onSuccess(boolean setupResult);
	}
}
