/*
 * Drives the activation-code step of phone registration or password recovery: it shows the phone
 * number, counts down thirty seconds before offering to resend the code, and submits the typed
 * code to the server. newInstance packs the phone, country code, token, recovery flag and an
 * optional notice into arguments that onCreate unpacks. The token field is shared state: a
 * successful resend replaces it, and the next submit sends whichever token is current. A
 * successful submit hands the returned uid and token to the listener's onCreatePassword, while a
 * nonzero response code only shows its message.
 */
package com.ralravel.zalo.zalosdk.oauth.register;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralravel.zalo.zalosdk.common.Utils;
import com.ralravel.zalo.zalosdk.core.log.Log;

public class ZaloWebActivePhoneFragment extends ZaloWebLoginBaseFragment {
	private static final String TITLE ="Nhập mã kích hoạt";
	//ten tham chieu
	private String phoneNumber;
	private String countryCode;
	private String token;
	private boolean isForgotPassword;
	private String message;

	//Wedget
	TextView phone_number,btnSendActiveAgain,currentCountDownText,btn_continue;
	EditText activeCodeEditText;

	CountDownTimer countDownTimer;
	public static final long MAX_COUNTDOWN = 30*1000;
	/**
	 * The seconds shown on screen come from this field, not from the timer's own remaining time;
	 * restartTimer resets it to 30000 before each run.
	 */
	long currentCountDown = MAX_COUNTDOWN;

	public interface ZaloWebActivePhoneFragmentListener extends ZaloWebLoginBaseFragmentListener {
		void onCreatePassword(final String phone, final String countryCode, final long uid, final String token, final boolean isForgotPassword);
	}

	/**
	 * Set in onAttach only when the base listener implements this interface, and cleared in
	 * onDetach; both async callbacks drop their result while it is null.
	 */
	ZaloWebActivePhoneFragmentListener listener;


	/**
	 * The keys written here must match those read back in onCreate; a missing key reads as null or
	 * false.
	 */
	public static ZaloWebActivePhoneFragment newInstance(final String phone, final String countryCode, final String token, final boolean isForgotPassword, final String message){
		final ZaloWebActivePhoneFragment fragment = new ZaloWebActivePhoneFragment();
		final Bundle args = new Bundle();
		args.putString("phoneNumber", phone);
		args.putString("countryCode", countryCode);
		args.putString("token", token);
		args.putBoolean("isForgotPassword", isForgotPassword);
		args.putString("message", message);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle bundle = getArguments();
		// getArguments() is assumed non-null, which holds when the fragment is built through
		// newInstance.
		phoneNumber = bundle.getString("phoneNumber");
		countryCode = bundle.getString("countryCode");
		token = bundle.getString("token");
		isForgotPassword = bundle.getBoolean("isForgotPassword");
		message = bundle.getString("message");
	}

	/**
	 * Views are looked up by resource name through Utils.getResourceId, so each name used here
	 * must exist in the app's resources.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int idLayout = Utils.getResourceId(getContext(), "zalo_web_regis_active_code", "layout");
		View view = inflater.inflate(idLayout, container, false);

		//Map Widget
		int idPhoneNumber = Utils.getResourceId(getContext(), "phone_number", "id");
		phone_number = (TextView) view.findViewById(idPhoneNumber);
		int idBtn = Utils.getResourceId(getContext(), "btn_continue", "id");
		btn_continue = (TextView) view.findViewById(idBtn);

		int idCurrentCountDownText = Utils.getResourceId(getContext(), "countresend", "id");
		currentCountDownText = (TextView) view.findViewById(idCurrentCountDownText); //Đồng hồ
		idBtn = Utils.getResourceId(getContext(), "btn_send_again", "id");
		btnSendActiveAgain = (TextView)view.findViewById(idBtn);
		idBtn = Utils.getResourceId(getContext(), "edti_activecode", "id");
		activeCodeEditText = (EditText)view.findViewById(idBtn);

		//set on create View
		btnSendActiveAgain.setVisibility(View.GONE);
		// Example: country code 84 gives text starting with "(+84) ", followed by the number as
		// formatted by Utils.
		phone_number.setText("(+" + countryCode + ") " + Utils.getFormatStringPhoneNumber(phoneNumber, countryCode));

		int idMsg = Utils.getResourceId(getContext(), "regis_send", "string");
		SpannableString content = new SpannableString(getString(idMsg));
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		btnSendActiveAgain.setText(content);

		//Event
		btn_continue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.hideSoftKeyboard(getActivity());
				// The code is trimmed before it is submitted; validate trims it again and rejects
				// an empty result.
				submitActivationCode(activeCodeEditText.getText().toString().trim(), phoneNumber, countryCode);
			}
		});
		btnSendActiveAgain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				resendActivationCode();
			}
		});
		activeCodeEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Enables Continue from four characters on, counted before trimming: "123" keeps
				// it disabled and "1234" enables it, while four spaces also enable it but are then
				// rejected by validate.
				if(s.toString().length() > 3){
					enableBtnContinue();
				}else{
					disableBtnContinue();
				}
			}
		});
		// Sets the initial state, since the watcher fires only on later edits.
		disableBtnContinue(); //disable button continue
		waitingActiveCode(); //bat dau dem nguoc thoi gian
		setTouchHide(view,"parent0");
		setTouchHide(view,"parent1");
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The notice is cleared once shown, so a later view recreation on the same instance does
		// not show it again.
		if(!TextUtils.isEmpty(message)){
			showMessageDialog("THÔNG BÁO", message);
			message = null;
		}
	}

	private void stopTimer(){
		if(countDownTimer != null){
			countDownTimer.cancel();
		}
	}
	private void timesUpWaitingActiveCode(){
		currentCountDownText.setVisibility(View.INVISIBLE);
		btnSendActiveAgain.setVisibility(View.VISIBLE);
	}

	private void waitingActiveCode(){
		currentCountDownText.setVisibility(View.VISIBLE);
		restartTimer();
	}

	/**
	 * Cancels any running timer first so two timers never decrement the shared counter at once; a
	 * resend during a countdown restarts it at 30 seconds.
	 */
	private void restartTimer(){
		stopTimer();
		currentCountDown = MAX_COUNTDOWN;
		countDownTimer = new CountDownTimer(MAX_COUNTDOWN,1000) {
			@Override
			public void onTick(long l) {
				// The counter is decremented before it is displayed, so the first tick shows 29
				// seconds.
				currentCountDown -= 1000;
				currentCountDownText.setText(getString(Utils.getResourceId(getContext(),"count_activecode","string")) + " " +String.valueOf(currentCountDown/1000)+" giây");
			}

			@Override
			public void onFinish() {
				// At the end the countdown text is hidden and the resend link appears; a
				// successful resend hides the link again.
				timesUpWaitingActiveCode();
			}
		}.start();
	}

