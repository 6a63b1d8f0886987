package app.vpn.core;

/**
 * An OVPN config the user imported, waiting to be filled into the server template once.
 */
public class ImportedConfig {

    public static String ovpnConfig;
}
