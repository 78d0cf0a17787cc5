/*
 * Lets the user edit the title, author, designer and version held in the shared
 * MainActivity.description object. onCreateView fills four text fields from that object. The done
 * button shows a progress dialog and starts a background thread that writes the fields back and
 * then pops this fragment off the back stack. Cancel pops it without writing anything. The thread
 * reports to the UI through a PausingHandler using message codes 0 (finished), 1 (error, obj holds
 * a stack trace string) and 2 (status text appended to the wait message).
 */
package com.torbera.miuithemeeditor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

public class DescriptionFragment extends Fragment {
	
	/**
	 * Replaced with a new handler on every done click; the worker thread posts its codes 0, 1 and
	 * 2 here.
	 */
	private PausingHandler handler = null;
	Context context;
	
	/**
	 * Set on each done click and read by processMessage, which dismisses it for codes 0 and 1 and
	 * updates its text for code 2.
	 */
	ProgressDialog dialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		context=getContext();
		((MainActivity)getActivity()).setTitle(getResources().getString(R.string.edit_desc));
		
		LinearLayout ret= (LinearLayout) inflater.inflate(
                R.layout.fragment_description, container, false);
		
		EditText titleEditText= ret.findViewById(R.id.titleEditText);
		EditText authorEditText= ret.findViewById(R.id.authorEditText);
		EditText designerEditText= ret.findViewById(R.id.designerEditText);
		EditText versionEditText= ret.findViewById(R.id.versionEditText);
        Button cancelButton= ret.findViewById(R.id.cancelButton);
        Button doneButton= ret.findViewById(R.id.doneButton);
        
        titleEditText.setText(MainActivity.description.getTitle());
        authorEditText.setText(MainActivity.description.getAuthor());
        designerEditText.setText(MainActivity.description.getDesigner());
        versionEditText.setText(MainActivity.description.getVersion());
        
        doneButton.setOnClickListener((View v)->{
        	// The handler is built first and the dialog is shown before the thread starts, so
        	// every message the thread sends finds both already assigned.
        	handler = new PausingHandler() {
				@Override
				protected void processMessage(Message msg) {
					switch (msg.what) {
					case 0:
						dialog.dismiss();
						break;
					case 1:
						dialog.dismiss();
						// Code 1 replaces the progress dialog with an alert that cannot be
						// cancelled; its OK button only closes it.
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(context.getString(R.string.error_happened)+" : "+msg.obj).setCancelable(false).
						setPositiveButton(context.getString(R.string.ok), (DialogInterface dialog,int which) -> {
							});
						AlertDialog alert = builder.create();
						alert.show();
						break;
					case 2:
						// The please_wait text is concatenated directly with msg.obj, so for
						// example the saving_data string follows it with no separator.
						dialog.setMessage(context.getString(R.string.please_wait)+ msg.obj);
						break;
					}
				}
			};
			dialog  = ProgressDialog.show(context, context.getString(R.string.loading),
					context.getString(R.string.starting_process), true);
			// The four EditText values are read on this worker thread and stored one by one; the
			// first exception skips the remaining setters and the back-stack pop.
			new Thread(()->{
					try {
						handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.saving_data)));
						MainActivity.description.setTitle(titleEditText.getText().toString());
						MainActivity.description.setAuthor(authorEditText.getText().toString());
						MainActivity.description.setDesigner(designerEditText.getText().toString());
						MainActivity.description.setVersion(versionEditText.getText().toString());
						handler.sendEmptyMessage(0);
						
						getActivity().getSupportFragmentManager().popBackStack();
						
					} catch (Exception e) {
						e.printStackTrace();
						// Sends the full stack trace as text so the alert shows the error to the
						// user.
						handler.sendMessage(handler.obtainMessage(1, DataHelper.exceptionStacktraceToString(e)));
					}
				}).start();
		});
        
        cancelButton.setOnClickListener((View v)->{
        		getActivity().getSupportFragmentManager().popBackStack();
		});
		
		return ret;
		
	}
	
}
