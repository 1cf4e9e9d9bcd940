/*
 * Opens the app as a launcher would under Robolectric. It resolves the package's launch intent,
 * builds that activity through setup, and prints the class name. If the content root's first child
 * is a WebView it also prints that view's URL; otherwise it prints the view's string. It asserts
 * nothing, so it fails only if startup throws.
 */
package demo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidkeystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Uygulamayı Robolectric altında başlatıcı gibi açar (README'deki başlatma
 * komutu): başlatma niyetini paket yöneticisinden alır, o etkinliği kurar ve
 * ekranın yüklediğini yazar.
 */
@RunWith(RobolectricTestRunner.class)
public class Baslat {

    @Test
    public void baslat() throws Exception {
        // Cihazda Android sisteminin verdiği AndroidKeyStore burada yok; önce onun yerine geçeni kur.
        AndroidKeyStoreProvider.install();
        Context c = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives null when no launcher activity is declared, and the next
        // statement would then throw.
        Intent giris = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        Class<? extends Activity> sinif =
                Class.forName(giris.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(sinif, giris).setup().get();
        View v = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println(sinif.getSimpleName() + " açıldı: "
                + (v instanceof WebView ? ((WebView) v).getUrl() : String.valueOf(v)));
    }
}
