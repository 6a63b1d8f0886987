package app.vpn.core;

import com.vellerex.vpn.ServiceUpdateServers;

/**
 * Stops the service when the update takes too long.
 */
public class UpdateTimeoutTask implements Runnable {

    private final ServiceUpdateServers service;

    public UpdateTimeoutTask(ServiceUpdateServers service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.shutdown();
    }
}
