/*
 * Shows a long toast saying a new app was installed each time it fires; InternetBlockerVpnService
 * registers it for package-added broadcasts.
 */
package com.evnotra.disableinternet.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class AppListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, "New App Installed", Toast.LENGTH_LONG).show();
    }
}
