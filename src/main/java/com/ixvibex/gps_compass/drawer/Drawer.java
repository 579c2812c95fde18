/*
 * Builds one shared, ordered list of drawer function codes and serves it to list views through
 * per-screen adapters. The list is built once, when the singleton is first created. Its content
 * depends on Utils.isRegatta() at that moment. Each DrawerAdapter keeps its own array of function
 * codes to hide. Visible positions are mapped back to codes by getFunction, which both getView and
 * click handlers use. getView turns each code into a row showing a label, an icon and a background
 * colour.
 */
package com.ixvibex.gps_compass.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvibex.gps_compass.utils.Utils;
import com.ixvibex.gps_compass_basic.R;

import java.util.ArrayList;

public class Drawer {
	/**
	 * Created on the first getInstance call and reused after that, so the isRegatta() choice in
	 * the constructor is made only once.
	 */
	static Drawer instance;
	
	/**
	 * Function codes name drawer entries; getView and click handlers match on these values, and
	 * they are not list positions.
	 */
	public static final int DRAWER_MENU=0;
	public static final int DRAWER_INSTRUMENTS=2;
	public static final int DRAWER_NAVIG=3;
	public static final int DRAWER_ANGLES=4;
	public static final int DRAWER_START=5;
	public static final int DRAWER_MAP=6;
	public static final int DRAWER_WIND=7;
	public static final int DRAWER_WAYPOINTS=8;
	public static final int DRAWER_MARK_WAYPOINT=9;
	public static final int DRAWER_MARK_START_LEFT=10;
	public static final int DRAWER_MARK_START_RIGHT=11;
	public static final int DRAWER_BEARING=12;
	public static final int DRAWER_TRIPS=13;
	
	public static Drawer getInstance() {
		if(instance==null)
			instance=new Drawer();
		return instance;
	}
	
	/**
	 * Wraps one function code so the list can be walked in display order.
	 */
	class DrawerItem {
		int function;
		DrawerItem(int function) {
			this.function=function;
		}
	}
	
	/**
	 * Order of insertion is display order; every adapter reads this same list.
	 */
	ArrayList<DrawerItem> items=new ArrayList<DrawerItem>();
	Drawer() {
		// The regatta branch lists all thirteen codes. The other branch lists seven, leaving out
		// instruments, angles, start, wind and the two start-line marks.
		if(Utils.isRegatta()) {
			items.add(new DrawerItem(DRAWER_MENU));
			items.add(new DrawerItem(DRAWER_INSTRUMENTS));
			items.add(new DrawerItem(DRAWER_NAVIG));
			items.add(new DrawerItem(DRAWER_ANGLES));
			items.add(new DrawerItem(DRAWER_START));
			items.add(new DrawerItem(DRAWER_MAP));
			items.add(new DrawerItem(DRAWER_WIND));
			items.add(new DrawerItem(DRAWER_TRIPS));
			items.add(new DrawerItem(DRAWER_WAYPOINTS));
			items.add(new DrawerItem(DRAWER_MARK_WAYPOINT));
			items.add(new DrawerItem(DRAWER_MARK_START_LEFT));
			items.add(new DrawerItem(DRAWER_MARK_START_RIGHT));
			items.add(new DrawerItem(DRAWER_BEARING));
		} else {
			items.add(new DrawerItem(DRAWER_MENU));
			items.add(new DrawerItem(DRAWER_NAVIG));
			items.add(new DrawerItem(DRAWER_MAP));
			items.add(new DrawerItem(DRAWER_TRIPS));
			items.add(new DrawerItem(DRAWER_WAYPOINTS));
			items.add(new DrawerItem(DRAWER_MARK_WAYPOINT));
			items.add(new DrawerItem(DRAWER_BEARING));
		}
	}
	
	
	
	/**
	 * Each call returns a new adapter with its own exclude array, while the item list stays shared
	 * across adapters.
	 */
	public DrawerAdapter getAdapter(Context context, int[] excludes) {
		return new DrawerAdapter(context, excludes);
	}
	
	public class DrawerAdapter extends BaseAdapter {
		Context context;
		/**
		 * A null array means nothing is hidden.
		 */
		int[] excludes; 
		
		/**
		 * Appends to the current exclusions: [2] plus [8, 9] becomes [2, 8, 9]. With no prior
		 * exclusions, the passed array itself is adopted.
		 */
		public void excludeAlso(int[] otherToExclude) {
			if(excludes==null)
				excludes=otherToExclude;
			else {
				int []e = new int[excludes.length+otherToExclude.length];
				System.arraycopy(excludes,0,e,0,excludes.length);
				System.arraycopy(otherToExclude,0,e,excludes.length, otherToExclude.length);
				excludes=e;
			}
		}
		
		DrawerAdapter(Context context, int[] excludes) {
			this.context=context;
			this.excludes=excludes;
		}
	
		@Override
		public int getCount() {
			// Subtracts the exclude array's length from the list size, so the count matches the
			// visible rows only when each excluded code appears once in items and once in
			// excludes.
			return excludes==null?items.size():items.size()-excludes.length;
		}

		@Override
		public Object getItem(int arg0) {
			// Rows are identified through getFunction rather than getItem or getItemId.
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}
		
