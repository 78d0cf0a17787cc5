/*
 * Lets the user pick one bundled calendar, weather and clock dynamic icon set. It lists the
 * subfolders for each type under DataHelper.dynamicIconsAssetDir, wraps each list in an
 * SBarIconsAdapter for a spinner, and preselects the positions stored in MainActivity.themeData.
 * Done stores the chosen positions back before popping the back stack, while cancel only pops it.
 * In every spinner, positions 0 and 1 are label rows (current item, stock), and position n from 2
 * upward stands for asset folder n-2.
 */
package com.torbera.miuithemeeditor;

import android.content.Context;
import android.content.res.AssetManager;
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

import java.io.File;
import java.io.IOException;

public class DynamicIconsFragment extends Fragment {

	Context context;
	
	/**
	 * Folder names under each type directory; a field stays null if its listing throws
	 * IOException.
	 */
	String[] calendarIcons;
	String[] clockIcons;
	String[] weatherIcons;
	
	/**
	 * Also used by SBarIconsAdapter.getView to open preview images, so it must be set before any
	 * spinner draws a row.
	 */
	AssetManager assetManager = null;
	
	SBarIconsAdapter iconsCalendarAdapter;
	SBarIconsAdapter iconsWeatherAdapter;
	SBarIconsAdapter iconsClockAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout ret=(LinearLayout) inflater.inflate(
                R.layout.fragment_dynamic_icons, container, false);
		
		Spinner calendarSpinner= ret.findViewById(R.id.calendarSpinner);
		Spinner weatherSpinner= ret.findViewById(R.id.weatherSpinner);
		Spinner clockSpinner= ret.findViewById(R.id.clockSpinner);
		Button cancelButton= ret.findViewById(R.id.cancelButton);
        Button doneButton= ret.findViewById(R.id.doneButton);
        
        context=getContext();
        assetManager=getContext().getAssets();
        
		try {
			calendarIcons=assetManager.list(DataHelper.dynamicIconsAssetDir+File.separator+"calendar");
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			clockIcons=assetManager.list(DataHelper.dynamicIconsAssetDir+File.separator+"clock");
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			weatherIcons=assetManager.list(DataHelper.dynamicIconsAssetDir+File.separator+"weather");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The file arrays name the preview images to read from each folder. Calendar gets five
		// previews, while weather and clock get one each, and getView picks its layout from that
		// count.
		iconsCalendarAdapter=
		new SBarIconsAdapter(context, "dynamic_icons", "calendar", calendarIcons,new String[]{"calendar1.png","calendar8.png","calendar16.png","calendar25.png","calendar30.png"});
		iconsWeatherAdapter=
		new SBarIconsAdapter(context, "dynamic_icons", "weather", weatherIcons,new String[]{"bg.png"});
		iconsClockAdapter=
		new SBarIconsAdapter(context, "dynamic_icons", "clock", clockIcons,new String[]{"deskclock_bg.png"});
		
		calendarSpinner.setAdapter(iconsCalendarAdapter);
		weatherSpinner.setAdapter(iconsWeatherAdapter);
		clockSpinner.setAdapter(iconsClockAdapter);
		
		cancelButton.setOnClickListener((View v)->{
			getActivity().getSupportFragmentManager().popBackStack();
		});
		
		doneButton.setOnClickListener((View v)->{
			// These are spinner positions, not folder indexes. Picking the first folder stores 2,
			// and the label rows store 0 or 1.
			MainActivity.themeData.selectedCalendar=calendarSpinner.getSelectedItemPosition();
			MainActivity.themeData.selectedWeather=weatherSpinner.getSelectedItemPosition();
			MainActivity.themeData.selectedClock=clockSpinner.getSelectedItemPosition();
			getActivity().getSupportFragmentManager().popBackStack();
		});
		
		// Runs after the adapters are attached, so a stored position maps onto the same rows it
		// was saved from.
		calendarSpinner.setSelection(MainActivity.themeData.selectedCalendar);
		weatherSpinner.setSelection(MainActivity.themeData.selectedWeather);
		clockSpinner.setSelection(MainActivity.themeData.selectedClock);
		return ret;
	}

	/**
	 * Spinner adapter giving two label rows followed by one preview row for each asset folder.
	 * files holds the image names shown from inside every folder, folders the subfolder names
	 * under type.
	 */
	class SBarIconsAdapter extends BaseAdapter {
		private Context context;
		private String[] files;
		private String[] folders;
		private String mainFolder;
		private String type;
		SBarIconsAdapter(Context context,String mainFolderNew,String mainFolderType,String[] foldersNew,String[] filesNew) {
			this.context=context;
			this.mainFolder=mainFolderNew;
			this.type=mainFolderType;
			this.files=filesNew;
			this.folders=foldersNew;
		}
		
