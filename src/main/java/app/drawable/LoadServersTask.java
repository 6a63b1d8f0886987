package app.drawable;

import com.vellerex.vpn.WelcomeActivity;

/**
 * Starts loading the servers on the welcome screen.
 */
public class LoadServersTask implements Runnable {

    private final WelcomeActivity activity;

    public LoadServersTask(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.fetchAppDetails();
    }
}
