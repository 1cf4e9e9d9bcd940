/*
 * Static entry points that the game script calls, plus the main-thread Handler they share. Methods
 * that touch UI post a Runnable to m_Handler, so the work runs on the main thread whatever thread
 * the call comes from. nativeLog, cihaz and sonCikis run on the caller's thread and return at
 * once. Splash calls act on MainActivity.mSplashDialog. Other calls use mMainActivity as their
 * Context, and with onay the answer returns to script through ExportJavaFunction.CallBackToJS.
 * Most posted bodies catch their own exceptions, so a null activity or splash dialog just logs or
 * does nothing.
 */
package demo;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import layaair.game.browser.ExportJavaFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Oyunun JS tarafından çağrılan yerel köprü: splash denetimi, pano, dış
 * bağlantı, girişe dönüş, onay penceresi ve tanı bilgileri.
 */
public class JSBridge {

    private static final String TAG = "LUNative";

    /**
     * Bound to the main looper. Every dialog, toast, splash and activity call here is posted
     * through it.
     */
    public static Handler m_Handler = new Handler(Looper.getMainLooper());
    /**
     * This class never assigns it. It is the Context for the clipboard, toasts, dialogs, starting
     * activities and system services.
     */
    public static Activity mMainActivity = null;

    /**
     * Does nothing when no splash dialog exists.
     */
    public static void hideSplash() {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                if (MainActivity.mSplashDialog != null) {
                    MainActivity.mSplashDialog.dismissSplash();
                }
            }
        });
    }

    /**
     * A null splash dialog or a color that Color.parseColor rejects is swallowed. "#FF0000" and
     * "red" parse, but "#12" throws.
     */
    public static void setFontColor(String colorstr) {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    MainActivity.mSplashDialog.setFontColor(Color.parseColor(colorstr));
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Copies the JSON array into a String[] in order before passing it to the splash. Only
     * JSONException is caught here.
     */
    public static void setTips(JSONArray arr) {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    String[] tips = new String[arr.length()];
                    for (int i = 0; i < arr.length(); i++) {
                        tips[i] = arr.getString(i);
                    }
                    MainActivity.mSplashDialog.setTips(tips);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Uses the same parsing and silent failure as setFontColor.
     */
    public static void bgColor(String colorstr) {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    MainActivity.mSplashDialog.setBackgroundColor(Color.parseColor(colorstr));
                } catch (Exception e) {
                }
            }
        });
    }

    public static void loading(double percent) {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The cast truncates, so 57.9 shows as 57.
                    MainActivity.mSplashDialog.setPercent((int) percent);
                } catch (Exception e) {
                }
            }
        });
    }

    public static void showTextInfo(boolean show) {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    MainActivity.mSplashDialog.showTextInfo(show);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Logs the event, then hides the splash through the same posted path.
     */
    public static void LayaLoadFinish() {
        Log.i(TAG, "LayaLoadFinish");
        hideSplash();
    }

    public static void copyStr(String url) {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ClipboardManager cm = (ClipboardManager) mMainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(ClipData.newPlainText("Legend Ultra", url));
                    Toast.makeText(mMainActivity, "Kopyalandı", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Log.e(TAG, "copyStr", e);
                }
            }
        });
    }

    /** Yalnız http/https bağlantılarını dış uygulamada açar. */
    public static void openURL(String url) {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri u = Uri.parse(url);
                    String scheme = u.getScheme();
                    if (scheme == null) return;
                    if (!(scheme.equals("https") || scheme.equals("http"))) return;
                    Intent intent = new Intent(Intent.ACTION_VIEW, u);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mMainActivity.startActivity(intent);
                } catch (Exception e) {
                    Log.e(TAG, "openURL", e);
                }
            }
        });
    }

    /** Çıkış: giriş penceresine çıkış işaretiyle dön. */
    public static void logout() {
        // logout and toLogin differ only in the flag passed to backToLogin. Each does nothing
        // unless mMainActivity is a MainActivity.
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                if (mMainActivity instanceof MainActivity) {
                    ((MainActivity) mMainActivity).backToLogin(true);
                }
            }
        });
    }

    /** Giriş penceresine çıkış işareti olmadan dön. */
    public static void toLogin() {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                if (mMainActivity instanceof MainActivity) {
                    ((MainActivity) mMainActivity).backToLogin(false);
                }
            }
        });
    }

    /** JS tarafından gelen satırları logcat'e yazar. */
    public static void nativeLog(String line) {
        // Runs on the caller's thread and is not posted.
        Log.i(TAG, "js: " + line);
    }

    /** Cihaz özeti (disk, ağ türü, bellek, SDK) JSON olarak. */
    public static String cihaz() {
        // Runs synchronously. If a step throws, the fields filled so far stay and "hata" holds the
        // exception text.
        JSONObject o = new JSONObject();
        try {
            Context ctx = mMainActivity.getApplicationContext();
            // The byte counts are divided by 1,048,576 with integer division, so 1,610,612,736
            // bytes gives 1536.
            o.put("bosMB", ctx.getFilesDir().getUsableSpace() / (1024 * 1024));
            String ag = "yok";
            ConnectivityManager cm =
                    (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities nc =
                    cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (nc != null) {
                // Wi-Fi or Ethernet maps to "wifi", cellular to "mobil" and anything else to
                // "diger". "yok" stays when no capabilities are found.
                ag = (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                        ? "wifi"
                        : (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "mobil" : "diger");
                // Ölçülmeyen ağ da wifi sayılır.
                if (nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                        && !"wifi".equals(ag)) ag = "wifi";
            }
            o.put("ag", ag);
            ActivityManager am =
                    (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            o.put("ramMB", mi.totalMem / (1024 * 1024));
            o.put("musaitMB", mi.availMem / (1024 * 1024));
            // True when the system reports a low-RAM device or total memory is under 3 GiB
            // (3,221,225,472 bytes). A 2 GiB device counts even if it is not flagged.
            o.put("dusukRam", am.isLowRamDevice() || mi.totalMem < 3L * 1024 * 1024 * 1024);
            // Debug.getPss reports kilobytes, so dividing by 1024 gives megabytes.
            o.put("pssMB", Debug.getPss() / 1024);
            // Used Java heap is the heap size now reserved minus its free part.
            o.put("javaMB", (Runtime.getRuntime().totalMemory()
                    - Runtime.getRuntime().freeMemory()) / (1024 * 1024));
            o.put("sdk", Build.VERSION.SDK_INT);
            o.put("surum", "1.0");
        } catch (Exception e) {
            try { o.put("hata", String.valueOf(e)); } catch (Exception ignored) {}
        }
        return o.toString();
    }

    /** Splash üzerindeki durum metnini günceller ve son durum zamanını işler. */
    public static void durum(final String text) {
        // The timestamp is set on the calling thread before posting, so it marks when script
        // reported, not when the text appeared.
        MainActivity.sonDurum = System.currentTimeMillis();
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (MainActivity.mSplashDialog != null) {
                        MainActivity.mSplashDialog.setDurum(text);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Yerel onay penceresi; sonuç "onay" geri çağrısıyla JS'e "1" (evet) ya da
     * "0" (hayır/hata) olarak döner.
     */
    public static void onay(final String baslik, final String mesaj, final String evet, final String hayir) {
        // Each dialog sends one answer: "1" from the positive button, or "0" from the negative
        // button or when building or showing fails. The dialog cannot be cancelled, so back or an
        // outside touch cannot close it without an answer.
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog.Builder b = new AlertDialog.Builder(mMainActivity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                            .setTitle(baslik)
                            .setMessage(mesaj)
                            .setCancelable(false)
                            .setPositiveButton(evet, (d, w) -> ExportJavaFunction.CallBackToJS(JSBridge.class, "onay", "1"));
                    // With no "hayir" text there is no negative button, and the dialog can only
                    // end with "1".
                    if (hayir != null && !hayir.isEmpty())
                        b.setNegativeButton(hayir, (d, w) -> ExportJavaFunction.CallBackToJS(JSBridge.class, "onay", "0"));
                    b.show();
                } catch (Exception e) {
                    Log.e(TAG, "onay", e);
                    // Even a failure answers "0", so script always receives a result.
                    ExportJavaFunction.CallBackToJS(JSBridge.class, "onay", "0");
                }
            }
        });
    }

    /**
     * Son çıkış bilgisi: cokme.txt varsa içeriği (okunduktan sonra silinir) ve
     * Android 11+ üzerinde son kayıttan bu yana yeni işlem çıkış nedenleri.
     */
    public static String sonCikis() {
        // Reads cokme.txt and then deletes it, so a crash note is reported only once.
        JSONObject out = new JSONObject();
        try {
            Context ctx = mMainActivity.getApplicationContext();
            java.io.File cokmeDosya = new java.io.File(ctx.getFilesDir(), "cokme.txt");
            if (cokmeDosya.exists()) {
                out.put("cokme", new String(
                        java.nio.file.Files.readAllBytes(cokmeDosya.toPath()),
                        java.nio.charset.StandardCharsets.UTF_8));
                cokmeDosya.delete();
            }
            // Below Android 11 (R), only the crash file is reported.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return out.toString();
            ActivityManager am =
                    (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            java.util.List<ApplicationExitInfo> list =
                    am.getHistoricalProcessExitReasons(ctx.getPackageName(), 0, 5);
            android.content.SharedPreferences sp =
                    ctx.getSharedPreferences("lu_tani", Context.MODE_PRIVATE);
            // damga is the newest timestamp already handled. It is 0 on the first call, so every
            // returned record counts.
            long damga = sp.getLong("sonCikis", 0);
            JSONArray arr = new JSONArray();
            long enYeni = damga;
            for (ApplicationExitInfo e : list) {
                // With damga 1000 and records at 1500, 900 and 1200, the 900 record is skipped and
                // enYeni ends at 1500.
                if (e.getTimestamp() <= damga) continue;
                // enYeni moves forward before the reason filter, so self or user exits are not
                // looked at again either.
                enYeni = Math.max(enYeni, e.getTimestamp());
                int neden = e.getReason();
                // Uygulamanın kendi ya da kullanıcının istediği çıkışlar raporlanmaz.
                if (neden == ApplicationExitInfo.REASON_EXIT_SELF
                        || neden == ApplicationExitInfo.REASON_USER_REQUESTED
                        || neden == ApplicationExitInfo.REASON_USER_STOPPED) continue;
                // ApplicationExitInfo.getPss is in kilobytes, so it is divided by 1024 for the MB
                // figure.
                arr.put(e.getProcessName()
                        + " neden=" + neden
                        + " durum=" + e.getStatus()
                        + " pss=" + (e.getPss() / 1024) + "MB"
                        + " " + e.getDescription()
                        + " @" + e.getTimestamp());
            }
            // The timestamp is saved even when nothing is reported. apply writes it
            // asynchronously.
            sp.edit().putLong("sonCikis", enYeni).apply();
            // "cikislar" appears only when at least one exit passed the filters.
            if (arr.length() > 0) out.put("cikislar", arr);
        } catch (Exception e) {
            try { out.put("hata", String.valueOf(e)); } catch (Exception ignored) {}
        }
        return out.toString();
    }
}
