/*
 * Lets the user pick eight notification-panel colors for the theme being edited, and choose
 * whether those colors are applied at all. onCreateView copies each color string from
 * MainActivity.themeData.notificationsPanel into a field of the same name, paints the matching
 * preview box and wires each button to a ColorPickerDialog. A pick changes only that field and its
 * preview. Nothing reaches themeData until Done, which writes the fields and the checkbox state
 * back on a worker thread while a progress dialog shows, and reports any failure through a
 * PausingHandler. Cancel leaves the screen and drops every pending pick.
 */
package com.torbera.miuithemeeditor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.colorpicker.ColorPickerDialog;

public class NotificationsColorsFragment extends Fragment {
	/**
	 * Built anew each time Done is pressed and stays null before that, so only the Done path may
	 * post to it.
	 */
	private PausingHandler handler = null;
	/**
	 * The save progress dialog; processMessage dismisses it, so it must be assigned before the
	 * worker thread can post a message.
	 */
	ProgressDialog dialog;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		((MainActivity) getActivity()).setTitle(getResources().getString(R.string.edit_notification_text_color));
		// Inflated with attachToRoot false because the fragment manager attaches the returned view
		// itself.
		final LinearLayout view = (LinearLayout) inflater.inflate(
				R.layout.fragment_notifications_colors, container, false);
		final Context context = getContext();
		final CheckBox chkEditColors = view
				.findViewById(R.id.chkEditColors);
		final LinearLayout table = view
				.findViewById(R.id.table);

		// The checkbox and the table's visibility start from the stored flag; toggling the box
		// only shows or hides the table, and the flag itself is written back only on Done.
		chkEditColors.setChecked(MainActivity.themeData.editNotificationsColor);
		table.setVisibility(MainActivity.themeData.editNotificationsColor ? View.VISIBLE
						: View.GONE);
		chkEditColors
				.setOnCheckedChangeListener((compoundButton, b) -> table
						.setVisibility(b ? View.VISIBLE : View.GONE));
		final Button statusbar_content_title_btn = view
				.findViewById(R.id.btn_statusbar_content_title);
		final EditText statusbar_content_title_preview = view
				.findViewById(R.id.color_statusbar_content_title);

		final Button statusbar_content_btn = view
				.findViewById(R.id.btn_statusbar_content);
		final EditText statusbar_content_preview = view
				.findViewById(R.id.color_statusbar_content);

		final Button statusbar_content_info_btn = view
				.findViewById(R.id.btn_statusbar_content_info);
		final EditText statusbar_content_info_preview = view
				.findViewById(R.id.color_statusbar_content_info);

		final Button statusbar_content_time_btn = view
				.findViewById(R.id.btn_statusbar_content_time);
		final EditText statusbar_content_time_preview =  view
				.findViewById(R.id.color_statusbar_content_time);

		final Button toggle_lable_color_p_btn = view
				.findViewById(R.id.btn_toggle_lable_color_p);
		final EditText toggle_lable_color_p_preview = view
				.findViewById(R.id.color_toggle_lable_color_p);

		final Button toggle_lable_color_n_btn = view
				.findViewById(R.id.btn_toggle_lable_color_n);
		final EditText toggle_lable_color_n_preview =  view
				.findViewById(R.id.color_toggle_lable_color_n);
		final Button float_notification_bg_btn = view
				.findViewById(R.id.btn_float_notification_bg);
		final EditText float_notification_bg_preview = view
				.findViewById(R.id.color_float_notification_bg);
		final Button float_incall_notification_bg_btn = view
				.findViewById(R.id.btn_float_incall_notification_bg);
		final EditText float_incall_notification_bg_preview = view
				.findViewById(R.id.color_float_incall_notification_bg);
		final Button cancel = view.findViewById(R.id.cancelButton);
		final Button done = view.findViewById(R.id.doneButton);

		// Working copies of the stored colors; the pickers read and write these instead of
		// themeData, which is why Cancel leaves the theme unchanged.
		statusbar_content_title = MainActivity.themeData.notificationsPanel.statusbar_content_title;
		statusbar_content = MainActivity.themeData.notificationsPanel.statusbar_content;
		statusbar_content_info = MainActivity.themeData.notificationsPanel.statusbar_content_info;
		statusbar_content_time = MainActivity.themeData.notificationsPanel.statusbar_content_time;
		toggle_lable_color_p = MainActivity.themeData.notificationsPanel.toggle_lable_color_p;
		toggle_lable_color_n = MainActivity.themeData.notificationsPanel.toggle_lable_color_n;
		float_incall_notification_bg = MainActivity.themeData.notificationsPanel.float_incall_notification_bg;
		float_notification_bg = MainActivity.themeData.notificationsPanel.float_notification_bg;

