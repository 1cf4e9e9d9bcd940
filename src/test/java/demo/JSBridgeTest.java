/*
 * Calls JSBridge's static methods the way the game script does through the engine, with a game
 * screen open, so JSBridge has its activity and MainActivity has its splash dialog. Most bridge
 * calls post their work to the main looper, so tests run bekle(0) before checking views, the
 * clipboard, started intents or dialogs. setUp clears the static MainActivity.sonDurum so a status
 * time from an earlier test does not affect the splash timeout.
 */
package demo;

import static demo.MainActivityTest.bekle;
import static demo.MainActivityTest.log;
import static android.net.NetworkCapabilities.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/** JSBridge, oyunun betiğinin motor üzerinden çağırdığı gibi; oyun ekranı açıkken. */
@RunWith(RobolectricTestRunner.class)
public class JSBridgeTest {

    /**
     * A fresh game activity per test; logoutVeToLogin replaces it after the first one finishes.
     */
    MainActivity a;

    @Before
    public void setUp() {
        MainActivity.sonDurum = 0;
        a = MainActivityTest.oyun(MainActivityTest.OYUN).get();
    }

    <T extends View> T splash(int id) {
        // Looks the view up on the static splash dialog that MainActivity holds.
        return MainActivity.mSplashDialog.findViewById(id);
    }

    @Test
    public void splashDenetimi() throws Exception {
        // Colors arrive as strings in the form Color.parseColor reads, and loading takes a double
        // that shows truncated as 99. durum stamps sonDurum with the wall-clock time immediately,
        // before the posted UI work runs.
        JSBridge.bgColor("#102030");
        JSBridge.setFontColor("#FF0000");
        JSBridge.setTips(new JSONArray("[\"Altın topla\",\"Klan kur\"]"));
        JSBridge.loading(99.9);
        JSBridge.durum("Sunucuya bağlanıyor");
        long damga = MainActivity.sonDurum;
        assertTrue(System.currentTimeMillis() - damga < 5_000);
        bekle(0);
        assertEquals(Color.parseColor("#102030"), ((ColorDrawable) splash(R.id.bgView).getBackground()).getColor());
        assertEquals(Color.RED, ((TextView) splash(R.id.tipsView)).getCurrentTextColor());
        assertEquals(Color.RED, ((TextView) splash(R.id.sloganView)).getCurrentTextColor());
        assertEquals("Altın topla\nKlan kur", ((TextView) splash(R.id.tipsView)).getText().toString());
        assertEquals(99, ((ProgressBar) splash(R.id.progressView)).getProgress());
        assertEquals("Sunucuya bağlanıyor", ((TextView) splash(R.id.sloganView)).getText().toString());

        // A color name that cannot be parsed is ignored, leaving the earlier red in place.
        JSBridge.setFontColor("kırmızı");
        JSBridge.showTextInfo(false);
        bekle(0);
        assertEquals(Color.RED, ((TextView) splash(R.id.tipsView)).getCurrentTextColor());
        assertEquals(View.GONE, splash(R.id.layout).getVisibility());
        JSBridge.showTextInfo(true);
        bekle(0);
        assertEquals(View.VISIBLE, splash(R.id.layout).getVisibility());

        // Both hideSplash and LayaLoadFinish dismiss the splash. It is shown again in between so
        // the second call has something to close.
        JSBridge.hideSplash();
        bekle(0);
        assertFalse(MainActivity.mSplashDialog.isShowing());
        MainActivity.mSplashDialog.showSplash();
        JSBridge.LayaLoadFinish();
        bekle(0);
        assertFalse(MainActivity.mSplashDialog.isShowing());
    }

