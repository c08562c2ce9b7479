/*
 * Drives a RecyclerView of installed apps, where each row shows an app's name, icon and a switch
 * that adds or removes its package from the DataStore selection. Two lists are kept: appList holds
 * every loaded app, and filteredAppList is the one rows are bound from and counted.
 * filterOnlySelected and the text Filter replace only filteredAppList, so appList stays whole.
 * Selection flags on App objects are synced from DataStore after each load and each text filter.
 * While isSwitchEnabled is false, every switch is disabled and covered by a tappable overlay.
 */
package com.evnotra.disableinternet.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.TextView;

import com.evnotra.disableinternet.R;
import com.evnotra.disableinternet.activity.MainActivity;
import com.evnotra.disableinternet.entity.App;
import com.evnotra.disableinternet.service.DataStore;
import com.evnotra.disableinternet.util.CustomSwitch;
import com.evnotra.disableinternet.util.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

public class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.ViewHolder> {
    /**
     * After addApps or the ALL filter, both fields can point at the same list object, so a change
     * made through one shows in the other.
     */
    private List<App> appList, filteredAppList;
    private List<String> selectedApps;
    private LayoutInflater inflater;
    private boolean isSwitchEnabled;
    /**
     * Counts switch toggles across all rows for the whole life of the adapter, not per row.
     */
    private int adIntervalCounter;
    /**
     * View handed to Utils.showMessage when a locked row's overlay is tapped.
     */
    private ConstraintLayout root;

    public AppsAdapter(ConstraintLayout root, boolean isSwitchEnabled) {

        this.isSwitchEnabled = isSwitchEnabled;

        appList = new ArrayList<>();
        filteredAppList = new ArrayList<>();

        this.root = root;
        adIntervalCounter = 0;

    }

    /**
     * Appends only to appList; the new row is shown only while filteredAppList is that same list.
     */
    public void addApp(App app) {
        appList.add(app);
        notifyItemInserted(appList.size() - 1);
    }

    /**
     * Both fields are set to the given list itself, not a copy, so later changes to the caller's
     * list show here.
     */
    public void addApps(List<App> appList) {

        // A non-empty input first empties the old lists and signals a full refresh; with an empty
        // input, both fields simply point at the empty list.
        if (!appList.isEmpty()) {
            this.appList.clear();
            this.filteredAppList.clear();
            this.appList = new ArrayList<>();
            this.filteredAppList = new ArrayList<>();
            notifyDataSetChanged();
        }

        this.appList = appList;
        this.filteredAppList = appList;

        notifyItemRangeInserted(0, getItemCount());
        handleAlreadySelectedApps();
    }

    /**
     * Only ever sets flags to true and never clears them. Example: with stored ["a"] and rows a
     * and b, a becomes selected and b keeps whatever flag it had.
     */
    void handleAlreadySelectedApps() {
        selectedApps = DataStore.getInstance().getSelectedPackageNameList();
        if (selectedApps != null && !selectedApps.isEmpty()) {
            for (String s : selectedApps) {
                for (App app : filteredAppList) {
                    if (app.getPackageName().equals(s)) {
                        app.setSelected(true);
                    }
                }
            }
        }
    }

    /**
     * Rebinds every row so each switch and overlay pick up the new state.
     */
    public void setSwitchEnabled(boolean switchEnabled) {
        isSwitchEnabled = switchEnabled;
        notifyDataSetChanged();
    }

    /**
     * ALL restores the full list, SELECTED keeps apps whose package is stored, and SYSTEM keeps
     * apps flagged as system, each in appList order; the work runs on the calling thread.
     */
    public void filterOnlySelected(MainActivity.filterType type) {
        List<App> list = new ArrayList<>();
        switch (type) {
            case ALL:
                filteredAppList = appList;
                break;
            case SELECTED:
                for (App app : appList) {
                    // Gives an empty list when nothing is stored, so SELECTED then yields no rows.
                    for (String s : DataStore.getInstance().getSelectedPackageNameList()) {
                        if (app.getPackageName().equals(s)) {
                            list.add(app);
                        }
                    }
                    filteredAppList = list;
                }
                break;
            case SYSTEM:
                for (App app : appList) {
                    if (app.isSystem()) {
                        list.add(app);
                    }
                    filteredAppList = list;
                }
                break;
        }

        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        return new ViewHolder(inflater.inflate(R.layout.row_app, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // Positions index filteredAppList, matching getItemCount.
        final App app = filteredAppList.get(position);

        holder.rowAppName.setText(app.getName());
        // Glide loads the icon scaled to 300×300 pixels into the row's image view.
        Glide.with(holder.view.getContext())
                .load(app.getIcon())
                .apply(new RequestOptions().override(300, 300))
                .into(holder.rowAppIcon);

        holder.rowAppSwitch.setEnabled(isSwitchEnabled);
        // The overlay is shown exactly when the switch is disabled, so taps land on it and show
        // the message instead.
        holder.switchOverlayer.setVisibility(isSwitchEnabled ? View.GONE : View.VISIBLE);

        holder.switchOverlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showMessage(root, "App can be enabled/disabled only if Block Internet Access is not active");
            }
        });


        // The checked state is set before this bind attaches its listener, so this bind's listener
        // does not see it.
        holder.rowAppSwitch.setChecked(app.isSelected(), false);

        // Each toggle writes to DataStore, which saves at once, and updates the App flag so a
        // later rebind shows the same state.
        holder.rowAppSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    DataStore.getInstance().addSelectedApp(app.getPackageName());
                } else {
                    DataStore.getInstance().removeSelectedApp(app.getPackageName());
                }
                app.setSelected(isChecked);

                // Show an interstitial ad every few switch toggles
                if (adIntervalCounter == 3) {
                    ((MainActivity) holder.itemView.getContext()).showInterstitialAd();
                    adIntervalCounter = 0;
                }
                // Trace: the first three toggles move the counter to 1, 2 and 3; the fourth sees
                // 3, shows the ad, resets and ends at 1; the next ad comes on the seventh toggle,
                // then every third one. The cast requires the row's context to be MainActivity.
                adIntervalCounter++;
            }
        });
    }

    @Override
    public int getItemCount() {
        return filteredAppList.size();
    }

    /**
     * Each call builds a new Filter that matches a case-insensitive substring of the app name; an
     * empty query restores appList itself.
     */
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String charString = constraint.toString().toLowerCase();
                List<App> filteredList = new ArrayList<>();
                if (charString.isEmpty()) {
                    filteredList = appList;
                } else {
                    for (App app : appList) {
                        if (app.getName().toLowerCase().contains(charString)) {
                            filteredList.add(app);
                        }
                    }
                }

                // The shown list is only replaced in publishResults, on the main thread.
                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // After the swap, stored selections are re-applied to the visible apps before the
                // full refresh.
                filteredAppList = (ArrayList<App>) results.values;
                handleAlreadySelectedApps();
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an app's id changes whenever the filter changes.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder made for one position is only rebound to
        // that position and onCreateViewHolder runs once per position.
        return position;
    }

    /**
     * Looks up the row_app views once per inflated row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        View view;
        AppCompatImageView rowAppIcon;
        CustomSwitch rowAppSwitch;
        TextView rowAppName;
        View switchOverlayer;

        ViewHolder(View v) {
            super(v);
            this.view = v;

            rowAppIcon = view.findViewById(R.id.rowAppIcon);
            rowAppSwitch = view.findViewById(R.id.rowAppSwitch);
            rowAppName = view.findViewById(R.id.rowAppName);
            switchOverlayer = view.findViewById(R.id.switchOverlayer);
        }
    }
}
