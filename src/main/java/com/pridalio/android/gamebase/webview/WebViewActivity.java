/*
 * Hosts a full-screen WebView whose URL, layout, title, navigation-bar look, orientation and
 * content type all come from the launching Intent through WebViewIntentParser. onCreate reads
 * those options, wires the back and close buttons, calls configureWebView to install PageClient
 * and FileChooserChromeClient, and then loads a URL or an inline HTML string unless the
 * custom-scheme handler claims the URL. PageClient passes each page event to the optional
 * PageEventListener first, then to custom-scheme handling, then to protected empty hooks that
 * subclasses can override. The filePathCallback and fileUploader fields are shared by the chrome
 * client, onActivityResult and the two finishing paths, which release the uploader.
 */
package com.pridalio.android.gamebase.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridalio.android.gamebase.base.R;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.scheme.CustomSchemeHandler;
import com.pridalio.android.gamebase.base.ui.SimpleToast;
import com.pridalio.android.gamebase.base.util.StringUtil;
import com.pridalio.android.gamebase.browser.ActivityUtil;
import com.pridalio.android.gamebase.browser.WebViewIntentParser;
import com.pridalio.android.gamebase.uploader.FileUploaderFactory;
import com.pridalio.android.gamebase.webview.uploader.FileUploader;

public class WebViewActivity extends Activity {
    private static final String TAG = "WebViewActivity";

    /**
     * Bound in onCreate from R.id.webview. configureWebView, onBackPressed and
     * updateBackButtonVisibility use it without a null check, so any layout chosen through the
     * Intent must contain that id.
     */
    protected WebView webView;
    protected TextView titleView;

    /**
     * Both may stay null when the chosen layout lacks their ids, so every use checks for null
     * first.
     */
    protected View closeButton;
    protected View backButton;

    /**
     * Optional observer set through setListener. When shouldOverrideUrl returns true, the URL is
     * not loaded and custom-scheme handling is skipped. The page-start and page-finish calls run
     * before the matching Extra hooks.
     */
    public interface PageEventListener {
        public boolean shouldOverrideUrl(WebView view, String url);
        public void onPageStarted2(WebView view, String url, Bitmap bitmap);
        public void onPageFinished2(WebView view, String url);
    }

    public interface CancelCallback {
        public void onCancel();
    }

    public interface UrlOpener {
        public void open(String uri);
    }

    /**
     * Installed by configureWebView. It answers HTML file inputs by handing them to a
     * FileUploader, and it copies page titles into the title bar.
     */
    public class FileChooserChromeClient extends WebChromeClient {

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            Logger.d(TAG, "onShowFileChooser()");

            // FileChooserParams exists only from Lollipop on. Returning false tells the WebView
            // that no chooser was shown, so it expects no callback.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                return false;
            }
            // Only one chooser request can be pending. A leftover callback is answered with null,
            // so its page stops waiting, before the new one replaces it.
            if (WebViewActivity.this.filePathCallback != null) {
                WebViewActivity.this.filePathCallback.onReceiveValue(null);
                WebViewActivity.this.filePathCallback = null;
            }

            // Stored so that onActivityResult can tell whether a request is pending. The uploader
            // also receives this same callback directly.
            WebViewActivity.this.filePathCallback = filePathCallback;

            if(fileChooserParams != null) {
                String[] acceptType = fileChooserParams.getAcceptTypes();
                Logger.d(TAG, "acceptType: ");
                for (String type: acceptType) {
                    Logger.d(TAG, type);
                }
                Logger.d(TAG, "Title: " + fileChooserParams.getTitle());
                Logger.d(TAG, "Mode: " + fileChooserParams.getMode());
                Logger.d(TAG, "captureEnabled: " + fileChooserParams.isCaptureEnabled());
                Logger.d(TAG, "FilenameHint: " + fileChooserParams.getFilenameHint());
            }