		// Color.parseColor accepts "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException
		// for anything else, so each stored value must already be in one of those forms or the
		// view cannot be built.
		statusbar_content_preview
				.setBackgroundColor(Color.parseColor(
						MainActivity.themeData.notificationsPanel.statusbar_content));
		statusbar_content_info_preview
				.setBackgroundColor(Color.parseColor(
						MainActivity.themeData.notificationsPanel.statusbar_content_info));
		statusbar_content_title_preview
				.setBackgroundColor(Color.parseColor(
						MainActivity.themeData.notificationsPanel.statusbar_content_title));
		statusbar_content_time_preview
				.setBackgroundColor(Color.parseColor(
						MainActivity.themeData.notificationsPanel.statusbar_content_time));
		toggle_lable_color_n_preview
				.setBackgroundColor(Color.parseColor(
						MainActivity.themeData.notificationsPanel.toggle_lable_color_n));
		toggle_lable_color_p_preview
				.setBackgroundColor(Color.parseColor(
						MainActivity.themeData.notificationsPanel.toggle_lable_color_p));
		float_notification_bg_preview
				.setBackgroundColor(Color.parseColor(
						MainActivity.themeData.notificationsPanel.float_notification_bg));
		float_incall_notification_bg_preview
				.setBackgroundColor(Color.parseColor(
						MainActivity.themeData.notificationsPanel.float_incall_notification_bg));

		// Each picker opens at the field's current value, so a second pick starts from the first
		// pick rather than from the stored color.
		statusbar_content_btn
				.setOnClickListener(v -> new ColorPickerDialog(context,
						Color.parseColor(statusbar_content),
						i -> {
							statusbar_content_preview.setBackgroundColor(i);
							// Masking with 0xFFFFFF keeps only RGB: a pick of 0x80336699 becomes
							// 0x336699 and is stored as "#336699", so saved colors are six hex
							// digits and parse back as fully opaque.
							statusbar_content = String.format(
									"#%06X",
		                            0xFFFFFF & i);
						}).show());

		statusbar_content_info_btn
				.setOnClickListener(v -> new ColorPickerDialog(context,
						Color.parseColor(statusbar_content_info),
						i -> {
							statusbar_content_info_preview.setBackgroundColor(i);
							statusbar_content_info = String.format(
									"#%06X", 0xFFFFFF & i);
						}).show());

		statusbar_content_time_btn
				.setOnClickListener(v -> new ColorPickerDialog(context,
						Color.parseColor(statusbar_content_time),
						i -> {
							statusbar_content_time_preview.setBackgroundColor(i);
							statusbar_content_time = String.format(
									"#%06X", 0xFFFFFF & i);
						}).show());

		statusbar_content_title_btn
				.setOnClickListener(v -> new ColorPickerDialog(context,
						Color.parseColor(statusbar_content_title), i -> {
							statusbar_content_title_preview.setBackgroundColor(i);
							statusbar_content_title = String.format(
									"#%06X", 0xFFFFFF & i);
						}).show());

		toggle_lable_color_n_btn
				.setOnClickListener(v -> new ColorPickerDialog(context, Color
						.parseColor(toggle_lable_color_n), i -> {
							toggle_lable_color_n_preview.setBackgroundColor(i);
							toggle_lable_color_n = String.format(
									"#%06X", 0xFFFFFF & i);
						}).show());

		toggle_lable_color_p_btn
				.setOnClickListener(v -> new ColorPickerDialog(context, Color
						.parseColor(toggle_lable_color_p), i -> {
							toggle_lable_color_p_preview.setBackgroundColor(i);
							toggle_lable_color_p = String.format(
									"#%06X", 0xFFFFFF & i);
						}).show());

		float_notification_bg_btn
				.setOnClickListener(v -> new ColorPickerDialog(context, Color
						.parseColor(float_notification_bg), i -> {
							float_notification_bg_preview.setBackgroundColor(i);
							float_notification_bg = String.format(
									"#%06X", 0xFFFFFF & i);
						}).show());

