/*
 * Lets the user pick an installed launcher icon pack from a spinner and stores the choice in
 * MainActivity.themeData. The spinner is filled by the nested adapter, which puts a "none" row
 * first and then every package that answers one of six launcher theme or icon intents. When a pack
 * is chosen, "done" shows a progress dialog, calls Icons.loadIconPack, and only then saves the
 * checkbox state and spinner position through a Handler before leaving. When "none" is chosen, the
 * edited icons are cleared instead. Both "done" and "cancel" leave by popping the fragment back
 * stack.
 */
package com.torbera.miuithemeeditor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class IconsPacksFragment extends Fragment {
    /**
     * Set in onCreateView before the adapter is built, because the adapter needs it to reach the
     * PackageManager and resources.
     */
    Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout main;
        main = (LinearLayout) inflater.inflate(R.layout.fragment_icons_pack, container, false);
        ((MainActivity) getActivity()).setTitle(getResources().getString(R.string.edit_icon_pack));

        CheckBox installedOnlyCheckBox = main.findViewById(R.id.installedOnlyCheckBox);
        Spinner iconPackSpinner = main.findViewById(R.id.iconPackSpinner);

        Button cancelButton, doneButton;
        cancelButton = main.findViewById(R.id.cancelButton);
        doneButton = main.findViewById(R.id.doneButton);

        context = getContext();
        // Passing true makes position 0 the "none" row, so every real pack sits one position later
        // than its index in the adapter's list.
        IconsPacksAdapter iconsPacksAdapter = new IconsPacksAdapter(context, true);
        iconPackSpinner.setAdapter(iconsPacksAdapter);

        // Cancel leaves themeData exactly as it was.
        cancelButton.setOnClickListener(v -> getActivity().getSupportFragmentManager().popBackStack());

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getItem returns null only for the "none" row at position 0, so this null check
                // decides between loading a pack and clearing the icons.
                ApplicationInfo app = iconsPacksAdapter.getItem(iconPackSpinner.getSelectedItemPosition());
                if (app != null) {
                    final ProgressDialog dialog = ProgressDialog.show(getContext(), "Loading", "Please wait...\r\nProcessing the icon pack", true);

                    // Created inside onClick on the UI thread, so handleMessage runs there too.
                    // The choice is written to themeData only after the pack has loaded, and then
                    // the dialog is closed and the fragment popped.
                    final Handler handler = new Handler() {
                        @Override
                        public void handleMessage(final Message msg) {
                            super.handleMessage(msg);
                            MainActivity.themeData.includeInstalledOnlyIcons = installedOnlyCheckBox.isChecked();
                            MainActivity.themeData.selectedIconPack = iconPackSpinner.getSelectedItemPosition();
                            dialog.dismiss();
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    };

                    // This Handler also posts to the main thread, so loadIconPack runs there one
                    // second later. That gives the progress dialog time to be drawn first. The
                    // message sent afterwards queues the save-and-close step behind the load.
                    new Handler().postDelayed(() -> {
                        Icons.loadIconPack(getContext(), app, installedOnlyCheckBox.isChecked());
                        handler.sendEmptyMessage(0);
                    }, 1000);
                } else {
                    // An empty list, not null, marks "no edited icons". includeInstalledOnlyIcons
                    // is not updated in this branch.
                    MainActivity.themeData.editedIcons = new ArrayList<>();
                    MainActivity.themeData.selectedIconPack = iconPackSpinner.getSelectedItemPosition();
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        installedOnlyCheckBox.setChecked(MainActivity.themeData.includeInstalledOnlyIcons);
        // selectedIconPack is a spinner position, where 0 is "none". It only points at the same
        // pack while the installed list keeps the same order; past the list's end it shows "none".
        iconPackSpinner.setSelection(MainActivity.themeData.selectedIconPack < iconsPacksAdapter.getCount() ? MainActivity.themeData.selectedIconPack : 0);

        return main;
    }

    /**
     * Builds its list once, in the constructor, so packs installed or removed while the fragment
     * is open are not picked up until it is created again.
     */
    private static class IconsPacksAdapter extends BaseAdapter {

        private Context context;
        private List<ApplicationInfo> iconsPacks;
        private PackageManager packageManager;
        /**
         * When true, an extra "none" row is shown at position 0, and getCount, getItem and getView
         * all shift their index by one.
         */
        private boolean addNonSelected;


        public IconsPacksAdapter(Context context, boolean nonSelected) {
            this.context = context;
            addNonSelected = nonSelected;

            packageManager = context.getPackageManager();

            // GET_META_DATA is requested on each query. The results from all six intents are
            // merged below.
            List<ResolveInfo> adwThemes = packageManager.queryIntentActivities(new Intent("org.adw.launcher.THEMES"),
                    PackageManager.GET_META_DATA);
            List<ResolveInfo> goThemes = packageManager.queryIntentActivities(new Intent("com.gau.go.launcherex.theme"),
                    PackageManager.GET_META_DATA);
            List<ResolveInfo> atomThemes = packageManager.queryIntentActivities(new Intent("com.dlto.atom.launcher.THEME"),
                    PackageManager.GET_META_DATA);
            List<ResolveInfo> novaThemes = packageManager.queryIntentActivities(new Intent("com.novalauncher.THEME"),
                    PackageManager.GET_META_DATA);
            List<ResolveInfo> nextThemes = packageManager.queryIntentActivities(new Intent("com.gtp.nextlauncher.theme"),
                    PackageManager.GET_META_DATA);
            List<ResolveInfo> icons = packageManager.queryIntentActivities(new Intent("com.phonemetra.turbo.launcher.icons.ACTION_PICK_ICON"),
                    PackageManager.GET_META_DATA);

            // The order of these addAll calls sets the spinner order, and the saved
            // selectedIconPack position depends on that order.
            List<ResolveInfo> resolveInfos = new ArrayList<>(adwThemes);
            resolveInfos.addAll(goThemes);
            resolveInfos.addAll(atomThemes);
            resolveInfos.addAll(novaThemes);
            resolveInfos.addAll(nextThemes);
            resolveInfos.addAll(icons);

            iconsPacks = new ArrayList<>();

            // Add each package only once, even if it answers several launcher intents
            for (ResolveInfo info : resolveInfos) {
                // The scan is linear over the packs already kept. A package that answers both the
                // ADW and the Nova intents keeps its ADW position. Any exception while looking up
                // a package skips only that entry.
                try {
                    boolean end = false;
                    for (ApplicationInfo application : iconsPacks) {
                        if (application.packageName.equals(info.activityInfo.packageName)) {
                            end = true;
                            break;
                        }
                    }
                    if (end) {
                        continue;
                    }
                    iconsPacks.add(packageManager.getApplicationInfo(info.activityInfo.packageName, PackageManager.GET_META_DATA));
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        public int getCount() {
            // For example, three packs give a count of 4 with the "none" row, or 3 without it.
            return addNonSelected ? iconsPacks.size() + 1 : iconsPacks.size();
        }

        @Override
        public ApplicationInfo getItem(int i) {
            // Position 0 maps to null. With three packs, position 2 maps to iconsPacks.get(1) and
            // position 3 maps to iconsPacks.get(2).
            if (addNonSelected) {
                if (i == 0) {
                    return null;
                }
                i--;
            }
            return iconsPacks.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row returns id 0. Selection here goes by position, never by id.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (addNonSelected) {
                if (i == 0) {
                    // Only a recycled TextView can be reused for the "none" row. Otherwise a
                    // centered label 50 dp tall is built, with the dp value converted to pixels
                    // using the display metrics.
                    if (view instanceof TextView) {
                        return view;
                    } else {
                        AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()));
                        TextView textView = new TextView(context);
                        textView.setGravity(Gravity.CENTER);
                        textView.setLayoutParams(params);
                        textView.setText(R.string.non_selected);
                        return textView;
                    }
                }
                // The recycled view may be the plain TextView from the "none" row, which has no
                // iconImage or iconText. It is dropped here so a proper pack row is inflated
                // below.
                i--;
                if (view != null && view instanceof TextView) {
                    view = null;
                }
            }

            LayoutInflater inflater = LayoutInflater.from(context);
            if (view == null) {
                view = inflater.inflate(R.layout.app_spinneritem, viewGroup, false);
            }
            ImageView image = view.findViewById(R.id.iconImage);
            TextView textView = view.findViewById(R.id.iconText);
            // Icon and label are loaded from the PackageManager every time a row is bound; nothing
            // is cached.
            image.setImageDrawable(iconsPacks.get(i).loadIcon(packageManager));
            textView.setText(iconsPacks.get(i).loadLabel(packageManager));
            return view;
        }
    }
}
