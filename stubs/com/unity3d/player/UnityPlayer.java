// Stand-in for the Unity engine's player: messages to the game's scripts go to the log (tag "Unity").
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class UnityPlayer extends View {
    public UnityPlayer(Context context) {
        super(context);
    }

    /**
     * Only logs; Unity delivers the message to a script method.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }

    public void quit() {
        Log.i("Unity", "quit");
    }
}
