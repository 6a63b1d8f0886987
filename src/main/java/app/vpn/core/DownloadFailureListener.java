package app.vpn.core;

import com.google.android.gms.tasks.OnFailureListener;

import com.vellerex.vpn.ServiceUpdateServers;

/**
 * No backup copy either: goes on with the cached app details.
 */
public class DownloadFailureListener implements OnFailureListener {

    private final ServiceUpdateServers service;

    public DownloadFailureListener(ServiceUpdateServers service) {
        this.service = service;
    }

    @Override
    public void onFailure(Exception e) {
        service.startFromCache();
    }
}
