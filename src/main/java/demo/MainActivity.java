/*
 * Runs a LayaAir GameEngine plugin full screen, but only for a game URL matching the allowed
 * pattern; any other launch returns to GirisActivity. onCreate installs the crash logger, checks
 * the URL, sets up the window and the shared SplashDialog, then initEngine builds the plugin,
 * attaches a RuntimeProxy and installs its view. Pause, resume and destroy reach the plugin only
 * once isLoad is true, and the page is told of foreground changes through ConchJNI.RunJS. The
 * splash timeout reads the static sonDurum timestamp, which this class never writes.
 */
package demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import layaair.game.IMarket.IPlugin;
import layaair.game.IMarket.IPluginRuntimeProxy;
import layaair.game.Market.GameEngine;
import layaair.game.browser.ConchJNI;

public class MainActivity extends Activity {

	public static final String EXTRA_URL = "gameUrl";
	private static final String TAG = "LUNative";

	/**
	 * Millisecond timestamp compared with System.currentTimeMillis(); the initial zero is far in
	 * the past, so it never counts as recent.
	 */
	public static volatile long sonDurum = 0;

	public static SplashDialog mSplashDialog;

	private IPlugin mPlugin = null;
	private IPluginRuntimeProxy mProxy = null;
	boolean isLoad = false;

	private AlertDialog cikisOnay = null;
	private final Handler h = new Handler(Looper.getMainLooper());
	private static Thread.UncaughtExceptionHandler cokmeIsleyici = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cokmeYakala();
		// Yalnız izinli native.json adresi oyunu açar; aksi hâlde giriş ekranına dönülür.
		String gameUrl = (getIntent() != null) ? getIntent().getStringExtra(EXTRA_URL) : null;
		if (gameUrl == null || !gameUrl.matches("https://" + GirisActivity.HOST.replace(".", "\\.") + "/(s[0-9]{1,3}/)?native\\.json\\?.*")) {
			startActivity(new Intent(this, GirisActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
			finish();
			return;
		}
		// requestFeature has to run before setContentView, which initEngine calls, so the window
		// setup must stay ahead of initEngine.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		hideSystemUI();
		JSBridge.mMainActivity = this;
		mSplashDialog = new SplashDialog(this);
		mSplashDialog.showSplash();
		initEngine(gameUrl);
		// 150 sn sonra: son 60 sn içinde durum geldiyse 30 sn sonra yeniden bak, gelmediyse splash'ı kapat.
		h.postDelayed(new Runnable() {
			@Override public void run() {
				try {
					// At 150 s, a status 20 s old reschedules the check 30 s later; once 60 s pass
					// with no update, the splash is dismissed.
					if ((System.currentTimeMillis() - sonDurum) < 60_000) { h.postDelayed(this, 30_000); return; }
					if (mSplashDialog != null && mSplashDialog.isShowing()) mSplashDialog.dismissSplash();
				} catch (Exception e) { /* no-op */ }
			}
		}, 150_000);
	}

	public void initEngine(String gameUrl) {
		// Masks key values in the log, so "?key=abc&x=1" is logged as "?key=*&x=1".
		Log.i(TAG, "gameUrl=" + gameUrl.replaceAll("key=[^&]*", "key=*"));
		mProxy = new RuntimeProxy(this);
		mPlugin = new GameEngine(this);
		mPlugin.game_plugin_set_runtime_proxy(mProxy);
		// Options are set before game_plugin_init so the engine starts with them.
		mPlugin.game_plugin_set_option("localize", "false");
		mPlugin.game_plugin_set_option("gameUrl", gameUrl);
		mPlugin.game_plugin_init(3);
		setContentView(mPlugin.game_plugin_get_view());
		// Set only after the view is installed, and never set when onCreate returns early, so the
		// lifecycle methods skip plugin calls for a page that never loaded.
		isLoad = true;
	}

	/** Giriş ekranına dön (gerekirse çıkış bayrağıyla). */
	public void backToLogin(boolean cikis) {
		Intent in = new Intent(this, GirisActivity.class);
		in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		if (cikis) in.putExtra(GirisActivity.EXTRA_CIKIS, true);
		startActivity(in);
		finish();
	}

	private void runJs(String js) {
		// Catches Throwable, native link errors included, so a failed script call is only logged
		// and the lifecycle callback still finishes.
		try { ConchJNI.RunJS(js); } catch (Throwable t) { Log.w(TAG, "RunJS " + t); }
	}

	@Override
	protected void onPause() {
		// Oyuna ön plandan ayrıldığımızı bildir.
		if (isLoad) runJs("window.__luArka&&window.__luArka(1)");
		super.onPause();
		if (isLoad) mPlugin.game_plugin_onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isLoad) { mPlugin.game_plugin_onResume(); runJs("window.__luArka&&window.__luArka(0)"); }
	}

