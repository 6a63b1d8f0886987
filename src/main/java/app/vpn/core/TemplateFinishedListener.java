/*
 * Logs the URL of a finished string request at debug level, tagged with the held service's simple
 * class name; it changes no state.
 */
package app.vpn.core;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import com.vellerex.vpn.ServiceUpdateServers;

/**
 * Logs the finished template request.
 */
public class TemplateFinishedListener implements RequestQueue.RequestFinishedListener<String> {

    private final ServiceUpdateServers service;

    public TemplateFinishedListener(ServiceUpdateServers service) {
        this.service = service;
    }

    @Override
    public void onRequestFinished(Request<String> request) {
        // The tag follows the runtime class of the service.
        Log.d(service.getClass().getSimpleName(), "Request finished: " + request.getUrl());
    }
}
