package app.drawable;

import android.view.View;

import com.vellerex.vpn.R;
import com.vellerex.vpn.WelcomeActivity;

/**
 * Runs shortly after the welcome screen opens: closes it when the details are already loaded.
 */
public class WelcomeDelayTask implements Runnable {

    private final WelcomeActivity activity;

    public WelcomeDelayTask(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (AppState.detailsLoaded) {
            activity.finish();
            activity.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
            activity.button_rescan.setVisibility(View.GONE);
        }
    }
}
