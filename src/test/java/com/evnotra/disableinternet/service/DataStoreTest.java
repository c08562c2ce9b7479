/*
 * Checks that DataStore keeps each selected package once, in order of first adding, and writes the
 * list to Prefs as a JSON array. It also checks that a separately built store reads the same list
 * back.
 */
package com.evnotra.disableinternet.service;

import com.pixplicity.easyprefs.library.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {
    @Test
    public void keepsEachPackageOnceAsJsonArrayThatANewStoreReadsBack() {
        ReflectionHelpers.setStaticField(DataStore.class, "instance", null);
        DataStore store = DataStore.getInstance();
        assertTrue(store.getSelectedPackageNameList().isEmpty());

        store.addSelectedApp("com.example.mail");
        store.addSelectedApp("com.example.maps");
        // Adding mail a second time changes nothing.
        store.addSelectedApp("com.example.mail");
        assertEquals("[\"com.example.mail\",\"com.example.maps\"]", Prefs.getString("APP_LIST_KEY", ""));
        // A new DataStore reads from Prefs, not from the singleton's memory.
        assertEquals(Arrays.asList("com.example.mail", "com.example.maps"),
                new DataStore().getSelectedPackageNameList());

        store.removeSelectedApp("com.example.mail");
        // Removing a package that is not in the list leaves the list as it is.
        store.removeSelectedApp("com.example.unknown");
        assertEquals("[\"com.example.maps\"]", Prefs.getString("APP_LIST_KEY", ""));
    }
}