		@Override
		public int getCount() {
			// Two extra rows for the labels; for example, three folders give five rows.
			return folders.length+2;
		}

		@Override
		public String getItem(int position) {
			// Label rows have no asset path. getItem(2) gives
			// dynamicIconsAssetDir/type/folders[0].
			if (position<2) {
				return null;
			} else {
				return DataHelper.dynamicIconsAssetDir + File.separator + type + File.separator + folders[position-2];
			}
			
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so ids cannot tell rows apart.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View ret;
			if (position==0||position==1) {
				// Only a TextView can be reused for a label row, with this row's text. Any other view
				// is replaced with a new label.
				if (convertView instanceof TextView) {
					((TextView) convertView).setText(position==0 ? R.string.current_item : R.string.stock);
					return convertView;
				} else {
					// The label height is 50 dp converted to pixels with the screen density; at
					// density 2.0 that gives 100 px.
					AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 
							(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()));
					TextView textView = new TextView(context);
					textView.setGravity(Gravity.CENTER);
					textView.setLayoutParams(layoutParams);
					if (position==0) {
						textView.setText(R.string.current_item);
					} else {
						textView.setText(R.string.stock);
					}
					return textView;
				}
			}
			
			
	        LayoutInflater inflater = LayoutInflater.from(context);
	
	            // Preview rows need the inflated item layout with five image views. A recycled
	            // label TextView lacks them, so a fresh layout is inflated instead of reusing it.
	            if (convertView==null) {
	                ret= inflater.inflate(R.layout.sbar_icons_spinneritem, parent, false);
	            } else {
	                if (convertView instanceof TextView) {
	                    ret=inflater.inflate(R.layout.sbar_icons_spinneritem, parent, false);    
	                } else {
	                    ret=convertView;
	                }
	            }
			
				ImageView imageView1 = ret.findViewById(R.id.imageView1);
				ImageView imageView2 = ret.findViewById(R.id.imageView2);
				ImageView imageView3 = ret.findViewById(R.id.imageView3);
				ImageView imageView4 = ret.findViewById(R.id.imageView4);
				ImageView imageView5 = ret.findViewById(R.id.imageView5);
				
				// A one-file set draws only into the middle view, imageView3. Otherwise files[0]
				// to files[4] go to imageView1 to imageView5 in order. For calendar that is
				// calendar1.png through calendar30.png.
				if (files.length==1) {
					try {
						// For example, the path becomes
						// dynamicIconsAssetDir/weather/<folder>/bg.png; if loading fails, the view
						// is cleared instead of the row failing.
						imageView3.setImageDrawable(DataHelper.assetToDrawable(assetManager, DataHelper.dynamicIconsAssetDir + File.separator + type + File.separator + folders[position-2] + File.separator+files[0]));
					} catch (Exception e1) {
						imageView3.setImageDrawable(null);
					}
				} else {
					try {
						// Each image loads in its own try block, so a missing file blanks only its
						// own view and the other four still load.
						imageView1.setImageDrawable(DataHelper.assetToDrawable(assetManager, DataHelper.dynamicIconsAssetDir + File.separator + type + File.separator + folders[position-2] + File.separator+files[0]));
					} catch (Exception e1) {
						imageView1.setImageDrawable(null);
					}
					
					try {
						imageView2.setImageDrawable(DataHelper.assetToDrawable(assetManager, DataHelper.dynamicIconsAssetDir + File.separator + type + File.separator + folders[position-2] + File.separator+files[1]));
					} catch (Exception e1) {
						imageView2.setImageDrawable(null);
					}
					
					try {
						imageView3.setImageDrawable(DataHelper.assetToDrawable(assetManager, DataHelper.dynamicIconsAssetDir + File.separator + type + File.separator + folders[position-2] + File.separator+files[2]));
					} catch (Exception e1) {
						imageView3.setImageDrawable(null);
					}
					
					try {
						imageView4.setImageDrawable(DataHelper.assetToDrawable(assetManager, DataHelper.dynamicIconsAssetDir + File.separator + type + File.separator + folders[position-2] + File.separator+files[3]));
					} catch (Exception e1) {
						imageView4.setImageDrawable(null);
					}
					
					try {
						imageView5.setImageDrawable(DataHelper.assetToDrawable(assetManager, DataHelper.dynamicIconsAssetDir + File.separator + type + File.separator + folders[position-2] + File.separator+files[4]));
					} catch (Exception e1) {
						imageView5.setImageDrawable(null);
					}
				}

				
			
			return ret;
		}
		
	}
}