            try {
                // The first lambda gives the uploader a way to clear the stored callback. openUri
                // gives it a way to open a URI through ActivityUtil.
                fileUploader = FileUploaderFactory.Companion.create(WebViewActivity.this.activity, fileChooserParams, () -> clearFileCallback(), WebViewActivity.this::openUri);
                fileUploader.showFileChooser(WebViewActivity.this.activity, filePathCallback, fileChooserParams);

            } catch (ActivityNotFoundException e) {
                // If no activity can handle the chooser, the stored callback is dropped and false
                // is returned, so the WebView treats the request as not taken.
                WebViewActivity.this.filePathCallback = null;
                e.printStackTrace();
                Logger.w(TAG, "Exception while opening file chooser activity : " + e.getMessage());
                SimpleToast.showToast(getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG);
                return false;
            }
            return true;
        }

        private void clearFileCallback() {
            WebViewActivity.this.filePathCallback = null;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            // setTitleText gives priority to the Intent title. The page title shows only when no
            // Intent title was given.
            WebViewActivity.this.setTitleText(title);
        }
    }

    /**
     * Records load timing, keeps the back button in step with the history, and routes navigation
     * and error events to the listener and the protected hooks.
     */
    public class PageClient extends WebViewClient {
        /**
         * Written in onPageStarted and read in onPageFinished. A single field serves all loads, so
         * the reported time is measured from the most recent start.
         */
        private long pageStartTime;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.d(TAG, "onPageStarted()");

            pageStartTime = System.currentTimeMillis();

            if (listener != null) {
                listener.onPageStarted2(view, url, favicon);
            }

            super.onPageStarted(view, url, favicon);
            onPageStartedExtra(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.d(TAG, "onPageFinished()");

            long totalTime = System.currentTimeMillis() - pageStartTime;
            Logger.d(TAG,"Page loading time: " + totalTime + "ms");

            // canGoBack can change after every load, so visibility is checked again here and in
            // doUpdateVisitedHistory.
            updateBackButtonVisibility();

            if (listener != null) {
                listener.onPageFinished2(view, url);
            }

            super.onPageFinished(view, url);
            onPageFinishedExtra(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // This string overload acts only below Nougat. From Nougat on, the framework calls the
            // WebResourceRequest overload, whose default implementation delegates here, so the
            // gate keeps a URL from being handled twice.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Logger.d(TAG, "shouldOverrideUrlLoading(" + url + ")");
                
                // onUrlLoading sees every URL first. A true from the listener wins before the
                // scheme handler is asked. If neither claims the URL, super decides.
                onUrlLoading(view, url);
                if (listener != null && listener.shouldOverrideUrl(view, url)) {
                    return true;
                }

                if (handleCustomScheme(view, url)) {
                    return true;
                }
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // A missing request or URL becomes an empty string, so the listener, the hook and
                // the scheme handler never receive null.
                String url = (request != null && request.getUrl() != null) ? request.getUrl().toString() : "";
                Logger.d(TAG, "shouldOverrideUrlLoading(" + url + ")");

                onUrlLoading(view, url);
                if (listener != null && listener.shouldOverrideUrl(view, url)) {
                    return true;
                }

                if (handleCustomScheme(view, url)) {
                    return true;
                }
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            Logger.w(TAG,"onReceivedClientCertRequest : " + request.toString());
            // Only logged. The certificate request is left to the default WebViewClient behaviour.
            super.onReceivedClientCertRequest(view, request);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The deprecated overload acts only below Marshmallow, and the request overload acts
            // from Marshmallow on, so each error is processed once. Null text is replaced with
            // "null" before it is logged or passed on.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (description == null) {
                    description = "null";
                }
                if (failingUrl == null) {
                    failingUrl = "null";
                }
                Logger.d(TAG, "onReceivedError(" + errorCode + ", " + description + ", " + failingUrl + ")");

                reloadOnResourceError(view, failingUrl, errorCode);
                onLoadError(view, errorCode, description, failingUrl);
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String report = "";
                if (request != null) {
                    report += "\nURL : " + request.getUrl().toString();
                }
                if (error != null) {
                    report += "\nErrorCode : " + error.getErrorCode();
                    report += "\nDescription : " + error.getDescription();
                }
                Logger.d(TAG, "onReceivedError > " + report);

                // Defaults used when the error or the request is missing: code -1 and the text
                // "null" for description and URL.
                int errorCode = -1;
                String description = "null";
                String failingUrl = "null";

                if (error != null) {
                    errorCode = error.getErrorCode();
                    if (error.getDescription() != null) description = error.getDescription().toString();
                }
                if (request != null && request.getUrl() != null) failingUrl = request.getUrl().toString();

                // The reload check runs first, and then the subclass hook receives the same
                // normalized code, description and URL.
                reloadOnResourceError(view, failingUrl, errorCode);
                onLoadError(view, errorCode, description, failingUrl);
            }
            super.onReceivedError(view, request, error);
        }

        @TargetApi(android.os.Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The default onRenderProcessGone2 returns false, which leaves the system's default
            // handling of a dead renderer in place. A subclass returns true only if it deals with
            // the lost WebView itself.
            return onRenderProcessGone2(view, detail);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // Builds a log text such as "url : <page>, http status code : 404". The text is built
            // only from Lollipop on, because it reads the WebResourceRequest. onHttpError is
            // called on every release.
            StringBuilder url = new StringBuilder();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (request != null && request.getUrl() != null) {
                    url.append("url : ");
                    url.append(request.getUrl());
                }

                if (errorResponse != null) {
                    url.append(", ");
                    url.append("http status code : ");
                    url.append(errorResponse.getStatusCode());
                }
            }

            Logger.d(TAG, "onReceivedHttpError(" + url + ")");

            onHttpError(view, request, errorResponse);

            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The log text embeds the SslError's own string form after its URL.
            StringBuilder url = new StringBuilder();

            if (error != null) {
                url.append("url : ");
                url.append(error.getUrl());
                url.append(", ssl error : ");
                url.append(error);
            }

            Logger.d(TAG, "onReceivedSslError(" + url + ")");

            // super is not called. The SslErrorHandler goes only to onSslError, so the
            // proceed-or-cancel decision is left to that hook.
            onSslError(view, handler, error);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            // An empty URL gets a short log entry. In both cases the back button is refreshed,
            // because the history has just changed.
            if (StringUtil.isNullOrEmpty(url)) {
                Logger.v(TAG, "doUpdateVisitedHistory(empty)");
            } else {
                Logger.v(TAG, "doUpdateVisitedHistory : " + url);
            }

            updateBackButtonVisibility();
            super.doUpdateVisitedHistory(view, url, isReload);
        }
    }

    /**
     * Read from the Intent in onCreate. While it is null, handleCustomScheme always returns false
     * and every URL loads normally.
     */
    private CustomSchemeHandler schemeHandler;
    protected PageEventListener listener;
    /**
     * Fixed title from the Intent. When it is non-empty, it overrides every page title.
     */
    protected String title;
    /**
     * Intent option that defaults to true. The back button is visible only while this is true and
     * the WebView has history.
     */
    protected boolean canShowBackButton;
    /**
     * Read once in onCreate. It decides whether onWindowFocusChanged hides the navigation again.
     */
    private boolean immersive;
    /**
     * Pending file-chooser result. Null means no chooser request is outstanding.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Built for each chooser request. It receives both activity results and permission results,
     * and it is released by finishWithResult and by onBackPressed on exit.
     */
    FileUploader fileUploader;
    /**
     * Set to this in onCreate and passed wherever the uploader needs an Activity.
     */
    private Activity activity;

    /**
     * The scale is densityDpi divided by DENSITY_DEFAULT (160). For example, 48 dp on a 480 dpi
     * screen gives 48 × 3 = 144 px. pxToDp divides by the same factor.
     */
    public static float dpToPx(float dp, Context context){
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }
    public static float pxToDp(float px, Context context){
        return px / ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    private void updateBackButtonVisibility() {
        if (backButton == null) {
            return;
        }

        // INVISIBLE keeps the button's space in the layout, so the title bar does not shift when
        // history appears.
        if (canShowBackButton && webView.canGoBack()) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.INVISIBLE);
        }
    }

    private void onBackButtonClick(View view) {
        // Shares the system back-key path, so it steps back through history before it finishes.
        onBackPressed();
    }

    private void onCloseButtonClick(View view) {
        // Close always finishes with RESULT_OK, whatever history exists.
        this.finishWithResult(Activity.RESULT_OK);
    }

    /**
     * The argument is ignored when an Intent title exists. onCreate calls this with null, so until
     * a page title arrives the view shows the Intent title or no text.
     */
    private void setTitleText(String title) {
        if (TextUtils.isEmpty(this.title)) {
            titleView.setText(title);
        } else {
            titleView.setText(this.title);
        }
    }

    protected void finishWithResult(int resultCode) {
        Logger.d(TAG, "onFinishRequest(" + resultCode + ")");

        // The result is set before finish so the caller receives it. The uploader is released
        // before the activity goes away.
        this.setResult(resultCode);
        if (fileUploader != null) {
            fileUploader.release(this.activity);
        }
        this.finish();
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void configureWebView(WebView webView) {
        webView.setWebViewClient(new PageClient());

        webView.setWebChromeClient(new FileChooserChromeClient());

        // Get the web view settings instance
        WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A wide viewport honours the page's viewport meta tag. With overview mode off, wide pages
        // are not zoomed out to fit the screen width.
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // CookieManager is a process-wide singleton, so accepting cookies here affects every
        // WebView in the app. Third-party cookies are enabled per WebView from Lollipop on.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
    }

    public void setListener(PageEventListener listener) {
        // PageClient reads this field on every event, so replacing it takes effect at the next
        // event.
        this.listener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Logger.d(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + (intent != null ? intent.toString() : "null)"));

        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            // file chooser results
            case 38601:
            case 38602:
                if (filePathCallback == null) {
                    return;
                }
                // Below Lollipop, onShowFileChooser never stores a callback, so there is nothing
                // to deliver.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    return;
                }
                if (fileUploader != null) {
                    fileUploader.onActivityResult(requestCode, resultCode, intent, filePathCallback);
                }
                return;
            // permission request results
            case 10:
            case 20:
            case 30:
                if (fileUploader == null) {
                    return;
                }
                if (intent != null) {
                    String[] permissions = intent.getStringArrayExtra("permissions");
                    int[] grantResults = intent.getIntArrayExtra("grantResults");

                    if (permissions == null) {
                        permissions = new String[]{};
                    }
                    if (grantResults == null) {
                        grantResults = new int[]{};
                    }
                    fileUploader.onRequestPermissionsResult(this.activity, requestCode, permissions, grantResults);
                } else {
                    // A missing Intent is reported to the uploader as an empty permission result.
                    fileUploader.onRequestPermissionsResult(this.activity, requestCode, new String[]{}, new int[]{});
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onBackPressed() {
        // History is walked first, and the current load is stopped before going back. Only when no
        // history is left is RESULT_OK set and the uploader released before the default finish.
        if (webView.canGoBack()) {
            webView.stopLoading();
            webView.goBack();
        } else {
            setResult(Activity.RESULT_OK);
            if (fileUploader != null) {
                fileUploader.release(this.activity);
            }
            super.onBackPressed();
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters. setContentView comes before the view lookups. configureWebView runs
        // after the views are bound and before the first load, so the initial navigation already
        // goes through PageClient.
        super.onCreate(savedInstanceState);

        activity = this;

        WebViewIntentParser intentWrapper = new WebViewIntentParser(getIntent());

        String loadUrl = intentWrapper.getUrl();

        // The layout id comes from the Intent and falls back to the bundled browser layout.
        setContentView(intentWrapper.getLayoutId(R.layout.activity_web_browser));

        this.schemeHandler = intentWrapper.getSchemeHandler();

        this.webView = findViewById(R.id.webview);
        this.backButton = findViewById(R.id.back_button);
        this.closeButton = findViewById(R.id.close_button);
        this.titleView = findViewById(R.id.title_view);
        View navigationBar = findViewById(R.id.navigation_bar);

        this.title = intentWrapper.getTitle();
        // With the defaults, orientation 0 matches no case and color or height -1 skips the
        // change. A hidden navigation bar forces the height to 0, which collapses it.
        int orientationExtra = intentWrapper.getOrientation(0);
        int navBarColor = intentWrapper.getNavigationBarColor(-1);
        int navBarHeight = intentWrapper.getNavigationBarHeight(-1);
        if(!intentWrapper.isNavigationBarVisible()) {
            navBarHeight = 0;
        }
        this.canShowBackButton = intentWrapper.isBackButtonVisible(true);
        int backButtonImage = intentWrapper.getBackButtonImageResource(0);
        int closeButtonImage = intentWrapper.getCloseButtonImageResource(0);
        this.immersive = intentWrapper.isImmersive();

        ActivityUtil.applySystemUiVisibility(true, this.immersive, getWindow());

        // Values not listed, including the default 0, leave the requested orientation unchanged.
        switch(orientationExtra) {
            case 1: // portrait
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 12: // landscape
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case 4: // landscape-left
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 8: // landscape-right
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            case 13: // sensor
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                break;
        }
        if (navigationBar != null) {
            if (navBarColor != -1) {
                navigationBar.setBackgroundColor(navBarColor);
            }

            if (navBarHeight != -1) {
                ViewGroup.LayoutParams params = navigationBar.getLayoutParams();
                // The height is given in dp. For example, 50 dp on a 320 dpi screen becomes 50 × 2
                // = 100 px. A hidden bar gives 0 dp, which is 0 px.
                int heightInPx = (int) dpToPx(navBarHeight, this);
                params.height = heightInPx;
                navigationBar.setLayoutParams(params);
            }
        }

        if (backButton != null) {
            if (backButtonImage != 0) {
                ImageView backButtonImageView = findViewById(R.id.back_button_image);
                backButtonImageView.setImageResource(backButtonImage);
            }
            backButton.setOnClickListener(this::onBackButtonClick);
        }

        if (closeButton != null) {
            if (closeButtonImage != 0) {
                ImageView closeButtonImageView = findViewById(R.id.close_button_image);
                closeButtonImageView.setImageResource(closeButtonImage);
            }
            closeButton.setOnClickListener(this::onCloseButtonClick);
        }


        // Shows the Intent title, or nothing, until onReceivedTitle supplies a page title. The
        // back button starts hidden because there is no history yet.
        setTitleText(null);
        updateBackButtonVisibility();

        configureWebView(webView);

        if (intentWrapper.isTextZoomFixed()) {
            if (webView != null) {
                // A fixed zoom of 100 percent stops the system font-size setting from scaling the
                // page text.
                webView.getSettings().setTextZoom(100);
            }
        }

        // Static setting, so debugging applies to every WebView in the process, not just this one.
        WebView.setWebContentsDebuggingEnabled(intentWrapper.isWebContentsDebuggingEnabled());

        // A URL claimed by the scheme handler is never loaded. DEFAULT_HTML loads the Intent's
        // HTML string with no base URL. DEFAULT and any other value load the URL.
        if (!handleCustomScheme(this.webView, loadUrl)) {
            String contentType = intentWrapper.getContentType();

            if (contentType.equalsIgnoreCase("DEFAULT")) {
                this.webView.loadUrl(loadUrl);
            } else if (contentType.equalsIgnoreCase("DEFAULT_HTML")) {
                String htmlTemplate = intentWrapper.getHtml();

                this.webView.loadDataWithBaseURL(null,
                        htmlTemplate, "text/html", "utf-8", null);
            }  else {
                this.webView.loadUrl(loadUrl);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Acts only in immersive mode on Android 9 and 10. Each time focus returns,
        // HIDE_NAVIGATION is OR-ed back into the current flags, because the system clears that
        // flag after user interaction.
        if (hasFocus && this.immersive) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
                uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                this.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
            }
        }
    }

    void openUri(String uri) {
        // Handed to FileUploaderFactory as a method reference. The actual opening is done by
        // ActivityUtil.openUrl.
        ActivityUtil.openUrl(WebViewActivity.this, uri);
    }

    protected boolean handleCustomScheme(WebView view, String url) {
        // Used by both override paths and by onCreate for the initial URL. True means the handler
        // consumed the URL and nothing is loaded. The log label is the same even when onCreate is
        // the caller.
        Logger.d(TAG, "shouldOverrideUrlLoading(" + url + ")");

        if (this.schemeHandler != null) {
            return this.schemeHandler.shouldHandleCustomScheme(this, view, url);
        }

        return false;
    }

    /**
     * Default false. Subclasses override this to return true when they clean up the lost WebView
     * themselves.
     */
    protected boolean onRenderProcessGone2(WebView view, RenderProcessGoneDetail detail) {
        return false;
    }

    /**
     * Empty hooks for subclasses. The Extra hooks run after super, onLoadError and onHttpError run
     * before super, and onUrlLoading runs before any override decision.
     */
    protected void onPageStartedExtra(WebView view, String url, Bitmap bitmap) {
    }
    protected void onPageFinishedExtra(WebView view, String url) {
    }
    protected void onSslError(WebView view, SslErrorHandler handler, SslError error) {
    }
    protected void onLoadError(WebView view, int errorCode, String description, String failingUrl) {
    }
    protected void onHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
    }
    protected void onUrlLoading(WebView view, String url) {
    }

    /**
     * Reloads the whole page only when the failing URL and its parsed authority both contain the
     * marker string, and the failure is an SSL handshake error or a .js or .css resource. For
     * example, a failed app.js on a matching host triggers a reload. The same file on another
     * host, whose path merely contains the marker, does not.
     */
    private void reloadOnResourceError(WebView view, String failingUrl, int errorCode) {
        if (view == null) {
            return;
        }

        // The cheap substring check on the whole URL filters out most failures before any parsing.
        if (StringUtil.isNullOrEmpty(failingUrl) || failingUrl.contains("gamebase") == false) {
            return;
        }

        try {
            String hostAuthority = Uri.parse(failingUrl).getAuthority();
            if (hostAuthority.contains("gamebase") == false) {
                return;
            }

            if (errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE || failingUrl.endsWith(".js") || failingUrl.endsWith(".css")) {
                Logger.w(TAG, "Failed to load '" + failingUrl + "'.\nReload web view.");
                view.reload();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.w(TAG, "Exception from parsing failing URL(" + failingUrl + ") : " + e.getMessage());
        }
    }
}
