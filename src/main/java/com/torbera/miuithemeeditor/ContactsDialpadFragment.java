/*
 * Lets the user pick a dialpad icon set and a tint colour for the contacts part of a theme. It
 * lists the folders under the contacts dialpad asset directory and passes them to a spinner
 * adapter that puts two fixed text rows first. Each folder row previews three digit images, tinted
 * with the current colour. The colour picker changes only a local value and the adapter. Done
 * writes the spinner position and colour into the shared MainActivity.themeData and pops the back
 * stack, while Cancel pops without writing anything.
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

public class ContactsDialpadFragment extends Fragment {
    AssetManager assetManager = null;
    private PausingHandler handler = null;
    String[] dialIcons;
    ProgressDialog dialog;
    Context context;
    int normalColor;
    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup parent, Bundle state) {
        LinearLayout root = (LinearLayout) inf.inflate(R.layout.fragment_contacts_dialpad, parent, false);
        ((MainActivity)this.getActivity()).setTitle(this.getResources().getString(R.string.edit_dialpad_buttons));
        context = this.getContext();
        assetManager = this.getContext().getAssets();
        try {
            // Returns the entry names directly under the dialpad asset folder; each name becomes
            // one spinner row after the two fixed rows.
            dialIcons = assetManager.list(DataHelper.contactsAssetDir+ File.separator + "dialpad");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The three file names are looked up inside every folder for the preview. Their order
        // matters: files[0] goes to imageView2, files[1] to imageView3 and files[2] to imageView1.
        final DialpadItemAdapter dialpadAdapter = new DialpadItemAdapter(this.context,"com.android.contacts", "dialpad", dialIcons, new String[]{"dial_num_1.png","dial_num_5.png","dial_num_7.png"}, MainActivity.themeData.selectedDialpadNormalColor);
        Spinner dialpadSpinner = root.findViewById(R.id.iconSpinner);
        final View normalColorView = root.findViewById(R.id.normalColorView);
        Button normalColorButton = root.findViewById(R.id.normalColorButton);
        Button cancelButton = root.findViewById(R.id.cancelButton);
        Button doneButton = root.findViewById(R.id.doneButton);
        // Pending colour, held here until Done; Cancel leaves the theme's stored colour unchanged.
        normalColor = MainActivity.themeData.selectedDialpadNormalColor;
        normalColorView.setBackgroundColor(MainActivity.themeData.selectedDialpadNormalColor);
        dialpadSpinner.setAdapter(dialpadAdapter);
        // The stored value is a spinner position, so 0 and 1 are the Current and Stock rows and
        // folder k sits at position k + 2.
        dialpadSpinner.setSelection(MainActivity.themeData.selectedDialpad);

        cancelButton.setOnClickListener(view -> getActivity().getSupportFragmentManager().popBackStack());
        doneButton.setOnClickListener(view -> {
            // Saves the position rather than a folder name, so it stays meaningful only while the
            // asset folder list keeps the same order.
            MainActivity.themeData.selectedDialpad = dialpadSpinner.getSelectedItemPosition();
            MainActivity.themeData.selectedDialpadNormalColor = normalColor;
            getActivity().getSupportFragmentManager().popBackStack();
        });

        normalColorButton.setOnClickListener(view -> {
            ColorPickerDialog cp = new ColorPickerDialog(getContext(), normalColor, new ColorPickerDialog.OnColorSelectedListener() {
                @Override
                public void onColorSelected(int color) {
                    normalColor = color;
                    normalColorView.setBackgroundColor(color);
                    // Re-tints every preview row so the spinner shows the newly picked colour at
                    // once.
                    dialpadAdapter.setColor(color);
                }
            });
            cp.show();
        });

        return root;
    }
    /**
     * Serves the spinner rows. Positions 0 and 1 are plain text rows, and every later position
     * maps to folders[position - 2] and shows its three preview images.
     */
    class DialpadItemAdapter extends BaseAdapter {
        private String[] folders;
        private String[] files;
        private String mainFolder;
        private String type;
        private int color;
        private Context context;
        DialpadItemAdapter(Context context,String folderPackageName,String type,String[] folders,String[] files, int color){
            this.context = context;
            this.color = color;
            this.mainFolder = folderPackageName;
            this.type = type;
            this.files = files;
            this.folders = folders;
        }

        @Override
        public int getCount() {
            // The two extra rows are the fixed entries; for example, 3 folders give 5 rows.
            return folders.length + 2;
        }

        @Override
        public String getItem(int i) {
            // positions 0 and 1 are the "current" and "stock" entries
            if (i < 2){
                return null;
            }
            // For example, position 3 gives the path of folders[1].
            return DataHelper.contactsAssetDir + File.separator + "dialpad/" + folders[i-2];
        }
        /**
         * Maps "(Current)" to 0 and "(Stock)" to 1. Any other string gives its index in files plus
         * 2, or -1 when nothing matches.
         */
        int getPosition(String str){
            if (str.equals("(Current)")){
                return 0;
            } else if (str.equals("(Stock)")){
                return 1;
            } else {
                for (int i =0;i < files.length ;i++){
                    if (str.equals(files[i])){
                        return i + 2;
                    }
                }
            }
            return -1;
        }

        @Override
        public long getItemId(int i) {
            // Every row has id 0; callers identify rows by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == 0 || position == 1) {
                // A recycled view may be the inflated three-image layout, so anything that is not
                // a TextView is dropped to keep the cast below valid.
                if (!(convertView instanceof TextView)) {
                    convertView = null;
                }
                TextView view = (TextView) convertView;
                // create some dynamic layout parameters:
                if (view == null) {
                    // Converts 50 dp to pixels for this screen's density.
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT,
                            (int) TypedValue.applyDimension
                                    (TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics())
                    );
                    view = new TextView(context);

                    view.setGravity(Gravity.CENTER);
                    view.setLayoutParams(params);
                }
                if (position == 0) {
                    view.setText(R.string.current_item);
                } else {
                    view.setText(R.string.stock);
                }
                return view;
            } else{
                LayoutInflater inflater = LayoutInflater.from(context);
                // A recycled TextView from a fixed row lacks the image views, so it is replaced by
                // a fresh inflation; any other recycled view is reused.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.icons_spinner_3item, parent, false);
                } else if (convertView instanceof TextView) {
                    convertView = inflater.inflate(R.layout.icons_spinner_3item, parent, false);
                }
                ImageView imageView1 = convertView.findViewById(R.id.imageView1);
                ImageView imageView2 = convertView.findViewById(R.id.imageView2);
                ImageView imageView3 = convertView.findViewById(R.id.imageView3);

                try {
                    // The multiply colour has zero RGB, so each pixel's RGB first becomes 0 and
                    // then gets the chosen colour added. For example, with colour 0xFF2196F3 every
                    // pixel turns to RGB 0x2196F3 while keeping its own alpha, so only the icon's
                    // shape survives.
                    LightingColorFilter lcf = new LightingColorFilter(0xFF000000, color);
                    // For a folder named a and files[0] of dial_num_1.png, this builds
                    // contactsAssetDir/dialpad/a/dial_num_1.png.
                    String assetPath = DataHelper.contactsAssetDir + File.separator + "dialpad/" + folders[position - 2] + File.separator +files[0];
                    Drawable out = DataHelper.assetToDrawable(assetManager, assetPath);
                    out.setColorFilter(lcf);
                    // The tinted drawable reaches the view as Glide's placeholder for this
                    // request.
                    Glide.with(context)
                            .load("")
                            .placeholder(out)
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .into(imageView2);
                } catch (Exception e) {
                    // Any failure, such as a missing asset in this folder, clears the image so
                    // that a recycled row does not keep showing the previous folder's icon.
                    imageView2.setImageDrawable(null);
                }
                try {
                    LightingColorFilter lcf = new LightingColorFilter(0xFF000000, color);
                    String assetPath = DataHelper.contactsAssetDir + File.separator + "dialpad/" + folders[position - 2] + File.separator +files[1];
                    Drawable out = DataHelper.assetToDrawable(assetManager, assetPath);
                    out.setColorFilter(lcf);
                    Glide.with(context)
                            .load("")
                            .placeholder(out)
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .into(imageView3);
                } catch (Exception e) {
                    imageView3.setImageDrawable(null);
                }

                try {
                    LightingColorFilter lcf = new LightingColorFilter(0xFF000000, color);
                    String assetPath = DataHelper.contactsAssetDir + File.separator + "dialpad/" + folders[position - 2] + File.separator +files[2];
                    Drawable out = DataHelper.assetToDrawable(assetManager, assetPath);
                    out.setColorFilter(lcf);
                    Glide.with(context)
                            .load("")
                            .placeholder(out)
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .into(imageView1);
                } catch (Exception e) {
                    imageView1.setImageDrawable(null);
                }
                return convertView;
            }
        }
        /**
         * Every later getView call tints with this colour, and notifyDataSetChanged makes the
         * spinner redraw the rows it is showing.
         */
        void setColor(int color){
            this.color = color;
            notifyDataSetChanged();
        }
    }

}
