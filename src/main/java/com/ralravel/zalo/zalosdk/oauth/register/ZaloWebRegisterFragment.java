/*
 * Collects a phone number and country code to register an account or recover a password, then asks
 * the server for an activation code. Typing enables Continue after six characters and shows a
 * clear icon after three. Continue runs ValidatePhoneNumberAsyncTask, and on success a confirm
 * dialog opens. Confirming runs RequestActivationCodeAsyncTask, whose result goes to
 * onActivePhone, onRegisterRelogin or an error dialog. countryCodeText is shared by the country
 * picker, updateCountry and getSelectedCountryCode. When a forgotten-password number is passed in,
 * the confirm dialog opens as soon as the view exists.
 */
package com.ralravel.zalo.zalosdk.oauth.register;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralravel.zalo.zalosdk.common.Utils;
import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.oauth.WebLoginActivity;
import com.ralravel.zalo.zalosdk.resource.R;

/**
 * Callbacks reach the host only through the listener cast in onAttach, and each async result is
 * dropped when that listener is null after onDetach.
 */
public class ZaloWebRegisterFragment extends ZaloWebLoginBaseFragment {
  public interface ZaloWebRegisterFragmentListener extends ZaloWebLoginBaseFragmentListener {
    void onClickTerm();

    void onClickSelectCountry();

    void onActivePhone(String phone, String countryCode, String token, boolean forgotPwd, String message);

    void onRegisterRelogin(String userName);
  }

  /**
   * Prefilled number from newInstance; onViewCreated clears it after use.
   */
  String forgotPhoneNumber;
  boolean isForgotPassword;

  private EditText phoneNumber;
  private TextView term;
  private TextView countryCode;
  private TextView btn_continue;
  private ZaloWebRegisterFragmentListener listener;
  String countryCodeText = "";

  public static ZaloWebRegisterFragment newInstance(boolean isForgotPassword, String forgotPhoneNumber) {
    ZaloWebRegisterFragment mWebRegisterFragment = new ZaloWebRegisterFragment();
    Bundle args = new Bundle();
    args.putBoolean("isForgotPassword", isForgotPassword);
    args.putString("forgotPhoneNumber", forgotPhoneNumber);
    mWebRegisterFragment.setArguments(args);
    return mWebRegisterFragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle b = this.getArguments();
    // Assumes the fragment was built through newInstance; getArguments() is not null-checked here.
    this.isForgotPassword = b.getBoolean("isForgotPassword");
    this.forgotPhoneNumber = b.getString("forgotPhoneNumber");
    countryCodeText = "Vietnam (+84)";
  }

