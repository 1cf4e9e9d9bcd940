/*
 * Shows a login page in a full-screen WebView and starts MainActivity when that page calls the
 * injected bridge. onCreate sets up the WebView and its clients, then yukle chooses the start URL
 * from the launching intent, and onNewIntent repeats that choice when the activity is reused.
 * Every navigation passes through yonlendir, which keeps only allowed paths on the game host
 * inside the WebView. The Kopru bridge is exposed to page script as "LUNative". It checks sonUrl,
 * which onPageStarted records, before touching credentials stored in Kasa. It also reads otoIzin,
 * which yukle sets and baslat clears, to decide whether automatic login is allowed.
 */
package demo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * Yerel giriş penceresi: giris.html'i kendi WebView'inde açar, "Oyuna gir"
 * çağrısında oyun adresini kurup MainActivity'yi başlatır. Kayıtlı
 * kullanıcı adı/şifre Kasa'da şifreli tutulur.
 */
public class GirisActivity extends Activity {

    /**
     * HOST is the only host whose pages load inside the WebView and the only one Kopru accepts.
     * GIRIS and GAME are built from it.
     */
    static final String HOST = "www.oyun.example";
    static final String VER = "1.0";
    static final String GIRIS = "https://" + HOST + "/native/giris.html";
    /**
     * GAME is the default game descriptor. start2 can replace it with a per-server
     * "/sN/native.json" on the same host.
     */
    static final String GAME = "https://" + HOST + "/native.json";

    /**
     * When this extra is true, yukle adds "?cikis=1" to the login URL and turns auto-login off.
     */
    public static final String EXTRA_CIKIS = "cikis";

    private WebView web;
    /**
     * onPageStarted writes this on the UI thread, and bridge methods read it on the WebView's
     * JavaScript thread, so it is volatile. It holds the URL of the load that began most recently.
     */
    volatile String sonUrl = null;
    // Otomatik giriş yalnız başlatıcıdan (çıkış dönüşü olmadan) açılışta izinli.
    volatile boolean otoIzin = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        web = new WebView(this);
        web.setBackgroundColor(Color.TRANSPARENT);
        setContentView(web);

        WebSettings s = web.getSettings();
        // The Kopru bridge can only be reached from page script, so JavaScript must stay enabled
        // for login to work at all.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Web tarafı yerel uygulamayı kullanıcı ajanından tanır.
        s.setUserAgentString(s.getUserAgentString() + " LegendUltraNative/1.0");
        CookieManager.getInstance().setAcceptCookie(true);

