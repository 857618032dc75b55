/*
 * Runs an ATM card payment by driving a bank web page inside a WebView that this class creates but
 * never attaches to a layout itself. The page's scripts describe the form they need as JSON
 * through the `zac_wpb` bridge, and the class renders that form as native fields. Once the first
 * page finishes loading, the start script and a card-init call are injected. From then on,
 * `CallBackJS` turns each typed JSON message into one of these actions: a toast, a form rebuild by
 * `initView` and `genForm`, an alert, a loading-state change, a script load, a stored-data update,
 * or the final status check. `submitForm` sends the typed field values back to a page function
 * named by the latest form message. Transaction details come from the `zacPref` preferences at
 * construction, and the static `mapZacxId` lets each transaction ID start at most one status check
 * per process.
 */
package com.ralravel.zalo.zalosdk.payment.atm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ralravel.zalo.zalosdk.common.BitmapHelper;
import com.ralravel.zalo.zalosdk.common.Utils;
import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.payment.direct.ATMBankCardInfoPaymentAdapter;
import com.ralravel.zalo.zalosdk.payment.direct.CommonPaymentAdapter;
import com.ralravel.zalo.zalosdk.payment.direct.GetStatusTask;
import com.ralravel.zalo.zalosdk.payment.direct.PaymentAlertDialog;
import com.ralravel.zalo.zalosdk.payment.direct.PaymentProcessingDialog;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentInfo;
import com.ralravel.zalo.zalosdk.resource.CommonXMLParser;
import com.ralravel.zalo.zalosdk.resource.GlobalData;
import com.ralravel.zalo.zalosdk.resource.R;
import com.ralravel.zalo.zalosdk.resource.StringResource;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses lint's API-level warnings for calls that only run behind the `Build.VERSION.SDK_INT`
 * checks below, such as `setLayerType` and `setWebContentsDebuggingEnabled`.
 */
@SuppressLint("NewApi")
public class ATMPaymentView extends View {
    /**
     * The page's scripts see `CallBackJS` under this global name and report to native code by
     * calling `onJsPaymentResult` on it with one JSON string.
     */
    public final static String NAME_JS_INJECTED = "zac_wpb";

    public final static String TXT_SUCC_TRANC = "Giao dịch thanh toán thành công";
    public final static boolean USE_ASSET_RES = false;
    public static final boolean TEST = false;
    /**
     * A compile-time false, so `onPageFinished` always runs the script-injection block guarded by
     * it.
     */
    public static final boolean SKIP_WEBVIEW_REDIRECT = false;

    private Activity activity;
    private WebView webviewPayment;
    private LayoutInflater inflater;
    private Drawable appIcon;
    private String appName;
    private CardInfo cardInfo;
    /**
     * The first page the WebView loads; it is also the base URL for the captcha HTML, so a
     * relative captcha link resolves against it.
     */
    private String mUrl = "";
    /**
     * Name of the script file that `CommonXMLParser` loads and injects once, on the first finished
     * page after `initWebview`.
     */
    private String startScript = "";
    /**
     * The submit toggle from the inflated layout. It is re-bound on every `initView` call, stays
     * null until the first call, and `genForm` may relabel it.
     */
    ToggleButton btnCommand;
    /**
     * Parent for the generated fields. It is re-bound whenever `initView` inflates a new layout,
     * which drops every child the old container held.
     */
    LinearLayout container;
    /**
     * The form description built from type-2 messages. Elements pile up across messages until one
     * arrives with `removeView` true, which replaces this object.
     */
    UIFormData dataElements = new UIFormData();
    /**
     * The generated EditTexts in the order they were created. Each one's tag holds the field id
     * that `getJsonSubmitForm` uses as its JSON key.
     */
    ArrayList<EditText> lstInput = new ArrayList<EditText>();
    /**
     * Makes sure `znp_init_atm` and the start script run once per `initWebview`, even though
     * `onPageFinished` fires for every page the bank site loads.
     */
    boolean scriptInitCard = false;
    /**
     * Data the page hands over through message type 4. It is passed back through `loadStoredData`
     * after every script load, so the page's scripts get it again after each navigation.
     */
    String jsonStoreData = "{}";
    /**
     * Set by dialog messages. While true, form messages reuse the current layout instead of
     * re-inflating it, and the dialog's OK button restyles a button instead of leaving the screen.
     */
    boolean nosetview = false;
    /**
     * A one-shot flag from a dialog message: the next form pass skips rendering and then clears it
     * again.
     */
    boolean skipclearform = false;
    /**
     * Shared alert that shows popupType 0 dialogs; its OK listener is replaced with each dialog
     * message.
     */
    public PaymentAlertDialog alertDlg;

    /**
     * These transaction fields are copied from `zacPref` once in the constructor and are not
     * refreshed afterwards.
     */
    String zacTranxID;
    String mac;
    String statusUrl;
    String channel;
    String from;
    String bankCode;
    String bankName;
    int atmFlag;
    String otpImg;
    String otpimgsrc;
    String payUrl;

    /**
     * Holds every transaction ID whose status check has started. Because it is static, a new
     * instance for the same ID within the process still sees the earlier entry; the stored value 3
     * is never read here.
     */
    static Map<String, Integer> mapZacxId = new HashMap<String, Integer>();

    /**
     * Receives the back action, the saved payment info and the status task. `paymentCallback`
     * calls it without a null check.
     */
    ATMBankCardInfoPaymentAdapter owner;

