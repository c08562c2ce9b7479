/*
 * Runs a VpnService that, on a start action, builds a tunnel into which all IPv4 traffic of the
 * selected packages is routed. It keeps the tunnel in a static descriptor while running in the
 * foreground, and a stop action or a revoke closes it and ends the service. Packages are read from
 * the JSON stored by DataStore at start time, so a change to the selection takes effect on the
 * next start. A package-added receiver is registered on the first start command and unregistered
 * in onDestroy. The tunnel address is the Wi-Fi IP, else any non-loopback IPv4 interface address,
 * else loopback.
 */
package com.evnotra.disableinternet.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.evnotra.disableinternet.R;
import com.evnotra.disableinternet.activity.MainActivity;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;

public class InternetBlockerVpnService extends VpnService {

    static final String TAG = "InternetBlockerService";

    public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";

    /**
     * Static so that isRunning and every instance see the same tunnel; a non-null value means a
     * tunnel is open.
     */
    private static ParcelFileDescriptor vpnInterface = null;

    Builder builder;
    AppListener appListener;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //Register a BroadcastReceiver for APK_ADD_EVENT
        if (appListener == null) {
            // The null check means repeated start commands register the receiver only once per
            // service instance.
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addDataScheme("package");
            appListener = new AppListener();
            registerReceiver(appListener, filter);
        }


        // A sticky restart can deliver a null intent, and it is then handled by doing nothing
        // beyond registering the receiver.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case ACTION_START_FOREGROUND_SERVICE:
                        startVpn();
                        break;
                    case ACTION_STOP_FOREGROUND_SERVICE:
                        stopVpn();
                        break;
                }
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(appListener);
    }

    @Override
    public void onRevoke() {
        // The system calls this when VPN permission is withdrawn, for example when another VPN
        // takes over; the tunnel is then closed and the service ended.
        stopVpn();
    }

    public void startVpn() {
        try {
            // A second start while a tunnel is open throws into the catch below, which leaves that
            // tunnel running.
            if (vpnInterface != null) {
                throw new RuntimeException("Another VPN is still running");
            }

            String ipAddress = getDeviceIpAddress();
            // Opens MainActivity; the same intent serves as the VPN configure intent and as the
            // notification's full-screen intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder notificationBuilder = getNotificationBuilder(pendingIntent);

            builder = new Builder();
            builder.setConfigureIntent(pendingIntent);
            builder.setSession(getString(R.string.app_name));
            builder.addAddress(ipAddress, 24);
            // A prefix of 0 matches every IPv4 destination, so all IPv4 traffic of the allowed
            // apps enters the tunnel.
            builder.addRoute("0.0.0.0", 0);

            // Only the selected apps are routed into the VPN, which cuts off their traffic
            List<String> selectedPackageNameList = DataStore.getInstance().getSavedSelectedPackageNames();
            if (selectedPackageNameList != null && !selectedPackageNameList.isEmpty()) {
                for (String selectedApp : selectedPackageNameList) {
                    // addAllowedApplication throws for a package that is not installed, which ends
                    // in the catch below and leaves no tunnel.
                    builder.addAllowedApplication(selectedApp);
                }
            } else {
                builder.addAllowedApplication("");
            }

            // establish returns null when the app has not been granted VPN permission, handled by
            // the branch below.
            vpnInterface = builder.establish();

            if (vpnInterface == null) {
                stopSelf();
                Log.i(TAG, "Launch failed!");
            } else {
                // Going foreground with notification id 103 keeps the service alive while the
                // tunnel is open.
                startForeground(103, notificationBuilder.build());
                Log.i(TAG, "Successfully launched.");
            }
        } catch (Exception e) {
            Log.e(TAG, "VPN establish failed", e);
            // Without a tunnel the service stops; a second start leaves the open one running.
            if (vpnInterface == null) {
                stopSelf();
            }
        }
    }

    /**
     * On API 26 and later, a minimal-importance channel with no badge or sound and hidden from the
     * lock screen is created under the class name before the builder uses that id; older versions
     * ignore the id.
     */
    NotificationCompat.Builder getNotificationBuilder(PendingIntent pendingIntent) {
        NotificationChannel notificationChannel;
        String channelId = InternetBlockerVpnService.class.getName();
        String channelName = getString(R.string.app_name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannel = new NotificationChannel(channelId, channelName,
                    NotificationManager.IMPORTANCE_MIN);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.setSound(null, null);
        } else {
            notificationChannel = null;
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setOngoing(true);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setFullScreenIntent(pendingIntent, false);
        builder.setContentTitle("Active");
        builder.setAutoCancel(false);
        builder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
        builder.setColorized(true);
        // Sets priority for versions that have no notification channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setPriority(NotificationCompat.PRIORITY_MIN);
        }
        return builder;
    }

    public static boolean isRunning() {
        return vpnInterface != null;
    }

    /**
     * Even with no open tunnel it still leaves foreground, removes the notification and stops the
     * service.
     */
    public void stopVpn() {
        if (vpnInterface != null) {
            try {
                vpnInterface.close();
            } catch (IOException e) {
                Log.e(TAG, "Failed to stop vpn interface", e);
            }
            vpnInterface = null;
        }

        stopForeground(true);
        stopSelf();
        Log.i(TAG, "Successfully stopped.");
    }

    @NonNull
    private String getDeviceIpAddress() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isWifi = false;
        if (connMgr != null) {
            isWifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
        }
        String deviceAddress = null;
        if(isWifi) {
            deviceAddress = getWifiIp();
        }
        if (TextUtils.isEmpty(deviceAddress)) {
            deviceAddress = getNetworkInterfaceIpAddress();
        }
        if (TextUtils.isEmpty(deviceAddress)) {
            deviceAddress = "127.0.0.1";// valid default
        }
        return deviceAddress;
    }

    @Nullable
    private String getWifiIp() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            // The int stores the address lowest byte first, e.g. 0x0100A8C0 gives 192.168.0.1.
            int ip = wifiManager.getConnectionInfo().getIpAddress();
            return ((ip & 0xFF) + "." +
                    ((ip >> 8) & 0xFF) + "." +
                    ((ip >> 16) & 0xFF) + "." +
                    (ip >> 24 & 0xFF));
        }
        return null;
    }

    @Nullable
    public String getNetworkInterfaceIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface networkInterface = en.nextElement();
                for (Enumeration<InetAddress> enumeration = networkInterface.getInetAddresses(); enumeration.hasMoreElements(); ) {
                    InetAddress inetAddress = enumeration.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        String hostAddress = inetAddress.getHostAddress();
                        if (!TextUtils.isEmpty(hostAddress)) {
                            return hostAddress;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("IP Address", "getLocalIpAddress", ex);
        }
        return null;
    }
}
