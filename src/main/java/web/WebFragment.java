/*
 * Shows a URL in a full-height, non-draggable bottom sheet WebView and turns the pages it
 * navigates to into one success or error report on a static WebCallback. newInstance puts the URL
 * and flow type into the arguments and the callback into a static field; onCreate reads the
 * arguments back, and onCreateView builds the WebView, whose client checks each navigation against
 * rules picked by the flow type. A flow's end condition reports success with the page's query
 * parameters, while errors and user cancellation report onError, and these exits go through
 * dismissSelf, which clears the callback and removes the fragment. The finished flag, set by each
 * completing branch, keeps an ended flow from reporting again or sending links to an external app.
 */
package web;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import config.PathConfig;
import iam.mobile.sdk.android.R;
import iam.mobile.sdk.android.core.WEB_FRAGMENT_TYPE;
import iam.mobile.sdk.android.core.call.CallResult;
import iam.mobile.sdk.android.core.call.WebCallback;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class WebFragment extends BottomSheetDialogFragment implements Serializable {

    /**
     * Static, so the callback is not saved with the fragment's state and is shared by every
     * instance: each newInstance call replaces it, and dismissSelf clears it for all of them.
     */
    private static WebCallback callback;
    /**
     * Supplies the sets of query parameter names that mark the end of the finalize, authorize and
     * eGK flows in handleRedirect.
     */
    private PathConfig redirectParams = new PathConfig();
    private ProgressBar progressBar;
    private WebView webView;
    private WEB_FRAGMENT_TYPE type;
    private FrameLayout container;
    /**
     * Start URL; its host is the reference for every "same host" check in the WebView client, so a
     * navigation to another host is either a flow result or an external link.
     */
    private String url;
    /**
     * Becomes true once a flow has reported its result; it blocks the external-browser hand-off
     * and a second report from the Referer path in shouldInterceptRequest.
     */
    private boolean finished = false;

    public WebFragment() { }

    public static WebFragment newInstance(String url, WEB_FRAGMENT_TYPE type, WebCallback callback) {
        WebFragment fragment = new WebFragment();

        // With cancelable off, back presses and touches outside the sheet do not close it, so the
        // user leaves through the cancel button or the flow's own redirects.
        fragment.setCancelable(false);

        Bundle args = new Bundle();

        args.putString("arg_url", url);
        args.putSerializable("arg_type", type);
        // The callback cannot go into the Bundle, so it is kept in the static field instead of per
        // instance.
        WebFragment.callback = callback;

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Clears the callback before removal, so WebView events that still arrive after this point
     * find it null and report nothing. The removal is committed as a fragment transaction, which
     * runs asynchronously rather than at once.
     */
    private void dismissSelf() {

        callback = null;
        getParentFragmentManager().beginTransaction().remove(this).commit();
    }

    /**
     * Needs the fragment to be attached to an Activity context, because of the cast; the keyboard
     * listener below uses the result as the full container height.
     */
    private int getScreenHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments there is no URL or type to load, so the flow is reported as cancelled
        // and the fragment removes itself.
        if (getArguments() != null) {
            url = getArguments().getString("arg_url");
            type = (WEB_FRAGMENT_TYPE) getArguments().getSerializable("arg_type");
        } else {
            if (callback != null)
                callback.onError(-1, "user did cancel");
            dismissSelf();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;

                BottomSheetBehavior<FrameLayout> behaviour = dialog.getBehavior();
                // Turning dragging off and forcing the expanded state stops a swipe from closing
                // the sheet and shows it at full height at once.
                behaviour.setDraggable(false);
                behaviour.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        return dialog;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_web, container, false);
        WebFragment.this.container = (FrameLayout) rootView;

        // ADJUST_RESIZE makes the window shrink for the keyboard, which the global layout listener
        // below measures through the visible display frame.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Shrink the web container while the soft keyboard covers part of the screen
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(

                () -> {

                    Rect r = new Rect();
                    rootView.getWindowVisibleDisplayFrame(r);

                    // heightDif is the part of the root view hidden by the keyboard or system
                    // bars; for example a 2000 px root with a visible frame 1200 px tall gives
                    // 800, and 800 > 2000 * 0.25 = 500 counts as keyboard shown.
                    int heightDif = rootView.getRootView().getHeight() - (r.bottom - r.top);
                    ViewGroup.LayoutParams params;
                    if (heightDif > rootView.getRootView().getHeight() * 0.25) {

                        if (WebFragment.this.container == null)
                            return;

                        params = WebFragment.this.container.getLayoutParams();
                        int displayHeight = getScreenHeight();

                        if (params == null)
                            return;

                        // With the keyboard shown and a 2000 px screen height, the container is
                        // set to 2000 - 800 = 1200 px. The equality check returns early once the
                        // height already fits, because setLayoutParams starts another layout pass
                        // that would fire this listener again.
                        if (params.height != displayHeight - heightDif) {

                            params.height = (displayHeight - heightDif);
                        } else {

                            return;
                        }

                    } else {

                        if (WebFragment.this.container == null)
                            return;

                        params = WebFragment.this.container.getLayoutParams();
                        int displayHeight = getScreenHeight();

                        if (params == null)
                            return;

                        // Below the 25% threshold (for example only a 100 px status bar) the
                        // keyboard counts as hidden, and the container goes back to the full
                        // screen height, with the same early return to end the layout cycle.
                        if (params.height != displayHeight) {

                            params.height = displayHeight;
                        } else {

                            return;
                        }
                    }

                    WebFragment.this.container.setLayoutParams(params);
                });

        rootView.findViewById(R.id.fragment_web_cancel_button).setOnClickListener(

                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The cancel button reports user cancellation with code -1, the same code
                        // used when onCreate finds no arguments.
                        if (callback != null)
                            callback.onError(-1, "user did cancel");
                        dismissSelf();
                    }
                });

        progressBar = rootView.findViewById(R.id.fragment_web_progress_bar);
        webView = rootView.findViewById(R.id.web_fragment);

        webView.setWebViewClient(new WebViewClient() {

            // Decides from the flow type whether a navigation finishes the flow, reports an error,
            // goes to an external app or simply loads. Each finishing branch fills in the
            // callback, stops loading, sets finished and dismisses.
            private void handleRedirect(WebView view, String url) {

                if (view == null || url == null)
                    return;

                Uri uri = Uri.parse(url);
                Map<String, String> params = new HashMap<>();

                Set<String> paramNames;
                try {

                    // getQueryParameterNames throws for opaque URIs such as mailto:, so such a URL
                    // just stops the load without any callback.
                    paramNames = uri.getQueryParameterNames();
                    for (String s : paramNames)
                        params.put(s, uri.getQueryParameter(s));

                    paramNames.contains("");
                } catch (Exception e) {

                    view.stopLoading();
                    return;
                }

                switch (type) {

                    case FINALIZE_NECT:

                        if (!Objects.equals(uri.getHost(), Uri.parse(WebFragment.this.url).getHost()) && params.size() > 0) {

                            params.put("url", url);
                            if (callback != null)
                                callback.onSuccess(new CallResult<>(params));

                            view.stopLoading();
                            finished = true;
                            dismissSelf();
                            return;
                        }

                        // On the start host, success needs every name from the configured finalize
                        // set to be present; extra parameters are passed through too.
                        if (paramNames.containsAll(redirectParams.getFinalizeParams())) {

                            params.put("url", url);
                            if (callback != null)
                                callback.onSuccess(new CallResult<>(params));

                            view.stopLoading();
                            finished = true;
                            dismissSelf();
                            return;
                        }

                        // A foreign host without parameters is not a result: for an http or https
                        // scheme it is handed to an external viewer, and the WebView load is
                        // stopped in either case.
                        if (!Objects.equals(uri.getHost(), Uri.parse(WebFragment.this.url).getHost()) && !finished) {

                            if (uri.getScheme().contains("http")) {

                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }

                            view.stopLoading();
                        }
                        return;

                    case OAUTH_AUTHORIZE:

                        // The success set is checked before the error set, so a URL that carries
                        // both sets of names is reported as success.
                        if (paramNames.containsAll(redirectParams.getAuthorizeSuccessParams())) {

                            params.put("url", url);
                            if (callback != null)
                                callback.onSuccess(new CallResult<>(params));

                            view.stopLoading();
                            finished = true;
                            dismissSelf();
                            return;
                        }

                        if (paramNames.containsAll(redirectParams.getAuthorizeErrorParams())) {

                            if (callback != null) {
                                try {
                                    // The message joins the error and error_description parameters
                                    // with a space; for example error=access_denied and
                                    // error_description=denied give "access_denied denied".
                                    callback.onError(0, params.get("error") + " " + params.get("error_description"));
                                } catch (Exception e) {
                                    callback.onError(0, "unknown error");
                                }
                            }

                            view.stopLoading();
                            finished = true;
                            dismissSelf();
                            return;
                        }

                        if (!Objects.equals(uri.getHost(), Uri.parse(WebFragment.this.url).getHost()) && !finished) {

                            if (uri.getScheme().contains("http")) {

                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }
                            view.stopLoading();
                        }
                        return;

                    case EGK_IDENT:

                        if (paramNames.containsAll(redirectParams.getEgkIdentParams())) {

                            params.put("url", url);
                            if (callback != null)
                                callback.onSuccess(new CallResult<>(params));

                            view.stopLoading();
                            finished = true;
                            dismissSelf();
                            return;
                        }

                        if (!Objects.equals(uri.getHost(), Uri.parse(WebFragment.this.url).getHost()) && !finished) {

                            if (uri.getScheme().contains("http")) {

                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }
                            view.stopLoading();
                        }
                        return;

                    case REGISTRATION:

                        // This is the reverse of the success rule: the flow succeeds only on a
                        // foreign host that carries query parameters, so this branch handles
                        // same-host pages and parameterless URLs.
                        if (Objects.equals(uri.getHost(), Uri.parse(WebFragment.this.url).getHost()) || params.size() == 0) {

                            if (params.get("error_description") != null) {
                                if (callback != null)
                                    callback.onError(0, params.get("error") + " " + params.get("error_description") + " url: " + url);

                                view.stopLoading();
                                finished = true;
                                dismissSelf();
                                return;
                            }
                            // In this branch a foreign host can only mean no parameters, so it is
                            // treated as an external link, not a result.
                            if (!Objects.equals(uri.getHost(), Uri.parse(WebFragment.this.url).getHost()) && !finished) {

                                if (uri.getScheme().contains("http")) {

                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                }

                                view.stopLoading();
                            }
                            return;
                        }

                        // Reached on a foreign host with at least one query parameter; all
                        // parameters plus the full URL go to onSuccess.
                        params.put("url", url);
                        if (callback != null)
                            callback.onSuccess(new CallResult<>(params));

                        view.stopLoading();
                        finished = true;

                        dismissSelf();
                        return;

                    case CHANGE_PASSWORD:

                        // Collapsing "//" into "/" lets the marker match with a single slash both
                        // after the scheme and inside the path; on a match the parameters are
                        // replaced by a fixed result message.
                        if (uri.toString().replace("//", "/").contains("/myapp.comapp")) {

                            if (callback != null) {
                                params.clear();
                                params.put("result", "password changed successfully");
                                callback.onSuccess(new CallResult<>(params));
                            }

                            view.stopLoading();
                            finished = true;
                            dismissSelf();
                            return;
                        }

                        // The second marker reports cancellation with code -1. It is not a
                        // superstring of the first marker, so the order of the two checks does not
                        // hide it.
                        if (uri.toString().replace("//", "/").contains("/myapp.cancel.comapp")) {

                            if (callback != null) {
                                callback.onError(-1, "user did cancel");
                            }

                            view.stopLoading();
                            finished = true;
                            dismissSelf();
                            return;

                        } else {

                            // Neither marker matched: an error_description parameter ends the flow
                            // with an error, and otherwise only foreign-host links are sent out.
                            if (params.get("error_description") != null) {
                                if (callback != null)
                                    callback.onError(0, params.get("error") + " " + params.get("error_description") + " url: " + url);

                                view.stopLoading();
                                finished = true;
                                dismissSelf();
                                return;
                            }
                            if (!Objects.equals(uri.getHost(), Uri.parse(WebFragment.this.url).getHost()) && !finished) {

                                if (uri.getScheme().contains("http")) {

                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                }

                                view.stopLoading();
                            }
                            return;
                        }

                    case DELETE_ACCOUNT:

                        // Account deletion uses the same first marker as the password change to
                        // mean success. It has no error-parameter branch, so error pages on the
                        // start host stay open in the WebView.
                        if (uri.toString().replace("//", "/").contains("/myapp.comapp")) {

                            if (callback != null) {
                                params.clear();
                                params.put("result", "delete account success");
                                callback.onSuccess(new CallResult<>(params));
                            }

                            view.stopLoading();
                            finished = true;
                            dismissSelf();
                            return;
                        }

                        if (!Objects.equals(uri.getHost(), Uri.parse(WebFragment.this.url).getHost()) && !finished) {

                            if (uri.getScheme().contains("http")) {

                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }
                            view.stopLoading();
                        }
                        return;

                    case DEVICE_MANAGEMENT:

                        // Reaching a URL that contains register_mobile_device ends device
                        // management with a success whose result string tells the caller a 2FA
                        // login is needed.
                        if (uri.toString().replace("//", "/").contains("register_mobile_device")) {

                            if (callback != null) {
                                params.clear();
                                params.put("result", "user needs to login via 2fa");
                                callback.onSuccess(new CallResult<>(params));
                            }

                            view.stopLoading();
                            finished = true;
                            dismissSelf();
                            return;
                        }

                        if (!Objects.equals(uri.getHost(), Uri.parse(WebFragment.this.url).getHost()) && !finished) {

                            if (uri.getScheme().contains("http")) {

                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }
                            view.stopLoading();
                        }
                        return;
                }

                // Only reached when the type matches none of the cases above, since each case
                // returns; such flows just send foreign-host links out.
                if (!Objects.equals(uri.getHost(), Uri.parse(WebFragment.this.url).getHost()) && !finished) {

                    if (uri.getScheme().contains("http")) {

                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                    view.stopLoading();
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {

                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);

                // Swaps the progress bar for the page once a load finishes, which also covers a
                // later load after a redirect.
                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

                // Failed sub-resources such as images or scripts are ignored; only a failed main
                // page ends the flow with the WebView's error code.
                if (!request.isForMainFrame())
                    return;

                if (callback != null)
                    callback.onError(error.getErrorCode(), error.getDescription().toString() + " url: " + view.getUrl());

                view.stopLoading();
                dismissSelf();

                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

                if (callback != null && request.isForMainFrame()) {

                    // Main-frame 404 responses are left on screen, while any other HTTP error
                    // status ends the flow with that status and its reason phrase.
                    if (errorResponse.getStatusCode() != 404) {

                        callback.onError(errorResponse.getStatusCode(), errorResponse.getReasonPhrase() + " url: " + view.getUrl());

                        view.stopLoading();
                        dismissSelf();
                    }
                }

                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, WebResourceRequest request) {

                // WebView calls this for every resource request, including sub-resources that
                // shouldOverrideUrlLoading never sees, and it calls it off the UI thread, which is
                // why the callback and dismissal are posted with runOnUiThread.
                if (type == WEB_FRAGMENT_TYPE.DEVICE_MANAGEMENT && request != null && view != null) {

                    Map<String, String> headers = request.getRequestHeaders();

                    // A Referer that contains register_mobile_device shows that the registration
                    // page has started loading its resources, so the flow can end even if that
                    // page's own URL was never routed through handleRedirect.
                    if (headers.get("Referer") != null && headers.get("Referer").contains("register_mobile_device"))
                        if (getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    // Many requests can carry that Referer, so finished is checked
                                    // and set inside the posted task to let only the first one
                                    // report.
                                    if (finished)
                                        return;
                                    finished = true;

                                    if (callback != null) {
                                        Map<String, String> params = new HashMap<>();
                                        params.put("result", "user needs to login via 2fa");
                                        callback.onSuccess(new CallResult<>(params));
                                    }

                                    if (view != null)
                                        view.stopLoading();
                                    dismissSelf();
                                }
                            });
                }

                return super.shouldInterceptRequest(view, request);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                if (view != null && request.getUrl() != null) {

                    String url = request.getUrl().toString();

                    // Phone, mail and map links go to an external app, and returning true keeps
                    // the WebView from trying to load those schemes itself.
                    if (url.startsWith("tel:") || url.startsWith("mailto:") || url.startsWith("geo:0,0?q=")) {

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(request.getUrl().toString()));
                        startActivity(intent);
                        view.stopLoading();
                        return true;
                    }
                }

                handleRedirect(view, request.getUrl().toString());
                // handleRedirect stops every navigation that ends the flow or leaves the page's host:
                // returning true cancels it
                return finished || !Objects.equals(request.getUrl().getHost(), Uri.parse(WebFragment.this.url).getHost());
            }
        });

        final WebSettings webSettings = webView.getSettings();

        // JavaScript and DOM storage are turned on for the pages loaded in this view, and zoom is
        // allowed.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(true);

        // Before an authorize flow, cookies, cache and history are cleared so that no earlier
        // login session is reused. This has to happen before loadUrl below.
        if (type == WEB_FRAGMENT_TYPE.OAUTH_AUTHORIZE) {

            // Passing null means nobody is told when removal finishes; flush then writes the
            // cookie store's new state to persistent storage.
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
            webView.clearCache(true);
            webView.clearHistory();
        }

        // The first load also goes through the client above, so the progress bar stays until this
        // page finishes.
        webView.loadUrl(url);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
