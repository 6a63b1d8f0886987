package app.vpn.core;

import com.vellerex.vpn.ServiceUpdateServers;

/**
 * Runs once the app details are loaded: saves the chosen server.
 */
public class CacheLoadedTask implements Runnable {

    private final ServiceUpdateServers service;

    public CacheLoadedTask(ServiceUpdateServers service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.saveConnectionData();
    }
}
