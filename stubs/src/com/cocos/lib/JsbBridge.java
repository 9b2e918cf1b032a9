// Stand-in for the Cocos game engine's script bridge: the engine hands script calls to the app's callback and the app's replies to the script.
package com.cocos.lib;

public class JsbBridge {
    public interface ICallback {
        void onScript(String arg0, String arg1);
    }

    private static ICallback callback;
    /** The script side: the host (launcher or test) that takes the app's replies. */
    public static ICallback script;

    public static void setCallback(ICallback cb) {
        callback = cb;
    }

    /** A call from the game's script, handed to the app's callback as the engine does. */
    public static void callByScript(String arg0, String arg1) {
        if (callback != null) {
            callback.onScript(arg0, arg1);
        }
    }

    /**
     * Dropped when no script is set; the real bridge passes it to the engine.
     */
    public static void sendToScript(String arg0, String arg1) {
        if (script != null) {
            script.onScript(arg0, arg1);
        }
    }
}
