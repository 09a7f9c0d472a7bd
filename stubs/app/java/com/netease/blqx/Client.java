/*
 * Stand-in for the game engine's main activity (not part of this project): a plain activity,
 * whose window the launcher's Jeu sets to the wanted refresh rate.
 */
package com.netease.blqx;

import android.app.Activity;

public class Client extends Activity {
}
