/*
 * The application class: it makes its own instance reachable statically once created and tells the
 * screens, before each request, whether a network is connected.
 */
package bj.fadco.www.prestaclient.common;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The application: gives the running instance and tells whether a network is connected.
 */
public class PrestaClient extends Application {
    private static PrestaClient instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Null until onCreate has run.
     */
    public static PrestaClient getInstance() {
        return instance;
    }

    public boolean isOnline() {
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // With no active network the info is null, which gives false.
        return networkInfo != null && networkInfo.isConnected();
    }
}
