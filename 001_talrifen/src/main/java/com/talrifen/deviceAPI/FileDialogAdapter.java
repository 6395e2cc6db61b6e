/*
 * Renders the file and folder names in FileDialogActivity's list, styling each row by open mode.
 * Selection state is read straight from the activity: ListNameArrayList for MULTILOAD checkboxes,
 * and m_strListName for the single selection in the other modes. The constructor casts the
 * context, so it must be a FileDialogActivity. Rows are recycled through a ViewHolder stored in
 * the view's tag.
 */
package com.talrifen.deviceAPI;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;

public class FileDialogAdapter extends ArrayAdapter<String> {

	private ArrayList<String> items;
	private Context mCtx;
	
    private FileDialogActivity fdact;
    private int OpenMode = 0;

	public FileDialogAdapter(Context context, int textViewResourceId, ArrayList<String> items, int openmode) {
			super(context, textViewResourceId, items);
			this.mCtx = context;
			this.items = items;
			this.OpenMode = openmode;
			fdact = (FileDialogActivity) context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
		ViewHolder holder;
		
		// Only new rows are inflated and given a default check drawable. The binding below resets
		// the drawable or the text color on every call, so recycled rows keep no stale state.
		if (v == null) {
			
			LayoutInflater vi = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if(OpenMode == FileDialog.MULTILOAD)
			{
				v = vi.inflate(android.R.layout.simple_list_item_multiple_choice, null);
			}
			else
			{
				v = vi.inflate(android.R.layout.simple_list_item_checked, null);
			}
			holder = new ViewHolder();
			holder.ctvTitle = (CheckedTextView) v.findViewById(android.R.id.text1);
			holder.ctvTitle.setTextColor(0xff000000);  			
			if(OpenMode == FileDialog.SELFOLDER)
			{
				holder.ctvTitle.setCheckMarkDrawable(android.R.drawable.radiobutton_off_background);
			}
			else if(OpenMode == FileDialog.MULTILOAD)
			{
				holder.ctvTitle.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
			}
			else
			{
				holder.ctvTitle.setCheckMarkDrawable(android.R.drawable.list_selector_background);
			}
			v.setBackgroundColor(Color.WHITE);
			v.setMinimumHeight(80);
			
			v.setTag(holder);						
		}
		else
		{
			holder = (ViewHolder) v.getTag();
		}
		
		// In MULTILOAD a row shows a checked box when its name appears in the activity's list,
		// found by linear scan; an empty list leaves every row unchecked.
		String TextName = items.get(position);		
		if(OpenMode == FileDialog.MULTILOAD)
		{
			if(fdact.ListNameArrayList.size() > 0)
			{
				boolean state = false;
				for(int i=0;i < fdact.ListNameArrayList.size();i++)
				{
					if(fdact.ListNameArrayList.get(i).equals(TextName))
					{
						state = true;
						holder.ctvTitle.setCheckMarkDrawable(android.R.drawable.checkbox_on_background);
						break;
					}
					else
					{
						state = false;
					}
				}
				if(state == false){
					holder.ctvTitle.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
				}
			}
			else
			{
				holder.ctvTitle.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
			}
		}
		else if(OpenMode == FileDialog.SELFOLDER)
		{
			// In SELFOLDER exactly the row equal to m_strListName shows the radio button on.
			if(fdact.m_strListName.equals(TextName))
			{
				holder.ctvTitle.setCheckMarkDrawable(android.R.drawable.radiobutton_on_background);
			}
			else
			{
				holder.ctvTitle.setCheckMarkDrawable(android.R.drawable.radiobutton_off_background);
			}
			
		}
		else
		{
			// In LOAD and SAVE the selected name is drawn blue and the rest black. The reset to
			// black is needed because a recycled row may have been blue.
			if(fdact.m_strListName.equals(TextName))
			{
				holder.ctvTitle.setTextColor(Color.BLUE);
			}
			else
			{
				holder.ctvTitle.setTextColor(0xff000000);
			}
		}
		holder.ctvTitle.setText(TextName);
		return v;
	}


	static class ViewHolder {
		CheckedTextView ctvTitle;
	}
}
