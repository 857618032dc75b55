package com.ralravel.zalo.zalosdk.oauth.register;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ralravel.zalo.zalosdk.common.Utils;
import com.ralravel.zalo.zalosdk.core.helper.AppInfo;
import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;
import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.googlebilling.Base64;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

public class ZaloWebLoginFragment extends ZaloWebLoginBaseFragment {
  public interface ZaloWebLoginFragmentListener extends ZaloWebLoginBaseFragmentListener {
    void onRegister();

    void onForgotPassword(String rawPhoneNumber);
  }

  private String callbackUrl;
  private static final String WEB_LOGIN_URL = "https://oauth.zaloapp.com/v2/auth?app_id=";
  WebView webView;
  /**
   * Holds the zalert JSON after Base64 and URL encoding, ready to append to the query, or null
   * when encoding failed.
   */
  private String zalert;
  /**
   * Shadows the base class field with the narrower listener type; onAttach assigns it and onDetach
   * clears it.
   */
  protected ZaloWebLoginFragmentListener listener;
  ProgressBar progressBar;

  public static ZaloWebLoginFragment newInstance(String zalert) {
    ZaloWebLoginFragment mFragment = new ZaloWebLoginFragment();
    Bundle args = new Bundle();
    // Stored raw; onCreate encodes it through reloadWithZAlert.
    args.putString("zalert", zalert);
    mFragment.setArguments(args);
    return mFragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Assumes the fragment was built through newInstance. With no arguments, getArguments() returns
    // null and this line throws.
    String zalert = this.getArguments().getString("zalert");
    reloadWithZAlert(zalert);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    int layout = Utils.getResourceId(getContext(), "zalosdk_fragment_zalo_web_login", "layout");
    View rootView = inflater.inflate(layout, container, false);
    setupWebView(rootView);
    int resId = Utils.getResourceId(getContext(), "zalosdk_progress", "id");
    progressBar = (ProgressBar) rootView.findViewById(resId);
    progressBar.setVisibility(View.GONE);
    return rootView;
  }

  private void setupWebView(View root) {
    Context ctx = getContext();
    int resId = Utils.getResourceId(ctx,"zalosdk_login_webview", "id");
    webView = (WebView) root.findViewById(resId);
    this.callbackUrl = "http://" + AppInfo.getPackageName(ctx);

    // Probe the login URL first; the page is only loaded if the server does not demand the Zalo app
    CheckResponseCode checkResponseCode = new CheckResponseCode();
    // The probe's onPostExecute runs on the main thread only after this method returns, so the
    // settings, client and script interface below are in place before loadUrl.
    checkResponseCode.url = generateLoginUrl(ctx);
    checkResponseCode.execute((Void) null);

    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
    webView.getSettings().setAllowFileAccess(true);
    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    webView.getSettings().setAppCacheEnabled(false);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      webView.getSettings().setAllowContentAccess(true);
    }
    LoginEventDispatcher webClient = new LoginEventDispatcher(new WeakReference<ZaloWebLoginFragment>(this), callbackUrl);
    webView.setWebViewClient(webClient);

