/*
 * Shows a screen for choosing an extra icon set for the contacts app and the tint colors used with
 * it. Icon-set folders are listed from the assets under DataHelper.contactsAssetDir/extra and fed
 * to a spinner through ExtraItemAdapter. The adapter puts two fixed text rows ahead of the folders
 * and draws five tinted preview icons for each folder. The chosen colors are held in fragment
 * fields while the screen is open. They are written to MainActivity.themeData, together with the
 * spinner position, only when Done is pressed, and Cancel leaves themeData unchanged.
 */
package com.torbera.miuithemeeditor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.colorpicker.ColorPickerDialog;

import java.io.File;
import java.io.IOException;

public class ContactsExtraFragment extends Fragment {

    AssetManager assetManager = null;
    Context context;
    ProgressDialog dialog;
    String[] extraIcons;
    /**
     * Working copies of the two colors, seeded from themeData in onCreateView and changed by the
     * pickers; they reach themeData only through the Done button.
     */
    int normalColor, pressedColor;
    private PausingHandler handler = null;

    /**
     * Builds the view, loads the folder list and wires the spinner, color swatches and buttons to
     * the shared working fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final LinearLayout v = (LinearLayout) inflater.inflate(R.layout.fragment_contacts_extra, container, false);
        ((MainActivity) getActivity()).setTitle(getResources().getString(R.string.extras));

        context = getContext();
        assetManager = getContext().getAssets();
        // Each returned entry is a folder name under the extra asset directory; the array becomes
        // the adapter's folders, so its order sets the spinner order from position 2 on.
        try {
            extraIcons = assetManager.list(DataHelper.contactsAssetDir
                    + File.separator + "extra");
        } catch (IOException e) {
            // The IOException is only printed, so the view is still built with whatever extraIcons
            // holds.
            e.printStackTrace();
        }
        // The five names are the icon files looked up inside each folder's normal subdirectory;
        // the adapter starts tinted with the stored normal color, which equals the working copy at
        // this point.
        final ExtraItemAdapter adapter = new ExtraItemAdapter(context, "com.android.contacts", "extra", extraIcons,
            new String[]{
                        "action_button_call_normal_light.png",
                        "action_button_open_dialpad_normal_light.png",
                        "contact_detail_circle_photo_n.png",
                        "notify_merge_contact.png",
                        "dialer_menu_setting.png"
                }
            , MainActivity.themeData.contactsExtraNormalColor);
        final Spinner spinner = v.findViewById(R.id.iconSpinner);
        final View normalColorView = v.findViewById(R.id.normalColorView);
        Button normalColorButton = v.findViewById(R.id.normalColorButton);
        final View pressedColorView = v.findViewById(R.id.pressedColorView);
        Button pressedColorButton = v.findViewById(R.id.pressedColorButton);
        Button cancelButton = v.findViewById(R.id.cancelButton);
        Button doneButton = v.findViewById(R.id.doneButton);
        normalColor = MainActivity.themeData.contactsExtraNormalColor;
        pressedColor = MainActivity.themeData.contactsExtraPressedColor;
        normalColorView.setBackgroundColor(MainActivity.themeData.contactsExtraNormalColor);
        pressedColorView.setBackgroundColor(MainActivity.themeData.contactsExtraPressedColor);
        spinner.setAdapter(adapter);
        // Restores the saved choice; the stored value is a spinner position, so 0 and 1 mean the
        // current and stock rows and 2 or more index extraIcons offset by two.
        spinner.setSelection(MainActivity.themeData.selectedContactsExtra);
        // Cancel discards the working colors and selection by leaving without touching themeData.
        cancelButton.setOnClickListener(view -> getActivity().getSupportFragmentManager().popBackStack());
        // Commits in one step: position, normal color and pressed color are copied to themeData
        // before the fragment is popped.
        doneButton.setOnClickListener(view -> {
            MainActivity.themeData.selectedContactsExtra = spinner.getSelectedItemPosition();
            MainActivity.themeData.contactsExtraNormalColor = normalColor;
            MainActivity.themeData.contactsExtraPressedColor = pressedColor;
            getActivity().getSupportFragmentManager().popBackStack();
        });
        // Opens the picker at the current working color; a selection updates the field, the swatch
        // and the adapter, which redraws every preview with the new tint.
        normalColorButton.setOnClickListener(view -> new ColorPickerDialog(getContext(), normalColor, new ColorPickerDialog.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                normalColor = color;
                normalColorView.setBackgroundColor(color);
                adapter.setColor(color);
            }
        }).show());
        // The pressed color only updates its field and swatch; the previews are drawn with the
        // normal color alone.
        pressedColorButton.setOnClickListener(view -> new ColorPickerDialog(getContext(), pressedColor, new ColorPickerDialog.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                pressedColor = color;
                pressedColorView.setBackgroundColor(color);


            }
        }).show());
        return v;
    }

    /**
     * Spinner adapter with two text rows at positions 0 and 1 followed by one row per folder, each
     * showing five icons from that folder tinted with color.
     */
    class ExtraItemAdapter extends BaseAdapter {
        private Context context;
        private int color;
        private String mainFolder, type;
        private String[] files;
        private String[] folders;

