/*
 * Keeps the game activity handed to the engine's runtime proxy; the constructor only stores it in
 * a final field.
 */
package demo;

import android.app.Activity;

import layaair.game.IMarket.IPluginRuntimeProxy;

/** Oyun motoruna verilen çalışma zamanı vekili; oyun ekranına bağlıdır. */
public class RuntimeProxy implements IPluginRuntimeProxy {

    private final Activity mActivity;

    public RuntimeProxy(Activity activity) {
        mActivity = activity;
    }
}