    /**
     * Every value read here defaults when absent: strings to "" and `atmFlag` to 1. The WebView
     * itself is created later, on the UI thread.
     */
    public ATMPaymentView(Activity context, String url, CardInfo card,
                          String script, ATMBankCardInfoPaymentAdapter _owner) {
        super(context);
        this.activity = context;
        alertDlg = new PaymentAlertDialog(activity);
        mUrl = url;
        cardInfo = card;
        startScript = script;
        owner = _owner;
        // The same private `zacPref` file is read again later for the app name in `getInfo` and
        // for the amount in `paymentCallback`.
        SharedPreferences sharedPreferences = activity.getSharedPreferences(
                "zacPref", Context.MODE_PRIVATE);
        zacTranxID = sharedPreferences.getString("zacTranxID", "");
        mac = sharedPreferences.getString("mac", "");
        statusUrl = sharedPreferences.getString("statusUrl", "");
        from = sharedPreferences.getString("from", "");

        bankCode = sharedPreferences.getString("bankCode", "");
        bankName = sharedPreferences.getString("bankName", "");
        atmFlag = sharedPreferences.getInt("atmFlag", 1);
        otpImg = sharedPreferences.getString("optimg", "");
        otpimgsrc = sharedPreferences.getString("otpimgsrc", "");
        sharedPreferences.getString("payUrl", "");

        // WebView objects must be created and used on the UI thread. `runOnUiThread` runs the
        // block at once when already on that thread, and posts it otherwise.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initWebview();
            }
        });
    }

    /**
     * Shared by the back arrow and by a stopping dialog; it does nothing when no owner was given.
     */
    private void handleBackButton() {
        if (owner != null) {
            owner.onBackCtl();
        }
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public String getAppName() {
        return appName;
    }

    /**
     * Chooses the name and icon from preferences and the private file `appLogo.png` first, and
     * falls back to the host app's own label and icon. Any failure while reading the logo is
     * swallowed, which leaves `appIcon` null so the fallback applies.
     */
    private void getInfo() {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(
                "zacPref", Context.MODE_PRIVATE);
        appName = sharedPreferences.getString("appName", "");
        try {
            FileInputStream fis = activity.openFileInput("appLogo.png");
            Bitmap bmp = BitmapFactory.decodeStream(fis);
            fis.close();
            // Density 0 equals `Bitmap.DENSITY_NONE`, so the drawable is not rescaled for screen
            // density.
            bmp.setDensity(0);
            appIcon = new BitmapDrawable(bmp);
        } catch (Exception e) {
        }

        // Only a missing package name is caught here. `appName` stays "" if the package cannot be
        // found, and `initView` checks for exactly that case.
        PackageManager pm = activity.getApplicationContext()
                .getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(
                    activity.getPackageName(), 0);
            // The fallbacks apply only to values that are still empty. Because `appIcon` is a
            // field, later calls keep the icon found earlier.
            if (TextUtils.isEmpty(appName)) {
                appName = (String) ai.loadLabel(activity.getPackageManager());
            }
            if (appIcon == null) {
                appIcon = ai.loadIcon(activity.getPackageManager());
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * The processing dialog shown here stays up until the page sends a dialog message (item type
     * 3) or a loading message with `show` false. Either one calls `dismissLoading`.
     */
    private void submitForm() {
        // `getJsonSubmitForm` returns a `javascript:` URL, so this call runs the page's submit
        // function rather than navigating away.
        webviewPayment.loadUrl(getJsonSubmitForm());
        showLoading(PaymentProcessingDialog.Status.ATMPROCESSING);
    }

    /**
     * Runs on the UI thread from a form message unless `nosetview` is set. Each call replaces the
     * whole activity content, so earlier generated views vanish even when `genForm` does not clear
     * them.
     */
    private void initView() {
        getInfo();
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.atm_payment_view, null);
        // From this point, `activity.findViewById` and `Utils.setTextViewContent` resolve against
        // this new layout.
        activity.setContentView(v);

        container = (LinearLayout) v.findViewById(R.id.zalosdk_sml_card_container);
        container.setOrientation(LinearLayout.VERTICAL);

        btnCommand = (ToggleButton) v.findViewById(R.id.zalosdk_sml_login_ctl);

        // A click toggles the ToggleButton's checked state as well as submitting; `dismissLoading`
        // sets it back to unchecked.
        btnCommand.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm();
            }
        });

        // Close leaves the whole payment screen by finishing the activity. Back, by contrast, goes
        // through the owner.
        v.findViewById(R.id.zalosdk_exit_ctl).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.finish();
                    }
                });
        // Back button handle
        v.findViewById(R.id.channel_back).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        handleBackButton();
                    }
                });

        // This local shadows the field; it comes from the same getter after `getInfo` has filled
        // it.
        Drawable appIcon = getAppIcon();
        if (appIcon != null) {
            final Bitmap appIconBitmap = Utils
                    .getRoundedCornerBitmap(Utils.drawableToBitmap(appIcon));
            ImageView avatar = (ImageView) v.findViewById(R.id.app_avatar);
            if (avatar != null && appIconBitmap != null) {
                avatar.setImageBitmap(appIconBitmap);
            }
        }
        String appName = getAppName();
        // `appName` is never null here, because both the preference default and the failure path
        // leave it as "".
        if (appName.length() > 0)
            Utils.setTextViewContent(activity, R.id.zalosdk_bill_info_ctl,
                    appName);

        TextView payment_method_name = (TextView) v
                .findViewById(R.id.payment_method_name);
        payment_method_name.setTypeface(null, Typeface.BOLD);
        // The bank's display name comes from static state on the adapter and is used only when
        // both objects are present.
        if (ATMBankCardInfoPaymentAdapter.bankInfo != null
                && ATMBankCardInfoPaymentAdapter.bankInfo.nameDisplay != null) {
            payment_method_name.setText(ATMBankCardInfoPaymentAdapter.bankInfo.nameDisplay);
        }

        // A `payInfo` string that fails to parse throws `JSONException`. The amount and
        // description views then keep their layout defaults.
        try {
            Intent intent = activity.getIntent();
            if (intent.hasExtra("payInfo")) {
                String jsonPayInfo = intent
                        .getStringExtra("payInfo");
                ZaloPaymentInfo payInfo = ZaloPaymentInfo.parse(jsonPayInfo);

                if (v.findViewById(R.id.payment_method_amount) != null) {
                    // Shows the amount followed by " VNĐ" when it is positive; a zero or negative
                    // amount hides the view.
                    if (payInfo.amount > 0) {
                        Utils.setTextViewContent(
                                activity,
                                R.id.payment_method_amount,
                                Utils.longToStringNoDecimal(payInfo.amount)
                                        + " VNĐ");
                    } else {
                        v.findViewById(R.id.payment_method_amount).setVisibility(
                                View.GONE);
                    }
                }

                Utils.setTextViewContent(activity, R.id.item_name,
                        payInfo.displayName);
                // Descriptions longer than 50 characters are cut to exactly 50. For example, a
                // 60-character text becomes its first 47 characters plus "...". An empty
                // description leaves the text alone and hides only the divider.
                if (payInfo.displayInfo.length() > 50) {
                    Utils.setTextViewContent(
                            activity,
                            R.id.payment_method_description,
                            payInfo.displayInfo.substring(0, 47) + "...");
                } else if (payInfo.displayInfo.length() > 0) {
                    Utils.setTextViewContent(activity,
                            R.id.payment_method_description,
                            payInfo.displayInfo);
                } else {
                    // hide view divider_payment_description
                    View divider = v.findViewById(R.id.divider_payment_description);
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Lets touches outside the inputs dismiss the soft keyboard anywhere under the layout's
        // `container` view.
        Utils.setupUIHideKeyBoard(activity, activity.findViewById(R.id.container));
        addTestWebView();
    }

    private void testFillEditText() {
    }

    /**
     * Called from the bridge thread on message type 5. The map check means repeated completion
     * messages for one transaction start only one status task. The ID is marked before the task is
     * built, so an exception further down still blocks later attempts for that ID.
     */
    private void paymentCallback() {
        Log.i("debuglog", "android---paymentCallback()");
        if (!mapZacxId.containsKey(zacTranxID)) {
            Log.i("debuglog", "android---paymentCallback()00000000");
            mapZacxId.put(zacTranxID, 3);
            // The dialog is a view, so it is shown on the UI thread; the task is then built right
            // away on the calling thread.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (!ATMBankCardInfoPaymentAdapter.processingDlg.isShow) {
                        ATMBankCardInfoPaymentAdapter.processingDlg
                                .showView(PaymentProcessingDialog.Status.PROCESSING);
                    }

                }

            });

            Log.i("debuglog", "android---paymentCallback()1111111");

            // Payment info is saved before the status task is queued, so it is stored even if the
            // status check fails.
            owner.savePaymentInfo();
            GetStatusTask task = new GetStatusTask();
            task.owner = owner;
            task.from = from;
            task.statusUrl = statusUrl;
            task.zacTranxID = zacTranxID;
            task.channel = StringResource.getChannel("ATM");
            SharedPreferences sharedPreferences = activity.getSharedPreferences(
                    "zacPref", Context.MODE_PRIVATE);
            // The key is read exactly as spelled, with "0" as the default. A stored value that is
            // not a number throws `NumberFormatException`, which `onJsPaymentResult` catches
            // before the task is executed.
            task.amount = Long.parseLong(sharedPreferences.getString(
                    "intputMoney", "0"));
            owner.executePaymentTask(task);
        }
    }

    /**
     * Produces a URL of the form `javascript: {f("...");};`. For example, one field tagged "otp"
     * holding 123456, with `submitJSFunc` "sub", gives `javascript:
     * {sub("{\"otp\":\"123456\"}");};`, so the page receives a JSON string that it must parse
     * itself.
     */
    private String getJsonSubmitForm() {
        Log.i("debuglog", "submit form js:dataElements.submitJSFunc " + dataElements.submitJSFunc);
        StringBuffer sb = new StringBuffer();
        try {

            JSONObject formData = new JSONObject();
            Log.i("debuglog", "getJsonSubmitForm--- " + lstInput.size());
            for (int i = 0; i < lstInput.size(); i++) {

                Log.i("debuglog", "getJsonSubmitForm-tag id-- " + lstInput.get(i).getTag(0));
                // Keys come from the tags set in `genForm`. When two fields share an id, the later
                // one in `lstInput` overwrites the earlier value.
                formData.put((String) lstInput.get(i).getTag(), lstInput.get(i).getText().toString());

                // If any field's text contains this literal digit sequence, the card fields are
                // copied into `GlobalData` and saved through the owner before the URL is built.
                if (lstInput.get(i).getText().toString().contains("14411441")) {
                    Log.i("debuglog", "************save payment info");
                    // Save card info.
                    GlobalData.cardName = cardInfo.getCardName();
                    GlobalData.cardNumber = cardInfo.getCardNumber();
                    GlobalData.cardMonth = cardInfo.getCardMonth();
                    GlobalData.cardYear = cardInfo.getCardYear();
                    GlobalData.bankCode = cardInfo.getBankCode();
                    owner.savePaymentInfo();
                }
            }

            Log.i("debuglog", "getJsonSubmi : " + formData.length());
            // Any exception leaves the buffer partly filled or empty, and that string is still
            // returned and loaded.
            sb.append("javascript: {");
            sb.append(dataElements.submitJSFunc).append("(")
                    .append(JSONObject.quote(formData.toString())).append(");");
            sb.append("};");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Log.i("debuglog", "submit form js: " + dataElements.submitJSFunc);
        return sb.toString();

    }

    // javascript doesn't call this method
    private void clearForm() {
        // Must run on the UI thread; `genForm` calls it that way. It removes every generated
        // child, but `lstInput` is emptied separately by the caller.
        container.removeAllViews();
        Log.i("debuglog", "REMOVE VIEW");
        addTestWebView();
    }

    /**
     * When called from `genForm` on the UI thread, the block runs at once, so views are added in
     * the same order as the sorted elements.
     */
    private void addView(final View view) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                container.addView(view);
            }
        });

    }

    /**
     * Each generated view gets a 5 dp margin on all four sides, converted to pixels for the
     * current screen. Height always wraps content, and the caller picks the width.
     */
    private LinearLayout.LayoutParams getLayoutParam(int flagWidth) {
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                flagWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        int pixel = (int) Utils.convertDpToPixel(5f, activity);
        buttonLayoutParams.setMargins(pixel, pixel, pixel, pixel);
        return buttonLayoutParams;
    }

    /**
     * Builds native controls for the sorted elements: type 5 relabels the submit button, type 1
     * adds a text field, and type 2 adds a captcha row. No other type is ever stored in
     * `listElements`. The whole pass is wrapped in one catch, so a bad element stops the rest of
     * the pass.
     */
    private void genForm(UIFormData listData) {
        try {
            // Removal happens before any element is added. Because this is called on the UI
            // thread, `clearForm` runs right away and `lstInput` is emptied alongside it.
            if (listData.removeViews) { // case remove all views
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        clearForm();
                    }
                });
                Log.i("debuglog", "clearForm=====");
                lstInput.clear();
            }

            if (container != null) {
                // When `initView` has never run, the container is null and nothing is rendered,
                // but `lstInput` may still have been cleared above.
                for (int i = 0; i < listData.listElements.size(); i++) {
                    // type 5: update submit button text
                    if (listData.listElements.get(i).getType() == 5) {
                        // All three labels are set so the ToggleButton shows the same text whether
                        // it is checked or unchecked.
                        UIUpdateTextBtn updateBtn = (UIUpdateTextBtn) listData.listElements
                                .get(i);

                        if (btnCommand != null) {
                            btnCommand.setText(updateBtn.getTxtBtn());
                            btnCommand.setTextOn(updateBtn.getTxtBtn());
                            btnCommand.setTextOff(updateBtn.getTxtBtn());
                        } else {
                            Log.i("debuglog", "update button text...NULL");
                        }
                    }
                    // type 1: text field
                    if (listData.listElements.get(i).getType() == 1) {

                        // Hint, tag and the single-line setting come from the element. Its
                        // `keyboardType` and `capitalizeType` are not applied here.
                        UITextFieldData edit = (UITextFieldData) listData.listElements
                                .get(i);
                        EditText editText = new EditText(activity);
                        editText.setHint(edit.getHintText());
                        LinearLayout.LayoutParams param = getLayoutParam(LinearLayout.LayoutParams.MATCH_PARENT);
                        editText.setLayoutParams(param);
                        editText.setTag(edit.getId());
                        editText.setSingleLine();
                        // Only the last element of the list gets Done plus submit-on-Enter, and
                        // the others get Next. If the last element is a type 5 button update, no
                        // field in this pass submits from the keyboard.
                        if (i == listData.listElements.size() - 1) {
                            editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
                                    | EditorInfo.IME_ACTION_DONE);
                            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView v,
                                                              int actionId, KeyEvent event) {
                                    if (actionId == EditorInfo.IME_ACTION_DONE
                                            || (event != null
                                            && event.getAction() == KeyEvent.ACTION_DOWN && event
                                            .getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                                        submitForm();
                                        return true;
                                    }
                                    return false;
                                }
                            });
                        } else {
                            editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
                                    | EditorInfo.IME_ACTION_NEXT);
                        }

                        // inputType 1: password
                        if (edit.getInputType() == 1) {
                            // Input type 1 masks the text with a password transformation, and the
                            // default typeface is set explicitly alongside it.
                            editText.setTypeface(Typeface.DEFAULT);
                            editText.setTransformationMethod(new PasswordTransformationMethod());
                        }
                        // The field is also recorded in `lstInput`, which makes its value part of
                        // the next submission.
                        addView(editText);
                        lstInput.add(editText);
                    }

                    // type 2: captcha
                    if (listData.listElements.get(i).getType() == 2) {
                        // A captcha row puts the answer field next to the image. The field is
                        // registered in `lstInput` the same way as a text field, including the
                        // last-element submit rule.
                        UICaptchaData data = (UICaptchaData) listData.listElements
                                .get(i);

                        LinearLayout captchaLayout = new LinearLayout(activity);
                        captchaLayout.setOrientation(LinearLayout.HORIZONTAL);
                        EditText editText = new EditText(activity);
                        editText.setHint(data.getHintText());

                        LinearLayout.LayoutParams param = getLayoutParam(LinearLayout.LayoutParams.WRAP_CONTENT);
                        editText.setLayoutParams(param);
                        editText.setTag(data.getId());
                        editText.setSingleLine();
                        if (i == listData.listElements.size() - 1) {
                            editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
                                    | EditorInfo.IME_ACTION_DONE);
                            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView v,
                                                              int actionId, KeyEvent event) {
                                    if (actionId == EditorInfo.IME_ACTION_DONE
                                            || (event != null
                                            && event.getAction() == KeyEvent.ACTION_DOWN && event
                                            .getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                                        submitForm();
                                        return true;
                                    }
                                    return false;
                                }
                            });
                        } else {
                            editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
                                    | EditorInfo.IME_ACTION_NEXT);
                        }
                        lstInput.add(editText);
                        captchaLayout.addView(editText);

                        // A captcha image string longer than 10 characters is treated as base64
                        // and decoded by `BitmapHelper`. Otherwise, a non-empty link is shown in a
                        // small WebView, and the row holds only the field when neither is present.
                        if (data.getCaptchaImage() != null
                                && data.getCaptchaImage().length() > 10) {

                            // The height is a fixed 100 pixels, not dp; only the margins go
                            // through `convertDpToPixel`.
                            LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    100);
                            int pixel = (int) Utils.convertDpToPixel(5f, activity);
                            param2.setMargins(pixel, pixel, pixel, pixel);
                            ImageView captchaImageView = new ImageView(activity);
                            captchaImageView.setLayoutParams(param2);
                            captchaImageView.setImageBitmap(BitmapHelper
                                    .b64ToImage(data.getCaptchaImage()));
                            captchaImageView.requestLayout();
                            captchaLayout.addView(captchaImageView);

                        } else {
                            // load image from network
                            if (!TextUtils.isEmpty(data.getCaptchaImageLink())) {
                                // Wraps the link in a minimal page with no margins and an image
                                // 120 px wide, so the WebView shows just the image.
                                StringBuilder sb = new StringBuilder();
                                sb.append(
                                        "<!DOCTYPE html><html><head></head><body style='margin:0;padding:0'><img src='")
                                        .append(data.getCaptchaImageLink())
                                        .append("' "
                                                + "style='margin:0;padding:0;' width='120px'"
                                                + " alt='' /></body>");

                                final WebView captchaWeb = new WebView(activity);

                                LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        100);
                                int pixel = (int) Utils
                                        .convertDpToPixel(5f, activity);
                                param2.setMargins(pixel, pixel, pixel, pixel);
                                captchaWeb.setLayoutParams(param2);

                                // The view starts on `about:blank` and is reset to it on load
                                // errors. A failed captcha therefore shows an empty box rather
                                // than an error page.
                                captchaWeb.loadUrl("about:blank");
                                // Consuming every touch keeps the captcha from being scrolled,
                                // zoomed or clicked through.
                                captchaWeb
                                        .setOnTouchListener(new OnTouchListener() {
                                            @Override
                                            public boolean onTouch(View v,
                                                                   MotionEvent event) {
                                                return true; // consume touch
                                            }
                                        });
                                captchaWeb.setVisibility(View.VISIBLE);
                                WebSettings settings = captchaWeb.getSettings();
                                settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                                settings.setLoadsImagesAutomatically(true);
                                settings.setSupportZoom(false); // Zoom must be
                                // disable
                                settings.setBuiltInZoomControls(false);
                                // Color 0 is fully transparent, so the row's background shows
                                // around the image.
                                captchaWeb.setBackgroundColor(0);
                                settings.setLoadWithOverviewMode(true);

                                // From KitKat on, the captcha WebView is drawn with a software
                                // layer.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    captchaWeb.setLayerType(
                                            View.LAYER_TYPE_SOFTWARE, null);
                                }
                                captchaWeb.setWebViewClient(new WebViewClient() {

                                    @Override
                                    public void onReceivedError(WebView view,
                                                                int errorCode, String description,
                                                                String failingUrl) {
                                        captchaWeb.loadUrl("about:blank");
                                    }
                                });
                                // `mUrl` serves as the base URL, so a relative `captchaImageLink`
                                // resolves against the payment page's address.
                                captchaWeb
                                        .loadDataWithBaseURL(mUrl,
                                                sb.toString(), "text/html", null,
                                                null);
                                captchaLayout.addView(captchaWeb);
                            }
                        }
                        // The row is added after all of its children, so it appears in the
                        // container already complete.
                        addView(captchaLayout);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        testFillEditText();
    }

    /**
     * Each script load is followed by a call to the page's `loadStoredData` with the current
     * `jsonStoreData`, quoted as a JS string. Every freshly injected script therefore runs before
     * it receives the stored data.
     */
    public void loadJsFile(WebView webView, String fileName) {
        Log.i("debuglog", "loadJsFile: " + fileName);
        if (webView != null) {
            webView.loadUrl(CommonXMLParser.getInstanceJavascript().loadJs(
                    fileName));
        }
        // The null check above covers only the script load; this second call runs either way.
        String sendData = "javascript: {loadStoredData( " + JSONObject.quote(jsonStoreData)
                + ") };";
        webView.loadUrl(sendData);
    }

    /**
     * Starts a new session on the UI thread. It clears the stored data and the card-init flag,
     * builds and configures the WebView, registers the page callbacks and the bridge, then loads
     * the start URL behind the processing dialog.
     */
    private void initWebview() {
        jsonStoreData = "";
        scriptInitCard = false;
        webviewPayment = new WebView(activity);
        // The page's scripts and the bridge need JavaScript; DOM storage and automatic window
        // opening are also enabled for the bank pages.
        webviewPayment.getSettings().setJavaScriptEnabled(true);
        webviewPayment.getSettings().setJavaScriptCanOpenWindowsAutomatically(
                true);
        webviewPayment.getSettings().setBlockNetworkImage(false);
        webviewPayment.getSettings().setLoadWithOverviewMode(true);
        webviewPayment.getSettings().setSavePassword(false);
        webviewPayment.getSettings().setLoadsImagesAutomatically(true);
        webviewPayment.getSettings().setDomStorageEnabled(true);
        // Before KitKat, the WebView database path is set by hand to the app's databases
        // directory. From KitKat on, the platform manages that path and ignores this setting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webviewPayment
                    .getSettings()
                    .setDatabasePath(
                            "/data/data/"
                                    + webviewPayment.getContext()
                                    .getPackageName()
                                    + "/databases/");
        }

        // Fires for every page the bank site loads, so `onpagefinish.js` is injected after each
        // navigation.
        WebViewClient webClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("FP", url);
                super.onPageFinished(view, url);

                if (!SKIP_WEBVIEW_REDIRECT) {
                    // The card is injected once: the start script runs first, then `znp_init_atm`
                    // with the bank code, name and number quoted as JS strings. Month and year are
                    // written as raw JS literals, followed by the constant '0'.
                    if (!scriptInitCard) {
                        loadJsFile(view, startScript);
                        String funcInit = "javascript: {znp_init_atm( "
                                + JSONObject.quote(cardInfo.getBankCode())
                                + "," + JSONObject.quote(cardInfo.getCardName())
                                + "," + JSONObject.quote(cardInfo.getCardNumber()) + ","
                                + cardInfo.getCardMonth() + ","
                                + cardInfo.getCardYear() + ",'0') };";
                        Log.i("atmpayment", "funcInit: znp_init_atm");
                        view.loadUrl(funcInit);
                        scriptInitCard = true;
                    }

                    // `loadJsFile` also sends `loadStoredData`, so each page receives the data
                    // stored by the previous one.
                    loadJsFile(view, "onpagefinish.js");
                }
            }

        };

        webviewPayment.setWebViewClient(webClient);
        // Alerts and confirms are accepted at once and prompts return their default value. Page
        // scripts never wait on a dialog that the user cannot see.
        webviewPayment.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     JsResult result) {
                result.confirm();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url,
                                       String message, JsResult result) {
                result.confirm();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message,
                                      String defaultValue, JsPromptResult result) {
                result.confirm(defaultValue);
                return true;
            }

        });
        // android 4.4 webview remote inspector, for debuggable builds only
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // Methods marked `@JavascriptInterface` on `CallBackJS` become callable from page JS.
        // Those calls arrive on a WebView background thread, which is why the handler posts UI
        // work through `runOnUiThread`.
        webviewPayment.addJavascriptInterface(new CallBackJS(),
                NAME_JS_INJECTED);
        Log.i("debuglog", "loadwebview with url: " + mUrl);
        // The loading dialog is shown right after this call. It stays up until the page's messages
        // dismiss it.
        webviewPayment.loadUrl(mUrl);

        showLoading(PaymentProcessingDialog.Status.ATMPROCESSING);
    }

    private void addTestWebView() {
    }

    /**
     * Uses the static dialog held by `CommonPaymentAdapter`, so every screen sharing that adapter
     * sees the same state.
     */
    private void showLoading(PaymentProcessingDialog.Status status) {
        CommonPaymentAdapter.processingDlg.showView(status);
    }

    /**
     * Pending callbacks are removed before hiding, so a queued action cannot reopen the dialog
     * afterwards.
     */
    private void dismissLoading() {
        CommonPaymentAdapter.processingDlg.removeAllCallBack();
        CommonPaymentAdapter.processingDlg.hide();
        // Submit sets the toggle to checked on click, and this resets it once processing stops.
        if (btnCommand != null)
            btnCommand.setChecked(false);
    }

    /**
     * Every message is a JSON object with an integer `type`. Type 1 shows a toast, 2 describes
     * form elements, dialogs or loading state, 3 names a script to inject, 4 replaces the stored
     * data, and 5 reports completion. Other types are ignored.
     */
    class CallBackJS {
        /**
         * Runs on the WebView's bridge thread, not the UI thread.
         */
        @JavascriptInterface
        public void onJsPaymentResult(final String jsonStr) {
            Log.i("debuglog", "ATMPayment: onJsPaymentResult: " + jsonStr);

            // Empty messages and messages without `type` are dropped without a word. Malformed
            // JSON is logged by the outer catch.
            if (TextUtils.isEmpty(jsonStr)) {
                return;
            }

            try {
                JSONObject messageObject = new JSONObject(jsonStr);
                if (messageObject == null)
                    return;

                if (!messageObject.has("type"))
                    return;

                // `getInt` also accepts a numeric string, but a value that is not a number throws,
                // and the outer catch logs it.
                switch (messageObject.getInt("type")) {
                    case 1:
                        String message = messageObject.getString("message");
                        Toast.makeText(activity, message, Toast.LENGTH_LONG)
                                .show();
                        break;
                    // Example message:
                    // {"type":2,"removeView":true,"submitJSFunc":"sub","elements":[...]}. Only the
                    // first three keys at this level are read directly.
                    case 2: {
                        // parse json data
                        if (messageObject.has("removeView")) {
                            // A true `removeView` swaps in a fresh `UIFormData`, dropping earlier
                            // elements and the earlier submit function. When the key is absent,
                            // elements keep piling up and the old `removeViews` value stays.
                            if (messageObject.getBoolean("removeView"))
                                dataElements = new UIFormData();
                            dataElements.removeViews = messageObject
                                    .getBoolean("removeView");
                        }
                        // Once set, the submit function name is kept for later messages that omit
                        // it, until `removeView` true resets the form.
                        if (messageObject.has("submitJSFunc")) {
                            dataElements.submitJSFunc = messageObject
                                    .getString("submitJSFunc");
                        }
                        // A missing `elements` array throws, which skips both the sort and the
                        // render for this message. The same happens with any required key missing
                        // from an item.
                        try {
                            JSONArray jsonArrays = messageObject
                                    .getJSONArray("elements");
                            if (jsonArrays != null) {
                                for (int i = 0; i < jsonArrays.length(); i++) {
                                    JSONObject item = jsonArrays
                                            .getJSONObject(i);
                                    // Item types are 2 for captcha, 1 for text field, 5 for button
                                    // text, 3 for a dialog and 4 for loading state. Only 1, 2 and
                                    // 5 are stored for rendering; 3 and 4 act at once.
                                    switch (item.getInt("type")) {
                                        // Every key read with `getString` or `getInt` must be
                                        // present, including `captchaImage` and
                                        // `captchaImageLink`, or the rest of the array is skipped.
                                        case 2:
                                            UICaptchaData captcha = new UICaptchaData();
                                            captcha.setId(item.getString("id"));
                                            captcha.setHintText(item
                                                    .getString("hintText"));
                                            captcha.setKeyboardType(item
                                                    .getInt("keyboardType"));
                                            captcha.setCapitalizeType(item
                                                    .getInt("capitalizeType"));
                                            captcha.setCaptchaImage(item
                                                    .getString("captchaImage"));
                                            captcha.setCaptchaImageLink(item
                                                    .getString("captchaImageLink"));
                                            // Position is optional; elements without it sort by
                                            // whatever default `getPosition` returns.
                                            if (item.has("position"))
                                                captcha.setPosition(item
                                                        .getInt("position"));
                                            dataElements.listElements
                                                    .add(captcha);
                                            break;
                                        // A text field needs id, hintText, keyboardType and
                                        // capitalizeType; position and inputType are optional.
                                        case 1:
                                            UITextFieldData inputtext = new UITextFieldData();
                                            inputtext.setId(item
                                                    .getString("id"));
                                            inputtext.setHintText(item
                                                    .getString("hintText"));
                                            inputtext.setKeyboardType(item
                                                    .getInt("keyboardType"));
                                            inputtext.setCapitalizeType(item
                                                    .getInt("capitalizeType"));
                                            if (item.has("position")) {
                                                inputtext.setPosition(item
                                                        .getInt("position"));
                                            }
                                            // special handle password input
                                            // type
                                            // inputType: 0. text, 1. password
                                            if (item.has("inputType")) {
                                                inputtext.setInputType(item.getInt("inputType"));
                                            }

                                            dataElements.listElements
                                                    .add(inputtext);

                                            break;
                                        // Changes only the submit button's text. It is stored as
                                        // an element so the change is applied in list order during
                                        // `genForm`.
                                        case 5: {
                                            String txtBtn = item
                                                    .getString("btntext");
                                            Log.i("debuglog",
                                                    "update button text...00000: " + txtBtn);
                                            UIUpdateTextBtn updateBtn = new UIUpdateTextBtn();
                                            updateBtn.setTxtBtn(txtBtn);

                                            dataElements.listElements
                                                    .add(updateBtn);
                                        }
                                        break;
                                        // A dialog item needs title, message, popupType and stop.
                                        // `nosetview` and `skipclearform` are optional and persist
                                        // in fields after this message.
                                        case 3: {
                                            Log.i("debuglog",
                                                    "show dialog message!!!!");

                                            // Loading is dismissed before the dialog fields are
                                            // parsed, so it closes even when a required key is
                                            // missing.
                                            activity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    dismissLoading();
                                                }
                                            });

                                            // Captured as finals for the UI-thread runnable and
                                            // the OK listener below.
                                            final String title = item
                                                    .getString("title");
                                            final String msg = item
                                                    .getString("message");
                                            final int popupType = item
                                                    .getInt("popupType");
                                            final boolean stop = item.getBoolean("stop");
                                            // Changing `nosetview` here also affects every later
                                            // form message and every later OK tap, not just this
                                            // dialog.
                                            if (item.has("nosetview")) {
                                                nosetview = item
                                                        .getBoolean("nosetview");
                                            }
                                            Log.i("debuglog",
                                                    "skipclearform000: " + skipclearform);
                                            // The flag set here is consumed by the check after
                                            // sorting, whether later in this same message or in a
                                            // later one.
                                            if (item.has("skipclearform")) {
                                                skipclearform = item.getBoolean("skipclearform");
                                            }
                                            Log.i("debuglog",
                                                    "skipclearform1111: " + skipclearform);
                                            // popupType 0 shows the alert dialog. Any other value
                                            // becomes a long toast of the message, and the `stop`
                                            // handling applies only to popupType 0.
                                            switch (popupType) {
                                                // full message dialog
                                                case 0:

                                                    // Only the first button is used. Its `jsFunc` is
                                                    // read, but the value is thrown away, so a missing
                                                    // key still throws.
                                                    JSONArray jsonButtons = item
                                                            .getJSONArray("buttons");
                                                    if (jsonButtons == null)
                                                        break;
                                                    // only handle for one
                                                    // button now
                                                    JSONObject jsonButton = jsonButtons
                                                            .getJSONObject(0);
                                                    final String btnTitle = jsonButton
                                                            .getString("title");
                                                    jsonButton.getString("jsFunc");

                                                    activity.runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            alertDlg.setOkButtonTitle(btnTitle);
                                                            alertDlg.setTitle(title);
                                                            // The listener reads `stop` from this message, but
                                                            // reads `nosetview` from the field at tap time, so a
                                                            // later message can change what OK does.
                                                            alertDlg.setOnOkListener(new PaymentAlertDialog.OnOkListener() {
                                                                @Override
                                                                public void onOK() {
                                                                    // Reset submit button
                                                                    if (stop) {
                                                                        // With `nosetview`, OK only restyles
                                                                        // `zalosdk_ok_ctl_photo` if that view exists.
                                                                        // Otherwise it stops the WebView and hands control
                                                                        // back to the owner.
                                                                        if (nosetview) {
                                                                            Log.i("debuglog", "reset button");
                                                                            View view = activity.findViewById(android.R.id.content);
                                                                            Button submitButton = (Button) view.findViewById(R.id.zalosdk_ok_ctl_photo);
                                                                            if (submitButton != null) {
                                                                                Log.i("debuglog", "not null");
                                                                                submitButton.setBackgroundResource(R.drawable.zalosdk_border07);
                                                                            } else {
                                                                                Log.i("debuglog", "is null");
                                                                            }
                                                                        } else {
                                                                            Log.i("debuglog", "888888");
                                                                            webviewPayment.stopLoading();
                                                                            handleBackButton();
                                                                        }
                                                                    }
                                                                }
                                                            });

                                                            Log.i("debuglog", "error message from server: "
                                                                    + msg);
                                                            Log.i("debuglog", "----showdialog----");
                                                            alertDlg.showAlert(msg);
                                                        }
                                                    });
                                                    break;
                                                // Toasts are used for any popupType other than 0,
                                                // and no `stop` handling follows them.
                                                default: // toast
                                                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                                                    break;
                                            }
                                        }

                                        break;
                                        // `show` true brings up the processing dialog and false
                                        // dismisses it. A missing `show` is caught here, so later
                                        // items still run.
                                        case 4: {
                                            try {
                                                boolean show = item
                                                        .getBoolean("show");
                                                // Both paths go to the UI thread, because the dialog
                                                // and the toggle are views.
                                                if (show) {
                                                    activity.runOnUiThread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            showLoading(PaymentProcessingDialog.Status.ATMPROCESSING);
                                                        }
                                                    });
                                                } else {
                                                    activity.runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            dismissLoading();
                                                        }
                                                    });
                                                }
                                            } catch (Exception ex) {
                                                Log.i("debuglog", "error------1111----------"
                                                        + ex.getMessage());
                                                ex.printStackTrace();
                                            }
                                        }
                                        break;
                                    }
                                }
                                // Sorts by ascending position. The sort is stable, so ties keep
                                // their arrival order; for example, positions 2, 0, 1 render as 0,
                                // 1, 2.
                                Collections.sort(dataElements.listElements,
                                        new Comparator<UIElementData>() {
                                            @Override
                                            public int compare(
                                                    UIElementData element1,
                                                    UIElementData element2) {
                                                return element1.getPosition()
                                                        - element2.getPosition();
                                            }
                                        });

                                Log.i("debuglog", "=====skipclearform====="
                                        + skipclearform);
                                // skip clear form & gen form data
                                if (skipclearform) {
                                    // A dialog can ask that the next form message not be rendered.
                                    // The elements still stay in `dataElements` and are drawn by
                                    // the next pass unless `removeView` resets them.
                                    Log.i("debuglog",
                                            "=====skipclearform=== return==");
                                    // The skip is consumed here, so it applies to exactly one
                                    // pass.
                                    skipclearform = false;
                                } else {
                                    // Rendering runs after the whole array is parsed, so a message
                                    // carrying only dialog or loading items still triggers a full
                                    // re-render.
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            // Re-inflation gives a new empty container. `genForm`
                                            // then rebuilds every element, while `lstInput` is
                                            // cleared only when `removeViews` is true.
                                            if (!nosetview) {
                                                Log.i("debuglog", "=====initView=====");
                                                initView();
                                            } else
                                                Log.i("debuglog", "=====skip initView=====");

                                            genForm(dataElements);
                                        }
                                    });
                                }
                            }
                        } catch (Exception ex) {
                            Log.i("debuglog", "error------2222----------"
                                    + ex.getMessage());
                            ex.printStackTrace();
                        }
                    }
                    break;

                    // The name is trimmed before use, and a missing `script` key throws before
                    // anything is posted.
                    case 3: {
                        final String name = messageObject.getString("script")
                                .trim(); // trim to remove whitespace & new line
                        // `loadJsFile` calls WebView methods, so it runs on the UI thread instead
                        // of the bridge thread.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                loadJsFile(webviewPayment, name);

                            }
                        });
                    }
                    break;

                    case 4: {
                        // Replaces the stored data as a whole, without merging. The page receives
                        // it after the next `loadJsFile` call.
                        jsonStoreData = messageObject.getString("data");
                    }
                    break;
                    case 5: {
                        // Starts the single status check for this transaction; later type-5
                        // messages for the same ID do nothing.
                        paymentCallback();
                    }
                    break;
                }
            } catch (Exception ex) {
                Log.i("debuglog", "error--" + ex.getMessage());
                ex.printStackTrace();

            }
        }
    }
}