    @Test
    public void copyStr_panoyaKoyarVeBildirir() {
        JSBridge.copyStr("DAVET-123");
        bekle(0);
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("DAVET-123", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Kopyalandı", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openURL_yalnizHttpVeHttpsDisariAcilir() {
        // Schemes other than http and https are dropped without starting anything. Accepted URLs
        // open with ACTION_VIEW and FLAG_ACTIVITY_NEW_TASK.
        JSBridge.openURL("intent://x#Intent;end");
        JSBridge.openURL("foo");
        bekle(0);
        assertNull(shadowOf(a).getNextStartedActivity());
        for (String url : new String[] {"https://destek.example/a?b=1", "http://haber.example/"}) {
            JSBridge.openURL(url);
            bekle(0);
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(url, i.getDataString());
            assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
    }

    @Test
    public void logoutVeToLogin_giriseDoner() {
        // logout returns to GirisActivity with EXTRA_CIKIS, which keeps auto-login off there;
        // toLogin returns without it. Both finish the game screen, so a new one is built for the
        // second call.
        JSBridge.logout();
        bekle(0);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(GirisActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra(GirisActivity.EXTRA_CIKIS, false));
        assertTrue(a.isFinishing());

        a = MainActivityTest.oyun(MainActivityTest.OYUN).get();
        JSBridge.toLogin();
        bekle(0);
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(GirisActivity.class.getName(), i.getComponent().getClassName());
        assertFalse(i.hasExtra(GirisActivity.EXTRA_CIKIS));
        assertTrue(a.isFinishing());
    }

    @Test
    public void nativeLog_logaYazar() {
        JSBridge.nativeLog("sahne yüklendi");
        // Logged under the LUNative tag with a js: prefix; endsWith allows earlier lines under the
        // same tag.
        assertTrue(log("LUNative").endsWith("js: sahne yüklendi"));
    }

    @Test
    public void cihaz_ozetVeAgTurleri() throws Exception {
        // The assertion message prints the whole JSON when a hata key is present, so a failure
        // inside cihaz shows its cause.
        JSONObject o = new JSONObject(JSBridge.cihaz());
        assertFalse(o.toString(), o.has("hata"));
        // Depends on Robolectric running this test at API level 35.
        assertEquals(35, o.getInt("sdk"));
        assertEquals("1.0", o.getString("surum"));
        assertTrue(o.getLong("bosMB") >= 0 && o.has("ramMB") && o.has("dusukRam") && o.has("javaMB"));

        // No capabilities gives yok, and Wi-Fi and Ethernet both count as wifi. Cellular gives
        // mobil unless it is also NOT_METERED, in which case it reports wifi. Other transports
        // such as Bluetooth give diger.
        assertEquals("yok", ag(null));
        assertEquals("wifi", ag(TRANSPORT_WIFI));
        assertEquals("wifi", ag(TRANSPORT_ETHERNET));
        assertEquals("mobil", ag(TRANSPORT_CELLULAR));
        assertEquals("diger", ag(TRANSPORT_BLUETOOTH));
        assertEquals("wifi", ag(TRANSPORT_CELLULAR, NET_CAPABILITY_NOT_METERED));
    }

    /** Etkin ağ bu taşımayla (ve varsa bu yetenekle) görünürken cihaz()'ın bildirdiği ağ türü. */
    String ag(Integer tasima, int... yetenek) throws Exception {
        // A null tasima leaves nc null, so the active network reports no capabilities.
        NetworkCapabilities nc = null;
        if (tasima != null) {
            nc = ShadowNetworkCapabilities.newInstance();
            shadowOf(nc).addTransportType(tasima);
            for (int y : yetenek) shadowOf(nc).addCapability(y);
        }
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Overrides the capabilities of whatever network is active, then reads only the ag field
        // of a fresh cihaz call.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        return new JSONObject(JSBridge.cihaz()).getString("ag");
    }

    @Test
    public void onay_butonlarBetigeBirYaDaSifirDoner() {
        // The answer reaches the script as an ExportJavaFunction log line: JSBridge.onay=1 for the
        // positive button and 0 for the negative one. An empty negative label hides that button.
        JSBridge.onay("Satın al", "Emin misin?", "Evet", "Hayır");
        bekle(0);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Emin misin?", shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        bekle(0);
        assertEquals("JSBridge.onay=0", log("ExportJavaFunction"));
        JSBridge.onay("Bilgi", "Tamam mı?", "Tamam", "");
        bekle(0);
        d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        bekle(0);
        assertEquals("JSBridge.onay=0\nJSBridge.onay=1", log("ExportJavaFunction"));

        // With no activity, onay shows nothing and answers 0 right away, and a null negative label
        // is accepted.
        JSBridge.mMainActivity = null;
        JSBridge.onay("Bilgi", "?", "Tamam", null);
        bekle(0);
        assertTrue(log("ExportJavaFunction").endsWith("JSBridge.onay=0"));
    }

    @Test
    public void sonCikis_cokmeNotuBirKezCikisNedenleriYenilerOlarak() throws Exception {
        // A crash note file and two exit records, a crash at 1000 and a user request at 2000, are
        // staged before the first sonCikis call.
        File not = new File(a.getFilesDir(), "cokme.txt");
        Files.write(not.toPath(), "NPE @ sahne".getBytes(StandardCharsets.UTF_8));
        ShadowActivityManager am = shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE));
        am.addApplicationExitInfo(cikis(1000, ApplicationExitInfo.REASON_CRASH));
        am.addApplicationExitInfo(cikis(2000, ApplicationExitInfo.REASON_USER_REQUESTED));

        // The first call returns the note text and deletes the file. It lists only the crash exit,
        // leaving the user-requested one out.
        JSONObject o = new JSONObject(JSBridge.sonCikis());
        assertEquals("NPE @ sahne", o.getString("cokme"));
        assertFalse(not.exists());
        assertEquals(1, o.getJSONArray("cikislar").length());
        assertTrue(o.getJSONArray("cikislar").getString(0).contains("neden=" + ApplicationExitInfo.REASON_CRASH));

        // A record at 1500 is older than the newest one already seen (2000), so it is skipped and
        // the call returns {}. The ANR at 3000 is newer and is the only one listed, ending in
        // @3000.
        am.addApplicationExitInfo(cikis(1500, ApplicationExitInfo.REASON_LOW_MEMORY));
        assertEquals("{}", JSBridge.sonCikis());
        am.addApplicationExitInfo(cikis(3000, ApplicationExitInfo.REASON_ANR));
        o = new JSONObject(JSBridge.sonCikis());
        assertEquals(1, o.getJSONArray("cikislar").length());
        assertTrue(o.getJSONArray("cikislar").getString(0).endsWith("@3000"));
    }

    static ApplicationExitInfo cikis(long zaman, int neden) {
        // Builds an exit record with a fixed process name and PSS; only the reason and timestamp
        // differ between calls.
        return ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName("demo.app").setReason(neden).setTimestamp(zaman).setPss(2048).build();
    }
}
