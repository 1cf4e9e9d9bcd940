/*
 * Opens MainActivity with a game URL, as GirisActivity does, and checks startup, URL checks, the
 * splash timeout, lifecycle forwarding, the back dialog and the crash note. oyun, log and bekle
 * are static so JSBridgeTest can reuse them. bekle moves the main looper's virtual clock, which is
 * how the 150 s and 30 s splash timers are reached without real waiting. Engine and native
 * activity is read back from the GameEngine, ConchJNI and LUNative log tags.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Oyun ekranı, GirisActivity'nin kurduğu oyun adresiyle açılır. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A URL MainActivity accepts; key=gizli lets the tests check that the password never reaches
     * the log.
     */
    static final String OYUN = "https://www.oyun.example/native.json?from=FCC&user=ali&key=gizli&site=s1";

    /**
     * Captured when the test instance is created, before MainActivity installs its crash handler,
     * and restored in tearDown because the default handler is JVM-wide.
     */
    Thread.UncaughtExceptionHandler eskiIsleyici = Thread.getDefaultUncaughtExceptionHandler();

    @Before
    public void setUp() {
        // sonDurum is static, so a status time from another test would change when the splash
        // closes.
        MainActivity.sonDurum = 0;
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(eskiIsleyici);
    }

    static ActivityController<MainActivity> oyun(String url) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // A null url leaves EXTRA_URL unset, which MainActivity rejects like a foreign address.
        if (url != null) i.putExtra(MainActivity.EXTRA_URL, url);
        return Robolectric.buildActivity(MainActivity.class, i).setup();
    }

    static String log(String tag) {
        // Joins every message under the tag with newlines in logging order, so assertions can
        // compare a whole sequence.
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.joining("\n"));
    }

    static void bekle(int saniye) {
        // Runs due tasks while advancing the looper clock; bekle(0) only drains what is already
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(saniye));
    }

    @Test
    public void oyunuAc_splashMotorVeMaskeliAdres() {
        MainActivity a = oyun("https://www.oyun.example/s12/native.json?from=FCC&user=ali&key=gizli&site=s1").get();
        assertFalse(a.isFinishing());
        assertTrue(MainActivity.mSplashDialog.isShowing());
        assertSame(a, JSBridge.mMainActivity);
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertNotNull(((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));

        String motor = log("GameEngine");
        // The engine receives the proxy class, localize=false, the game URL and init 3. The app's
        // own log masks key as *, and no log line anywhere may contain the password.
        assertTrue(motor, motor.contains("proxy demo.RuntimeProxy"));
        assertTrue(motor, motor.contains("option localize=false"));
        assertTrue(motor, motor.contains("option gameUrl=https://www.oyun.example/s12/native.json?"));
        assertTrue(motor, motor.contains("init 3"));
        assertTrue(log("LUNative").contains("gameUrl=https://www.oyun.example/s12/native.json?from=FCC&user=ali&key=*&site=s1"));
        for (ShadowLog.LogItem l : ShadowLog.getLogs()) assertFalse(l.msg, l.msg.contains("gizli"));
    }

    @Test
    public void oyunuAc_eksikYaDaYabanciAdresGiriseDoner() {
        // A missing URL, a foreign host, a four-digit server code, no query string and plain http
        // all finish the screen. Each goes back to login with exactly CLEAR_TOP and NEW_TASK, and
        // the engine is never initialised.
        for (String url : new String[] {null, "https://evil.example/native.json?from=FCC",
                "https://www.oyun.example/s1234/native.json?from=FCC", "https://www.oyun.example/native.json",
                "http://www.oyun.example/native.json?from=FCC"}) {
            MainActivity a = oyun(url).get();
            assertTrue(url, a.isFinishing());
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(GirisActivity.class.getName(), i.getComponent().getClassName());
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, i.getFlags());
        }
        assertFalse(log("GameEngine").contains("init"));
    }

    @Test
    public void splashZamanAsimi_durumYoksa150SnSonraKapanir() {
        oyun(OYUN);
        // With sonDurum at 0, the splash timer fires at exactly 150 s and closes the splash.
        bekle(149);
        assertTrue(MainActivity.mSplashDialog.isShowing());
        bekle(1);
        assertFalse(MainActivity.mSplashDialog.isShowing());
    }

    @Test
    public void splashZamanAsimi_yeniDurumVarsa30SnSonraYenidenBakar() {
        oyun(OYUN);
        bekle(149);
        // A status stamped 40 s before the 150 s check keeps the splash up and schedules a recheck
        // 30 s later. With sonDurum back at 0, that recheck closes it.
        MainActivity.sonDurum = System.currentTimeMillis() - 40_000;
        bekle(1);
        assertTrue(MainActivity.mSplashDialog.isShowing());
        MainActivity.sonDurum = 0;
        bekle(29);
        assertTrue(MainActivity.mSplashDialog.isShowing());
        bekle(1);
        assertFalse(MainActivity.mSplashDialog.isShowing());
    }

    @Test
    public void duraklatDevamBitir_motorVeBetikHaberdar() {
        ActivityController<MainActivity> c = oyun(OYUN);
        ShadowLog.clear();
        c.pause();
        // Pausing tells the script through RunJS __luArka(1) and pauses the engine, and resuming
        // sends __luArka(0). destroy is the last call the engine receives.
        assertEquals("RunJS window.__luArka&&window.__luArka(1)", log("ConchJNI"));
        assertEquals("pause", log("GameEngine"));
        c.resume();
        assertEquals("pause\nresume", log("GameEngine"));
        assertTrue(log("ConchJNI").endsWith("RunJS window.__luArka&&window.__luArka(0)"));
        c.pause().stop().destroy();
        assertTrue(log("GameEngine").endsWith("destroy"));
    }

    @Test
    public void geriTusu_onaySorarOyunaDonKalirCikGiriseDoner() {
        ActivityController<MainActivity> c = oyun(OYUN);
        MainActivity a = c.get();
        // The negative button keeps the game and starts nothing. The positive one returns to login
        // without EXTRA_CIKIS, so auto-login stays possible there.
        a.onBackPressed();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Oyundan çıkılsın mı?", shadowOf(d).getMessage().toString());
        assertEquals("Oyuna dön", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        bekle(0);
        assertFalse(d.isShowing());
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());

        a.onBackPressed();
        d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Çık", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        bekle(0);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(GirisActivity.class.getName(), i.getComponent().getClassName());
        assertFalse(i.hasExtra(GirisActivity.EXTRA_CIKIS));
        assertTrue(a.isFinishing());
        // 150 sn dolmadan çıkılınca splash ve bekleyen zaman aşımı ekranla biter.
        c.pause().stop().destroy();
        assertFalse(MainActivity.mSplashDialog.isShowing());
        bekle(1);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void cokmeNotu_dosyayaEklenirVeVarsayilanaDevredilir() throws Exception {
        Throwable[] devredilen = new Throwable[1];
        // The test installs a handler that records what MainActivity's handler passes on to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> devredilen[0] = e);
        // Yeniden oluşturulan ekran işleyiciyi zincirlemez: çökme bir kez yazılır.
        MainActivity a = oyun(OYUN).recreate().get();
        File dosya = new File(a.getFilesDir(), "cokme.txt");
        // 5000 x's push the first note past its cap; the file is cut to exactly 4000 characters.
        RuntimeException uzun = new RuntimeException("x".repeat(5000));
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), uzun);
        assertSame(uzun, devredilen[0]);
        String ilk = new String(Files.readAllBytes(dosya.toPath()), StandardCharsets.UTF_8);
        assertEquals(4000, ilk.length());
        assertTrue(ilk.contains("java.lang.RuntimeException: xxx"));

        // A second crash is appended after the first note instead of replacing it.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("ikinci"));
        String iki = new String(Files.readAllBytes(dosya.toPath()), StandardCharsets.UTF_8);
        assertTrue(iki.startsWith(ilk));
        assertTrue(iki.contains("java.lang.IllegalStateException: ikinci"));
    }
}
