/*
 * Runs the login screens as fragments in one container, under a title bar with a back button and a
 * loading view. The fragments drive the flow through listener callbacks implemented here: each
 * callback builds the next fragment, and show swaps it in, pushing it on the back stack for every
 * screen except the login page. Register and forgot password lead on through country choice, phone
 * activation, password and profile screens. onRegisterRelogin clears that stack back to a fresh
 * login page, and onLoginCompleted packs the result into extras and finishes.
 */
package com.ralravel.zalo.zalosdk.oauth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.ralravel.zalo.devicetrackingsdk.ZingAnalyticsManager;
import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.oauth.register.ZaloWebActivePhoneFragment;
import com.ralravel.zalo.zalosdk.oauth.register.ZaloWebCreatePasswordFragment;
import com.ralravel.zalo.zalosdk.oauth.register.ZaloWebLoginFragment;
import com.ralravel.zalo.zalosdk.oauth.register.ZaloWebRegisterFragment;
import com.ralravel.zalo.zalosdk.oauth.register.ZaloWebSelectCountryFragment;
import com.ralravel.zalo.zalosdk.oauth.register.ZaloWebUpdateProfileFragment;
import com.ralravel.zalo.zalosdk.resource.R;

/**
 * Hosts the login page and the register / forgot password screens; ends with the login result
 * (extras EXTRA_*) for ZaloSDK.onActivityResult.
 */
