/*
 * Drives WelcomeActivity through its loading paths against files served and stored by HostFixture:
 * a fetched list, a stored raw copy, previously saved details, no network, an unusable response
 * and an imported config. load() resets AppState.detailsLoaded and waits until the screen either
 * finishes or raises its error flag. Results are read back from preferences and appdetails.json. A
 * premium user is expected to get the rank-0 server, where others get rank 5.
 */
package com.vellerex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import app.drawable.AppState;
import app.vpn.core.ImportedConfig;
import billing.Purchases;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

public class WelcomeActivityTest extends HostFixture {

    /**
     * Saved details holding a single free server with id 7, so a test can tell that this copy, not
     * a fresh list, was used.
     */
    private static final String SAVED = "{\"free\":[{\"id\":\"7\",\"file\":\"x\",\"city\":\"c\",\"country\":\"c\","
            + "\"image\":\"JP\",\"ip\":\"198.51.100.7\",\"active\":\"true\",\"signal\":\"a\",\"premium\":\"false\","
            + "\"speed\":\"1\",\"ping\":\"1\",\"score\":\"1\",\"weight\":\"1\",\"rank\":\"0\"}]}";

    private WelcomeActivity load() throws InterruptedException {
        AppState.detailsLoaded = false;
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Either outcome ends the wait, and callers then tell success from the error state by
        // isFinishing().
        runUntil(() -> activity.isFinishing() || activity.error);
        return activity;
    }

    @Test
    public void online_ranksTheServersSavesTheChosenOneAndCloses() throws Exception {
        write(web, "api/iphone", SEVEN);

        WelcomeActivity activity = load();

        assertTrue(activity.isFinishing());
        JSONArray servers = savedServers();
        assertEquals(8, servers.length());
        for (int i = 0; i < servers.length(); i++) {
            assertEquals(Integer.toString(i), servers.getJSONObject(i).getString("rank"));
            // Ranks must equal list positions, and weights must not rise along the list.
            assertTrue(i == 0 || servers.getJSONObject(i - 1).getLong("weight") >= servers.getJSONObject(i).getLong("weight"));
        }
        assertEquals(servers.getJSONObject(5).getString("ip"), prefs("connection_data").getString("ip", null));
        assertEquals("false", prefs("connection_data").getString("premium", null));
        assertEquals(SEVEN, new String(Files.readAllBytes(new File(storage, "vpn/vpncsv.csv").toPath())));
        // The app_details preference is expected to hold appdetails.json's content,
        // Base64-encoded.
        assertEquals(ServiceUpdateServers.readFile(app, "appdetails.json"),
                new String(Base64.decode(prefs("app_values").getString("app_details", ""), Base64.DEFAULT)));
    }

    @Test
    public void premiumUser_getsTheTopServer() throws Exception {
        // Purchases keeps this flag in a static field; setting it to paid makes the screen choose
        // the rank-0 server instead of rank 5.
        Purchases.setPaidForTest(true);
        write(web, "api/iphone", SEVEN);

        load();

        assertEquals(savedServers().getJSONObject(0).getString("ip"), prefs("connection_data").getString("ip", null));
        assertEquals("0", prefs("connection_data").getString("rank", null));
    }

    @Test
    public void listUnreachable_usesTheStoredCopyThenTheSavedDetails() throws Exception {
        write(storage, "vpn/vpncsv.csv", SEVEN);
        assertTrue(load().isFinishing());
        assertEquals(8, savedServers().length());

        new File(storage, "vpn/vpncsv.csv").delete();
        prefs("connection_data").edit().clear().commit();
        assertTrue(load().isFinishing());
        assertEquals(savedServers().getJSONObject(5).getString("ip"), prefs("connection_data").getString("ip", null));
    }

    @Test
    public void listWithoutItsMarker_leavesTheSavedDetails() throws Exception {
        ServiceUpdateServers.writeFile(app, "appdetails.json", SAVED);
        // A response lacking the list's marker must not overwrite appdetails.json, and the saved
        // id 7 server is still chosen.
        write(web, "api/iphone", "not a server list");

        assertTrue(load().isFinishing());
        assertEquals(SAVED, ServiceUpdateServers.readFile(app, "appdetails.json"));
        assertEquals("7", prefs("connection_data").getString("id", null));
    }

    @Test
    public void offline_usesTheSavedDetailsElseShowsTheInterruptedState() throws Exception {
        // Clearing the active network makes the screen treat the device as offline even though the
        // list is served.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        write(web, "api/iphone", SEVEN);

        WelcomeActivity interrupted = load();
        assertEquals("CONNECTION INTERRUPTED\nCHECK INTERNET STATUS", interrupted.welcomeStatus.getText().toString());
        assertEquals(View.VISIBLE, interrupted.button_rescan.getVisibility());
        assertFalse(interrupted.isFinishing());
        // In the error state, back finishes the screen; the rescan test shows it is ignored while
        // loading.
        interrupted.onBackPressed();
        assertTrue(interrupted.isFinishing());

        ServiceUpdateServers.writeFile(app, "appdetails.json", SAVED);
        assertTrue(load().isFinishing());
        assertEquals("7", prefs("connection_data").getString("id", null));
    }

    @Test
    public void rescan_loadsAgainAfterAnError_whileBackIsIgnoredWhenLoading() throws Exception {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        runUntil(() -> activity.error);

        write(web, "api/iphone", SEVEN);
        // Rescan clears the error flag and hides itself at once, before the new load finishes.
        activity.button_rescan.performClick();
        assertFalse(activity.error);
        assertEquals(View.GONE, activity.button_rescan.getVisibility());
        runUntil(activity::isFinishing);
        assertEquals(8, savedServers().length());
    }

    @Test
    public void detailsAlreadyLoaded_closeTheScreenAfterASecond() {
        AppState.detailsLoaded = true;
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        // With details already loaded, the screen waits one second of main-looper time and then
        // finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void importedConfig_fillsTheTemplatePlaceholdersOnce_andEntriesThatFailToBuildAreLeftOut() throws Exception {
        ImportedConfig.ovpnConfig = CONFIG;
        // Here the template sits at the web root, unlike the service's nested path for it.
        write(web, "filedetailsTemplate.json", TEMPLATE);
        write(web, "api/iphone", BROKEN_LIST);

        load();
        assertEquals(CONFIG, savedServer("vpn.example.org").getString("file"));
        assertEquals("", ImportedConfig.ovpnConfig);
        assertOnlyTheBrokenEntriesLeftOut();

        // The first load empties ImportedConfig.ovpnConfig, so a second load builds no entry for
        // vpn.example.org.
        load();
        assertNull(savedServer("vpn.example.org"));
    }
}
