/*
 * Stand-in for android.net.http.AndroidHttpClient, which SDK 35 no longer holds. The app only
 * names the type in two unused list fields, so the type is all there is.
 */
package android.net.http;

public final class AndroidHttpClient {
    private AndroidHttpClient() {
    }
}
