// Stand-in (stubs/) for the game engine's callback to the game's script, which can't be had: each
// answer is written to the log (tag "ExportJavaFunction") as Class.method=value.
package layaair.game.browser;

import android.util.Log;

public class ExportJavaFunction {
    public static void CallBackToJS(Class<?> cls, String method, Object value) {
        // Logged only, not passed to script.
        Log.i("ExportJavaFunction", cls.getSimpleName() + "." + method + "=" + value);
    }
}
