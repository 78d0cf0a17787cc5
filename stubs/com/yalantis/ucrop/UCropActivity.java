// Stand-in for uCrop's UCropActivity (com.yalantis:ucrop), the crop screen, which no registry we
// can reach serves. A small screen of its own: the picture with a fixed, centred crop frame of the
// asked aspect ratio, a Crop and a Cancel button.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the picture named by the request's input Uri with the crop frame: the largest frame of
 * the aspect ratio that fits, centred. Crop cuts that region out, writes it to the output Uri in
 * the asked format and returns RESULT_OK with the output Uri; Cancel (or Back) returns
 * RESULT_CANCELED.
 */
public class UCropActivity extends Activity {
    private Bitmap picture;
    private Rect frame;
    private Uri output;
    private Bitmap.CompressFormat format;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri input = intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        output = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        String formatName = intent.getStringExtra(UCrop.EXTRA_COMPRESSION_FORMAT);
        format = formatName != null ? Bitmap.CompressFormat.valueOf(formatName) : Bitmap.CompressFormat.JPEG;

        setResult(RESULT_CANCELED);
        try (InputStream in = getContentResolver().openInputStream(input)) {
            picture = BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            // Unreadable: picture stays null. A failing close keeps what was decoded.
        }
        if (picture == null) {
            Toast.makeText(this, "Cannot open the picture", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        frame = centredFrame(picture.getWidth(), picture.getHeight(),
                intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0),
                intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0));

        setTitle("Crop");
        if (intent.hasExtra(UCrop.EXTRA_STATUS_BAR_COLOR)) {
            getWindow().setStatusBarColor(intent.getIntExtra(UCrop.EXTRA_STATUS_BAR_COLOR, 0));
        }
        int widgetColor = intent.getIntExtra(UCrop.EXTRA_ACTIVE_WIDGET_COLOR, Color.WHITE);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);
        root.addView(new CropView(this, picture, frame, widgetColor),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        if (intent.hasExtra(UCrop.EXTRA_TOOLBAR_COLOR)) {
            bar.setBackgroundColor(intent.getIntExtra(UCrop.EXTRA_TOOLBAR_COLOR, 0));
        }
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> finish());
        Button crop = new Button(this);
        crop.setText("Crop");
        if (intent.hasExtra(UCrop.EXTRA_ACTIVE_WIDGET_COLOR)) {
            crop.setTextColor(widgetColor);
        }
        crop.setOnClickListener(v -> crop());
        bar.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(crop, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    /**
     * Cuts the frame out of the picture and writes it to the output file (a file:// Uri), over
     * what is there. On failure a toast shows and the screen stays, so the user can still cancel.
     */
    private void crop() {
        Bitmap cropped = Bitmap.createBitmap(picture, frame.left, frame.top, frame.width(), frame.height());
        try (OutputStream out = new FileOutputStream(output.getPath())) {
            if (!cropped.compress(format, 90, out)) {
                throw new IOException("cannot write " + output);
            }
        } catch (IOException | RuntimeException e) {
            Toast.makeText(this, "Cannot save the picture", Toast.LENGTH_LONG).show();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        finish();
    }

    /**
     * The largest w x h region of ratio x:y, centred; the whole picture when no ratio is set.
     */
    static Rect centredFrame(int w, int h, float x, float y) {
        if (x <= 0 || y <= 0) {
            return new Rect(0, 0, w, h);
        }
        int frameW = w;
        int frameH = Math.round(w * y / x);
        if (frameH > h) {
            frameH = h;
            frameW = Math.round(h * x / y);
        }
        frameW = Math.max(1, Math.min(frameW, w));
        frameH = Math.max(1, Math.min(frameH, h));
        int left = (w - frameW) / 2;
        int top = (h - frameH) / 2;
        return new Rect(left, top, left + frameW, top + frameH);
    }

    /**
     * The picture scaled to fit, the parts outside the frame dimmed and the frame outlined.
     */
    private static class CropView extends View {
        private final Bitmap picture;
        private final Rect frame;
        private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Paint dimPaint = new Paint();
        private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        CropView(Context context, Bitmap picture, Rect frame, int frameColor) {
            super(context);
            this.picture = picture;
            this.frame = frame;
            dimPaint.setColor(0x99000000);
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
            framePaint.setColor(frameColor);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float scale = Math.min((float) getWidth() / picture.getWidth(), (float) getHeight() / picture.getHeight());
            float left = (getWidth() - picture.getWidth() * scale) / 2;
            float top = (getHeight() - picture.getHeight() * scale) / 2;
            RectF shown = new RectF(left, top, left + picture.getWidth() * scale, top + picture.getHeight() * scale);
            canvas.drawBitmap(picture, null, shown, bitmapPaint);

            RectF f = new RectF(left + frame.left * scale, top + frame.top * scale,
                    left + frame.right * scale, top + frame.bottom * scale);
            canvas.drawRect(shown.left, shown.top, shown.right, f.top, dimPaint);
            canvas.drawRect(shown.left, f.bottom, shown.right, shown.bottom, dimPaint);
            canvas.drawRect(shown.left, f.top, f.left, f.bottom, dimPaint);
            canvas.drawRect(f.right, f.top, shown.right, f.bottom, dimPaint);
            canvas.drawRect(f, framePaint);
        }
    }
}
