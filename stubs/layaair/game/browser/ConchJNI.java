// Stand-in (stubs/) for the game engine's native bridge, which can't be had: the script that the app
// sends to the game is written to the log (tag "ConchJNI").
package layaair.game.browser;

import android.util.Log;

public class ConchJNI {
    public static void RunJS(String js) {
        // Logged only, not run.
        Log.i("ConchJNI", "RunJS " + js);
    }
}
