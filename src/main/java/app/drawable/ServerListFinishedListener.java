/*
 * Writes a debug log line with the URL of a finished string request, tagged with the held
 * activity's simple class name; nothing else is read or changed.
 */
package app.drawable;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import com.vellerex.vpn.WelcomeActivity;

/**
 * Logs the finished server list request.
 */
public class ServerListFinishedListener implements RequestQueue.RequestFinishedListener<String> {

    private final WelcomeActivity activity;

    public ServerListFinishedListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRequestFinished(Request<String> request) {
        Log.d(activity.getClass().getSimpleName(), "Request finished: " + request.getUrl());
    }
}
