/*
 * Edits the contacts background of the theme being edited while leaving the committed value in
 * MainActivity.themeData untouched until Done. It works on temp copies in the selected theme's
 * temp data folder: on start the current background is copied there, a picked image goes through a
 * 9:16 PNG crop in uCrop, and each crop result is copied to a new temp file that replaces the
 * working copy. Done stores the working file, or null after Remove, into themeData.contactsBG;
 * Cancel just pops the back stack.
 */
package com.torbera.miuithemeeditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;

public class ContactsBgFragment extends Fragment {
    File selectedImage = null;
    ImageView selectedImageView;

    /**
     * Request codes that onActivityResult uses to tell the gallery result from the crop result.
     */
    static final int PICK_IMAGE = 0;
    static final int REQUEST_CROP = 1;

    private PausingHandler handler = null;
    Context context;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Gallery pick: the chosen image is sent to uCrop, which writes its output into a new,
        // extensionless temp file and later reports back with REQUEST_CROP.
        if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
            Uri selectedImageUri = data.getData();
            UCrop.Options options = new UCrop.Options();
            options.setCompressionFormat(Bitmap.CompressFormat.PNG);
            options.setActiveWidgetColor(0xFFFF6C00);
            options.setToolbarColor(0xFFFF6C00);
            options.setStatusBarColor(0xFFF65024);
            options.withAspectRatio(9, 16);
            try {
                // createTempFile throws if the temp data folder does not exist; that lands in the
                // catch and shows the bad image toast.
                File tempImage = File.createTempFile("ContactsBG", "", MainActivity.appData.getSelectedThemeTempDataDir(context));
                if (tempImage != null) {
                    UCrop.of(selectedImageUri, Uri.fromFile(tempImage))
                            .withOptions(options)
                            .start(context, this, REQUEST_CROP);
                }
            } catch (Exception ex) {
                Toast.makeText(context, R.string.bad_image_format, Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == REQUEST_CROP && resultCode == Activity.RESULT_OK && data != null) {
            final Uri resultUri = UCrop.getOutput(data);
            if (resultUri != null) {
                try {
                    File tempImage = File.createTempFile("ContactsBG", "", MainActivity.appData.getSelectedThemeTempDataDir(context));
                    // A fresh copy is made. The crop output file stays where it is. The previous
                    // temp copy is then deleted, unless themeData holds it.
                    DataHelper.fileToFile(new File(resultUri.getPath()), tempImage);
                    // Paths are compared in canonical form so the committed background is not
                    // deleted even when the two paths are written differently.
                    if (selectedImage != null && (MainActivity.themeData.contactsBG == null || !selectedImage.getCanonicalPath().equals(MainActivity.themeData.contactsBG.getCanonicalPath())))
                        selectedImage.delete();
                    selectedImage = tempImage;
                    Glide.with(context).load(selectedImage).into(selectedImageView);
                } catch (Exception ex) {
                    Toast.makeText(context, R.string.bad_image_format, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.fragment_contacts_bg, container, false);
        context = getContext();

        final String ContactsBG = getResources().getString(R.string.edit_contacts_background);
        ((MainActivity) getActivity()).setTitle(ContactsBG);

        selectedImageView = v.findViewById(R.id.selectedImageView);
        Button removeButton = v.findViewById(R.id.removeButton);
        Button browseButton = v.findViewById(R.id.browseButton);
        Button cancelButton = v.findViewById(R.id.cancelButton);
        Button doneButton = v.findViewById(R.id.doneButton);

        selectedImage = MainActivity.themeData.contactsBG;

        // Copy first, so crops and Remove act on a working file and the committed one stays
        // intact; if the copy fails, the screen starts with no image.
        if (selectedImage != null && selectedImage.exists()) {
            try {
                File tempImg = File.createTempFile("ContactsBG", "", MainActivity.appData.getSelectedThemeTempDataDir(context));
                DataHelper.fileToFile(selectedImage, tempImg);
                selectedImage = tempImg;
                Glide.with(context).load(selectedImage).into(selectedImageView);
            } catch (IOException ex) {
                selectedImage = null;
                Glide.with(context).load(R.drawable.no_pic).into(selectedImageView);
            }
        }

        browseButton.setOnClickListener(view -> {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, PICK_IMAGE);
        });

        removeButton.setOnClickListener(view -> {
            // Only clears the working choice; the theme loses its background only if Done is
            // pressed afterwards.
            selectedImage = null;
            Glide.with(context).load(R.drawable.no_pic).into(selectedImageView);
        });

        cancelButton.setOnClickListener(view -> getActivity().getSupportFragmentManager().popBackStack());

        doneButton.setOnClickListener(view -> {
            // Commits the working temp file itself, not a copy, as the theme's background.
            MainActivity.themeData.contactsBG = selectedImage;
            getActivity().getSupportFragmentManager().popBackStack();
        });


        return v;

    }
}
