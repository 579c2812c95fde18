/*
 * Shows the manual as a list. On creation it queries the manual table in the running
 * NavigActivity's database, ordered by page, and wraps each row in a ManPage. A ManPage holds a
 * page number plus picture and text resource ids. ManAdapter holds these pages and inflates one
 * row per page, showing that page's image and string.
 */
package com.ixvibex.gps_compass.utils;

import android.app.ListActivity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvibex.gps_compass.navig.NavigActivity;
import com.ixvibex.gps_compass_basic.R;

import java.util.ArrayList;

public class Man extends ListActivity {
	private static ManAdapter adapter;
	/**
	 * The running NavigActivity, whose database onCreate queries.
	 */
	static NavigActivity myNavig;
	private Cursor cursor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.waypoints);
		myNavig = NavigActivity.getInstance();
		// columns of the manual pages shown in the list
    	String strings[] = { "_id", "manual_picture", "manual_text", "manual_page" };
    	// Rows are sorted by manual_page, so the list order is page order.
    	cursor = myNavig.dataBase.query("manual", strings, null, null, null, null, "manual_page"); 
    	startManagingCursor(cursor);
    	adapter = new ManAdapter(this);
    	// moveToFirst returns false for an empty table, which leaves the list empty.
    	if(cursor.moveToFirst())
    	{
    		do
    		{
    			adapter.add(new ManPage(cursor.getInt(cursor.getColumnIndex("manual_page")),
    									cursor.getInt(cursor.getColumnIndex("manual_picture")),
    									cursor.getInt(cursor.getColumnIndex("manual_text")) ));
    		}while(cursor.moveToNext());
    	}
    	setListAdapter(adapter);
	}
	
	public class ManAdapter extends BaseAdapter {
		private Context ctx;
		ArrayList<ManPage> container;

		public ManAdapter(Context c) {
			ctx = c;
			container = new ArrayList<ManPage>();
		}

		public void add(ManPage cnt) {
			container.add(cnt);
		}
		
		public int getCount() {
			return container.size();
		}

		public Object getItem(int position) {
			return container.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A fresh row is inflated on every call without reusing convertView, and the stored ids
		 * are resolved to an image and a string here.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.manlistrow, parent, false);
			ImageView iv = (ImageView) v.findViewById(R.id.man_figure);
			iv.setImageResource(container.get(position).picture);
			
			TextView tv;
			tv = (TextView) v.findViewById(R.id.man_text);
			tv.setText(ctx.getString(container.get(position).text));
			
			return v;
		}
	}

	class ManPage {
		/**
		 * page_n is stored, but the adapter only reads the picture and text ids.
		 */
		int page_n;
		int picture;
		int text;
		ManPage(int n, int p, int t)
		{
			page_n = n;
			picture = p;
			text = t;
		}
	}	
}
