/*
 * Runs the first-run flow through its screens: start, agreement, login, SMS verification of each
 * service, and per-service sign-in by SMS code or OAuth redirect. Outbox collects the texts the
 * services send, and Device.deliverSms hands queued texts to the app and returns how many it
 * delivered. logIn() and smsSignIn() drive a screen, then gather texts by repeatedly adding what
 * Outbox.take() returns. Later steps reuse those texts, either resending them to the app or typing
 * their digits, so a test must collect a service's text before it can verify or sign in with it.
 */
package com.dravetec.android.riders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.dravetec.android.riders.api.TaxiServiceAPI;
import com.dravetec.android.riders.api.activities.SmsAuthActivity;
import com.dravetec.android.riders.api.activities.UberOAuthActivity;
import com.dravetec.android.riders.api.handlers.RequestResultStub;
import com.dravetec.android.riders.api.services.UberAPI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import stubs.Device;
import stubs.Outbox;

/** Jobs 1-7: the start, the user agreement, the login, the services' verification and sign-in. */
public class SignInJobsTest extends JobHarness {

    @Test
    public void startSendsNewRiderToAgreementAndAuthorizedRiderToMap() throws Exception {
        // The package's launch intent is used so the test starts the app the way the launcher
        // does.
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Intent next = opened(launch(LauncherActivity.class, start));
        assertEquals(OfertaActivity.class.getName(), next.getComponent().getClassName());
        // A new rider's agreement screen keeps its accept button, since hideAccept is absent or
        // false.
        assertFalse(next.getBooleanExtra("hideAccept", false));

        // After sign-in the same intent leads to MapActivity instead.
        signedIn();
        next = opened(launch(LauncherActivity.class, start));
        assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void agreementLoadsThenAcceptOpensLogin() throws Exception {
        final OfertaActivity oferta = launch(OfertaActivity.class);
        // The progress view turns GONE once the agreement has loaded, and by then the WebView has
        // a URL.
        waitFor(() -> oferta.findViewById(R.id.progressWrapper).getVisibility() == View.GONE);
        assertNotNull(shadowOf((WebView) oferta.findViewById(R.id.ofertaText)).getLastLoadedUrl());

        oferta.findViewById(R.id.buttonAccept).performClick();
        assertEquals(LoginActivity.class.getName(), opened(oferta).getComponent().getClassName());
        // Accepting opens LoginActivity and finishes the agreement screen, so Back does not return
        // to it.
        assertTrue(oferta.isFinishing());
    }

    @Test
    public void agreementFromDrawerHidesAccept() {
        OfertaActivity oferta = launch(OfertaActivity.class,
                new Intent(app, OfertaActivity.class).putExtra("hideAccept", true));
        assertEquals(View.GONE, oferta.findViewById(R.id.acceptButtonWrapper).getVisibility());
    }

    @Test
    public void loginRefusesShortNumber() {
        LoginActivity login = launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.phone)).setText("+7 916 123");
        login.findViewById(R.id.loginButton).performClick();
        // The refusal is a toast; nothing opens and no phone is stored.
        assertEquals("Введите номер телефона полностью", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(storage().getPhone());
    }

    @Test
    public void loginStoresPhoneSendsCodesAndOpensVerification() throws Exception {
        // An unrelated text delivered before login, to check that only the services' texts are
        // collected afterwards.
        Outbox.send("900", "", "a text before the login");
        assertEquals(1, Device.deliverSms(app));
        List<Outbox.Sms> texts = logIn("+7 903 555-01-01");
        // The typed number is stored as digits only: "+7 903 555-01-01" becomes "79035550101".
        assertEquals("79035550101", storage().getPhone());
        for (Outbox.Sms sms : texts) {
            assertEquals("79035550101", sms.to);
        }
        TaxiServiceAPI gett = TaxiServiceAPI.getInstance(TaxiServiceAPI.GETT_API, app);
        Outbox.Sms fromGett = text(texts, "Gett");
        // The code found in the GETT_API text equals all the digits of that text; the same search
        // returns null for a text from another sender.
        assertEquals(fromGett.text.replaceAll("\\D", ""), gett.searchCodeInSms(fromGett.from, fromGett.text));
        assertNull(gett.searchCodeInSms("Maxim", "Maxim code: 42"));
    }

