/*
 * Shows a grid of three contacts sections. A tap replaces the screen with that section's editor
 * through MainActivity.setFragment, added to the back stack so that going back returns to this
 * menu.
 */
package com.torbera.miuithemeeditor;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

/**
 * The contacts editor menu, in ApplicationsFragment's layout: background, dialpad buttons and
 * extras.
 */
public class com_android_contactsFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the applications layout, so fragment_applications must contain the
        // sectionsGridView and backButton ids that are looked up below.
        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.fragment_applications, container, false);
        final Context context = getContext();
        ((MainActivity) getActivity()).setTitle(getResources().getString(R.string.com_android_contacts));

        GridView sectionsGridView = v.findViewById(R.id.sectionsGridView);
        Button backButton = v.findViewById(R.id.backButton);

        // Positions follow the names and icons order.
        sectionsGridView.setAdapter(new ApplicationsFragment.AppsAdapter(context,
                new int[]{R.string.edit_contacts_background, R.string.edit_dialpad_buttons, R.string.extras},
                new int[]{R.drawable.section_contacts_bg, R.drawable.section_dialpad, R.drawable.section_extras}));
        // Position 0 opens the background editor, 1 the dialpad buttons and 2 the extras, the same
        // order as the adapter's names and icons; any other position does nothing.
        sectionsGridView.setOnItemClickListener((parent, view, position, id) -> {
            switch (position) {
                case 0:
                    ((MainActivity) getActivity()).setFragment(new ContactsBgFragment(), true);
                    break;
                case 1:
                    ((MainActivity) getActivity()).setFragment(new ContactsDialpadFragment(), true);
                    break;
                case 2:
                    ((MainActivity) getActivity()).setFragment(new ContactsExtraFragment(), true);
                    break;
            }
        });

        // Undoes the last back-stack change; with an empty back stack nothing happens.
        backButton.setOnClickListener(view -> getActivity().getSupportFragmentManager().popBackStack());

        return v;
    }
}
