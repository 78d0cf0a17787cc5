/*
 * Edits the in-call background image stored in MainActivity.themeData.incallBG. The user picks a
 * gallery image, which is cropped to a 9:16 JPEG with UCrop and previewed with Glide. The fragment
 * always works on temporary copies in the app's temp directory, and selectedImage holds the
 * current working file, where null means no background. "Done" writes selectedImage into themeData
 * on a background thread and reports progress, success or failure to a PausingHandler. That
 * handler updates or closes the progress dialog.
 */
package com.torbera.miuithemeeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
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

public class IncallBGFragment extends Fragment {

    /**
     * These request codes tell onActivityResult whether a result came from the gallery picker or
     * from the UCrop screen.
     */
    static final int REQUEST_CROP = 1;
    static final int PICK_IMAGE = 0;
    Context context;
    /**
     * The working file for the current edit. It starts as a copy of the saved background, and null
     * means "no background".
     */
    File selectedImage = null;
    ImageView selectedImageView;
    ProgressDialog dialog;
    /**
     * A new handler is built on each "done" click, and the worker thread reports to it.
     */
    private PausingHandler handler = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Step one of the pick flow: the chosen image is handed to UCrop, which writes into a
        // fresh empty temp file and comes back with REQUEST_CROP.
        if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
            final Uri selectedImage = data.getData();

            UCrop.Options options = new UCrop.Options();
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG);

            options.setActiveWidgetColor(0xFFFF6C00);
            options.setToolbarColor(0xFFFF6C00);
            options.setStatusBarColor(0xFFF65024);

            // Fixed 9:16 portrait ratio, matching a phone screen held upright.
            options.withAspectRatio(9, 16);

            try {
                File f = File.createTempFile("incallBG", "", MainActivity.appData.getTempDir(context));
                if (f != null) {
                    UCrop.of(selectedImage, Uri.fromFile(f))
                            .withOptions(options)
                            .start(context, this, REQUEST_CROP);
                }
            } catch (Exception ex) {
                Toast.makeText(context, R.string.bad_image_format, Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == REQUEST_CROP && resultCode == Activity.RESULT_OK && data != null) {
            // Step two: the cropped output is copied into its own temp file, so the working copy
            // is a separate file from the one UCrop wrote.
            final Uri imageUri = UCrop.getOutput(data);
            if (imageUri != null) {
                try {
                    File tempFile = File.createTempFile("incallBG", "", MainActivity.appData.getTempDir(context));
                    DataHelper.fileToFile(new File(imageUri.getPath()), tempFile);
                    // The previous temp copy is deleted, unless themeData holds it.
                    if (this.selectedImage != null && (MainActivity.themeData.incallBG == null || !this.selectedImage.getCanonicalPath().equals(MainActivity.themeData.incallBG.getCanonicalPath())))
                        this.selectedImage.delete();
                    this.selectedImage = tempFile;
                    Glide.with(context).load(this.selectedImage).into(selectedImageView);
                } catch (Exception ex) {
                    Toast.makeText(context, R.string.bad_image_format, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout main;
        main = (LinearLayout) inflater.inflate(R.layout.fragment_incall_bg, container, false);
        context = getContext();
        ((MainActivity) getActivity()).setTitle(getResources().getString(R.string.edit_incall_bg));

        selectedImageView = main.findViewById(R.id.selectedImageView);
        Button browseButton, cancelButton, doneButton, removeButton;
        removeButton = main.findViewById(R.id.removeButton);
        browseButton = main.findViewById(R.id.browseButton);
        cancelButton = main.findViewById(R.id.cancelButton);
        doneButton = main.findViewById(R.id.doneButton);

        // Starts from the saved background, if there is one.
        selectedImage = MainActivity.themeData.incallBG;
        if (selectedImage != null && selectedImage.exists()) {
            // Work on a temporary copy so the saved background stays untouched until "done"
            try {
                File tmpFile = File.createTempFile("incallBG", "", MainActivity.appData.getTempDir(context));
                DataHelper.fileToFile(selectedImage, tmpFile);
                selectedImage = tmpFile;
                Glide.with(context).load(selectedImage).into(selectedImageView);
            } catch (IOException ignored) {
                // If the copy fails, the screen falls back to "no background" and shows the
                // placeholder image.
                selectedImage = null;
                Glide.with(context).load(R.drawable.no_pic).into(selectedImageView);
            }
        }

        browseButton.setOnClickListener(v -> {
            // Opens the gallery filtered to images; the result comes back to onActivityResult as
            // PICK_IMAGE.
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, PICK_IMAGE);
        });

        removeButton.setOnClickListener(v -> {
            // Only the working reference is cleared. themeData keeps the old background until
            // "done", and the temp file stays on disk.
            selectedImage = null;
            Glide.with(context).load(R.drawable.no_pic).into(selectedImageView);
        });

        // Cancel leaves themeData.incallBG unchanged.
        cancelButton.setOnClickListener(v -> getActivity().getSupportFragmentManager().popBackStack());

        doneButton.setOnClickListener(view -> {
            handler = new PausingHandler() {
                @Override
                protected void processMessage(final Message msg) {
                    // Message codes: 2 appends msg.obj to the progress text, 0 closes the dialog
                    // on success, and 1 closes it and shows msg.obj, the stack-trace text, in a
                    // non-cancelable alert.
                    switch (msg.what) {
                        case 2:
                            dialog.setMessage(context.getString(R.string.please_wait) + msg.obj);
                            break;
                        case 0:
                            dialog.dismiss();
                            break;
                        case 1:
                            dialog.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(context.getString(R.string.error_happened) + " : " + msg.obj)
                                    .setCancelable(false)
                                    .setPositiveButton(context.getString(R.string.ok), (dialog, id) -> {
                                    });
                            builder.create().show();
                            break;
                    }
                }
            };

            // The dialog is created before the thread starts, so it already exists when the
            // handler's first message is processed.
            dialog = ProgressDialog.show(context, context.getString(R.string.loading),
                    context.getString(R.string.starting_process), true);

            new Thread(() -> {
                try {
                    // The worker reports progress, stores the working file, pops the fragment,
                    // then reports success. Any exception in these steps is sent as code 1
                    // together with its stack trace.
                    handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.saving_data)));
                    MainActivity.themeData.incallBG = selectedImage;
                    getActivity().getSupportFragmentManager().popBackStack();
                    handler.sendEmptyMessage(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    handler.sendMessage(handler.obtainMessage(1, DataHelper.exceptionStacktraceToString(ex)));
                }
            }).start();
        });

        return main;
    }
}
