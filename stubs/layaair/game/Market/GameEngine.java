// Stand-in (stubs/) for the game engine, a whole host program that can't be had: it keeps what the
// app gives it, shows a plain View, and writes each step to the log (tag "GameEngine").
package layaair.game.Market;

import android.content.Context;
import android.util.Log;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import layaair.game.IMarket.IPlugin;
import layaair.game.IMarket.IPluginRuntimeProxy;

public class GameEngine implements IPlugin {
    private static final String TAG = "GameEngine";

    private final Context context;
    private final Map<String, String> options = new HashMap<>();
    private IPluginRuntimeProxy proxy;
    private View view;

    public GameEngine(Context context) {
        this.context = context;
    }

    @Override
    public void game_plugin_set_runtime_proxy(IPluginRuntimeProxy proxy) {
        this.proxy = proxy;
        Log.i(TAG, "proxy " + proxy.getClass().getName());
    }

    @Override
    public void game_plugin_set_option(String key, String value) {
        options.put(key, value);
        // The game address carries the password: the log gets it masked, as MainActivity logs it.
        Log.i(TAG, "option " + key + "=" + value.replaceAll("key=[^&]*", "key=*"));
    }

    @Override
    public void game_plugin_init(int mode) {
        // Shows only a blank View, unlike the real engine, which starts the game it was given
        // here.
        view = new View(context);
        Log.i(TAG, "init " + mode + " options=" + options.keySet() + " proxy=" + (proxy != null));
    }

    @Override
    public View game_plugin_get_view() {
        return view;
    }

    @Override
    public void game_plugin_onPause() {
        // Only logs, whereas the real engine pauses the game.
        Log.i(TAG, "pause");
    }

    @Override
    public void game_plugin_onResume() {
        Log.i(TAG, "resume");
    }

    @Override
    public void game_plugin_onDestory() {
        Log.i(TAG, "destroy");
    }
}