		/**
		 * Counts only non-excluded items until the counter reaches position. For example, in the
		 * non-regatta list with excludes {3}: MENU is position 0, NAVIG is skipped, and position 1
		 * returns MAP (6). A position past the end returns -1.
		 */
		public int getFunction(int position) {
			int i=0;
			for(DrawerItem item:items) {
				if(isExcluded(excludes, item.function))
					 continue;
				if(i==position)
					return item.function;
				i++;
			}
			return -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when the list supplies one. Otherwise it inflates drawerlistrow
			// without a parent; either way the text and image views are then set for this
			// position.
			LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout row;
			if (convertView == null) {
				row = (LinearLayout)mInflater.inflate(R.layout.drawerlistrow, null);
			} 
			else
				row = (LinearLayout)convertView;
			TextView textField = (TextView) row.findViewById(R.id.drawer_text);
			ImageView imgField = (ImageView) row.findViewById(R.id.drawer_img);
			// Picks the label string, icon drawable and background colour from the code at this
			// visible position.
			switch(getFunction(position)) {
			case	Drawer.DRAWER_MENU:
				textField.setText(context.getResources().getString(R.string.menu));
				imgField.setImageDrawable(context.getResources().getDrawable(R.drawable.menu));
				// Colours are opaque ARGB values, with the leading FF as full alpha.
				imgField.setBackgroundColor(0xFF607D8B);
				break;
			
			case	Drawer.DRAWER_MARK_START_LEFT:	
				textField.setText(context.getResources().getString(R.string.startline_left));
				imgField.setImageDrawable(context.getResources().getDrawable(R.drawable.start));
				imgField.setBackgroundColor(0xFFF44336);
				break;
			
			case	Drawer.DRAWER_MARK_START_RIGHT:	
				textField.setText(context.getResources().getString(R.string.startline_right));
				imgField.setImageDrawable(context.getResources().getDrawable(R.drawable.start));
				imgField.setBackgroundColor(0xFF009688);
				break;
			
			case	Drawer.DRAWER_INSTRUMENTS:	
				textField.setText(context.getResources().getString(R.string.Instruments));
				imgField.setImageDrawable(context.getResources().getDrawable(R.drawable.instrument));
				imgField.setBackgroundColor(0xFFFF5722);
				break;
				
			case	Drawer.DRAWER_NAVIG:	
				textField.setText(context.getResources().getString(R.string.navig_type_best_route));
				imgField.setImageDrawable(context.getResources().getDrawable(R.drawable.route));
				imgField.setBackgroundColor(0xFF3F51B5);
				break;
			
			case	Drawer.DRAWER_ANGLES:	
				textField.setText(context.getResources().getString(R.string.navig_type_directions));
				imgField.setImageDrawable(context.getResources().getDrawable(R.drawable.angles));
				imgField.setBackgroundColor(0xFF2196F3);
				break;
				
			case	Drawer.DRAWER_MARK_WAYPOINT:	
				textField.setText(context.getResources().getString(R.string.mark_current_position));
				imgField.setImageDrawable(context.getResources().getDrawable(R.drawable.set_waypoint));
				imgField.setBackgroundColor(0xFF607D8B);
				break;
				
				
			case	Drawer.DRAWER_START:	
				textField.setText(context.getResources().getString(R.string.start));
				imgField.setImageDrawable(context.getResources().getDrawable(R.drawable.start));
				imgField.setBackgroundColor(0xFFCDDC39);
				break;
				
			case	Drawer.DRAWER_MAP:	
				textField.setText(context.getResources().getString(R.string.map));
				imgField.setImageDrawable(context.getResources().getDrawable(R.drawable.map));
				imgField.setBackgroundColor(0xFF009688);
				break;
				
			case	Drawer.DRAWER_WIND:	
				textField.setText(context.getResources().getString(R.string.wind_direction));
				imgField.setImageDrawable(context.getResources().getDrawable(R.drawable.wind));
				imgField.setBackgroundColor(0xFFFFEB3B);
				break;
				
			case	Drawer.DRAWER_WAYPOINTS:	
				textField.setText(context.getResources().getString(R.string.waypoints));
				imgField.setImageDrawable(context.getResources().getDrawable(R.drawable.waypoint));
				imgField.setBackgroundColor(0xFF9C27B0);
				break;
			
			case	Drawer.DRAWER_BEARING:	
				textField.setText(context.getResources().getString(R.string.new_bearing));
				imgField.setImageDrawable(context.getResources().getDrawable(R.drawable.bearing));
				imgField.setBackgroundColor(0xFFFF5722);
				break;
				
			case	Drawer.DRAWER_TRIPS:	
				textField.setText(context.getResources().getString(R.string.trips));
				imgField.setImageDrawable(context.getResources().getDrawable(R.drawable.trip));
				imgField.setBackgroundColor(0xFF2196F3);
				break;
				
			}
			return row;
		}

	}

	/**
	 * Linear scan of the exclude array; a null array excludes nothing.
	 */
	boolean isExcluded(int[] excludes, int function) {
		if(excludes==null)
			return false;
		for(int i:excludes)
			if(i==function)
				return true;
		return false;
	}
}