	private void disableBtnContinue(){
		btn_continue.setEnabled(false);
		// Alpha 51 of 255 draws the background at 20% opacity to mark the button disabled;
		// enableBtnContinue restores 255.
		btn_continue.getBackground().setAlpha(51);
	}

	private void enableBtnContinue(){
		btn_continue.setEnabled(true);
		btn_continue.getBackground().setAlpha(255);
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitle(TITLE);
		showBackButton();
		Utils.hideSoftKeyboard(getActivity());
	}

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
		try{
			// This class's listener field hides the base field of the same name, so super.listener
			// reads the base one; on a failed cast the error is logged and this field stays null.
			this.listener = (ZaloWebActivePhoneFragmentListener) super.listener;
		}catch (final ClassCastException e) {
			Log.e(context.getClass().getSimpleName()+" must implement "+ ZaloWebActivePhoneFragmentListener.class.getSimpleName());
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cancelling here keeps timer callbacks from updating views after the fragment leaves its
		// activity.
		stopTimer();
		this.listener = null;
	}

	private void resendActivationCode(){
		final Context context = getContext();
		final RequestActivationCodeAsyncTask.Request params = new RequestActivationCodeAsyncTask.Request();
		params.phone = this.phoneNumber;
		params.countryCode = this.countryCode;
		params.isForgotPwd = this.isForgotPassword;
		final RequestActivationCodeAsyncTask.Callback callback = new RequestActivationCodeAsyncTask.Callback() {
			@Override
			public void onCompleted(final RequestActivationCodeAsyncTask.Response response) {

				// Loading is hidden before the listener check, so the spinner closes even when the
				// result is dropped.
				hideLoading();
				if (listener != null) {
					if (response.code != 0) {
						showMessageDialog("THÔNG BÁO", response.message);
					}else{
						// Replacing the token means the next submitActivationCode sends the code
						// together with the newly issued token.
						ZaloWebActivePhoneFragment.this.token = response.token;
						btnSendActiveAgain.setVisibility(View.GONE);
						waitingActiveCode();
					}
				}
			}
		};
		showLoading();
		final RequestActivationCodeAsyncTask task = new RequestActivationCodeAsyncTask(context, callback);
		task.execute(params);
	}

	private boolean validate(){
		final String code = activeCodeEditText.getText().toString().trim();
		if (code.length() == 0) {
			showMessageDialog("THÔNG BÁO", "Vui lòng nhập mã kích hoạt.");
			return false;
		}
		return true;
	}

	private void submitActivationCode(final String code, final String phone, final String countryCode){

		if(!validate()){
			return;
		}
		final SubmitActivationCodeAsyncTask.Request params = new SubmitActivationCodeAsyncTask.Request();
		params.countryCode = countryCode;
		params.phoneNumber = phone;
		params.activationCode = code;
		// Reads the field rather than a parameter, so a token from a recent resend is the one
		// sent.
		params.token = ZaloWebActivePhoneFragment.this.token;
		final SubmitActivationCodeAsyncTask.Callback callback = new SubmitActivationCodeAsyncTask.Callback() {
			@Override
			public void onCompleted(final SubmitActivationCodeAsyncTask.Response response) {
				hideLoading();
				if (listener != null) {
					if (response.code != 0) {
						showMessageDialog("THÔNG BÁO", response.message);
					}else{
						listener.onCreatePassword(phone, countryCode, response.uid, response.token, ZaloWebActivePhoneFragment.this.isForgotPassword);
					}
				}
			}
		};
		showLoading();
		final SubmitActivationCodeAsyncTask task = new SubmitActivationCodeAsyncTask(getContext(), callback);
		task.execute(params);
	}
}
