// Stands in for Google Play services (common): the connection result type the login screen
// declares a field of; it holds nothing.
package com.google.android.gms.common;

public class ConnectionResult {
}
