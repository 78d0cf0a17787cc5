/*
 * Lets the user keep, replace, crop or remove the lock-screen background held in
 * MainActivity.themeData.lockScreenBGFile. The fragment works on a temp copy kept in
 * selectedImage. onCreateView copies any existing background into the app temp dir. Browse opens
 * the gallery, and onActivityResult sends the pick through UCrop and copies the crop into a new
 * temp file. Remove clears the selection. Done writes selectedImage back to themeData on a worker
 * thread and pops the back stack, reporting to a ProgressDialog through a PausingHandler. Cancel
 * pops without writing.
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

public class LockScreenFragment extends Fragment {
    /**
     * A null value means no background; pressing Done then stores null in themeData.
     */
    File selectedImage = null;
    Context context;
    ImageView selectedImageView;
    ProgressDialog dialog;
    /**
     * The two request codes tell onActivityResult whether a result came from the gallery picker or
     * from UCrop.
     */
    static final int PICK_IMAGE = 0;
    static final int REQUEST_CROP = 1;
    /**
     * A new handler is created on every Done press.
     */
    private PausingHandler handler = null;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_lock_screen, container, false);
        context = getContext();
        MainActivity activity = (MainActivity) getActivity();
        activity.setTitle(getResources().getString(R.string.edit_lock_screen));
        selectedImageView = rootView.findViewById(R.id.selectedImageView);
        Button removeButton = rootView.findViewById(R.id.removeButton);
        Button browseButton = rootView.findViewById(R.id.browseButton);
        Button cancelButton = rootView.findViewById(R.id.cancelButton);
        Button doneButton = rootView.findViewById(R.id.doneButton);
        // This may be null or name a missing file; in that case nothing is loaded into the preview
        // here.
        selectedImage = MainActivity.themeData.lockScreenBGFile;

        if (selectedImage != null && selectedImage.exists()) {
            try {
                // Working on a copy lets a later crop delete the previous selection without
                // touching the file themeData currently holds.
                File temp = File.createTempFile("wallpaper", "", MainActivity.appData.getTempDir(context));
                DataHelper.fileToFile(selectedImage, temp);
                selectedImage = temp;
                Glide.with(context).load(selectedImage).into(selectedImageView);
            } catch (IOException ex) {
                // If the copy fails, the selection is dropped and the placeholder is shown, as if
                // the user had pressed Remove.
                selectedImage = null;
                Glide.with(context).load(R.drawable.no_pic).into(selectedImageView);
            }
        }

        browseButton.setOnClickListener(v -> {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, PICK_IMAGE);
        });

        removeButton.setOnClickListener(v -> {
            // Only the local selection changes; themeData keeps its file until Done is pressed.
            selectedImage = null;
            Glide.with(context).load(R.drawable.no_pic).into(selectedImageView);
        });

        cancelButton.setOnClickListener(v -> {
            // Leaving here discards the selection; themeData keeps whatever it held before.
            getActivity().getSupportFragmentManager().popBackStack();
        });

        doneButton.setOnClickListener(v -> {
            handler = new PausingHandler() {
                @Override
                protected void processMessage(Message msg) {
                    // Message codes: 0 means finished, 1 means failed with error text in obj, and
                    // 2 means a progress text suffix in obj.
                    switch (msg.what) {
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
                        case 2:
                            dialog.setMessage(context.getString(R.string.please_wait) + msg.obj);
                            break;
                    }
                }
            };
            // The dialog is shown before the thread starts, so the handler's cases 0 and 1 always
            // have a dialog to dismiss.
            dialog = ProgressDialog.show(context, context.getString(R.string.loading), context.getString(R.string.starting_process), true);
            new Thread(() -> {
                try {
                    handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.saving_data)));
                    // Storing null here clears the background; otherwise themeData now owns the
                    // temp copy, which the crop path will no longer delete.
                    MainActivity.themeData.lockScreenBGFile = selectedImage;
                    getActivity().getSupportFragmentManager().popBackStack();
                    handler.sendEmptyMessage(0);
                } catch (Exception e) {
                    e.printStackTrace();
                    // The stack trace string becomes obj, so case 1 shows it after the error
                    // prefix.
                    handler.sendMessage(handler.obtainMessage(1, DataHelper.exceptionStacktraceToString(e)));
                }
            }).start();
        });

        return rootView;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Cancelled picks or results without data are ignored.
        if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK &&
                imageReturnedIntent != null) {
            Uri imageUri = imageReturnedIntent.getData();
            UCrop.Options uCropOptions = new UCrop.Options();
            uCropOptions.setCompressionFormat(Bitmap.CompressFormat.JPEG);
            uCropOptions.setActiveWidgetColor(0xFFFF6C00);
            uCropOptions.setToolbarColor(0xFFFF6C00);
            uCropOptions.setStatusBarColor(0xFFF65024);
            // Fixes the crop to a portrait 9:16 shape; for example, a 1080-pixel-wide crop is 1920
            // pixels high.
            uCropOptions.withAspectRatio(9, 16);
            try {
                // This empty temp file is the UCrop destination, which UCrop fills with JPEG
                // output.
                File temp = File.createTempFile("lockscreen", "", MainActivity.appData.getTempDir(context));
                if (temp != null) {
                    UCrop.of(imageUri, Uri.fromFile(temp))
                            .withOptions(uCropOptions)
                            .start(context, this, REQUEST_CROP);
                }
            } catch (Exception e) {
                // Any failure creating the temp file or launching UCrop is reported as a bad
                // image.
                Toast.makeText(context, R.string.bad_image_format, Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == REQUEST_CROP && resultCode == Activity.RESULT_OK &&
                imageReturnedIntent != null) {
            Uri resultUri = UCrop.getOutput(imageReturnedIntent);
            if (resultUri != null) {
                try {
                    // selectedImage is reassigned only after the copy succeeds, so a failed copy
                    // keeps the previous selection and preview. The previous temp copy is then
                    // deleted, unless themeData holds it.
                    File temp = File.createTempFile("lockscreen", "", MainActivity.appData.getTempDir(context));
                    // The output Uri is read as a plain file path, which works because the
                    // destination was given as a file Uri.
                    DataHelper.fileToFile(new File(resultUri.getPath()), temp);
                    // For example, if the user crops twice before pressing Done, the first crop's
                    // temp file is deleted here.
                    if (selectedImage != null && (MainActivity.themeData.lockScreenBGFile == null || !selectedImage.getCanonicalPath().equals(MainActivity.themeData.lockScreenBGFile.getCanonicalPath())))
                        selectedImage.delete();
                    selectedImage = temp;
                    // The preview is reloaded from the new temp file.
                    Glide.with(context).load(Uri.fromFile(selectedImage)).into(selectedImageView);

                } catch (Exception ex) {
                    Toast.makeText(context, R.string.bad_image_format, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

}
