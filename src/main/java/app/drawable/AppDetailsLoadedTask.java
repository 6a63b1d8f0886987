package app.drawable;

import com.vellerex.vpn.WelcomeActivity;

/**
 * Runs once the app details are loaded: saves the chosen server.
 */
public class AppDetailsLoadedTask implements Runnable {

    private final WelcomeActivity activity;

    public AppDetailsLoadedTask(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.saveConnectionDetails();
    }
}
