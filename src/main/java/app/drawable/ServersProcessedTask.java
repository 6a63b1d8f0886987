package app.drawable;

import com.vellerex.vpn.WelcomeActivity;

/**
 * Runs once the server list has been processed: loads the app details.
 */
public class ServersProcessedTask implements Runnable {

    private final WelcomeActivity activity;

    public ServersProcessedTask(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.checkAppDetails();
    }
}
