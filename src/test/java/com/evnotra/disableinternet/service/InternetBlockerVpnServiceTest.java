/*
 * Robolectric tests of the block switch and InternetBlockerVpnService working together. Each start
 * or stop intent the screen sends is taken from the shadow application and run on a service built
 * by hand, as the phone would. The VPN builder is ShadowVpnServiceBuilder, so the tests can read
 * which apps the tunnel allows and check its descriptor. They cover consent given, refused and
 * given earlier, an empty selection, a newly installed app and a revoked VPN.
 */
package com.evnotra.disableinternet.service;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evnotra.disableinternet.R;
import com.evnotra.disableinternet.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import vpn.ShadowVpnServiceBuilder;

import static com.evnotra.disableinternet.StartApp.idle;
import static com.evnotra.disableinternet.StartApp.installApps;
import static com.evnotra.disableinternet.StartApp.launch;
import static com.evnotra.disableinternet.StartApp.rowSwitch;
import static com.evnotra.disableinternet.StartApp.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InternetBlockerVpnServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private CompoundButton block;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(DataStore.class, "instance", null);
        // Clears the static tunnel descriptor so a tunnel left by an earlier test cannot make
        // isRunning true.
        ReflectionHelpers.setStaticField(InternetBlockerVpnService.class, "vpnInterface", null);
        installApps();
        activity = launch().get();
        block = activity.findViewById(R.id.blockSwitch);
    }

    private void select(String... names) {
        for (String name : names) {
            rowSwitch(activity, name).performClick();
        }
    }

    /** Starts the service with the intent that the screen sent, as the phone does. */
    private ServiceController<InternetBlockerVpnService> startedService() {
        // Takes the next intent the app started and runs onCreate, then onStartCommand with start
        // id 1.
        return Robolectric.buildService(InternetBlockerVpnService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /** Turns the control on and answers the system's consent dialog. */
    private void blockOnAnswering(int result) {
        // Here prepare returns a consent intent, so the click starts it for a result, and the
        // reply is fed straight back to the screen.
        block.performClick();
        ShadowActivity screen = shadowOf(activity);
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, result, null);
    }

    /** Turns the control on with consent given before. */
    private ServiceController<InternetBlockerVpnService> blockOn() {
        // A null prepare result means consent was given before, so the click goes straight to
        // sending the start intent.
        ShadowVpnService.setPrepareResult(null);
        block.performClick();
        return startedService();
    }

    @Test
    public void blockOnTunnelsExactlyTheSelectedAppsUntilBlockOff() throws Exception {
        select("Mail", "Calendar");
        blockOnAnswering(Activity.RESULT_OK);
        ServiceController<InternetBlockerVpnService> service = startedService();

        assertTrue(InternetBlockerVpnService.isRunning());
        ShadowVpnServiceBuilder tunnel = Shadow.extract(service.get().builder);
        // Allowed apps keep the order in which their rows were switched on.
        assertEquals(Arrays.asList("com.example.mail", "com.example.calendar"), tunnel.allowedApplications);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Active", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), shadowOf(notification.fullScreenIntent)
                .getSavedIntent().getComponent().getClassName());

        idle();
        View row = rows(activity).get("Calculator");
        assertFalse(row.findViewById(R.id.rowAppSwitch).isEnabled());
        // The disabled switch cannot take the click, so the overlay above it does and shows the
        // reason.
        row.findViewById(R.id.switchOverlayer).performClick();
        idle();
        assertEquals("App can be enabled/disabled only if Block Internet Access is not active",
                ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());

        // A new screen opened while the service runs shows the block switch on and the rows
        // locked, set from onStart.
        activity = launch().get();
        block = activity.findViewById(R.id.blockSwitch);
        assertTrue(block.isChecked());
        assertFalse(rowSwitch(activity, "Calculator").isEnabled());

        // The descriptor is kept before stopping because the check below needs the one the service
        // closes.
        ParcelFileDescriptor tunnelFd = ReflectionHelpers.getStaticField(InternetBlockerVpnService.class, "vpnInterface");
        block.performClick();
        // The stop intent goes to the same running service, as start id 2.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertFalse(InternetBlockerVpnService.isRunning());
        // An invalid descriptor shows the tunnel was closed.
        assertFalse(tunnelFd.getFileDescriptor().valid());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        idle();
        assertTrue(rowSwitch(activity, "Calculator").isEnabled());
    }

    @Test
    public void withNothingSelectedTheServiceDoesNotRun() {
        ServiceController<InternetBlockerVpnService> service = blockOn();
        assertFalse(InternetBlockerVpnService.isRunning());
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void whileRunningANewAppShowsAToastAndRevokeStopsIt() throws Exception {
        select("Mail");
        ServiceController<InternetBlockerVpnService> service = blockOn();
        // Sent the way the system announces an installed package; while it runs, the service
        // answers with a toast.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.new")));
        idle();
        assertEquals("New App Installed", ShadowToast.getTextOfLatestToast());

        assertTrue(InternetBlockerVpnService.isRunning());
        // Called the way the system does when the VPN permission is revoked.
        service.get().onRevoke();
        assertFalse(InternetBlockerVpnService.isRunning());
    }

    @Test
    public void refusedConsentStartsNothing() {
        select("Mail");
        blockOnAnswering(Activity.RESULT_CANCELED);
        // Cancelled consent sends no intent to the service at all and turns the switch back off.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(block.isChecked());
    }
}
