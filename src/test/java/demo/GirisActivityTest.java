/*
 * Drives GirisActivity under Robolectric as the launcher opens it, then plays the web page's part
 * by calling the WebViewClient callbacks and the LUNative JavaScript interface directly. setUp
 * installs the test AndroidKeyStore provider before the activity is built. ac rebuilds the
 * activity and re-reads web, client and lu, so a test that reopens the screen must use those fresh
 * fields afterwards. sayfa pairs loadUrl with an explicit onPageStarted call, and the bridge's
 * checks of the current page are exercised against pages announced this way.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidkeystore.AndroidKeyStoreProvider;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** Giriş ekranı, başlatıcının açtığı gibi; sayfanın payını LUNative ve WebViewClient çağrıları oynar. */
@RunWith(RobolectricTestRunner.class)
public class GirisActivityTest {

    /**
     * The login page every test expects to be loaded; its host is the one the redirect and
     * auto-login tests treat as the app's own.
     */
    static final String GIRIS = "https://www.oyun.example/native/giris.html";

    ActivityController<GirisActivity> ctl;
    GirisActivity a;
    WebView web;
    WebViewClient client;
    GirisActivity.Kopru lu;

    @Before
    public void setUp() {
        // Must come before the activity is built, because the app needs an AndroidKeyStore
        // provider as soon as it starts.
        AndroidKeyStoreProvider.install();
        // A MAIN/LAUNCHER intent like the launcher's; the auto-login tests show that auto-login is
        // offered only for this kind of opening.
        ac(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    void ac(Intent i) {
        ctl = Robolectric.buildActivity(GirisActivity.class, i).setup();
        a = ctl.get();
        web = (WebView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        client = w().getWebViewClient();
        // Reads back the object registered under the LUNative name, so the tests call the same
        // Kopru instance the page script would.
        lu = (GirisActivity.Kopru) w().getJavascriptInterface("LUNative");
    }

    ShadowWebView w() {
        return shadowOf(web);
    }

    /** Sayfa açılır: WebView yükler, istemci onPageStarted alır. */
    void sayfa(String url) {
        web.loadUrl(url);
        // The page-start callback is delivered by hand right after loadUrl, so the client sees the
        // page as current.
        client.onPageStarted(web, url, null);
    }

    /**
     * A fake GET request where each test picks the URL and whether it targets the main frame, the
     * two fields the client branches on here.
     */
    static WebResourceRequest istek(String url, boolean anaCerceve) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return anaCerceve; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Pops the next recorded started intent, so each call consumes one; null means nothing was
     * started.
     */
    Intent sonBaslatilan() {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void acilis_girisSayfasiKopruVeOtomatikGiris() {
        assertEquals(GIRIS, web.getUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" LegendUltraNative/1.0"));
        client.onPageStarted(web, GIRIS, null);
        assertTrue(lu.otomatik());
    }

    @Test
    public void cikisDonusu_cikisParametresiVeOtomatikGirisKapali() {
        // newIntent with EXTRA_CIKIS on the running screen reloads the page with ?cikis=1 and
        // turns auto-login off. The later ac call checks that a fresh launch carrying the same
        // extra loads the same URL.
        ctl.newIntent(new Intent(Intent.ACTION_MAIN).putExtra(GirisActivity.EXTRA_CIKIS, true));
        assertEquals(GIRIS + "?cikis=1", web.getUrl());
        sayfa(GIRIS + "?cikis=1");
        assertFalse(lu.otomatik());

        ac(new Intent(a, GirisActivity.class).putExtra(GirisActivity.EXTRA_CIKIS, true));
        assertEquals(GIRIS + "?cikis=1", web.getUrl());
    }

    @Test
    public void otomatikGiris_yalnizBizimSayfadaVeBaslaticidan() {
        // Auto-login needs both a launcher opening and a page on our host under a native path. A
        // foreign host fails, while a server-prefixed path such as /s12/native/x passes. An
        // explicit-component intent fails even on GIRIS.
        sayfa("https://evil.example/native/giris.html");
        assertFalse(lu.otomatik());
        sayfa("https://www.oyun.example/s12/native/x");
        assertTrue(lu.otomatik());

        ac(new Intent(RuntimeEnvironment.getApplication(), GirisActivity.class));
        sayfa(GIRIS);
        assertFalse(lu.otomatik());
    }

    @Test
    public void yonlendirme_apkVeDisSitelerDisariYollarSitedeKalir() {
        // Paths on our host, /portal and /api included, stay inside the WebView (false means not
        // overridden), and nothing is started.
        for (String yol : new String[] {"/native/x", "/s12/native/x", "/portal", "/api/giris"}) {
            assertFalse(yol, client.shouldOverrideUrlLoading(web, istek("https://www.oyun.example" + yol, true)));
        }
        assertNull(sonBaslatilan());

        // An upper-case .APK link and any other host are handed to an external viewer as the
        // intent's data. Downloads go the same way through the DownloadListener.
        assertTrue(client.shouldOverrideUrlLoading(web, istek("https://www.oyun.example/dl/Oyun.APK", true)));
        assertEquals("https://www.oyun.example/dl/Oyun.APK", sonBaslatilan().getDataString());

        assertTrue(client.shouldOverrideUrlLoading(web, istek("https://baska.example/", true)));
        assertEquals("https://baska.example/", sonBaslatilan().getDataString());

        w().getDownloadListener().onDownloadStart("https://cdn.example/a.zip", "ua", "", "application/zip", 1);
        assertEquals("https://cdn.example/a.zip", sonBaslatilan().getDataString());
    }

    @Test
    public void yonlendirme_izinsizYolGirisSayfasiniYeniden_yukler() {
        // /s1234/native/x carries a four-digit server code and /nativex lacks the slash. Both are
        // overridden, and the login page is loaded instead of the blocked URL.
        for (String yol : new String[] {"/s1234/native/x", "/nativex"}) {
            web.loadUrl("https://www.oyun.example/native/diger.html");
            assertTrue(yol, client.shouldOverrideUrlLoading(web, istek("https://www.oyun.example" + yol, true)));
            assertEquals(GIRIS, web.getUrl());
        }
        assertNull(sonBaslatilan());
    }

    @Test
    public void cevrimdisi_anaCerceveHatasiHataSayfasiGosterir() {
        // An error on a sub-resource is ignored. Only a main-frame error replaces the page with
        // inline HTML whose base URL and retry link both point at GIRIS; the error argument may be
        // null.
        client.onReceivedError(web, istek(GIRIS + "/alt.js", false), null);
        assertNull(w().getLastLoadDataWithBaseURL());

        client.onReceivedError(web, istek(GIRIS, true), null);
        ShadowWebView.LoadDataWithBaseURL d = w().getLastLoadDataWithBaseURL();
        assertEquals(GIRIS, d.baseUrl);
        assertTrue(d.data.contains("Sunucuya ulaşılamadı"));
        assertTrue(d.data.contains("location.href='" + GIRIS + "'"));
    }

    @Test
    public void geriTusu_webGecmisindeGeriYoksaVarsayilan() {
        w().pushEntryToHistory(GIRIS);
        w().pushEntryToHistory("https://www.oyun.example/native/kayit.html");
        // While the history can go back, back calls goBack once and keeps the activity. Once
        // canGoBack is false, the default handling finishes the activity and goBack is not called
        // again.
        a.onBackPressed();
        assertEquals(1, w().getGoBackInvocations());
        assertEquals(GIRIS, web.getUrl());
        assertFalse(a.isFinishing());

        w().setCanGoBack(false);
        a.onBackPressed();
        assertEquals(1, w().getGoBackInvocations());
        assertTrue(a.isFinishing());
    }

    @Test
    public void surum() {
        assertEquals("1.0", lu.version());
    }

    @Test
    public void beniHatirla_saklaKayitliUnut() throws Exception {
        sayfa(GIRIS);
        // Credentials come back as JSON with u and p keys, and a second save overwrites the first.
        // The stored lu_kasa value must not contain the password as plain text.
        assertTrue(lu.sakla("ali", "gizli 1"));
        assertEquals("{\"u\":\"ali\",\"p\":\"gizli 1\"}", lu.kayitli());
        assertTrue(lu.sakla("ayşe", "şifre"));
        assertEquals("{\"u\":\"ayşe\",\"p\":\"şifre\"}", lu.kayitli());
        String disk = a.getSharedPreferences("lu_kasa", Context.MODE_PRIVATE).getString("p", "");
        assertFalse(disk.contains("şifre"));

        lu.unut();
        assertEquals("", lu.kayitli());
    }

    @Test
    public void beniHatirla_bosAlanYabanciSayfaVeBozukKayit() {
        sayfa(GIRIS);
        // An empty user or password is refused. On a foreign page sakla refuses, kayitli reads as
        // empty, and unut has no effect, so the earlier record survives the return to GIRIS.
        assertFalse(lu.sakla("ali", ""));
        assertFalse(lu.sakla("", "p"));
        assertEquals("", lu.kayitli());

        assertTrue(lu.sakla("ali", "p"));
        sayfa("https://evil.example/native/giris.html");
        assertFalse(lu.sakla("veli", "q"));
        assertEquals("", lu.kayitli());
        lu.unut();
        sayfa(GIRIS);
        assertEquals("{\"u\":\"ali\",\"p\":\"p\"}", lu.kayitli());

        android.content.SharedPreferences sp = a.getSharedPreferences("lu_kasa", Context.MODE_PRIVATE);
        // An unreadable stored value reads as empty and wipes every key in lu_kasa.
        sp.edit().putString("p", "AAAA:AAAA").apply();
        assertEquals("", lu.kayitli());
        assertTrue(sp.getAll().isEmpty());
    }

    @Test
    public void oyunuBaslat_startVeStart2OyunEkraniniAcar() {
        sayfa(GIRIS);
        // start percent-encodes user and key (a b becomes a%20b, & and = become %26 and %3D). It
        // uses site s1 when the site is empty and turns auto-login off. start2 also puts the
        // server segment /s12 in front of native.json. Both URLs must be ones MainActivity accepts
        // and loads.
        lu.start("a b", "k&y=1", "");
        Intent i = sonBaslatilan();
        assertEquals("https://www.oyun.example/native.json?from=FCC&user=a%20b&key=k%26y%3D1&site=s1",
                i.getStringExtra(MainActivity.EXTRA_URL));
        assertFalse(lu.otomatik());
        assertTrue(Robolectric.buildActivity(MainActivity.class, i).setup().get().isLoad);

        lu.start2("ali", "p", "s7", "s12");
        i = sonBaslatilan();
        assertEquals("https://www.oyun.example/s12/native.json?from=FCC&user=ali&key=p&site=s7",
                i.getStringExtra(MainActivity.EXTRA_URL));
        assertTrue(Robolectric.buildActivity(MainActivity.class, i).setup().get().isLoad);
    }

    @Test
    public void oyunuBaslat_yabanciSayfaBosSifreKotuSunucuKodu() {
        sayfa(GIRIS);
        // An empty password, a bad server code (x1) and a foreign page each leave start and start2
        // starting nothing.
        lu.start("ali", "", "s1");
        lu.start2("ali", "p", "s1", "x1");
        sayfa("https://evil.example/");
        lu.start("ali", "p", "s1");
        assertNull(sonBaslatilan());
    }
}
