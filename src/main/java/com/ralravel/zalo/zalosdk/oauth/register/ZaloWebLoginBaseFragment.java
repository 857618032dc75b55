/*
 * Gives the login and register screens one route to their host. onAttach takes the host activity
 * as the listener, onDetach drops it, and each protected wrapper forwards a call only while a
 * listener is set. Screens call these wrappers instead of the activity, so callbacks that arrive
 * after detach do nothing. setTouchHide finds a view by its id name at run time and makes touches
 * on it hide the keyboard.
 */
package com.ralravel.zalo.zalosdk.oauth.register;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.ralravel.zalo.zalosdk.common.Utils;
import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.oauth.WebLoginActivity;

/**
 * Base of the login and register screens: what they ask of their host goes through the listener,
 * which the host activity implements. Calls made while detached are dropped.
 */
public class ZaloWebLoginBaseFragment extends Fragment {
	/**
	 * Calls a screen makes on its host: the header controls, the loading view, dialogs, and the
	 * final login result.
	 */
	public interface ZaloWebLoginBaseFragmentListener {
		void setTitle(String title);

		void showBackButton();

		void hideBackButton();

		void showLoading();

		void hideLoading();

		void showMessageDialog(String title, String message);

		void showConfirmDialog(Activity activity, WebLoginActivity.OnDialogClickListener listener, String title, String phone,
				String message, String cancelText, String okText);

		void onLoginCompleted(int error, long uid, String code, int zprotect, String displayName, boolean isRegister);
	}

	protected ZaloWebLoginBaseFragmentListener listener;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host without the interface is only logged; the listener stays null and every wrapper
		// call is dropped.
		if (context instanceof ZaloWebLoginBaseFragmentListener) {
			listener = (ZaloWebLoginBaseFragmentListener) context;
		} else {
			Log.e(context.getClass().getSimpleName() + " must implement " + ZaloWebLoginBaseFragmentListener.class.getSimpleName());
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that later calls do nothing and the fragment holds no reference to the old
		// activity.
		listener = null;
	}

	protected void setTitle(String title) {
		if (listener != null) listener.setTitle(title);
	}

	protected void showBackButton() {
		if (listener != null) listener.showBackButton();
	}

	protected void hideBackButton() {
		if (listener != null) listener.hideBackButton();
	}

	protected void showLoading() {
		if (listener != null) listener.showLoading();
	}

	protected void hideLoading() {
		if (listener != null) listener.hideLoading();
	}

	protected void showMessageDialog(String title, String message) {
		if (listener != null) listener.showMessageDialog(title, message);
	}

	protected void onLoginCompleted(int error, long uid, String code, int zprotect, String displayName, boolean isRegister) {
		if (listener != null) listener.onLoginCompleted(error, uid, code, zprotect, displayName, isRegister);
	}

	/** Touching the view with that id name hides the keyboard. */
	protected void setTouchHide(View root, String idName) {
		View v = root.findViewById(Utils.getResourceId(getContext(), idName, "id"));
		// A name with no matching view under root leaves nothing set.
		if (v == null) return;
		v.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				// After detach getActivity is null; hideSoftKeyboard catches the resulting error
				// and only logs it.
				Utils.hideSoftKeyboard(getActivity());
				// Returning false lets the touch go on to the view itself.
				return false;
			}
		});
	}
}
