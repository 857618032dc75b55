/*
 * Drives ATMBankCardInfoPaymentAdapter and its ATMPaymentView through a whole card payment under
 * Robolectric, playing the bank page's part by hand. setUp builds an activity with a payInfo
 * extra, stores the preferences the adapter reads, and reaches the private WebView and its
 * injected JavaScript interface by reflection. send() calls the interface's onJsPaymentResult with
 * a JSON message, as the page script would, then drains the main looper. The message types used
 * are 1 for a toast, 2 for UI elements, 3 for a script request, 4 for data to keep and 5 for done,
 * which starts a status query against StandInServer.
 */
package com.ralravel.zalo.zalosdk.payment.atm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.caldaza.server.BankServer;
import com.caldaza.server.StandInServer;
import com.ralravel.zalo.zalosdk.payment.direct.ATMBankCardInfoPaymentAdapter;
import com.ralravel.zalo.zalosdk.payment.direct.CommonPaymentAdapter;
import com.ralravel.zalo.zalosdk.payment.direct.GetStatusTask;
import com.ralravel.zalo.zalosdk.resource.R;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * NATIVE graphics mode gives real pixels, so the captcha PNG decodes to a 120-pixel-wide bitmap
 * and the screenshot shows the drawn form.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ATMPaymentViewTest {
    private Activity activity;
    private ATMBankCardInfoPaymentAdapter adapter;
    private WebView web;
    /**
     * Reflective handle on the interface's callback, resolved once in setUp so every send() reuses
     * it.
     */
    private Method onJsPaymentResult;
    /**
     * The object registered on the WebView under ATMPaymentView.NAME_JS_INJECTED; tests call into
     * it instead of running page JavaScript.
     */
    private Object page;

    @Before
    public void setUp() throws Exception {
        // The server runs before the adapter is built and stops after every test, so each test
        // sees the paid state reset.
        StandInServer.start();
        Intent intent = new Intent().putExtra("payInfo", new JSONObject().put("amount", 20000).put("displayName", "100 Kim cương")
                .put("displayInfo", "Gói kim cương dành cho người chơi mới, tặng thêm 10% trong tuần đầu tiên").toString());
        // setup().visible() lays out the window, which screenshot() needs for a non-zero decor
        // view size.
        activity = Robolectric.buildActivity(Activity.class, intent).setup().visible().get();
        // what the payment's earlier step keeps for this one
        activity.getSharedPreferences("zacPref", 0).edit().putString("payUrl", "http://caldaza.example/bank/pay?tranx=T1")
                .putString("statusUrl", "http://caldaza.example/bank/status").putString("zacTranxID", "T1")
                .putString("from", "game").putString("bankName", "Ngân hàng Á Châu").putString("intputMoney", "20000").apply();
        // Built after the preferences are applied, because the adapter loads payUrl from them
        // right away, as showForm checks.
        adapter = new ATMBankCardInfoPaymentAdapter(activity, new CardInfo("ACB", "NGUYEN VAN A", "9704160000000018", "03", "27"));
        // Both fields are private, so they are read through field() in two steps: the adapter's
        // view, then that view's WebView.
        web = (WebView) field(field(adapter, "view"), "webviewPayment");
        // the page's side of the zac_wpb interface
        page = shadowOf(web).getJavascriptInterface(ATMPaymentView.NAME_JS_INJECTED);
        onJsPaymentResult = page.getClass().getMethod("onJsPaymentResult", String.class);
        // setAccessible lets invoke succeed even if the interface's class itself is not public.
        onJsPaymentResult.setAccessible(true);
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    /**
     * getDeclaredField searches only the object's own class, so a field declared in a superclass
     * throws NoSuchFieldException here.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private void send(JSONObject message) throws Exception {
        onJsPaymentResult.invoke(page, message.toString());
        // Idling runs any UI work the callback posted to the main looper, so the assertions that
        // follow see the updated views and dialogs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A plain 120x40 yellow PNG in single-line Base64, the form the page sends in captchaImage;
     * its width is checked once decoded.
     */
    private static String captcha() {
        Bitmap b = Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.YELLOW);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Brings the screen to a ready form. The finished page gets the loadStoredData script and the
     * processing dialog comes up. Then a type 2 message builds the fields and a type 4 element
     * with show false hides the dialog again. The captcha is listed second but has position 1, so
     * the form puts it first.
     */
    private void showForm() throws Exception {
        assertEquals("http://caldaza.example/bank/pay?tranx=T1", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://caldaza.example/bank/pay?tranx=T1");
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript: {loadStoredData("));
        assertTrue(CommonPaymentAdapter.processingDlg.isShow);
        // onpagefinish.js on the bank's form: the form, then the loading off
        send(new JSONObject().put("type", 2).put("removeView", true).put("submitJSFunc", "znp_submit").put("elements", new JSONArray()
                .put(new JSONObject().put("type", 1).put("id", "otp").put("hintText", "Mã OTP").put("keyboardType", 0)
                        .put("capitalizeType", 0).put("inputType", 1).put("position", 2))
                .put(new JSONObject().put("type", 2).put("id", "captcha").put("hintText", "Mã xác nhận").put("keyboardType", 0)
                        .put("capitalizeType", 0).put("captchaImage", captcha()).put("captchaImageLink", "").put("position", 1))
                .put(new JSONObject().put("type", 5).put("btntext", "THANH TOÁN")).put(new JSONObject().put("type", 4).put("show", false))));
        assertFalse(CommonPaymentAdapter.processingDlg.isShow);
    }

    private String submitted(String captcha, String otp) throws Exception {
        // The expected submit URL: the form's values as JSON, quoted again as a JavaScript string
        // literal and passed to the page's submitJSFunc, here znp_submit.
        return "javascript: {znp_submit(" + JSONObject.quote(new JSONObject().put("captcha", captcha).put("otp", otp).toString()) + ");};";
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Polls up to 200 times with 20 ms sleeps, about four seconds, idling the main looper each
     * time so results from background status requests get delivered; after that it fails with
     * "timed out".
     */
    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void payWithCardThroughBankForm() throws Exception {
        showForm();
        // the bill
        assertEquals("Ngân hàng Á Châu", text(R.id.payment_method_name));
        assertEquals("100 Kim cương", text(R.id.item_name));
        // The amount 20000 is shown with a dot as the thousands separator and the VNĐ suffix.
        assertEquals("20.000 VNĐ", text(R.id.payment_method_amount));
        // Long descriptions are cut short and end with "...".
        assertEquals("Gói kim cương dành cho người chơi mới, tặng thê...", text(R.id.payment_method_description));
        // the form, in the page's order: captcha (with its picture) then OTP
        LinearLayout form = activity.findViewById(R.id.zalosdk_sml_card_container);
        assertEquals(2, form.getChildCount());
        LinearLayout captchaRow = (LinearLayout) form.getChildAt(0);
        // Child 1 of the captcha row is the picture; a width of 120 shows it is the page's decoded
        // captcha and not a placeholder.
        assertEquals(120, ((android.graphics.drawable.BitmapDrawable) ((ImageView) captchaRow.getChildAt(1)).getDrawable()).getBitmap().getWidth());
        ((EditText) form.findViewWithTag("captcha")).setText("4821");
        ((EditText) form.findViewWithTag("otp")).setText("12345");
        // Needs the system property test.screenshot.dir; without it new File(null) throws
        // NullPointerException.
        screenshot();

        // a wrong OTP: znp_submit keeps what it posts (type 4); the bank's error page, which has not had the
        // start script, asks for it (type 3) and gets the kept data, then shows its message over the kept form
        activity.findViewById(R.id.zalosdk_sml_login_ctl).performClick();
        assertEquals(submitted("4821", "12345"), shadowOf(web).getLastLoadedUrl());
        assertTrue(CommonPaymentAdapter.processingDlg.isShow);
        send(new JSONObject().put("type", 4).put("data", new JSONObject().put("captcha", "4821").put("otp", "12345").toString()));
        // A new page finished loading, but the kept data is only sent back once that page asks for
        // it with type 3.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://caldaza.example/bank/submit");
        send(new JSONObject().put("type", 3).put("script", "atm_start.js"));
        // The reply to a type 3 request has a slightly different shape from the first injection,
        // with a space inside the call and a closing " }".
        assertEquals("javascript: {loadStoredData( " + JSONObject.quote("{\"captcha\":\"4821\",\"otp\":\"12345\"}") + ") };",
                shadowOf(web).getLastLoadedUrl());
        // skipclearform keeps the typed values, and stop false leaves the payment open, so the
        // form still has both rows afterwards.
        send(new JSONObject().put("type", 2).put("elements", new JSONArray().put(new JSONObject().put("type", 3).put("title", "Thông báo")
                .put("message", "Mã OTP không đúng.").put("popupType", 0).put("stop", false).put("skipclearform", true)
                .put("buttons", new JSONArray().put(new JSONObject().put("title", "Đóng").put("jsFunc", ""))))));
        assertFalse(CommonPaymentAdapter.processingDlg.isShow);
        assertEquals("Mã OTP không đúng.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(2, form.getChildCount());
        // the player corrects the OTP and posts again
        ((EditText) form.findViewWithTag("otp")).setText("123456");
        activity.findViewById(R.id.zalosdk_sml_login_ctl).performClick();
        assertEquals(submitted("4821", "123456"), shadowOf(web).getLastLoadedUrl());
        assertTrue(CommonPaymentAdapter.processingDlg.isShow);

        // the bank's answer page says done: the status URL tells the result, unpaid
        send(new JSONObject().put("type", 5));
        // Type 5 starts a status request off the main thread, so the test waits until the
        // processing dialog goes away.
        waitFor(() -> !CommonPaymentAdapter.processingDlg.isShow);
        AlertDialog unpaid = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Giao dịch chưa được thanh toán.", shadowOf(unpaid).getMessage().toString());
        unpaid.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the unpaid message does not close the screen, so the player can try again.
        assertFalse(activity.isFinishing());

        // a test's own call: the bank has the money; asking again says paid, and OK closes the screen
        BankServer.markPaid("T1");
        GetStatusTask again = new GetStatusTask();
        again.owner = adapter;
        again.statusUrl = "http://caldaza.example/bank/status";
        again.zacTranxID = "T1";
        // The task's fields are set by hand because it is built directly here, not from the stored
        // preferences.
        adapter.executePaymentTask(again);
        // The new dialog is spotted by identity, since the unpaid one stays the latest until the
        // task's result arrives.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != unpaid);
        AlertDialog paid = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ATMPaymentView.TXT_SUCC_TRANC, shadowOf(paid).getMessage().toString());
        paid.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Confirming success finishes the activity with RESULT_OK for its caller.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    private void screenshot() throws Exception {
        // Idling first lets pending layout and drawing finish before the decor view is copied into
        // the bitmap.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File dir = new File(System.getProperty("test.screenshot.dir"));
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "atm_payment.png"))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void pageMessagesLoadingToastAndNoType() throws Exception {
        showForm();
        // type 4 element: loading on and off
        send(new JSONObject().put("type", 2).put("elements", new JSONArray().put(new JSONObject().put("type", 4).put("show", true))));
        assertTrue(CommonPaymentAdapter.processingDlg.isShow);
        // type 1: a toast
        send(new JSONObject().put("type", 1).put("message", "Vui lòng chờ"));
        assertEquals("Vui lòng chờ", ShadowToast.getTextOfLatestToast());
        // a message with no type, or none at all, changes nothing
        send(new JSONObject().put("message", "x"));
        onJsPaymentResult.invoke(page, "");
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.zalosdk_sml_card_container)).getChildCount());
    }

    @Test
    public void pageDialogsAreAnsweredSoItsScriptGoesOn() {
        List<JsResult> answered = new ArrayList<>();
        // Each result's receiver is answered::add, so the list records which dialogs the chrome
        // client answered and in what order.
        JsResult confirm = new JsResult(answered::add);
        JsPromptResult prompt = new JsPromptResult(answered::add);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // Returning true means the client handles the dialog itself; with no dialog shown, it must
        // confirm right away or the page's script would stay blocked.
        assertTrue(chrome.onJsConfirm(web, "http://caldaza.example/bank/pay?tranx=T1", "Tiếp tục?", confirm));
        assertTrue(chrome.onJsPrompt(web, "http://caldaza.example/bank/pay?tranx=T1", "Mã", "0000", prompt));
        assertEquals(List.of(confirm, prompt), answered);
        assertTrue(confirm.getResult());
        // The prompt is answered with its default value, here "0000", as if the user accepted it
        // unchanged.
        assertEquals("0000", prompt.getStringResult());
    }

    @Test
    public void zeroAmountHidesAmountRow() throws Exception {
        // The intent is replaced after setUp built the adapter, and the bill still follows it, so
        // the amount is read when the form is shown; 0 hides both the amount row and its divider.
        activity.setIntent(new Intent().putExtra("payInfo", new JSONObject().put("amount", 0).put("displayName", "Quà").put("displayInfo", "").toString()));
        showForm();
        assertEquals(View.GONE, activity.findViewById(R.id.payment_method_amount).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.divider_payment_description).getVisibility());
    }
}