    // Captures listener as it is at view creation, so a failed cast in onAttach leaves script
    // calls doing nothing.
    JSInterface jsInterface = new JSInterface(new WeakReference<ZaloWebLoginFragmentListener>(listener));
    // Page script reaches the JSInterface methods through the name "zdk", e.g. zdk.register().
    webView.addJavascriptInterface(jsInterface, "zdk");

  }

  private class CheckResponseCode extends AsyncTask<Void, Void, Integer> {
    String url;

    @Override
    protected Integer doInBackground(Void... params) {
      HttpClientRequest httpClientRequest = new HttpClientRequest(
              HttpClientRequest.Type.GET,this.url
      );
      return httpClientRequest.getResponseCode();
    }

    @Override
    protected void onPostExecute(Integer code) {
      if (code == 203) {
        // The page is never loaded; onLoginCompleted receives 203 with empty values.
        onLoginCompleted(203, 0L, "", 0, "", false );
      }else {
        webView.loadUrl(this.url);
      }
    }
  }

  /**
   * Builds e.g.
   * "...auth?app_id=123&sign_key=<enc>&pkg_name=com.example.app&orientation=1&zregister=true&ts=1700000000000".
   * The timestamp makes each URL unique. If encoding throws, the URL built so far is returned.
   */
  private String generateLoginUrl(Context ctx) {
    StringBuilder sb = new StringBuilder();
    sb.append(WEB_LOGIN_URL);
    try{
      sb.append(ZaloSDK.Instance.getAppID());
      sb.append("&sign_key=");
      sb.append(URLEncoder.encode(AppInfo.getApplicationHashKey(ctx), "UTF-8"));
      sb.append("&pkg_name=");
      sb.append(URLEncoder.encode(AppInfo.getPackageName(ctx), "UTF-8"));
      sb.append("&orientation=");
      sb.append(ctx.getResources().getConfiguration().orientation);
      sb.append("&zregister=true");
      sb.append("&ts=" + System.currentTimeMillis());
      if (!TextUtils.isEmpty(this.zalert)) {
        sb.append("&zalert=" + this.zalert);
      }
    } catch (UnsupportedEncodingException e){
      e.printStackTrace();
    }

    return sb.toString();
  }

  /**
   * Only stores the encoded value and does not touch the WebView; it takes effect the next time
   * generateLoginUrl runs. A null json throws inside the try, which leaves zalert null.
   */
  public void reloadWithZAlert(String json) {
    try {
      String enc_json = Base64.encode(json.getBytes("UTF-8"));
      this.zalert = URLEncoder.encode(enc_json, "UTF-8");
    } catch (Exception e) {
      this.zalert = null;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs on every resume, so the title and back button are set again after returning from
    // another screen.
    setTitle("Đăng nhập với Zalo");
    showBackButton();
  }

  /**
   * Static and holding the fragment weakly, so the WebView does not keep the fragment alive; each
   * callback checks get() for null first.
   */
  private static class LoginEventDispatcher extends WebViewClient {


    private String callbackUrl;
    private WeakReference<ZaloWebLoginFragment> that;

    public LoginEventDispatcher(WeakReference<ZaloWebLoginFragment> that, String callbackUrl) {
      this.that = that;
      this.callbackUrl = callbackUrl;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      if (this.that.get() != null) {
        this.that.get().progressBar.setVisibility(View.GONE);
      }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      if (this.that.get() != null) {
        this.that.get().progressBar.setVisibility(View.VISIBLE);
      }
      // Before Honeycomb the callback URL is also caught here; on later versions only
      // shouldOverrideUrlLoading handles it.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && url.indexOf(this.callbackUrl) == 0) {
        processCallbackUrl(url);
      } else {
        super.onPageStarted(view, url, favicon);
      }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      super.onReceivedError(view, errorCode, description, failingUrl);

      if (this.that.get() != null) {
        this.that.get().progressBar.setVisibility(View.GONE);
      }
      if (this.that.get() != null) {
        // Any load error reports -1 with empty values.
        this.that.get().onLoginCompleted(-1, 0L, "", 0, "", false);
      }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Returning true keeps the WebView from loading the callback URL itself.
      return (processCallbackUrl(url) ? true : super.shouldOverrideUrlLoading(view, url));
    }

    private boolean processCallbackUrl(String url) {
      boolean result = false;
      if (url.indexOf(this.callbackUrl) == 0) {
        CookieManager cookieManager = CookieManager.getInstance();
        // Each callback wipes the WebView cookies before the result is handed on.
        cookieManager.removeAllCookie();

        Uri responseUri = Uri.parse(url);
        int error = 0;
        long uid = 0L;
        String code = "";
        String displayName = "";
        int zprotect = 0;
        try {
          // When "error" is present, only it is parsed. Otherwise
          // "?uid=42&code=abc&display_name=Name" gives error 0, uid 42, code "abc" and zprotect 0.
          // A missing uid throws in parseLong; the catch still lets completion report error 0 and
          // uid 0.
          if (responseUri.getQueryParameter("error") != null) {
            error = Integer.parseInt(responseUri.getQueryParameter("error"));
          } else {
            uid = Long.parseLong(responseUri.getQueryParameter("uid"));
            code=responseUri.getQueryParameter("code");
            displayName=responseUri.getQueryParameter("display_name");
            String zp = responseUri.getQueryParameter("zprotect");
            if (zp != null) {
              zprotect = Integer.parseInt(zp);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        if (this.that.get() != null) {
          this.that.get().onLoginCompleted(error, uid, code, zprotect, displayName, false);
        }
        // True even after a parse failure, so a callback URL is never loaded.
        result = true;
      }
      return result;
    }
  }

  public static class JSInterface {
    private WeakReference<ZaloWebLoginFragmentListener> listener;

    public JSInterface(WeakReference<ZaloWebLoginFragmentListener> listener) {
      this.listener = listener;
    }

    @JavascriptInterface
    public void register() {
      if (this.listener.get() != null) {
        this.listener.get().onRegister();
      }
    }

    @JavascriptInterface
    public void forgotPassword(String phone) {
      if (this.listener.get() != null) {
        this.listener.get().onForgotPassword(phone);
      }
    }
  }

  @Override
  public void onAttach(Context activity) {
    super.onAttach(activity);
    try {
      // super.listener is set by the base class. On a failed cast this is only logged, and the
      // field stays null.
      listener = (ZaloWebLoginFragmentListener) super.listener;
    } catch (ClassCastException e) {
      Log.e(activity.getClass().getSimpleName() + " must implement " + ZaloWebLoginFragmentListener.class.getSimpleName());
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

}
