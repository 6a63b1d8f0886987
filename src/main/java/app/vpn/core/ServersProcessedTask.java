package app.vpn.core;

import com.vellerex.vpn.ServiceUpdateServers;

/**
 * Runs once the list has been processed: loads the app details.
 */
public class ServersProcessedTask implements Runnable {

    private final ServiceUpdateServers service;

    public ServersProcessedTask(ServiceUpdateServers service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.startFromCache();
    }
}
