/*
 * Keeps the selected package names in one lazily created instance, loaded from preferences when it
 * is built. After every add or remove, the whole list is written back as a JSON string list.
 * Callers read the cached list through getSelectedPackageNameList, while the VPN service re-reads
 * the stored JSON through getSavedSelectedPackageNames.
 */
package com.evnotra.disableinternet.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pixplicity.easyprefs.library.Prefs;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DataStore {

    private static final String TAG = "Data Store";

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static DataStore instance;

    private List<String> selectedPackageNameList = new ArrayList<>();

    public DataStore() {

        // Load selected apps from Shared Preferences
        // With nothing saved, Gson parses "" to null, so the stored list can start out null.
        setSelectedPackageNameList(getSavedSelectedPackageNames());
    }

    public static DataStore getInstance() {
        if (instance == null) {
            instance = new DataStore();
        }
        return instance;
    }

    /**
     * Returns the live list, so callers see later adds; when it is null, callers get a new empty
     * list that is not stored, so changes to that list are lost.
     */
    public List<String> getSelectedPackageNameList() {
        if (selectedPackageNameList == null)
            return new ArrayList<>();
        else
            return selectedPackageNameList;
    }

    public void setSelectedPackageNameList(List<String> selectedPackageNameList) {
        this.selectedPackageNameList = selectedPackageNameList;
    }

    /**
     * Skips duplicates, so adding "a" twice leaves ["a"], and it saves even when nothing changed.
     */
    public void addSelectedApp(String packageName) {
        if (selectedPackageNameList == null) {
            selectedPackageNameList = new ArrayList<>();
        }

        boolean isSelected = false;
        for (String s : selectedPackageNameList) {
            if (s.equals(packageName)) {
                isSelected = true;
            }
        }
        if (!isSelected) {
            selectedPackageNameList.add(packageName);
        }

        saveSelectedPackageNames(selectedPackageNameList);
    }

    /**
     * Removes one entry equal to the name; addSelectedApp keeps at most one, so none remain
     * afterwards.
     */
    public void removeSelectedApp(String packageName) {
        String removeKey = null;
        boolean isRemove = false;
        for (String s : selectedPackageNameList) {
            if (s.contentEquals(packageName)) {
                removeKey = s;
                isRemove = true;
            }
        }
        if (isRemove) {
            selectedPackageNameList.remove(removeKey);
        }

        saveSelectedPackageNames(selectedPackageNameList);
    }

    private void saveSelectedPackageNames(List<String> selectedPackageNames) {
        // The whole list is written each time, e.g. ["a","b"] is stored as a JSON array string.
        Prefs.putString("APP_LIST_KEY", new Gson().toJson(selectedPackageNames));
    }

    /**
     * Reads preferences on each call and returns a newly parsed list, unrelated to the cached one.
     */
    List<String> getSavedSelectedPackageNames() {
        String list = Prefs.getString("APP_LIST_KEY", "");
        Type listType = new TypeToken<List<String>>() {
        }.getType();

        return new Gson().fromJson(list, listType);
    }
}
