/*
 * Contract for analytics: screen views, named events and deep-link campaign attribution.
 */
package com.belvibex.coisas;

import android.net.Uri;

interface CoisasTracker {
    void sendView(String screenName);

    void sendView(String[] screenNames);

    void sendEvent(String category, String action);

    void checkReferrer(Uri deepLink);
}