    @Test
    public void verificationMarksEachServiceFromItsSmsThenNextOpensMap() throws Exception {
        List<Outbox.Sms> texts = logIn("+7 903 555-01-02");
        // a screen left with Back before the codes come polls no more
        VerifySmsActivity left = Robolectric.buildActivity(VerifySmsActivity.class).setup().destroy().get();
        final VerifySmsActivity verify = launch(VerifySmsActivity.class);
        ViewGroup rows = (ViewGroup) verify.findViewById(R.id.servicesWrapper);
        // One row per API type, and next stays disabled until every row is verified.
        assertEquals(TaxiServiceAPI.getAllAPITypes().size(), rows.getChildCount());
        assertFalse(verify.findViewById(R.id.next).isEnabled());

        for (Outbox.Sms sms : texts) {
            // Resends each collected text to the app, so the four deliveries below are these
            // texts.
            Outbox.send(sms.from, sms.to, sms.text);
        }
        assertEquals(4, Device.deliverSms(app));
        waitFor(() -> verify.findViewById(R.id.next).isEnabled());
        for (int i = 0; i < rows.getChildCount(); i++) {
            assertEquals(View.VISIBLE, rows.getChildAt(i).findViewById(R.id.verifiedImage).getVisibility());
        }
        int marked = 0;
        for (int i = 0; i < rows.getChildCount(); i++) {
            marked += ((ViewGroup) left.findViewById(R.id.servicesWrapper)).getChildAt(i).findViewById(R.id.verifiedImage).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        // The destroyed screen shows marks only for the services that send no text, rows minus the
        // four texts.
        assertEquals(rows.getChildCount() - texts.size(), marked);

        verify.findViewById(R.id.next).performClick();
        // Next stores the rider as authorized before it opens the map.
        assertTrue(storage().isAuthorized());
        assertEquals(MapActivity.class.getName(), opened(verify).getComponent().getClassName());
    }

    @Test
    public void verificationOfflineClosesWithMessage() {
        // With no active network the screen shows a toast and finishes at once.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        VerifySmsActivity verify = launch(VerifySmsActivity.class);
        assertEquals("Необходимо подключение к интернету", ShadowToast.getTextOfLatestToast());
        assertTrue(verify.isFinishing());
    }

    @Test
    public void smsSignInSendsCodeAndTakesTypedCode() throws Exception {
        storage().setPhone("79035550103");
        // Yandex, asked once already (as by the login), texts its code again from its own screen
        TaxiServiceAPI.getInstance(TaxiServiceAPI.YANDEX_API, app).sendSms(storage().getPhone(), new RequestResultStub<Void>());
        waitFor(() -> !Outbox.take().isEmpty());
        final List<Outbox.Sms> texts = new ArrayList<>();
        smsSignIn(TaxiServiceAPI.YANDEX_API, texts);
        // The first collected text comes from the YANDEX_API sender and is removed, leaving the
        // list empty for the MAXIM_API screen.
        assertEquals("Yandex", texts.remove(0).from);

        TaxiServiceAPI maxim = TaxiServiceAPI.getInstance(TaxiServiceAPI.MAXIM_API, app);
        final SmsAuthActivity auth = smsSignIn(TaxiServiceAPI.MAXIM_API, texts);

        // An empty code is refused with a toast, and the screen stays open.
        auth.findViewById(R.id.buttonAuth).performClick();
        assertEquals("Введите код из смс", ShadowToast.getTextOfLatestToast());
        assertFalse(auth.isFinishing());

        ((EditText) auth.findViewById(R.id.smsCode)).setText(text(texts, "Maxim").text.replaceAll("\\D", ""));
        auth.findViewById(R.id.buttonAuth).performClick();
        waitFor(auth::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertTrue(maxim.isAuthorized());
    }

    @Test
    public void uberSignInTakesCodeFromRedirectAndStoresTokens() throws Exception {
        final Activity parent = Robolectric.buildActivity(Activity.class).setup().get();
        TaxiServiceAPI uber = TaxiServiceAPI.getInstance(TaxiServiceAPI.UBER_API, app);
        // The sign-in screen is started for a result from a plain parent activity and is then
        // launched by hand with that intent.
        uber.showAuthorizationActivity(parent);
        waitFor(() -> shadowOf(parent).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(parent).getNextStartedActivityForResult().intent;
        final UberOAuthActivity login = launch(UberOAuthActivity.class, intent);
        WebView webView = (WebView) login.findViewById(R.id.webview);
        assertEquals(intent.getStringExtra("url"), shadowOf(webView).getLastLoadedUrl());

        HttpURLConnection page = (HttpURLConnection) new URL(intent.getStringExtra("url")).openConnection();
        // Redirects are not followed, so the Location header holds the redirect that carries the
        // code.
        page.setInstanceFollowRedirects(false);
        String redirect = page.getHeaderField("Location");
        assertTrue(redirect.startsWith(intent.getStringExtra("redirectUrl")));
        // The redirect is handed to the screen's WebViewClient, as the WebView would do on
        // navigation.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(uber.isAuthorized());
        // A new UberAPI is authorized too, so the tokens outlive the instance that received them.
        assertTrue(new UberAPI(app).isAuthorized());
    }

    /** Opens the service's SMS sign-in screen as the service does; waits for the text it sends. */
    private SmsAuthActivity smsSignIn(int service, final List<Outbox.Sms> texts) throws Exception {
        Activity parent = Robolectric.buildActivity(Activity.class).setup().get();
        TaxiServiceAPI.getInstance(service, app).showAuthorizationActivity(parent);
        SmsAuthActivity auth = launch(SmsAuthActivity.class, shadowOf(parent).getNextStartedActivityForResult().intent);
        // addAll is true only when this round added texts; the wait ends once any text is
        // gathered.
        waitFor(() -> texts.addAll(Outbox.take()) || !texts.isEmpty());
        return auth;
    }

    /**
     * Logs in through LoginActivity; returns the services' texts once all four are sent. Each test
     * takes its own number, as Yandex's stand-in sends no code to a rider it has signed in.
     */
    private List<Outbox.Sms> logIn(String typed) throws Exception {
        final LoginActivity login = launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.phone)).setText(typed);
        login.findViewById(R.id.loginButton).performClick();
        final List<Outbox.Sms> texts = new ArrayList<>();
        // && binds before ||, so take() runs every round and the wait ends once exactly four texts
        // are gathered.
        waitFor(() -> texts.addAll(Outbox.take()) && texts.size() == 4 || texts.size() == 4);
        // Login opens VerifySmsActivity.
        assertEquals(VerifySmsActivity.class.getName(), opened(login).getComponent().getClassName());
        return texts;
    }

    private static Outbox.Sms text(List<Outbox.Sms> texts, String from) {
        // Returns the first text from that sender; if none matches, the AssertionError names the
        // missing sender.
        for (Outbox.Sms sms : texts) {
            if (sms.from.equals(from)) {
                return sms;
            }
        }
        throw new AssertionError("no text from " + from);
    }
}
