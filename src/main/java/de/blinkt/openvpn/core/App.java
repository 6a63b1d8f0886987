package de.blinkt.openvpn.core;

import android.app.Application;
import android.provider.Settings;

import app.drawable.model.VpnAppViewModel;
import app.vpn.core.account.PremiumManager;

/**
 * The application: holds the device id and the one premium answer that the screens and the
 * update service share.
 */
public class App extends Application {

    public static String deviceId;

    private PremiumManager premiumManager;
    private VpnAppViewModel vpnAppViewModel;

    @Override
    public void onCreate() {
        super.onCreate();
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        premiumManager = new PremiumManager();
        vpnAppViewModel = new VpnAppViewModel(premiumManager);
    }

    public VpnAppViewModel getVpnAppViewModel() {
        return vpnAppViewModel;
    }

    public PremiumManager getPremiumManager() {
        return premiumManager;
    }
}
