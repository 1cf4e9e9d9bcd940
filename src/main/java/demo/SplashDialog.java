/*
 * Builds the loading overlay from the splash_dialog layout and offers one setter per visible
 * element, each writing straight to a view looked up once in the constructor. Every setter relies
 * on those lookups having run, so none may be called before construction finishes. showSplash and
 * dismissSplash only wrap Dialog's show and dismiss.
 */
package demo;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Oyun yüklenirken oyun ekranının üstünde duran açılış penceresi: logo,
 * yükleme yüzdesi, ipuçları ve durum satırı. JSBridge üzerinden oyunun
 * betiği denetler.
 */
public class SplashDialog extends Dialog {

    private final View bgView;
    private final View layout;
    private final ProgressBar progressView;
    private final TextView sloganView;
    private final TextView tipsView;

    public SplashDialog(Activity activity) {
        // The Splash style goes to the Dialog constructor, before setContentView, so the layout is
        // inflated under that theme.
        super(activity, R.style.Splash);
        setContentView(R.layout.splash_dialog);
        bgView = findViewById(R.id.bgView);
        layout = findViewById(R.id.layout);
        progressView = findViewById(R.id.progressView);
        sloganView = findViewById(R.id.sloganView);
        tipsView = findViewById(R.id.tipsView);
        ((ImageView) findViewById(R.id.logoView)).setImageResource(R.drawable.splash_logo);
    }

    public void showSplash() {
        show();
    }

    public void dismissSplash() {
        dismiss();
    }

    /** Splash üzerindeki yazıların rengi. */
    public void setFontColor(int color) {
        sloganView.setTextColor(color);
        tipsView.setTextColor(color);
    }

    /** İpuçları alt alta gösterilir. */
    public void setTips(String[] tips) {
        // Joined with newlines, so ["A","B"] shows as two lines; an empty array clears the text.
        tipsView.setText(TextUtils.join("\n", tips));
    }

    public void setBackgroundColor(int color) {
        bgView.setBackgroundColor(color);
    }

    public void setPercent(int percent) {
        // Progress takes an int, so fractional values are truncated before they get here;
        // JSBridgeTest expects 99.9 to show as 99.
        progressView.setProgress(percent);
    }

    /** Yazı bilgisini (durum satırı ve ipuçları) gösterir ya da gizler. */
    public void showTextInfo(boolean show) {
        layout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** Oyunun bildirdiği son durum satırı. */
    public void setDurum(String durum) {
        // The status text is written into sloganView, so it replaces whatever slogan that view
        // held.
        sloganView.setText(durum);
    }
}
