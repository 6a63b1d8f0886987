/*
 * Base for Robolectric tests that run the app against a FileServer serving a fresh web folder,
 * with cloud storage in another fresh folder named by storage.dir. Before each test it resets the
 * static flags in AppState, ImportedConfig and the test purchase state so every test starts from
 * the same values, then points api.server at the new server. It also builds CSV list fixtures and
 * a JSON template, runs the main looper until a condition holds, and reads back the servers saved
 * in appdetails.json.
 */
package com.vellerex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import app.drawable.AppState;
import app.vpn.core.ImportedConfig;
import billing.Purchases;
import com.sun.net.httpserver.HttpServer;
import server.FileServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the app against the stub HTTP server and a cloud storage folder of each test's own. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostFixture {

    static final String HEADER = "*vpn_servers\r\n#HostName,IP,Score,Ping,Speed,CountryLong,CountryShort,"
            + "NumVpnSessions,Uptime,TotalUsers,TotalTraffic,LogType,Operator,Message,OpenVPN_ConfigData_Base64\r\n";

    /** Seven servers: IP, Score, Ping, Speed, CountryLong, CountryShort. */
    static final String SEVEN = csv("198.51.100.1,1000,10,900,Japan,JP", "198.51.100.2,900,60,800,Korea Republic of,KR",
            "198.51.100.3,800,120,700,United States,US", "198.51.100.4,700,200,600,Japan,JP",
            "198.51.100.5,600,300,500,Thailand,TH", "198.51.100.6,500,40,400,Japan,JP",
            "198.51.100.7,400,80,300,Viet Nam,VN");

    /** A template: a server that lacks its values, then one with the placeholders that an imported config fills. */
    static final String TEMPLATE = "{\"free\":[{\"id\":\"0\"},{\"id\":\"1\",\"file\":\"base64_encoded_ovpnfile\",\"city\":\"Imported\","
            + "\"country\":\"Imported\",\"image\":\"IM\",\"ip\":\"203.0.113.13\",\"active\":\"true\",\"signal\":\"a\","
            + "\"premium\":\"false\",\"speed\":\"1\",\"ping\":\"1\",\"score\":\"1\",\"weight\":\"-1\",\"rank\":\"-1\"}]}";

    /**
     * Its remote host, vpn.example.org, is the ip that assertOnlyTheBrokenEntriesLeftOut expects
     * for the imported server, not the template's 203.0.113.13.
     */
    static final String CONFIG = "client\nremote vpn.example.org 1194\nsetenv FRIENDLY_NAME \"Office\"\n";

    /** SEVEN with a row that lacks its columns. */
    static final String BROKEN_LIST = SEVEN.replace("vpn,198.51.100.3", "vpn,198.51.100.8,5\r\nvpn,198.51.100.3");

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    Application app;
    File web;
    File storage;
    HttpServer server;

    @Before
    public void startHost() throws IOException {
        // Reset before the app runs so no value set by an earlier test carries over.
        AppState.detailsLoaded = false;
        AppState.cacheAvailable = false;
        ImportedConfig.ovpnConfig = null;
        Purchases.setPaidForTest(false);
        web = temp.newFolder("web");
        storage = temp.newFolder("storage");
        server = FileServer.start(0, web);
        // The port is read from the started server and set per test, because each test gets a new
        // server.
        System.setProperty("api.server", "http://127.0.0.1:" + server.getAddress().getPort());
        System.setProperty("storage.dir", storage.getPath());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopHost() {
        server.stop(0);
    }

    /** A VPN Gate list, CRLF lines, each row's config naming its IP. */
    static String csv(String... servers) {
        StringBuilder list = new StringBuilder(HEADER);
        for (String server : servers) {
            String config = "client\r\nremote " + server.split(",")[0] + " 1194\r\n";
            // After the six given values come NumVpnSessions through Message (1,1,1,1,2weeks,op
            // and an empty Message), so with the leading vpn and the Base64 config each row has
            // the header's 15 columns.
            list.append("vpn,").append(server).append(",1,1,1,1,2weeks,op,,")
                    .append(Base64.getEncoder().encodeToString(config.getBytes(StandardCharsets.UTF_8))).append("\r\n");
        }
        // The "*" line closes the list, as the header's "*vpn_servers" line opens it.
        return list.append("*\r\n").toString();
    }

    static void write(File folder, String path, String text) throws IOException {
        File file = new File(folder, path);
        // Parent folders are created so nested paths work; the result of mkdirs is ignored.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper, posted delays included, until done. */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 100 ms, 40 s of looper time; the real sleep lets network threads
        // deliver results.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Fails the test if the loop ran out before done held.
        assertTrue(done.getAsBoolean());
    }

    JSONArray savedServers() throws Exception {
        // Throws JSONException if the read text is empty or the object has no free array.
        return new JSONObject(ServiceUpdateServers.readFile(app, "appdetails.json")).getJSONArray("free");
    }

    /** The saved server whose ip is the given one, or null. */
    JSONObject savedServer(String ip) throws Exception {
        JSONArray servers = savedServers();
        for (int i = 0; i < servers.length(); i++) {
            // getString throws if a saved entry has no ip.
            if (servers.getJSONObject(i).getString("ip").equals(ip)) {
                return servers.getJSONObject(i);
            }
        }
        return null;
    }

    /** The imported server, the seven good list servers and the combined one, each once. */
    void assertOnlyTheBrokenEntriesLeftOut() throws Exception {
        // Nine is the imported server, the seven list servers and one more; only eight are checked
        // by ip, so the count alone covers the ninth.
        assertEquals(9, savedServers().length());
        assertNotNull(savedServer("vpn.example.org"));
        for (int i = 1; i <= 7; i++) {
            assertNotNull(savedServer("198.51.100." + i));
        }
    }

    SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