public class WebLoginActivity extends FragmentActivity implements
		ZaloWebLoginFragment.ZaloWebLoginFragmentListener,
		ZaloWebRegisterFragment.ZaloWebRegisterFragmentListener,
		ZaloWebSelectCountryFragment.ZaloWebSelectCountryFragmentListener,
		ZaloWebActivePhoneFragment.ZaloWebActivePhoneFragmentListener,
		ZaloWebCreatePasswordFragment.ZaloWebCreatePasswordFragmentListener,
		ZaloWebUpdateProfileFragment.ZaloWebUpdateProfileFragmentListener {

	/**
	 * Carries the answer from showConfirmDialog: the negative button calls onCancel and the
	 * positive one onClickOk. Dismissing the dialog any other way calls neither.
	 */
	public interface OnDialogClickListener {
		void onClickOk();

		void onCancel();
	}

	/**
	 * ZaloSDK.onActivityResult reads these extra keys back, so both sides must keep the same
	 * names.
	 */
	public static final String EXTRA_ERROR = "error";
	public static final String EXTRA_UID = "uid";
	public static final String EXTRA_CODE = "code";
	public static final String EXTRA_ZPROTECT = "zprotect";
	public static final String EXTRA_DISPLAY_NAME = "display_name";
	public static final String EXTRA_IS_REGISTER = "is_register";
	public static final String TERM_URL = "https://oauth.zaloapp.com/v2/term";
	/**
	 * Tag of the register screen, which onSelectCountry looks up to hand it the chosen country.
	 */
	private static final String TAG_REGISTER = "register";

	private TextView title;
	private View back;
	private View loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ZaloSDK keeps the application context it gets here, not this activity.
		ZaloSDK.Instance.init(getApplicationContext());
		ZingAnalyticsManager.getInstance().init(getApplicationContext());
		setContentView(R.layout.zalosdk_activity_web_login);
		title = (TextView) findViewById(R.id.zalosdk_title);
		back = findViewById(R.id.zalosdk_back);
		loading = findViewById(R.id.zalosdk_loading);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// After recreation the fragment manager restores the shown screen and its back stack, and
		// adding the login page again would replace that screen.
		if (savedInstanceState == null) {
			show(ZaloWebLoginFragment.newInstance(null), null, false);
		}
	}

	private void show(Fragment fragment, String tag, boolean addToBackStack) {
		// Hiding the loading view first keeps a spinner left by the previous screen from staying
		// over the next one.
		hideLoading();
		FragmentTransaction t = getSupportFragmentManager().beginTransaction().replace(R.id.zalosdk_container, fragment, tag);
		if (addToBackStack) {
			// The tag also serves as the name of the back stack entry.
			t.addToBackStack(tag);
		}
		t.commit();
	}

	@Override
	public void setTitle(String text) {
		title.setText(text);
	}

	@Override
	public void showBackButton() {
		back.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideBackButton() {
		// INVISIBLE, unlike the GONE used in hideLoading, keeps the button's space in the layout.
		back.setVisibility(View.INVISIBLE);
	}

	@Override
	public void showLoading() {
		loading.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideLoading() {
		loading.setVisibility(View.GONE);
	}

	@Override
	public void showMessageDialog(String title, String message) {
		// The one button has no listener and only closes the dialog.
		new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("ĐÓNG", null).show();
	}

	@Override
	public void showConfirmDialog(Activity activity, final OnDialogClickListener listener, String title, String phone, String message,
			String cancelText, String okText) {
		// Built on the given activity, with the phone above the message and a blank line between
		// them.
		new AlertDialog.Builder(activity).setTitle(title).setMessage(phone + "\n\n" + message)
				.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				})
				.setPositiveButton(okText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onClickOk();
					}
				}).show();
	}

	@Override
	public void onLoginCompleted(int error, long uid, String code, int zprotect, String displayName, boolean isRegister) {
		Log.i("WebLoginActivity", "login completed: " + error + " uid " + uid);
		Intent data = new Intent();
		data.putExtra(EXTRA_ERROR, error);
		data.putExtra(EXTRA_UID, uid);
		data.putExtra(EXTRA_CODE, code);
		data.putExtra(EXTRA_ZPROTECT, zprotect);
		data.putExtra(EXTRA_DISPLAY_NAME, displayName);
		data.putExtra(EXTRA_IS_REGISTER, isRegister);
		// The extras are sent on failure too, so the caller reads EXTRA_ERROR rather than relying
		// only on the result code.
		setResult(error == 0 ? RESULT_OK : RESULT_CANCELED, data);
		finish();
	}

	@Override
	public void onRegister() {
		// Register and forgot password share one screen: the flag picks the mode, and forgot
		// password also passes the phone number already typed.
		show(ZaloWebRegisterFragment.newInstance(false, null), TAG_REGISTER, true);
	}

	@Override
	public void onForgotPassword(String rawPhoneNumber) {
		show(ZaloWebRegisterFragment.newInstance(true, rawPhoneNumber), TAG_REGISTER, true);
	}

	@Override
	public void onClickTerm() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TERM_URL)));
	}

	@Override
	public void onClickSelectCountry() {
		show(ZaloWebSelectCountryFragment.newInstance(), null, true);
	}

	@Override
	public void onSelectCountry(String value) {
		// the country screen goes back itself; the phone screen's view is made again from its
		// arguments, where it reads "regioncode"
		Fragment register = getSupportFragmentManager().findFragmentByTag(TAG_REGISTER);
		// If no register screen is on the stack, the chosen country is dropped.
		if (register instanceof ZaloWebRegisterFragment) {
			register.getArguments().putString("regioncode", value);
			((ZaloWebRegisterFragment) register).updateCountry(value);
		}
	}

	@Override
	public void onActivePhone(String phone, String countryCode, String token, boolean forgotPwd, String message) {
		show(ZaloWebActivePhoneFragment.newInstance(phone, countryCode, token, forgotPwd, message), null, true);
	}

	@Override
	public void onRegisterRelogin(String raw) {
		// A null name with INCLUSIVE pops every back stack entry at once. The new login page is
		// not pushed, so pressing back then leaves the activity.
		getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		show(ZaloWebLoginFragment.newInstance(raw), null, false);
	}

	@Override
	public void onCreatePassword(String phone, String countryCode, long uid, String token, boolean isForgotPassword) {
		show(ZaloWebCreatePasswordFragment.newInstance(phone, countryCode, uid, token, isForgotPassword), null, true);
	}

	@Override
	public void onUpdateProfile(String phone, String countryCode, long uid, String oauthCode, String displayName, String gender,
			String birth, int profilePrivacy, String zaloName, String token) {
		show(ZaloWebUpdateProfileFragment.newInstance(phone, countryCode, uid, oauthCode, displayName, gender, birth, profilePrivacy,
				zaloName, token), null, true);
	}
}
