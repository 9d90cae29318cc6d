/*
 * Holds app-wide constants and picks the API and PayPal server addresses by the DEVELOPMENT flag.
 */
package com.belvibex.coisas;

public class Constants {
    // application strings

    public static final String SITE_URL = "http://www.marketplace.example/";
    public static final String GOOGLE_LOGIN_WEB_CLIENT_ID = "YOUR_GOOGLE_LOGIN_WEB_CLIENT_ID";

    // application integers

    public static final int REQUEST_LOGIN = 1;
    /**
     * Request codes are distinct, so a returning result can be matched to the screen that asked
     * for it.
     */
    public static final int REQUEST_MAIN_LOGIN = 2;
    public static final int REQUEST_RESULTS_FILTER = 3;
    public static final int REQUEST_FILTER_FEEDBACK = 4;
    public static final int REQUEST_SHIPPING_ADDRESS = 5;

    public static final int AUTOCOMPLETE_MINIMUM_LENGTH = 1;
    /**
     * Upper bound on stored recently viewed businesses, used by DatabaseHandler when trimming and
     * reading them.
     */
    public static final int RECENT_VIEWED_LIMIT = 20;

    /**
     * Main menu positions, numbered 0 to 7 without gaps.
     */
    public static final int MAIN_MENU_HOME = 0;
    public static final int MAIN_MENU_SEARCHES = 1;
    public static final int MAIN_MENU_SHOPS = 2;
    public static final int MAIN_MENU_ACCOUNT = 3;
    public static final int MAIN_MENU_SHARE_APP = 4;
    public static final int MAIN_MENU_LIKE_APP = 5;
    public static final int MAIN_MENU_ABOUT_US = 6;
    public static final int MAIN_MENU_LOGOUT = 7;
    /**
     * Action names matched against incoming notifications.
     */
    public static final String NOTIFICATION_ACTION_SEARCH = "SEARCH_BUSINESS";
    public static final String NOTIFICATION_ACTION_BUSINESS = "OPEN_BUSINESS";
    public static final String NOTIFICATION_ACTION_MESSAGES = "OPEN_MESSAGES";
    // application booleans
    public static final boolean DEVELOPMENT = false;
    // api strings
    private static final String API_URL_DEV = "https://app.dev.marketplace.example/index.php?";
    private static final String API_URL = "https://app.marketplace.example/index.php?";
    /**
     * Ends in `winner_id=`, so callers append the id directly to the returned base.
     */
    private static final String API_PAYPAL_URL = "https://www.marketplace.example/paypal_app.php?winner_id=";
    private static final String API_PAYPAL_URL_DEV = "https://dev.marketplace.example/paypal_app.php?winner_id=";
    /**
     * The `%s` is replaced by the OS version, or by "unknown".
     */
    private static final String API_USER_AGENT = "Coisas/1.3 Android-agent %s App 1.3";

    public static String getApiUrl() {
        // The system property "coisas.api.url" points the app at another server.
        return System.getProperty("coisas.api.url", DEVELOPMENT ? API_URL_DEV : API_URL);
    }

    public static String getPayPalApiUrl() {
        // Same DEVELOPMENT switch as getApiUrl, but without the system-property override.
        return DEVELOPMENT ? API_PAYPAL_URL_DEV : API_PAYPAL_URL;
    }

    public static String getApiUserAgent() {
        return getApiUserAgent(null);
    }

    public static String getApiUserAgent(String osVersion) {
        // A null or blank version falls back to "unknown". For example, "9" gives `Coisas/1.3
        // Android-agent 9 App 1.3`, and "  " gives `Coisas/1.3 Android-agent unknown App 1.3`.
        return osVersion != null && osVersion.trim().length() > 0 ?
                String.format(API_USER_AGENT, osVersion) :
                String.format(API_USER_AGENT, "unknown");
    }

}