        // Every page loaded in this WebView can see the bridge object. That is why each credential
        // method checks the page origin again through bizim().
        web.addJavascriptInterface(new Kopru(), "LUNative");
        web.setWebChromeClient(new WebChromeClient());
        // İndirmeler dış uygulamaya (tarayıcıya) devredilir.
        web.setDownloadListener((url, ua, disp, mime, len) -> disAc(Uri.parse(url)));
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                // Returning true drops the navigation because it was handled elsewhere or
                // redirected. Returning false lets the WebView load it.
                return yonlendir(req.getUrl());
            }
            @Override
            public void onPageStarted(WebView v, String url, Bitmap f) {
                sonUrl = url;
            }
            @Override
            public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                // Only a failure of the main frame replaces the page. Failed subresources such as
                // images or scripts leave it as it is.
                if (req.isForMainFrame()) hataSayfasi();
            }
        });

        yukle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() matched to the intent just handled, so later reads see the
        // newest launch.
        setIntent(intent);
        yukle(intent);
    }

    /**
     * Auto-login needs both a launcher start (ACTION_MAIN) and no logout flag. A launcher tap sets
     * otoIzin to true and loads GIRIS. An intent with cikis=true sets it to false and loads
     * GIRIS?cikis=1. Any other intent, or a null one, sets it to false and loads plain GIRIS.
     */
    private void yukle(Intent intent) {
        boolean cikis = intent != null && intent.getBooleanExtra(EXTRA_CIKIS, false);
        boolean launcher = intent != null && Intent.ACTION_MAIN.equals(intent.getAction());
        otoIzin = !cikis && launcher;
        String url = GIRIS + (cikis ? "?cikis=1" : "");
        web.loadUrl(url);
    }

    /** APK bağlantıları ve dış siteler dışarıda açılır; kendi sitemizde yalnız
     *  izin verilen yollar yüklenir, diğerleri giriş sayfasına döner. */
    private boolean yonlendir(Uri u) {
        // A missing host becomes "" and a missing path becomes "/", so the checks below need no
        // null handling. A URI with no host then counts as foreign and is sent out.
        String h = u.getHost() == null ? "" : u.getHost();
        String p = u.getPath() == null ? "/" : u.getPath();
        // The APK check comes first, so APK links are handed out even on the own host.
        // Lower-casing the path makes ".APK" match too.
        if (p.toLowerCase().endsWith(".apk")) { disAc(u); return true; }
        // Any host other than HOST and the bare domain is opened by an external app. If no app can
        // handle it, the exception is swallowed and the navigation is still cancelled.
        if (!HOST.equals(h) && !"oyun.example".equals(h)) {
            try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception e) {}
            return true;
        }
        // These paths load in place: "/native/giris.html", "/s12/native/x", "/portal/..." and
        // "/api/...". "/s1234/native/" breaks the 1–3 digit rule and, like "/", sends the user
        // back to GIRIS.
        if (p.startsWith("/native/") || p.matches("/s[0-9]{1,3}/native/.*") || p.startsWith("/portal") || p.startsWith("/api/")) return false;
        web.loadUrl(GIRIS);
        return true;
    }

    private void disAc(Uri u) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, u).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) { Log.w("LUNative", "disAc " + e); }
    }

    private void hataSayfasi() {
        // The retry button navigates to GIRIS, which yonlendir lets through as an allowed
        // "/native/" path.
        String html = "<html><body style='background:#0B0806;color:#F5F5F5;font-family:sans-serif;"
                + "display:flex;align-items:center;justify-content:center;height:100vh;margin:0'>"
                + "<div style='text-align:center'>"
                + "<p>Sunucuya ulaşılamadı.<br>İnternet bağlantını kontrol et.</p>"
                + "<button style='padding:10px 22px;border:0;border-radius:8px;background:#D4AF37;"
                + "color:#1A1A1A;font-weight:bold' onclick=\"location.href='" + GIRIS + "'\">Tekrar dene</button>"
                + "</div></body></html>";
        // With GIRIS as the base URL, the inline error page resolves links against HOST rather
        // than an empty origin.
        web.loadDataWithBaseURL(GIRIS, html, "text/html", "utf-8", null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cookies are written to storage each time the activity leaves the foreground, so a login
        // session survives if the process is killed.
        CookieManager.getInstance().flush();
    }

    /** Geri = WebView geçmişinde bir adım geri; geçmiş yoksa normal davranış. */
    @Override
    public void onBackPressed() {
        if (web != null && web.canGoBack()) {
            web.goBack();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Web tarafına "LUNative" adıyla açılan köprü. Kasa işlemleri yalnız
     * kendi host'umuzdaki /native/ sayfalarından kabul edilir.
     */
    class Kopru {
        @JavascriptInterface
        public String version() {
            return VER;
        }

        private boolean bizim() {
            String url = sonUrl;
            return url != null && url.matches("https://" + HOST.replace(".", "\\.") + "/(s[0-9]{1,3}/)?native/.*");
        }

        @JavascriptInterface
        public boolean sakla(String kullanici, String sifre) {
            // A null or empty name or password is refused before it reaches Kasa, so a stored
            // record never holds an empty value.
            if (!bizim() || kullanici == null || sifre == null || kullanici.isEmpty() || sifre.isEmpty()) return false;
            return Kasa.sakla(GirisActivity.this, kullanici, sifre);
        }

        /** Kayıtlı adı/şifreyi JSON olarak döndürür (yalnız bizim sayfalara). */
        @JavascriptInterface
        public String kayitli() {
            // Every failure returns "": a foreign page, no record, or a JSON error. The page only
            // needs one check.
            if (!bizim()) return "";
            String[] c = Kasa.al(GirisActivity.this);
            if (c == null) return "";
            try {
                // The result has the form {"u": name, "p": password}.
                return new JSONObject().put("u", c[0]).put("p", c[1]).toString();
            } catch (Exception e) {
                return "";
            }
        }

        @JavascriptInterface
        public void unut() {
            if (bizim()) Kasa.unut(GirisActivity.this);
        }

        @JavascriptInterface
        public boolean otomatik() {
            // This is true only on an own native page, after a launcher start, and before any game
            // has been started from this activity.
            return bizim() && otoIzin;
        }

        /** Sunucu kodlu giriş: nodeKod boşsa ana native.json, "sN" biçimindeyse
         *  o sunucunun native.json'u; başka bir değerde hiçbir şey yapılmaz. */
        @JavascriptInterface
        public void start2(String kullanici, String sifre, String paket, String nodeKod) {
            String game;
            if (nodeKod == null || nodeKod.isEmpty()) {
                game = GAME;
            } else if (nodeKod.matches("s[0-9]{1,3}")) {
                game = "https://" + HOST + "/" + nodeKod + "/native.json";
            } else {
                return;
            }
            baslat(kullanici, sifre, paket, game);
        }

        @JavascriptInterface
        public void start(String kullanici, String sifre, String paket) {
            baslat(kullanici, sifre, paket, GAME);
        }

        /**
         * Bridge calls arrive off the UI thread, so the work moves to it. web.getUrl() must be
         * read there.
         */
        private void baslat(final String kullanici, final String sifre, final String paket, final String game) {
            GirisActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Yalnız kendi sitemizdeki sayfa oyunu başlatabilir.
                    String u = web.getUrl();
                    // This check uses the WebView's current URL and only requires the host prefix.
                    // Any path on HOST can start the game, not just "/native/" pages.
                    if (u == null || !u.startsWith("https://" + HOST + "/")) return;
                    if (kullanici == null || sifre == null || kullanici.isEmpty() || sifre.isEmpty()) return;

                    // Cookies are written to storage before the game activity starts.
                    CookieManager.getInstance().flush();

                    // A missing package falls back to site "s1".
                    String site = (paket == null || paket.isEmpty()) ? "s1" : paket;
                    // Uri.encode escapes spaces and "&". For example, user "ali veli", key "a&b"
                    // and no paket give GAME + "?from=FCC&user=ali%20veli&key=a%26b&site=s1".
                    String hedef = game
                        + "?from=FCC"
                        + "&user=" + Uri.encode(kullanici)
                        + "&key=" + Uri.encode(sifre)
                        + "&site=" + Uri.encode(site);

                    // Clearing the flag means returning to this page later does not auto-login
                    // again until the next launcher start.
                    otoIzin = false;
                    Intent oyun = new Intent(GirisActivity.this, MainActivity.class);
                    oyun.putExtra(MainActivity.EXTRA_URL, hedef);
                    startActivity(oyun);
                }
            });
        }
    }
}
