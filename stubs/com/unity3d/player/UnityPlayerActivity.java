// Stand-in for the Unity engine's activity: a plain Activity that the game activity builds on.
package com.unity3d.player;

import android.app.Activity;

/**
 * The body is empty here, while Unity's activity creates its player and shows it in onCreate.
 */
public class UnityPlayerActivity extends Activity {
}
