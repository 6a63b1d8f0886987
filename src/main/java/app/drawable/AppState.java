package app.drawable;

/**
 * State shared by the welcome screen and the update service.
 */
public class AppState {

    /** The app details have been loaded and the chosen server saved. */
    public static boolean detailsLoaded = false;

    /** The update service found cached app details. */
    public static boolean cacheAvailable = false;
}
