// Stand-in for Unity's player, which isn't served: only the activity that the bridges read.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
