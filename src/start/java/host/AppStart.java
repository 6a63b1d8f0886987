/*
 * Runs the app twice in one Robolectric test against a local file server and prints what a host
 * sees. Each launch starts the launch intent, then advances the main looper in 100 ms steps and
 * starts every activity or service the app asked for, until settled holds or 1500 rounds pass. The
 * component lists persist across launches, so settled checks all of them while each launch reports
 * only its own. Finally it prints the connection_data preferences and the free servers saved in
 * appdetails.json.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.vellerex.vpn.ServiceUpdateServers;
import com.vellerex.vpn.WelcomeActivity;
import server.FileServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric and does the host's part only: serves the folder named by the
 * property app.folder over the stub HTTP server (the setting api.server points the app at it),
 * keeps cloud storage in the folder named by storage.dir, launches the manifest's launcher and each
 * activity and service that the app starts, running the main looper until the welcome screen has
 * closed or shows its error and every service has stopped; then opens the app once more, as a
 * returning user would. With -Doffline=true the device has no network.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private final List<Activity> activities = new ArrayList<>();
    private final List<Service> services = new ArrayList<>();
    private Application app;

    @Test
    public void start() throws Exception {
        HttpServer server = FileServer.start(0, new File(System.getProperty("app.folder")));
        System.setProperty("api.server", "http://127.0.0.1:" + server.getAddress().getPort());
        app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("offline")) {
            // With no active network, ServerEntry.isNetworkAvailable returns false.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        try {
            System.out.println("== Start");
            launch();
            System.out.println("== Opened again");
            // The second launch sees the static flags and files the first one left, so
            // MainActivity may start the update service instead of the welcome screen.
            launch();
            printSaved();
        } finally {
            server.stop(0);
        }
    }

    private void launch() throws Exception {
        int firstActivity = activities.size();
        int firstService = services.size();
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The i == 0 test forces one round even when everything from the previous launch is
        // already settled; without it the launcher's queued start would never run. 1500 rounds is
        // at most 150 s of looper time.
        for (int i = 0; i < 1500 && (i == 0 || !settled()); i++) {
            // Runs tasks posted for the next 100 ms of simulated time, delayed ones included.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent intent;
            // Drains both queues, activities before services; components started here may queue
            // more, which this same loop picks up.
            while ((intent = shadowOf(app).getNextStartedActivity()) != null
                    || (intent = shadowOf(app).getNextStartedService()) != null) {
                start(intent);
            }
            // A real pause lets network threads finish, so their callbacks reach the main looper
            // by the next idle.
            Thread.sleep(10);
        }
        for (Activity activity : activities.subList(firstActivity, activities.size())) {
            if (activity instanceof WelcomeActivity) {
                WelcomeActivity welcome = (WelcomeActivity) activity;
                System.out.println("Welcome screen: status \"" + welcome.welcomeStatus.getText().toString().replace("\n", " / ")
                        + "\", rescan button " + (welcome.button_rescan.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                        + ", " + (welcome.isFinishing() ? "closed" : "open"));
            }
        }
        for (Service service : services.subList(firstService, services.size())) {
            Notification notification = shadowOf(service).getLastForegroundNotification();
            System.out.println(service.getClass().getSimpleName() + ": foreground notification "
                    + shadowOf(service).getLastForegroundNotificationId() + " on channel "
                    + (notification == null ? "none" : notification.getChannelId())
                    + ", " + (shadowOf(service).isStoppedBySelf() ? "stopped itself" : "still running"));
        }
    }

    private void start(Intent intent) throws ClassNotFoundException {
        // Needs an intent with an explicit component name.
        Class<?> component = Class.forName(intent.getComponent().getClassName());
        System.out.println("Started " + component.getName());
        if (Service.class.isAssignableFrom(component)) {
            // Each started intent builds a new service instance, created and then given one start
            // command with start id 1.
            services.add(Robolectric.buildService(component.asSubclass(Service.class), intent).create().startCommand(0, 1).get());
        } else {
            activities.add(Robolectric.buildActivity(component.asSubclass(Activity.class), intent).setup().get());
        }
    }

    private boolean settled() {
        for (Activity activity : activities) {
            // A welcome screen counts as settled once it is finishing or showing its error; every
            // service must have stopped itself.
            if (activity instanceof WelcomeActivity && !activity.isFinishing() && !((WelcomeActivity) activity).error) {
                return false;
            }
        }
        for (Service service : services) {
            if (!shadowOf(service).isStoppedBySelf()) {
                return false;
            }
        }
        return true;
    }

    private void printSaved() throws Exception {
        System.out.println("== connection_data");
        // A TreeMap sorts the keys so the output order is stable.
        TreeMap<String, ?> saved = new TreeMap<>(app.getSharedPreferences("connection_data", Context.MODE_PRIVATE).getAll());
        saved.forEach((key, value) -> System.out.println(key + " = " + value.toString().replace("\n", "")));
        System.out.println("== appdetails.json: index id rank premium signal weight ip image");
        String details = ServiceUpdateServers.readFile(app, "appdetails.json");
        // An empty read prints no servers instead of being parsed, which would throw
        // JSONException.
        JSONArray servers = details.isEmpty() ? new JSONArray() : new JSONObject(details).getJSONArray("free");
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.getJSONObject(i);
            StringBuilder line = new StringBuilder(Integer.toString(i));
            // optString gives an empty string for a missing key, so incomplete entries still
            // print.
            for (String key : new String[] {"id", "rank", "premium", "signal", "weight", "ip", "image"}) {
                line.append(' ').append(server.optString(key));
            }
            System.out.println(line);
        }
    }
}
