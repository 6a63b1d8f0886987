package app.drawable;

import c.e.b.m.SuccessListener;

import com.vellerex.vpn.WelcomeActivity;

import java.nio.charset.StandardCharsets;

/**
 * Processes the downloaded backup copy of the server list.
 */
public class DownloadCsvSuccessListener implements SuccessListener {

    private final WelcomeActivity activity;

    public DownloadCsvSuccessListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(byte[] bytes) {
        activity.processServerCsv(new String(bytes, StandardCharsets.UTF_8));
    }
}