	/** Yakalanmamış Java istisnasını cokme.txt'ye yazıp sonra varsayılan işleyiciye devreder. */
	private void cokmeYakala() {
		// Yeniden oluşturulan ekran kendi işleyicisini bir öncekinin üstüne zincirlemez.
		if (cokmeIsleyici != null && Thread.getDefaultUncaughtExceptionHandler() == cokmeIsleyici) return;
		// The earlier handler is captured before the replacement so the new one can hand crashes
		// on.
		final Thread.UncaughtExceptionHandler eski = Thread.getDefaultUncaughtExceptionHandler();
		final java.io.File dosya = new java.io.File(getFilesDir(), "cokme.txt");
		// Storing the handler in the static field lets the check above recognise it when the
		// activity is created again.
		Thread.setDefaultUncaughtExceptionHandler(cokmeIsleyici = (t, e) -> {
			// The file is opened in append mode, so each crash adds an entry of at most 4000
			// characters.
			try (java.io.FileOutputStream fos = new java.io.FileOutputStream(dosya, true)) {
				java.io.StringWriter sw = new java.io.StringWriter();
				e.printStackTrace(new java.io.PrintWriter(sw));
				String s = new java.util.Date() + " [" + t.getName() + "] " + sw.toString();
				if (s.length() > 4000) s = s.substring(0, 4000);
				fos.write(s.getBytes("UTF-8"));
			} catch (Throwable ignore) {}
			// Passing on to the earlier handler keeps the normal crash behaviour after logging.
			if (eski != null) eski.uncaughtException(t, e);
		});
	}

	@Override
	public void onBackPressed() {
		// Geri tuşu doğrudan çıkmasın: önce onay sorulur.
		if (cikisOnay != null && cikisOnay.isShowing()) return;
		// Keeping the dialog in a field lets the check above ignore repeated back presses instead
		// of stacking dialogs.
		cikisOnay = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
				.setTitle("Legend Ultra")
				.setMessage("Oyundan çıkılsın mı?")
				.setPositiveButton("Çık", (d, w) -> backToLogin(false))
				.setNegativeButton("Oyuna dön", (d, w) -> { d.dismiss(); hideSystemUI(); })
				.create();
		cikisOnay.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isLoad) {
			mPlugin.game_plugin_onDestory();
			// Splash ve bekleyen zaman aşımı bu ekranla biter.
			h.removeCallbacksAndMessages(null);
			mSplashDialog.dismissSplash();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through the confirmation dialog and is consumed, so the default
		// handling never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) { onBackPressed(); return true; }
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Immersive flags are applied again whenever focus returns, for example after the exit
		// dialog closes.
		if (hasFocus) hideSystemUI();
	}

	private void hideSystemUI() {
		// Tam ekran: sistem çubuklarını gizle.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			// From API 28, content is kept out of the display cutout area.
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
			getWindow().setAttributes(lp);
		}
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	}
}
