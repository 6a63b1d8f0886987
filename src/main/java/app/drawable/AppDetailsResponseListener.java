package app.drawable;

import com.android.volley.Response;

import com.vellerex.vpn.WelcomeActivity;

/**
 * Keeps the fetched app details template and goes on to the server list.
 */
public class AppDetailsResponseListener implements Response.Listener<String> {

    private final WelcomeActivity activity;

    public AppDetailsResponseListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(String response) {
        activity.allServerList = response;
        activity.loadConfig();
    }
}
