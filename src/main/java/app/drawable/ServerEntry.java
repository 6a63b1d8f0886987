/*
 * Parses one server JSON object into fourteen string fields, orders entries by their weight read
 * as a long, and offers a helper that reports whether the device has a connected active network.
 */
package app.drawable;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One VPN server of the app details, every value kept as a string.
 */
public class ServerEntry {

    /** Highest weight first. */
    public static final Comparator<ServerEntry> COMPARATOR =
            (a, b) -> Long.compare(Long.parseLong(b.weight), Long.parseLong(a.weight));

    public String id;
    public String file;
    public String city;
    public String country;
    public String image;
    public String ip;
    public String active;
    public String signal;
    public String premium;
    public String speed;
    public String ping;
    public String score;
    /**
     * COMPARATOR parses this on every comparison, so weights "5" and "-1" sort as 5 then -1, and a
     * value that is not an integer throws NumberFormatException.
     */
    public String weight;
    public String rank;

    /**
     * @throws JSONException when a value is missing
     */
    public ServerEntry(JSONObject server) throws JSONException {
        // Any absent key makes getString throw JSONException, so an object missing one field
        // yields no entry at all.
        id = server.getString("id");
        file = server.getString("file");
        city = server.getString("city");
        country = server.getString("country");
        image = server.getString("image");
        ip = server.getString("ip");
        active = server.getString("active");
        signal = server.getString("signal");
        premium = server.getString("premium");
        speed = server.getString("speed");
        ping = server.getString("ping");
        score = server.getString("score");
        weight = server.getString("weight");
        rank = server.getString("rank");
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when there is no default network, as in the offline harness run, so it is
        // checked before isConnected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
