/*
 * Shows every installed app as a row with its own switch, lets the user search and filter those
 * rows, and uses the top switch to ask for VPN consent and then start or stop
 * InternetBlockerVpnService. onCreate hands the app list to AppsAdapter, and the text box and the
 * spinner drive its search and filter. A consent reply and consent given earlier both end in
 * onActivityResult, which calls setBlocking. setBlocking sends the start or stop action and locks
 * or unlocks the row switches, so the selection cannot change while blocking runs. onStart
 * re-reads the service state so the screen matches it when it opens again.
 */
package com.evnotra.disableinternet.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.evnotra.disableinternet.R;
import com.evnotra.disableinternet.adapter.AppsAdapter;
import com.evnotra.disableinternet.entity.App;
import com.evnotra.disableinternet.service.InternetBlockerVpnService;
import com.evnotra.disableinternet.util.CustomSwitch;

import java.util.ArrayList;
import java.util.List;

import ads.InterstitialAd;

/**
 * Lists the installed apps with one switch each, and its "Block Internet Access" switch starts or
 * stops InternetBlockerVpnService.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The spinner position indexes values() directly, so its entries must be in this order: 0 is
     * ALL, 1 SELECTED, 2 SYSTEM.
     */
    public enum filterType {ALL, SELECTED, SYSTEM}

    private static final int REQUEST_VPN_CONSENT = 1;

    private AppsAdapter adapter;
    private CustomSwitch blockSwitch;
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        interstitialAd = new InterstitialAd();
        interstitialAd.load();

        // Row switches start enabled only when the service is not running, which keeps the
        // selection locked while blocking is on.
        adapter = new AppsAdapter(findViewById(R.id.root),
                !InternetBlockerVpnService.isRunning());
        ((RecyclerView) findViewById(R.id.appList)).setAdapter(adapter);
        adapter.addApps(getInstalledApps());

        blockSwitch = findViewById(R.id.blockSwitch);
        blockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    // Turning blocking off needs no consent, so the stop action goes out at once.
                    setBlocking(false);
                    return;
                }
                // The system asks the user once for consent to set up a VPN
                Intent consent = VpnService.prepare(MainActivity.this);
                if (consent != null) {
                    startActivityForResult(consent, REQUEST_VPN_CONSENT);
                } else {
                    // prepare returned null because consent was given before, so this takes the
                    // same path as an accepted dialog without showing one.
                    onActivityResult(REQUEST_VPN_CONSENT, RESULT_OK, null);
                }
            }
        });

        ((EditText) findViewById(R.id.search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke restarts the adapter's filter with the whole current text.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ((Spinner) findViewById(R.id.filter)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                adapter.filterOnlySelected(filterType.values()[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        boolean running = InternetBlockerVpnService.isRunning();
        // Setting the switch without notifying keeps the listener from sending a second start or
        // asking for consent again when the service is already running.
        blockSwitch.setChecked(running, false);
        adapter.setSwitchEnabled(!running);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VPN_CONSENT) {
            if (resultCode == RESULT_OK) {
                setBlocking(true);
            } else {
                // After refused consent the switch turns back off silently, so no stop action is
                // sent for a service that never started.
                blockSwitch.setChecked(false, false);
            }
        }
    }

    private void setBlocking(boolean block) {
        startService(new Intent(this, InternetBlockerVpnService.class).setAction(block
                ? InternetBlockerVpnService.ACTION_START_FOREGROUND_SERVICE
                : InternetBlockerVpnService.ACTION_STOP_FOREGROUND_SERVICE));
        adapter.setSwitchEnabled(!block);
    }

    /**
     * Lists every package, this app included, and reads the system flag from the FLAG_SYSTEM bit:
     * any flags value with that bit set makes the row count as a system app.
     */
    private List<App> getInstalledApps() {
        PackageManager pm = getPackageManager();
        List<App> apps = new ArrayList<>();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            apps.add(new App(pm.getApplicationLabel(info).toString(), info.packageName,
                    pm.getApplicationIcon(info), (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0));
        }
        return apps;
    }

    public void showInterstitialAd() {
        // Shows an ad only when one is loaded and loads the next one right away, so a later call
        // can show again.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            interstitialAd.load();
        }
    }
}
