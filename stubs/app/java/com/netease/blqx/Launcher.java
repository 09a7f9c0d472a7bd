/*
 * Stand-in for the game engine's launcher activity (not part of this project): it opens the
 * game's Client activity and closes, as the engine's own launcher does once it has started.
 */
package com.netease.blqx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Launcher extends Activity {
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        startActivity(new Intent(this, Client.class));
        finish();
    }
}
