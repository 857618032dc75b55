/*
 * Collects a new password twice and sends it, together with the phone, country code, uid and token
 * passed in, to the server through CreatePasswordAsyncTask. The Update button stays disabled until
 * both fields hold at least six characters, and a mismatch clears both fields without sending
 * anything. After a successful response, the recovery flow ends through onLoginCompleted, while
 * the registration flow passes the response's profile values to the listener's onUpdateProfile. A
 * nonzero response code only shows its message.
 */
package com.ralravel.zalo.zalosdk.oauth.register;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ralravel.zalo.zalosdk.common.Utils;
import com.ralravel.zalo.zalosdk.core.log.Log;

public class ZaloWebCreatePasswordFragment extends ZaloWebLoginBaseFragment
		implements View.OnClickListener {

	private static final String TITLE = "Tạo mật khẩu";
	private String phoneNumber;
	private String countryCode;
	private String token;
	private long uid;
	private boolean isForgotPassword;

	//Wedget
	private EditText acc_password;
	private EditText acc_password_confirm;
	private View update;

	//listener

	public interface ZaloWebCreatePasswordFragmentListener extends ZaloWebLoginBaseFragmentListener {
		/**
		 * Called only after a successful password creation in the registration flow; zaloName
		 * receives the response's socialId and profilePrivacy its zprotect value.
		 */
		void onUpdateProfile(final String phone,
							 final String countryCode,
							 final long uid,
							 final String oauthCode,
							 final String displayName,
							 final String gender,
							 final String birth,
							 final int profilePrivacy,
							 final String zaloName, final String token);
	}

	/**
	 * Assigned in onAttach from the base listener when it implements this interface, and cleared
	 * in onDetach; while it is null, password results are ignored once the loading indicator
	 * closes.
	 */
	protected ZaloWebCreatePasswordFragmentListener listener;

	public static ZaloWebCreatePasswordFragment newInstance(final String phone, final String countryCode, final long uid, final String token, final boolean isForgotPassword){
		final ZaloWebCreatePasswordFragment fragment = new ZaloWebCreatePasswordFragment();
		final Bundle args = new Bundle();
		args.putString("phoneNumber", phone);
		args.putString("countryCode", countryCode);
		args.putLong("uid", uid);
		args.putString("token", token);
		args.putBoolean("isForgotPassword", isForgotPassword);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Arguments are read here rather than in onCreate, so they are reloaded each time the view is
	 * rebuilt; a missing recovery flag defaults to false.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final int idLayout = Utils.getResourceId(getContext(), "zalosdk_fragment_zalo_web_create_password", "layout");
		final Bundle args = getArguments();
		this.phoneNumber = args.getString("phoneNumber");
		this.countryCode = args.getString("countryCode");
		this.uid = args.getLong("uid");
		this.token = args.getString("token");
		this.isForgotPassword = args.getBoolean("isForgotPassword", false);
		final View view = inflater.inflate(idLayout, container, false);

		final int idPass = Utils.getResourceId(getContext(), "acc_password", "id");
		this.acc_password = (EditText) view.findViewById(idPass);
		this.acc_password.requestFocus();
		final int idPass2 = Utils.getResourceId(getContext(), "acc_password_confirm", "id");
		this.acc_password_confirm = (EditText) view.findViewById(idPass2);
		final int idbtn = Utils.getResourceId(getContext(), "update", "id");
		this.update = view.findViewById(idbtn);
		this.update.setOnClickListener(this);
		setTouchHide(view,"parent0");

		this.acc_password.addTextChangedListener(new MyTextWatcher());
		this.acc_password_confirm.addTextChangedListener(new MyTextWatcher());
		// Sets the initial disabled state, since the watchers only react to later edits.
		checkButtonEnabled();
		return view;
	}

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
		try{
			this.listener = (ZaloWebCreatePasswordFragmentListener) super.listener;
		}catch (final ClassCastException e) {
			Log.e(context.getClass().getSimpleName()+" must implement "+ ZaloWebCreatePasswordFragmentListener.class.getSimpleName());
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.listener = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitle(TITLE);
		hideBackButton();
	}

	private void updatePassword(){
		final String passwd = acc_password.getText().toString();
		final String confirmPasswd = acc_password_confirm.getText().toString();
		// The comparison is exact and untrimmed, so "abc123" and "abc123 " count as different;
		// clearing both fields also disables the button again through the watchers.
		if (!passwd.equals(confirmPasswd)) {
			acc_password.setText("");
			acc_password_confirm.setText("");
			showMessageDialog("Tạo mật khẩu", "Xác nhận mật khẩu mới không khớp. Vui lòng thử lại.");
		}else {
			final CreatePasswordAsyncTask.Request params = new CreatePasswordAsyncTask.Request();
			params.phone = this.phoneNumber;
			params.countryCode = this.countryCode;
			params.passwd = passwd;
			params.token = this.token;
			params.uid = this.uid;
			final CreatePasswordAsyncTask.Callback callback = new CreatePasswordAsyncTask.Callback() {
				@Override
				public void onCompleted(final CreatePasswordAsyncTask.Response response) {

					hideLoading();
					if (ZaloWebCreatePasswordFragment.this.listener != null) {

						if (response.code != 0) {
							showMessageDialog("THÔNG BÁO", response.message);
						}  else if (ZaloWebCreatePasswordFragment.this.isForgotPassword) {
							// The built-in demo number gets made-up responses, so, as when it skips
							// the profile step, its forgot-password flow ends with code -1 and empty values.
							if ("0999666666".equalsIgnoreCase(ZaloWebCreatePasswordFragment.this.phoneNumber)) {
								onLoginCompleted(-1, 0L, "", 0, "", false);
							} else {
								// For other numbers, the response's uid, oauthCode, zprotect and
								// displayName are passed on; the final false argument is the same
								// in both branches.
								onLoginCompleted(0, response.uid, response.oauthCode, response.zprotect, response.displayName, false);
							}
						} else {
							// The token passed on is the one this fragment was created with, not
							// one from the response.
							ZaloWebCreatePasswordFragment.this.listener.onUpdateProfile(phoneNumber,
																						countryCode,
																						response.uid,
																						response.oauthCode,
																						response.displayName,
																						response.gender,
																						response.dob,
																						response.zprotect,
																						response.socialId,
																						token);
						}
					}
				}
			};
			showLoading();
			final CreatePasswordAsyncTask task = new CreatePasswordAsyncTask(getContext(), callback);
			task.execute(params);
		}
	}

	@Override
	public void onClick(View v) {
		// An identity check is enough, since update is the only view that registers this listener.
		if(update == v){
			Utils.hideSoftKeyboard(getActivity());
			updatePassword();
		}
	}

	private  void checkButtonEnabled(){
		// Both fields need six characters or more: "12345" with "123456" disables the button. Two
		// six-character entries enable it even when they differ, and updatePassword then catches
		// the mismatch.
		if(acc_password.getText().toString().length() < 6 || acc_password_confirm.getText().toString().length() < 6){
			update.setEnabled(false);
			update.getBackground().setAlpha(51);
		}else{
			update.setEnabled(true);
			update.getBackground().setAlpha(255);
		}
	}


	/**
	 * One instance is attached to each field, and either one rechecks both lengths, so typing in
	 * one field can enable the button once the other is already long enough.
	 */
	private class MyTextWatcher implements TextWatcher{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				checkButtonEnabled();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};

}