        ExtraItemAdapter(Context context, String mainFolder, String type, String[] folders, String[] files, int color) {
            this.context = context;
            this.color = color;
            this.mainFolder = mainFolder;
            this.type = type;
            this.files = files;
            this.folders = folders;
        }

        @Override
        public int getCount() {
            // Two fixed rows plus one per folder, e.g. three folders give five rows.
            return folders.length + 2;
        }

        /**
         * Returns null for the two fixed rows and otherwise the folder's asset path, e.g. position
         * 3 gives contactsAssetDir/extra/folders[1] when type is extra.
         */
        @Override
        public String getItem(int position) {
            // positions 0 and 1 are the "current" and "stock" entries
            if (position < 2)
                return null;
            else
                return DataHelper.contactsAssetDir
                        + File.separator + type
                        + File.separator + folders[position - 2];
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so ids cannot tell rows apart.
            return 0;
        }

        /**
         * Maps a label to a spinner position: the two literal labels give 0 and 1, any other
         * string is compared with files and a match at index j gives j + 2, e.g. files[1] gives 3;
         * no match gives -1.
         */
        int getPosition(String v) {
            int position = -1;

            if (v.equals("(Current)")) {
                return 0;
            } else if (v.equals("(Stock)")) {
                return 1;
            } else {
                for (int j = 0; j < files.length; j++)
                    if (v.equals(files[j]))
                        return j + 2;
            }
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows of two kinds share convertView, so each branch checks the recycled view's class
            // before reusing it.
            if (position == 0 || position == 1) {
                TextView v = convertView instanceof TextView ? (TextView) convertView
                        : null;
                if (v == null) {
                    // Fixed rows are full width and 50dp tall, converted to pixels with the
                    // display metrics.
                    AbsListView.LayoutParams param = new AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                    50, context.getResources()
                                            .getDisplayMetrics()));
                    v = new TextView(context);
                    v.setGravity(Gravity.CENTER);
                    v.setLayoutParams(param);
                }
                if (position == 0) {
                    v.setText(R.string.current_item);
                } else {
                    v.setText(R.string.stock);
                }
                return v;
            } else {
                View view_extra = null;
                LayoutInflater inflater = LayoutInflater.from(context);
                if (convertView == null) {
                    view_extra = inflater.inflate(R.layout.icons_spinner_5item,
                            parent, false);
                } else {
                    // A recycled TextView belongs to a fixed row and lacks the five image views,
                    // so a fresh icon row is inflated instead.
                    if (convertView instanceof TextView) {
                        view_extra = inflater.inflate(R.layout.icons_spinner_5item,
                                parent, false);
                    } else {
                        view_extra = convertView;
                    }
                }
                ImageView image1 = view_extra.findViewById(R.id.imageView1);
                ImageView image2 = view_extra.findViewById(R.id.imageView2);
                ImageView image3 = view_extra.findViewById(R.id.imageView3);
                ImageView image4 = view_extra.findViewById(R.id.imageView4);
                ImageView image5 = view_extra.findViewById(R.id.imageView5);
                // Each of the five blocks below loads one icon on its own, so a missing or
                // unreadable file blanks only its slot; clearing the image also stops a recycled
                // row from keeping the previous folder's icon.
                try {
                    // LightingColorFilter multiplies each RGB channel by the first argument's
                    // channel and then adds the second's; with a zero RGB multiplier every pixel
                    // takes color's RGB while keeping its own alpha, so the icon becomes a flat
                    // silhouette in the chosen color.
                    LightingColorFilter filter = new LightingColorFilter(0xFF000000, color);
                    // The path is contactsAssetDir, then type, then the row's folder (position
                    // minus two), then normal, then the file name.
                    String normal_path = DataHelper.contactsAssetDir + File.separator + type +
                            File.separator + folders[position - 2] + "/normal/" + files[0];
                    Drawable drawableNormal = DataHelper.assetToDrawable(assetManager, normal_path);
                    drawableNormal.setColorFilter(filter);
                    // The tinted drawable is handed to Glide as the placeholder for image2.
                    Glide.with(context).load("").placeholder(drawableNormal).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(image2);
                } catch (Exception ignored) {
                    image2.setImageDrawable(null);
                }
                try {
                    LightingColorFilter filter = new LightingColorFilter(0xFF000000, color);
                    String normal_path = DataHelper.contactsAssetDir + File.separator + type +
                            File.separator + folders[position - 2] + "/normal/" + files[1];
                    Drawable drawableNormal = DataHelper.assetToDrawable(assetManager, normal_path);
                    drawableNormal.setColorFilter(filter);
                    Glide.with(context).load("").placeholder(drawableNormal).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(image3);
                } catch (Exception ignored) {
                    image3.setImageDrawable(null);
                }
                try {
                    LightingColorFilter filter = new LightingColorFilter(0xFF000000, color);
                    String normal_path = DataHelper.contactsAssetDir + File.separator + type +
                            File.separator + folders[position - 2] + "/normal/" + files[2];
                    Drawable drawableNormal = DataHelper.assetToDrawable(assetManager, normal_path);
                    drawableNormal.setColorFilter(filter);
                    // The third file goes to the first slot, image1, while files[0] and files[1]
                    // fill image2 and image3, so the on-screen order differs from the array order.
                    Glide.with(context).load("").placeholder(drawableNormal).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(image1);
                } catch (Exception ignored) {
                    image1.setImageDrawable(null);
                }
                try {
                    LightingColorFilter filter = new LightingColorFilter(0xFF000000, color);
                    String normal_path = DataHelper.contactsAssetDir + File.separator + type +
                            File.separator + folders[position - 2] + "/normal/" + files[3];
                    Drawable drawableNormal = DataHelper.assetToDrawable(assetManager, normal_path);
                    drawableNormal.setColorFilter(filter);
                    Glide.with(context).load("").placeholder(drawableNormal).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(image4);
                } catch (Exception ignored) {
                    image4.setImageDrawable(null);
                }
                try {
                    LightingColorFilter filter = new LightingColorFilter(0xFF000000, color);
                    String normal_path = DataHelper.contactsAssetDir + File.separator + type +
                            File.separator + folders[position - 2] + "/normal/" + files[4];
                    Drawable drawableNormal = DataHelper.assetToDrawable(assetManager, normal_path);
                    drawableNormal.setColorFilter(filter);
                    Glide.with(context).load("").placeholder(drawableNormal).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(image5);
                } catch (Exception ignored) {
                    image5.setImageDrawable(null);
                }
                return view_extra;
            }
        }

        /**
         * Stores the new tint and notifies the spinner, so every visible row is redrawn through
         * getView with the new filter.
         */
        void setColor(int color) {
            this.color = color;
            notifyDataSetChanged();
        }
    }
}
