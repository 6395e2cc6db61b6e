/*
 * Renders the filter entries of FileDialogActivity, drawing in blue the entry equal to the
 * activity's m_strfillterList. The constructor casts the context, so it must be that activity.
 * Rows are recycled through a ViewHolder kept in the view's tag.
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

public class FileDialogFilterAdapter extends ArrayAdapter<String> {

	private ArrayList<String> items;
	private Context mCtx;
    private FileDialogActivity fdact;

    public FileDialogFilterAdapter(Context context, int textViewResourceId, ArrayList<String> items)
    {
            super(context, textViewResourceId, items);
            this.mCtx = context;
            this.items = items;
			fdact = (FileDialogActivity) context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
		View v = convertView;
		ViewHolder holder;
		
		if (v == null) 
		{
			LayoutInflater vi = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(android.R.layout.simple_list_item_checked, null);
			holder = new ViewHolder();
			holder.ctvTitle = (CheckedTextView) v.findViewById(android.R.id.text1);
			holder.ctvTitle.setCheckMarkDrawable(android.R.drawable.list_selector_background);
			
			holder.ctvTitle.setTextColor(0xff000000);
			v.setBackgroundColor(Color.WHITE);
			v.setMinimumHeight(80);
			v.setTag(holder);						
		}
		else
		{
			holder = (ViewHolder) v.getTag();
		}		
		String TextName = items.get(position);
		// Color is set on every bind, because a recycled row may still be blue from an earlier
		// selection.
		if(fdact.m_strfillterList.equals(TextName))
		{
			holder.ctvTitle.setTextColor(Color.BLUE);	   
		}
		else
		{
			holder.ctvTitle.setTextColor(0xff000000);
		}		
		holder.ctvTitle.setText(items.get(position));
		return v;
    }


    static class ViewHolder {
    	CheckedTextView ctvTitle;
    }
}
