/*
 * Robolectric tests of the main screen, each starting from the sample apps that StartApp installs
 * and a fresh launch of MainActivity. They check the controls and rows shown at start. They also
 * check that a row switch is stored in Prefs at once and read back at the next start, the
 * case-insensitive search, the spinner filters, and which toggles show the interstitial ad.
 */
package com.evnotra.disableinternet.activity;

import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.evnotra.disableinternet.R;
import com.evnotra.disableinternet.adapter.AppsAdapter;
import com.evnotra.disableinternet.service.DataStore;
import com.pixplicity.easyprefs.library.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static com.evnotra.disableinternet.StartApp.idle;
import static com.evnotra.disableinternet.StartApp.installApps;
import static com.evnotra.disableinternet.StartApp.launch;
import static com.evnotra.disableinternet.StartApp.rowSwitch;
import static com.evnotra.disableinternet.StartApp.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * All the sample apps plus the app under test, which getInstalledApps lists too; a TreeSet
     * makes comparisons ignore row order.
     */
    private static final Set<String> ALL = new TreeSet<>(Arrays.asList(
            "Calculator", "Calendar", "Disable Internet", "Mail", "Settings"));

    private MainActivity activity;

    @Before
    public void setUp() {
        // Clearing the DataStore singleton makes each test read Prefs afresh rather than a list
        // cached by an earlier test.
        ReflectionHelpers.setStaticField(DataStore.class, "instance", null);
        installApps();
        activity = launch().get();
    }

    private Set<String> shownNames() throws InterruptedException {
        // Idles first so filter results posted from another thread reach the list before its rows
        // are read.
        idle();
        return new TreeSet<>(rows(activity).keySet());
    }

    @Test
    public void startShowsTheControlsAndEveryInstalledAppWithIconNameAndSwitch() throws Exception {
        CompoundButton block = activity.findViewById(R.id.blockSwitch);
        assertEquals("Block Internet Access", block.getText().toString());
        assertFalse(block.isChecked());
        assertEquals(ALL, shownNames());
        for (View row : rows(activity).values()) {
            assertNotNull(((AppCompatImageView) row.findViewById(R.id.rowAppIcon)).getDrawable());
            assertTrue(row.findViewById(R.id.rowAppSwitch).isEnabled());
        }
    }

    @Test
    public void switchedOnAppIsSavedAtOnceAndShownOnAtTheNextStart() {
        rowSwitch(activity, "Mail").performClick();
        // The choice is saved at once as a JSON array of package names under APP_LIST_KEY.
        assertEquals("[\"com.example.mail\"]", Prefs.getString("APP_LIST_KEY", ""));

        // Dropping the singleton again forces the next launch to read from Prefs, which shows the
        // choice survives a new start.
        ReflectionHelpers.setStaticField(DataStore.class, "instance", null);
        activity = launch().get();
        assertTrue(rowSwitch(activity, "Mail").isChecked());
        assertFalse(rowSwitch(activity, "Calendar").isChecked());

        rowSwitch(activity, "Mail").performClick();
        // Switching Mail off again removes it and leaves an empty array.
        assertEquals("[]", Prefs.getString("APP_LIST_KEY", ""));
    }

    @Test
    public void searchKeepsAppsWhoseNameHoldsTheTextInAnyCase() throws Exception {
        EditText search = activity.findViewById(R.id.search);
        // A phone runs performFiltering on the filter's own thread (Robolectric runs all at once):
        // it must leave the rows that the screen shows alone until publishResults.
        AppsAdapter adapter = (AppsAdapter) ((RecyclerView) activity.findViewById(R.id.appList)).getAdapter();
        // Runs only the background half of the filter, so the item count must stay at all five
        // rows.
        ReflectionHelpers.callInstanceMethod(adapter.getFilter(), "performFiltering",
                ReflectionHelpers.ClassParameter.from(CharSequence.class, "AL"));
        assertEquals(ALL.size(), adapter.getItemCount());

        search.setText("AL");
        // "AL" matches the "Cal" in Calculator and Calendar regardless of case; Mail, Settings and
        // Disable Internet hold no "al".
        assertEquals(new TreeSet<>(Arrays.asList("Calculator", "Calendar")), shownNames());
        search.setText("");
        assertEquals(ALL, shownNames());
    }

    @Test
    public void filterShowsSelectedOrSystemOrAllApps() throws Exception {
        rowSwitch(activity, "Mail").performClick();
        Spinner filter = activity.findViewById(R.id.filter);
        // Position 1 is SELECTED, so only the switched-on Mail remains.
        filter.setSelection(1);
        assertEquals(new TreeSet<>(Arrays.asList("Mail")), shownNames());
        // Position 2 is SYSTEM, and Settings is the only sample given FLAG_SYSTEM.
        filter.setSelection(2);
        assertEquals(new TreeSet<>(Arrays.asList("Settings")), shownNames());
        filter.setSelection(0);
        assertEquals(ALL, shownNames());
    }

    @Test
    public void interstitialAdShowsAtTheFourthToggleAndEveryThirdAfter() {
        List<Integer> shownAt = new ArrayList<>();
        for (int toggle = 1; toggle <= 9; toggle++) {
            // Counts the log lines carrying the tag that InterstitialAd.show writes, as they stand
            // before this toggle.
            int shown = ShadowLog.getLogsForTag("InterstitialAd").size();
            // Alternating between Calendar and Mail makes each click flip one switch on or off.
            rowSwitch(activity, toggle % 2 == 0 ? "Mail" : "Calendar").performClick();
            if (ShadowLog.getLogsForTag("InterstitialAd").size() > shown) {
                shownAt.add(toggle);
            }
        }
        // Of nine toggles, only the fourth and the seventh show an ad.
        assertEquals(Arrays.asList(4, 7), shownAt);
    }
}
