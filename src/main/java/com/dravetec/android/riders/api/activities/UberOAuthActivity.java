/*
 * Runs a browser-based OAuth login in a WebView and finishes with RESULT_OK once the server
 * accepts the returned authorization code. The start URL and the redirect URL come from the "url"
 * and "redirectUrl" intent extras. The WebViewClient watches two events: finished page loads, used
 * to steer a social-login round trip back to the start page, and URL loads, where a URL containing
 * the redirect URL has its "code" parameter sent to verifyAuthCode. The facebookLogin flag carries
 * state between those page loads.
 */
package com.dravetec.android.riders.api.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dravetec.android.riders.R;
import com.dravetec.android.riders.api.TaxiServiceAPI;
import com.dravetec.android.riders.api.handlers.RequestResultUiThreadWrapper;

public class UberOAuthActivity extends Activity {
    /**
     * Set once the social-login dialog URL has been seen; from then on every finished load of the
     * start URL triggers the scripted button click.
     */
    private boolean facebookLogin = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);

        // An informational dialog whose single button only closes it; the login itself proceeds in
        // the WebView behind it.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage("Первый раз для использования Uber Вам " +
                "потребуется ввести свои данные для регистрации или зайти под имеющимся аккаунтом");
        alert.setNeutralButton("Ок", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        });
        alert.show();

        final String redirectUrl = getIntent().getStringExtra("redirectUrl");
        final WebView webView = (WebView) findViewById(R.id.webview);
        // JavaScript is needed both by the login pages and by the javascript: URL loaded in
        // onPageFinished.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getIntent().getStringExtra("url"));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // On reaching the dialog URL the start URL is reloaded and the flag set; when that
                // reload finishes, the page's btn--facebook element is clicked through a
                // javascript: URL.
                if (url.contains("m.facebook.com/v2.2/dialog/oauth?redirect_uri=")) {
                    webView.loadUrl(getIntent().getStringExtra("url"));
                    facebookLogin = true;
                } else if (facebookLogin &&
                        url.contains(getIntent().getStringExtra("url"))) {
                    webView.loadUrl("javascript:$('.btn--facebook').click();");
                }
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Matching is by substring, so any URL that contains redirectUrl, whatever its
                // query, counts as the redirect.
                if (url.contains(redirectUrl)) {
                    final ProgressDialog dialog = new ProgressDialog(UberOAuthActivity.this);
                    dialog.setMessage("Проверка кода");
                    dialog.setTitle("Подождите");
                    dialog.show();
                    TaxiServiceAPI api = TaxiServiceAPI.getInstance(TaxiServiceAPI.UBER_API, UberOAuthActivity.this);
                    // The code is the "code" query parameter; for ".../cb?code=abc" that is "abc".
                    api.verifyAuthCode(Uri.parse(url).getQueryParameter("code"), new RequestResultUiThreadWrapper<Void>(UberOAuthActivity.this) {
                        @Override
                        public void receiveInUiThread(Void param) {
                            dialog.dismiss();
                            Intent data = new Intent();
                            if (getParent() == null) {
                                setResult(RESULT_OK, data);
                            } else {
                                getParent().setResult(RESULT_OK, data);
                            }
                            finish();
                        }

                        @Override
                        public void failInUiThread(Integer type, String msg) {
                            dialog.dismiss();
                            // The server's message is shown as it is and the WebView stays open,
                            // so the user can try again.
                            Toast.makeText(UberOAuthActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                // Returning false lets the WebView load every URL itself, including the redirect,
                // while the code check runs alongside.
                return false;
            }
        });
    }
}
