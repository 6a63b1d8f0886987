package app.vpn.core;

import c.e.b.m.FailureListener;

import com.vellerex.vpn.ServiceUpdateServers;

/**
 * The backup copy could not be uploaded: processes the fetched list all the same.
 */
public class UploadFailureListener implements FailureListener {

    private final ServiceUpdateServers service;

    public UploadFailureListener(ServiceUpdateServers service) {
        this.service = service;
    }

    @Override
    public void onFailure(Exception e) {
        service.processCSV(service.pendingMessage);
    }
}
