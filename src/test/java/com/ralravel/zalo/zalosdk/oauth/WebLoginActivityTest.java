/*
 * Runs WebLoginActivity end to end against OAuthServer on StandInServer: the activity loads a
 * login page in a WebView, and the page's part is played by calling the zdk JavaScript interface
 * or by posting the login form directly. The register and forgot-password flows then move through
 * native screens, phone number, confirm dialog, activation code, password and profile, reached by
 * their view ids. Each finished flow leaves a result intent, which is passed to the SDK's
 * onActivityResult so the test can check what lands in the tracking storage. Native graphics mode
 * lets screenshot() draw real pixels of each screen.
 */
package com.ralravel.zalo.zalosdk.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.caldaza.server.OAuthServer;
import com.caldaza.server.StandInServer;
import com.ralravel.zalo.devicetrackingsdk.ZingAnalyticsManager;
import com.ralravel.zalo.devicetrackingsdk.model.TrackingStorage;
import com.ralravel.zalo.zalosdk.oauth.register.ZaloWebLoginFragment;
import com.ralravel.zalo.zalosdk.resource.R;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebLoginActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can recreate the activity; after that, activity must be read from it again.
     */
    private ActivityController<WebLoginActivity> controller;
    private WebLoginActivity activity;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // Accounts are static on OAuthServer and cleared before each test, so a number registered
        // in one test is unknown in the next.
        OAuthServer.accounts.clear();
        ZingAnalyticsManager.getInstance().init(app);
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    /**
     * Polls as SdkTestBase.waitFor does: up to 300 rounds of a 20 ms sleep and a looper drain,
     * then one last check that fails with timed out.
     */
    static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private void open() throws Exception {
        controller = Robolectric.buildActivity(WebLoginActivity.class).setup().visible();
        activity = controller.get();
        // Opening is done once the first page URL has loaded, or when the activity is already
        // finishing, as with no app id.
        waitFor(() -> activity.isFinishing() || shadowOf(webView()).getLastLoadedUrl() != null);
    }

    private WebView webView() {
        return activity.findViewById(R.id.zalosdk_login_webview);
    }

    private ZaloWebLoginFragment.JSInterface page() {
        // The object registered under zdk on the WebView is the fragment's JSInterface; calling it
        // does what the page's script would.
        return (ZaloWebLoginFragment.JSInterface) shadowOf(webView()).getJavascriptInterface("zdk");
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.zalosdk_title)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the loading view to go, then returns the dialog it left, if a new one. */
    private AlertDialog waitDialog(AlertDialog before) throws Exception {
        // The loading view being gone means the request ended, and a latest dialog other than
        // before means a new one appeared; passing null accepts any dialog.
        waitFor(() -> activity.findViewById(R.id.zalosdk_loading).getVisibility() == View.GONE
                && ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Draws the decor view into a bitmap of its own size and writes a PNG named after the step
     * into the directory given by the test.screenshot.dir system property; without that property
     * new File throws a NullPointerException.
     */
    private void screenshot(String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File dir = new File(System.getProperty("test.screenshot.dir"));
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Phone screen -> confirm -> code screen, as the player does it. */
    private void enterPhoneAndConfirm(String phone) throws Exception {
        type(R.id.edti_phonenumber, phone);
        click(R.id.btn_continue);
        AlertDialog confirm = waitDialog(null);
        // The confirm message starts with the country code and the number without its leading
        // zero, e.g. 0912345678 gives (+84) 912345678.
        assertTrue(message(confirm), message(confirm).startsWith("(+84) " + phone.substring(1)));
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        // The code screen is in place once its input exists.
        waitFor(() -> activity.findViewById(R.id.edti_activecode) != null);
    }

    private TrackingStorage resultKeptByZaloSDK() {
        Intent result = shadowOf(activity).getResultIntent();
        // Passes the result code and intent on as the calling activity would, then reads the
        // storage the analytics singleton holds.
        ZaloSDK.Instance.onActivityResult(activity, ZaloSDK.LOGIN_REQUEST_CODE, shadowOf(activity).getResultCode(), result);
        return ZingAnalyticsManager.getInstance().getStorage();
    }

    @Test
    public void registerNewNumberEndToEnd() throws Exception {
        open();
        screenshot("login");
        // The first page is the auth URL with the app id from the manifest meta-data.
        assertTrue(shadowOf(webView()).getLastLoadedUrl().startsWith("https://oauth.zaloapp.com/v2/auth?app_id=1029384756&"));
        page().register();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Đăng ký tài khoản", title());
        screenshot("register_phone");
        enterPhoneAndConfirm("0912345678");
        screenshot("register_code");

        // Picks a code that must be wrong: 1111 if the sent code is 0000, otherwise 0000.
        type(R.id.edti_activecode, "0000".equals(OAuthServer.sms.get("0912345678")) ? "1111" : "0000");
        click(R.id.btn_continue);
        AlertDialog wrong = waitDialog(null);
        assertEquals("Mã kích hoạt không chính xác.", message(wrong));
        // OAuthServer.sms keeps the code sent to each number.
        type(R.id.edti_activecode, OAuthServer.sms.get("0912345678"));
        click(R.id.btn_continue);
        waitFor(() -> activity.findViewById(R.id.acc_password) != null);
        screenshot("register_password");

        type(R.id.acc_password, "secret1");
        type(R.id.acc_password_confirm, "secret1");
        click(R.id.update);
        waitFor(() -> activity.findViewById(R.id.update_avatar) != null);
        // the phone turns while the date picker is open: the profile screen and the picker come back
        click(R.id.birthday);
        // recreate destroys and rebuilds the activity as on rotation; the fragment manager must
        // bring back the profile screen and the picker under its datePicker tag.
        controller.recreate();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("datePicker")).dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Saving with no name shows an alert and stays on the screen.
        click(R.id.update);
        assertEquals("Vui lòng nhập họ tên.", message(ShadowAlertDialog.getLatestAlertDialog()));

        type(R.id.name, "Lan Phạm");
        click(R.id.gender_female);
        click(R.id.birthday);
        // The picker fragment is also the date listener; months count from zero, so month index 2
        // is the third month, shown day/month/year and stored on the server as year-month-day.
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("datePicker");
        ((android.app.DatePickerDialog.OnDateSetListener) picker).onDateSet(null, 1995, 2, 5);
        assertEquals("05/03/1995", ((TextView) activity.findViewById(R.id.birthday)).getText().toString());

        // avatar from the gallery: the OS's picker answers with a picture
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // With read permission granted, the gallery entry in the avatar dialog starts an
        // ACTION_PICK activity for a result.
        click(R.id.update_avatar);
        ((android.app.Dialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).findViewById(R.id.open_photo).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = new File(app.getCacheDir(), "photo.png");
        Bitmap red = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picked picture is a PNG file, returned as its file Uri in the result data.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(photo.exists()); // the player's own picture stays
        screenshot("register_profile");

        click(R.id.update);
        waitFor(activity::isFinishing);
        OAuthServer.Account account = OAuthServer.accounts.get("0912345678");
        assertEquals("Lan Phạm", account.displayName);
        assertEquals("2", account.gender);
        assertEquals("1995-03-05", account.dob);
        // The stored avatar starts with byte 0xFF, as every JPEG does, so the PNG was re-encoded
        // before upload.
        assertEquals(0xFF, account.avatar[0] & 0xFF); // JPEG
        // After the result is handed on, the storage holds the new account's uid, name and a
        // non-empty code.
        TrackingStorage storage = resultKeptByZaloSDK();
        assertEquals(account.uid, storage.getZaloId());
        assertEquals("Lan Phạm", storage.getZaloDisplayName());
        assertTrue(storage.getOAuthCode().length() > 0);
    }

    /**
     * Puts an account straight into OAuthServer under its phone, with a fixed uid and name, and
     * returns it so a test can read later changes such as a new password.
     */
    private static OAuthServer.Account account(String phone, String password) {
        OAuthServer.Account a = new OAuthServer.Account();
        a.uid = 7100000001L;
        a.phone = phone;
        a.password = password;
        a.displayName = "Minh Trần";
        OAuthServer.accounts.put(phone, a);
        return a;
    }

    /** The page's part: the form post, whose redirect the WebView hands to its client. */
    private String postLoginForm(String phone, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://oauth.zaloapp.com/v2/auth/login").openConnection();
        // Redirects are not followed so the 302 Location can be read; any other status, as for a
        // wrong password, returns null.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        // Only the password is URL-encoded; the package name and phone go as they are.
        c.getOutputStream().write(("pkg_name=" + app.getPackageName() + "&phone=" + phone + "&password="
                + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        return c.getResponseCode() == 302 ? c.getHeaderField("Location") : null;
    }

    @Test
    public void loginThroughPageRedirect() throws Exception {
        OAuthServer.Account a = account("0987654321", "pass123");
        open();
        assertEquals(null, postLoginForm("0987654321", "wrong"));
        String redirect = postLoginForm("0987654321", "pass123");
        // Handed the redirect as the WebView would, the client must take it over, finish with
        // RESULT_OK and put the code from the redirect's query into storage.
        assertTrue(shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), redirect));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        TrackingStorage storage = resultKeptByZaloSDK();
        assertEquals(a.uid, storage.getZaloId());
        assertEquals("Minh Trần", storage.getZaloDisplayName());
        assertEquals(Uri.parse(redirect).getQueryParameter("code"), storage.getOAuthCode());
    }

    @Test
    public void forgotPasswordSetsNewPassword() throws Exception {
        OAuthServer.Account a = account("0900000000", "old-pass");
        open();
        // The page passes the number, so the phone screen is skipped and the confirm dialog is
        // already up.
        page().forgotPassword("0900000000");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Quên mật khẩu", title());
        // the number comes from the page: the confirm dialog shows straight away
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> activity.findViewById(R.id.edti_activecode) != null);
        type(R.id.edti_activecode, OAuthServer.sms.get("0900000000"));
        click(R.id.btn_continue);
        waitFor(() -> activity.findViewById(R.id.acc_password) != null);
        type(R.id.acc_password, "new-pass");
        type(R.id.acc_password_confirm, "other");
        // A mismatched confirmation only shows an alert; the retry with matching fields finishes
        // and changes the account's password on the server.
        click(R.id.update);
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("Xác nhận mật khẩu mới không khớp"));
        type(R.id.acc_password, "new-pass");
        type(R.id.acc_password_confirm, "new-pass");
        click(R.id.update);
        waitFor(activity::isFinishing);
        assertEquals("new-pass", a.password);
        assertEquals(a.uid, resultKeptByZaloSDK().getZaloId());
    }

    @Test
    public void registeredNumberGoesBackToLoginWithAlert() throws Exception {
        account("0912000111", "pass123");
        open();
        // A number that already has an account gets no confirm dialog: the phone screen goes away
        // and the WebView loads a page again with a zalert query parameter.
        page().register();
        shadowOf(Looper.getMainLooper()).idle();
        type(R.id.edti_phonenumber, "0912000111");
        click(R.id.btn_continue);
        waitFor(() -> activity.findViewById(R.id.edti_phonenumber) == null);
        waitFor(() -> shadowOf(webView()).getLastLoadedUrl() != null);
        String zalert = Uri.parse(shadowOf(webView()).getLastLoadedUrl()).getQueryParameter("zalert");
        // zalert is Base64 of a JSON text; only the error field is checked after decoding.
        assertTrue(new String(android.util.Base64.decode(zalert, 0), StandardCharsets.UTF_8).contains("\"error\":-1030"));
    }

    @Test
    public void codeAlreadySentShowsCodeScreenWithMessage() throws Exception {
        open();
        page().register();
        shadowOf(Looper.getMainLooper()).idle();
        // a country picked from the list
        click(R.id.popup_select_country);
        ListView list = activity.findViewById(R.id.listView1);
        // The country at index 1 sets the picker text and the prefix on the code screen, where the
        // number shows after the code without its leading zero.
        shadowOf(list).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cambodia (+855)", ((TextView) activity.findViewById(R.id.popup_select_country)).getText().toString());
        type(R.id.edti_phonenumber, "0966333444");
        click(R.id.btn_continue);
        press(waitDialog(null), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> activity.findViewById(R.id.edti_activecode) != null);
        assertEquals("(+855) 966333444", ((TextView) activity.findViewById(R.id.phone_number)).getText().toString());
        // Going back to the phone screen and continuing again asks for a code already sent; that
        // earlier dialog is passed to waitDialog so only a new one counts.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        click(R.id.btn_continue);
        AlertDialog confirm = waitDialog(first);
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        // After confirming, the code screen returns with one more alert saying the code was
        // already sent.
        waitFor(() -> activity.findViewById(R.id.edti_activecode) != null && ShadowAlertDialog.getLatestAlertDialog() != confirm);
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("Mã kích hoạt đã được gửi"));
    }

    @Test
    public void appWithoutAppIdEndsWith203() throws Exception {
        // Removes the app id from the application's manifest meta-data before the activity starts.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .remove(ZaloSDK.APP_ID_META);
        open();
        assertTrue(activity.isFinishing());
        // Without an app id the activity finishes at once with 203 in the result intent's
        // EXTRA_ERROR.
        assertEquals(203, shadowOf(activity).getResultIntent().getIntExtra(WebLoginActivity.EXTRA_ERROR, 0));
    }
}
