package app.vpn.core;

import c.e.b.m.FailureListener;

import com.vellerex.vpn.ServiceUpdateServers;

/**
 * No backup copy either: goes on with the cached app details.
 */
public class DownloadFailureListener implements FailureListener {

    private final ServiceUpdateServers service;

    public DownloadFailureListener(ServiceUpdateServers service) {
        this.service = service;
    }

    @Override
    public void onFailure(Exception e) {
        service.startFromCache();
    }
}
