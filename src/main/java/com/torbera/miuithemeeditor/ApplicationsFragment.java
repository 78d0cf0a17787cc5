/*
 * Shows the apps menu: a grid filled by AppsAdapter from parallel arrays of string and icon
 * resource ids, where tapping an item opens that app's editing screen in MainActivity and Back
 * pops the fragment back stack. AppsAdapter can also be built with other arrays for other menus.
 */
package com.torbera.miuithemeeditor;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class ApplicationsFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.fragment_applications, container, false);
        final Context context = getContext();
        ((MainActivity) getActivity()).setTitle(getResources().getString(R.string.apps));

        GridView sectionsGridView = v.findViewById(R.id.sectionsGridView);
        Button backButton = v.findViewById(R.id.backButton);

        sectionsGridView.setAdapter(new AppsAdapter(context));
        // Positions follow the adapter's array order; only 0, the contacts entry, opens a screen
        // and other positions do nothing.
        sectionsGridView.setOnItemClickListener((parent, view, position, id) -> {
            switch (position) {
                case 0:
                    ((MainActivity) getActivity()).setFragment(new com_android_contactsFragment(), true);
                    break;
            }
        });

        backButton.setOnClickListener(view -> getActivity().getSupportFragmentManager().popBackStack());

        return v;
    }

    static class AppsAdapter extends BaseAdapter {
        /**
         * names and icons are parallel: entry i pairs names[i] with icons[i], and getCount uses
         * names.length, so icons must be at least as long.
         */
        private int[] names = {R.string.com_android_contacts};
        private int[] icons = {R.drawable.com_android_contacts};
        private Context context;

        AppsAdapter(Context context) {
            this.context = context;
        }

        /**
         * The same grid over other names and icons, for the other menus (EditFragment,
         * com_android_contactsFragment).
         */
        AppsAdapter(Context context, int[] names, int[] icons) {
            this.context = context;
            this.names = names;
            this.icons = icons;
        }

        @Override
        public int getCount() {
            return names.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the string resource id, boxed as an Integer, not the text.
            return names[position];
        }

        @Override
        public long getItemId(int position) {
            // All items report id 0, so ids cannot tell items apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the grid offers one and inflates a new one otherwise; the
            // child views are looked up again on each call.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.section_gridviewitem, null);
            }
            ImageView sectionImageView = convertView.findViewById(R.id.sectionImageView);
            TextView sectionTextView = convertView.findViewById(R.id.sectionTextView);

            sectionImageView.setImageResource(icons[position]);
            sectionTextView.setText(names[position]);

            return convertView;
        }
    }
}