		float_incall_notification_bg_btn
				.setOnClickListener(v -> new ColorPickerDialog(context, Color
						.parseColor(float_incall_notification_bg), i -> {
							float_incall_notification_bg_preview
									.setBackgroundColor(i);
							float_incall_notification_bg = String
									.format("#%06X", 0xFFFFFF & i);
						}).show());

		// Order matters here: the handler is created first, then the progress dialog is assigned,
		// and only then does the thread start, so any message it posts finds both ready.
		done.setOnClickListener(v -> {
            handler = new PausingHandler() {
                @Override
                protected void processMessage(Message msg) {
                    // Code 0 means the save finished, 1 means it failed with the error text in
                    // obj, and 2 replaces the progress text with a status string in obj.
                    switch (msg.what) {
                        case 0:
                            dialog.dismiss();
                            break;
                        case 1:
                            dialog.dismiss();
                            // Built from the context captured in onCreateView; it only reports the
                            // error and changes no theme data.
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            // msg.obj holds the stack trace text built by
                            // DataHelper.exceptionStacktraceToString, shown after the localized
                            // error prefix.
                            builder.setMessage(context.getString(R.string.error_happened) + " : " + msg.obj).setCancelable(false).setPositiveButton(context.getString(R.string.ok), (dialog, which) -> {
                            });
                            builder.create().show();
                            break;
                        case 2:
                            // The status in obj is appended directly after the please-wait string,
                            // with no separator added.
                            dialog.setMessage(context.getString(R.string.please_wait) + msg.obj);
                            break;
                    }
                }
            };
            // Shown as indeterminate with a starting message, since the save reports no measurable
            // progress.
            dialog = ProgressDialog.show(context, context.getString(R.string.loading), context.getString(R.string.starting_process), true);
            // The write-back and navigation run off the main thread; UI work from here goes only
            // through the handler's messages.
            new Thread(() -> {
                try {
                    // All eight colors are copied together, so themeData never mixes picks from
                    // this visit with values left from before.
                    MainActivity.themeData.notificationsPanel.statusbar_content = statusbar_content;
                    MainActivity.themeData.notificationsPanel.statusbar_content_info = statusbar_content_info;
                    MainActivity.themeData.notificationsPanel.statusbar_content_time = statusbar_content_time;
                    MainActivity.themeData.notificationsPanel.statusbar_content_title = statusbar_content_title;

                    MainActivity.themeData.notificationsPanel.toggle_lable_color_n = toggle_lable_color_n;
                    MainActivity.themeData.notificationsPanel.toggle_lable_color_p = toggle_lable_color_p;

                    MainActivity.themeData.notificationsPanel.float_notification_bg = float_notification_bg;
                    MainActivity.themeData.notificationsPanel.float_incall_notification_bg = float_incall_notification_bg;
                    // The checkbox state is saved alongside the colors, so unticking it and
                    // pressing Done keeps the picked colors but clears the flag.
                    MainActivity.themeData.editNotificationsColor = chkEditColors
                            .isChecked();

                    // The dismiss message is posted before the back-stack pop, so the progress
                    // dialog is closed even though the screen is leaving.
                    handler.sendEmptyMessage(0);

                    // Returns to the previous screen only after the write-back succeeded; on an
                    // exception control jumps to the catch and this screen stays.
                    getActivity().getSupportFragmentManager().popBackStack();
                } catch (Exception ex) {
                    // The trace also goes to standard error before being sent to the user as
                    // message 1.
                    ex.printStackTrace();
                    // obtainMessage(1, text) puts the trace string in obj, which processMessage
                    // adds to the error dialog.
                    handler.sendMessage(
                            handler.obtainMessage(1, DataHelper.exceptionStacktraceToString(ex)));
                }
            }).start();
        });

		// Leaves without copying the working fields or the checkbox state, so every pick made here
		// is discarded.
		cancel.setOnClickListener(
				v -> getActivity().getSupportFragmentManager().popBackStack());
		return view;
	}
	/**
	 * Hex color strings edited by this screen, in "#RRGGBB" form once picked; initialised from
	 * themeData in onCreateView and copied back only by the Done thread.
	 */
	String statusbar_content_title;
	String statusbar_content;
	String statusbar_content_info;
	String statusbar_content_time;
	String toggle_lable_color_p;
	String toggle_lable_color_n;
	String float_notification_bg;
	String float_incall_notification_bg;
}