  /**
   * Puts a ClickableSpan over the same range and with the same flags as the URLSpan, then removes
   * the URLSpan. Tapping the link calls onClickTerm instead of opening its href.
   */
  protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
    int start = strBuilder.getSpanStart(span);
    int end = strBuilder.getSpanEnd(span);
    int flags = strBuilder.getSpanFlags(span);
    ClickableSpan clickable = new ClickableSpan() {
      @Override
      public void onClick(View view) {
        if (listener != null) {
          Utils.hideSoftKeyboard(getActivity());
          listener.onClickTerm();
        }
      }

      @Override
      public void updateDrawState(TextPaint ds) {
        // Does not call super, so the default link color and underline are not applied; the
        // underline comes from the <u> tag.
        ds.setColor(Color.BLACK);
      }
    };
    strBuilder.setSpan(clickable, start, end, flags);
    strBuilder.removeSpan(span);
  }

  protected void setTextViewHTML(TextView text, String html) {
    CharSequence sequence = Html.fromHtml(html);
    SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
    URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
    for (URLSpan span : urls) {
      makeLinkClickable(strBuilder, span);
    }
    text.setText(strBuilder);
    // Without LinkMovementMethod the spans would not receive taps.
    text.setMovementMethod(LinkMovementMethod.getInstance());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.zalo_web_regis_input_phone, container, false);
    phoneNumber = (EditText) view.findViewById(R.id.edti_phonenumber);
    countryCode = (TextView) view.findViewById(R.id.popup_select_country);

    btn_continue = (TextView) view.findViewById(R.id.btn_continue);
    term = (TextView) view.findViewById(R.id.term);
    setTextViewHTML(term, "Tiếp tục nghĩa là bạn đồng ý với các <a href='http://'><u>điều khoản</u></a> sử dụng.");
    final Bundle b = getArguments();
    if (b != null) {
      // newInstance never sets "regioncode", so it is present only if added to the arguments
      // elsewhere. When it is missing or empty, Vietnam (+84) is used.
      countryCodeText = b.getString("regioncode");
      if (TextUtils.isEmpty(countryCodeText)) {
        countryCodeText = "Vietnam (+84)";
      }
      updateCountry(countryCodeText);
    }

    phoneNumber.setOnTouchListener(new View.OnTouchListener() {
      @SuppressLint("ClickableViewAccessibility")
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // A tap on the right-hand clear icon empties the input
        if (event.getAction() == MotionEvent.ACTION_UP) {
          if (phoneNumber.getCompoundDrawables() != null && phoneNumber.getCompoundDrawables()[2] != null) {
            // Counts as a tap on the icon when it lands within three icon widths of the right
            // edge. With right 1000 and an icon 40 wide, any raw x of 880 or more clears the text.
            if (event.getRawX() >= (phoneNumber.getRight() - phoneNumber.getCompoundDrawables()[2]
                .getBounds().width() * 3)) {
              clearPhoneNumber();
            }
          }
        }
        // Returning false lets the EditText still handle the touch for focus and the cursor.
        return false;
      }
    });

    btn_continue.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Utils.hideSoftKeyboard(getActivity());
        validatePhoneNumber(getPhoneNumber(), getSelectedCountryCode());
      }

    });

    countryCode.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Utils.hideSoftKeyboard(getActivity());
        listener.onClickSelectCountry();
      }

    });

    phoneNumber.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // Counts raw characters, including spaces and separators that getPhoneNumber later strips.
        if (s.toString().length() > 5) {
          enableBtnContinue();
        } else {
          disableBtnContinue();
        }
        if (s.toString().length() > 2) {
          displayClearImage();
        } else {
          hideClearImage();
        }
      }
    });

    disableBtnContinue();

    hideClearImage();

    this.setTouchHide(view, "parent0");
    this.setTouchHide(view, "parent1");

    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    if (!TextUtils.isEmpty(forgotPhoneNumber)) {
      phoneNumber.setText(forgotPhoneNumber);
      showDialogConfirm(getPhoneNumber(), getSelectedCountryCode());
      // Cleared so that a later view re-creation on this same instance does not open the dialog
      // again.
      forgotPhoneNumber = "";
    }
  }

  private void displayClearImage() {
    phoneNumber.setCompoundDrawablesWithIntrinsicBounds(0, 0, Utils.getResourceId(this.getActivity(),
        "zalosdk_icon_x", "drawable"), 0);
  }

  private void hideClearImage() {
    phoneNumber.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
  }

  private String getPhoneNumber() {
    if (phoneNumber != null && phoneNumber.getText() != null) {
      // Keeps digits only, so "090 123-4567" becomes "0901234567".
      return phoneNumber.getText().toString().replaceAll("\\D", "");
    } else {
      return "";
    }
  }

  // Extracts the digits after "(+" and before ")" in e.g. "Vietnam (+84)"
  private String getSelectedCountryCode() {
    int startChar = countryCodeText.indexOf('(');
    if (startChar > -1) {
      int endChar = countryCodeText.lastIndexOf(')');
      if (endChar > -1 && endChar > startChar) {
        // Skips the "(+" pair. For "Vietnam (+84)", '(' is at 8 and ')' at 12, so substring(10,
        // 12) gives "84".
        return countryCodeText.substring(startChar + 2, endChar);
      }
    }
    return "";
  }

  private void disableBtnContinue() {
    btn_continue.setEnabled(false);
    // 51 of 255 is about 20% opacity for the disabled look.
    btn_continue.getBackground().setAlpha(51);
  }

  private void enableBtnContinue() {
    btn_continue.setEnabled(true);
    btn_continue.getBackground().setAlpha(255);
  }

  /**
   * Keeps the stored text and the shown label in step; getSelectedCountryCode reads the stored
   * text.
   */
  public void updateCountry(String code) {
    countryCodeText = code;
    countryCode.setText(code);
  }

  @Override
  public void onResume() {
    super.onResume();
    setTitle(getTitle());
    showBackButton();
  }

  private boolean validate() {
    String phoneNumberStr = phoneNumber.getText().toString().trim();
    boolean result = true;
    // Checks the trimmed raw text only; length rules for enabling the button are kept in
    // afterTextChanged.
    if (phoneNumberStr.length() == 0) {
      result = false;
      showMessageDialog("THÔNG BÁO", "Vui lòng nhập số điện thoại.");
    }

    return result;
  }

  private void validatePhoneNumber(final String phone, final String countryCode) {
    if (validate()) {
      Context ctx = getContext();
      ValidatePhoneNumberAsyncTask.Request params = new ValidatePhoneNumberAsyncTask.Request();
      params.phone = phone;
      params.countryCode = countryCode;
      params.isForgotPwd = isForgotPassword;

      ValidatePhoneNumberAsyncTask.Callback cb = new ValidatePhoneNumberAsyncTask.Callback() {
        @Override
        public void onCompleted(ValidatePhoneNumberAsyncTask.Response response) {
          // The loading indicator shown before execute is hidden for every result.
          hideLoading();
          if (listener != null) {
            // -1030 hands response.raw to onRegisterRelogin, any other non-zero code shows the
            // server message, and 0 moves on to confirmation.
            if (response.code == -1030) {
              if (listener != null) {
                listener.onRegisterRelogin(response.raw);
              }
            } else if (response.code != 0) {
              showMessageDialog("THÔNG BÁO", response.message);
            } else {
              showDialogConfirm(phone, countryCode);
            }
          }
        }
      };
      this.showLoading();
      ValidatePhoneNumberAsyncTask task = new ValidatePhoneNumberAsyncTask(ctx, cb);
      task.execute(params);
    }
  }

  private void showDialogConfirm(final String phone, final String countryCode) {
    // Builds the label as "(+84) " plus the number formatted for that code.
    String strPhone = "(+" + getSelectedCountryCode() + ") "
        + Utils.getFormatStringPhoneNumber(phone, getSelectedCountryCode());
    this.listener.showConfirmDialog(this.getActivity(), new WebLoginActivity.OnDialogClickListener() {
      @Override
      public void onClickOk() {
        if (listener != null) {
          // The activation request runs only if the fragment still has a listener when OK is
          // tapped.
          requestActivationCode(phone, countryCode);
        }
      }

      @Override
      public void onCancel() {
      }
    }, "Xác nhận", strPhone, this.getString(R.string.confirm_regis), "THAY ĐỔI", "XÁC NHẬN");
  }

  @Override
  public void onAttach(Context activity) {
    super.onAttach(activity);
    try {
      // The field shadows the base listener. On a failed cast this is only logged, and the field
      // stays null.
      this.listener = (ZaloWebRegisterFragmentListener) super.listener;
    } catch (ClassCastException e) {
      Log.e(activity.getClass().getSimpleName() + " must implement "
              + ZaloWebRegisterFragmentListener.class.getSimpleName());
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    this.listener = null;
    Activity ctx = this.getActivity();
    Utils.hideSoftKeyboard(ctx);
  }

  private void requestActivationCode(final String phone, final String countryCode) {
    Context ctx = getContext();
    RequestActivationCodeAsyncTask.Request params = new RequestActivationCodeAsyncTask.Request();
    params.phone = phone;
    params.countryCode = countryCode;
    params.isForgotPwd = isForgotPassword;

    RequestActivationCodeAsyncTask.Callback cb = new RequestActivationCodeAsyncTask.Callback() {
      @Override
      public void onCompleted(RequestActivationCodeAsyncTask.Response response) {
        hideLoading();
        if (listener != null) {
          // -1031 still goes to onActivePhone but passes the server message along; 0 passes null
          // as the message.
          if (response.code == -1030) {
            if (listener != null) {
              listener.onRegisterRelogin(response.raw);
            }
          } else if (response.code == -1031) {
            if (listener != null) {
              listener.onActivePhone(phone, countryCode, response.token, isForgotPassword, response.message);
            }
          } else if (response.code != 0) {
            showMessageDialog("THÔNG BÁO", response.message);
          } else {
            listener.onActivePhone(phone, countryCode, response.token, isForgotPassword, null);
          }
        }
      }
    };

    this.showLoading();
    RequestActivationCodeAsyncTask task = new RequestActivationCodeAsyncTask(ctx, cb);
    task.execute(params);
  }

  private void clearPhoneNumber() {
    phoneNumber.setText("");
  }

  private String getTitle() {
    // The same screen serves both flows; only the title changes with isForgotPassword.
    return isForgotPassword ? "Quên mật khẩu" : "Đăng ký tài khoản";
  }
}
