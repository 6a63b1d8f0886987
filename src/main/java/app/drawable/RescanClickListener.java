/*
 * Puts the welcome screen back into its loading state and restarts the fetch chain from
 * fetchAppDetails.
 */
package app.drawable;

import android.view.View;

import com.vellerex.vpn.WelcomeActivity;

/**
 * The rescan button, shown after an error: starts loading the servers again.
 */
public class RescanClickListener implements View.OnClickListener {

    private final WelcomeActivity activity;

    public RescanClickListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Cleared first because the host harness treats an activity with error set as settled, and
        // the new attempt must count as running.
        activity.error = false;
        activity.button_rescan.setVisibility(View.GONE);
        activity.animationView.cancelAnimation();
        activity.animationView.setAnimation(activity.getLoadingAnimation());
        activity.animationView.playAnimation();
        activity.fetchAppDetails();
    }
}
