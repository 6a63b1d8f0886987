/*
 * Drives ServiceUpdateServers end to end on the files that HostFixture serves and stores. Each run
 * starts the service and waits for it to stop itself, then checks the saved server list, the
 * chosen connection and the stored raw list. The cases cover a normal refresh, fallback when the
 * list cannot be fetched, the two-minute timeout, and an imported config filling a fetched
 * template.
 */
package com.vellerex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.vpn.core.ImportedConfig;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;

public class ServiceUpdateServersTest extends HostFixture {

    private ServiceUpdateServers start() {
        // create() followed by startCommand(0, 1) delivers a single start request, as the system
        // would.
        return Robolectric.buildService(ServiceUpdateServers.class).create().startCommand(0, 1).get();
    }

    private ServiceUpdateServers run() throws InterruptedException {
        ServiceUpdateServers service = start();
        runUntil(() -> shadowOf(service).isStoppedBySelf());
        return service;
    }

    @Test
    public void refresh_runsInTheForegroundSavesTheServersAndStops() throws Exception {
        write(web, "api/iphone", SEVEN);

        // The service must post foreground notification 232 on a channel named after the package,
        // and the non-premium connection saved is the rank-5 entry.
        ShadowService service = shadowOf(run());

        assertEquals(232, service.getLastForegroundNotificationId());
        assertEquals(app.getPackageName(), service.getLastForegroundNotification().getChannelId());
        assertEquals(8, savedServers().length());
        assertEquals(savedServers().getJSONObject(5).getString("ip"), prefs("connection_data").getString("ip", null));
        assertTrue(prefs("app_values").contains("app_details"));
        assertEquals(SEVEN, new String(Files.readAllBytes(new File(storage, "vpn/vpncsv.csv").toPath())));
    }

    @Test
    public void listUnreachable_usesTheStoredCopyThenTheCacheElseJustStops() throws Exception {
        // With nothing served or stored, the first run saves no connection. Later runs fall back
        // to the stored raw list, and then, with that deleted and the connection cleared, to what
        // the earlier runs saved.
        run();
        assertFalse(prefs("connection_data").contains("id"));

        write(storage, "vpn/vpncsv.csv", SEVEN);
        run();
        assertEquals(8, savedServers().length());

        new File(storage, "vpn/vpncsv.csv").delete();
        prefs("connection_data").edit().clear().commit();
        run();
        assertEquals(savedServers().getJSONObject(5).getString("ip"), prefs("connection_data").getString("ip", null));
    }

    @Test
    public void timeout_stopsTheServiceAfterTwoMinutes() {
        // A do-nothing executor keeps the background fetch from ever finishing, so only the
        // timeout can stop the service: not at 119 seconds, but at 120.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ServiceUpdateServers service = start();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertFalse(shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void importedConfig_fillsTheFetchedTemplate_andEntriesThatFailToBuildAreLeftOut() throws Exception {
        ImportedConfig.ovpnConfig = CONFIG;
        // The service fetches the template from this nested path, unlike the welcome screen's root
        // path.
        write(web, "sample-dev/sample-repo/master/filedetailsTemplate.json", TEMPLATE);
        write(web, "api/iphone", BROKEN_LIST);

        run();

        assertEquals(CONFIG, savedServer("vpn.example.org").getString("file"));
        assertEquals("", ImportedConfig.ovpnConfig);
        assertOnlyTheBrokenEntriesLeftOut();
    }
}
