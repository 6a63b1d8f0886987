package com.vellerex.vpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.drawable.AppState;

/**
 * The launcher: opens the welcome screen, or, once the app details are loaded, refreshes the
 * servers in the background.
 */
public class MainActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppState.detailsLoaded) {
            startService(new Intent(this, ServiceUpdateServers.class));
        } else {
            startActivity(new Intent(this, WelcomeActivity.class));
        }
    }
}
