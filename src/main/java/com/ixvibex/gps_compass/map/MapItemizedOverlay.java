/*
 * Shows waypoint markers on a Google map and, when one is tapped, offers a menu of actions on that
 * waypoint. The actions read and write the waypoint and config tables through the database of the
 * NavigActivity singleton. Items enter through addOverlay, and each change is followed by populate
 * so the base class sees the new count. onTap finds the first marker within 30 dp of the tap and
 * hands its index to tapped. tapped keeps that item and its waypoint id in fields that the menu's
 * click handlers read later. mActivity must be set before any tap, because every dialog and toast
 * is built from it.
 */
package com.ixvibex.gps_compass.map;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixvibex.gps_compass.db.DBConstants;
import com.ixvibex.gps_compass.calc.Calc;
import com.ixvibex.gps_compass.navig.NavigActivity;
import com.ixvibex.gps_compass.trip.Trips;
import com.ixvibex.gps_compass.utils.PositionSender;
import com.ixvibex.gps_compass.utils.Utils;
import com.ixvibex.gps_compass.waypoints.Waypoint;
import com.ixvibex.gps_compass.waypoints.WaypointDlg;
import com.ixvibex.gps_compass_basic.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.util.ArrayList;

public class MapItemizedOverlay extends ItemizedOverlay {
	
    /**
     * Backing store that createItem and size read; any change to it must be followed by populate,
     * or the base class keeps a stale item count.
     */
    private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

    public MapItemizedOverlay(Drawable defaultMarker) {
      // boundCenter puts the middle of the marker on the item's point, which matches MapWaypoint
      // drawing its circles around the origin.
      super(boundCenter(defaultMarker));
      populate();
    }

    public void addOverlay(OverlayItem overlay) {
        mOverlays.add(overlay);
        populate();
    }
    
    public void clear() {
    	mOverlays.clear();
        populate();    	
        // Resetting the focus to -1 keeps the base class from holding an index into the list that
        // was just emptied.
        setLastFocusedIndex(-1);    	
    }

    @Override
    protected OverlayItem createItem(int i) {
      return mOverlays.get(i);
    }

    @Override
    public int size() {
      return mOverlays.size();
    }
    
    /**
     * Host activity that supplies strings, dialogs and redraws; it must be assigned by the owner
     * before tapped or newWPFromHere runs.
     */
    Map_Activity mActivity;
    
    /**
     * Projects the tap and each marker to screen pixels and compares the distance on each axis
     * separately, so the hit area is a square rather than a circle. A tap 20 dp right of and 10 dp
     * below a marker hits it, while one 30 dp off on either axis misses. Only the first hit in
     * list order is acted on, and true is returned only when a marker was hit.
     */
    public boolean onTap(GeoPoint gp, MapView m) {    	
		Projection projection = m.getProjection();
		
		Point po = new Point();
		projection.toPixels(gp, po);
		
		boolean tapped = false;
		int index = 0;
    	
		for (OverlayItem item : mOverlays) {
			GeoPoint mgp = item.getPoint();
			
			Point mpo = new Point();
			projection.toPixels(mgp, mpo);

			int dx = Math.abs(mpo.x - po.x);
			int dy = Math.abs(mpo.y - po.y);
			
			// Converting to dp makes the 30 threshold the same physical size on every screen
			// density.
			dx = Utils.px2dp(dx, NavigActivity.getInstance());
			dy = Utils.px2dp(dy, NavigActivity.getInstance());
			
			if(dx < 30 && dy < 30) {
				tapped(index);
				tapped = true;
				break;
			}
			index++;
		}
		
		return tapped;
    }
    
    /**
     * Last tapped item and its database id, kept in fields so that the listeners created inside
     * tapped can reach them when the user picks an entry.
     */
    OverlayItem item;
    int wpId;
    void tapped(int idx) {    	
    	// Position in the list is the id tested in onClick below. The gps list has the same first
    	// six entries, so ids 0–5 mean the same action in both. Ids 6 and 7 occur only in the
    	// regatta application types.
    	CharSequence [] item_list_regatta =
    		{
	    	mActivity.getString(R.string.navigate_to), 
	    	mActivity.getString(R.string.show_and_edit), 
	    	mActivity.getString(R.string.rename), 
	    	mActivity.getString(R.string.delete), 
	    	mActivity.getString(R.string.share), 
	    	mActivity.getString(R.string.new_waypoint_from_here),
			mActivity.getString(R.string.startline_left),  // case 6
			mActivity.getString(R.string.startline_right),  // case 7
	    	};
    	
    	CharSequence [] item_list_gps =
    		{
	    	mActivity.getString(R.string.navigate_to), 
	    	mActivity.getString(R.string.show_and_edit), 
	    	mActivity.getString(R.string.rename), 
	    	mActivity.getString(R.string.delete), 
	    	mActivity.getString(R.string.share), 
	    	mActivity.getString(R.string.new_waypoint_from_here),
	    	};    	
    	
    	// Only the two regatta application types get the extra start-line entries 6 and 7.
    	final CharSequence [] items;
    	if((Utils.appl_type==Utils.NAV_REGATTA_BASE) || (Utils.appl_type==Utils.NAV_REGATTA_PRO))
    		items = item_list_regatta;
    	else
    		items = item_list_gps;

		item = mOverlays.get(idx);

		AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);		
		dialog.setTitle(item.getSnippet());

		// The item title carries the waypoint's database id as decimal text and the snippet
		// carries its name; a title that is not a number makes parseInt throw.
		wpId = Integer.parseInt(item.getTitle());
		
		dialog.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				// Navigate: the E6 coordinates are divided by 1e6, so 47123456 becomes 47.123456
				// degrees. The id is stored as the current waypoint, and since the update has no
				// where clause it applies to every config row. Then the map activity is closed.
				if (id == 0) {
					GeoPoint gp = item.getPoint();
									
					NavigActivity.getInstance().setWayPoint(
							gp.getLatitudeE6()/1E6f,
							gp.getLongitudeE6()/1E6f,
							true);
					
				    ContentValues config_values = new ContentValues();
				    config_values.clear();
				    config_values.put("config_current_waypoint", wpId);
				    NavigActivity.getInstance().dataBase.update("config", config_values, null, null);
					mActivity.finish();
				} 

				else if (id == 1) {
					wpId = Integer.parseInt(item.getTitle());
					
					// take data from DB and start wp dialog
					Cursor cursor = NavigActivity.getInstance().dataBase.query(
							"waypoint",
							new String[] {
									"waypoint_name",
									"waypoint_start_line"}, 
									"_id" + "=" + wpId, null, null, null, null);
					
					// The waypoint row is expected to exist; on an empty cursor moveToFirst
					// returns false and the reads below would fail.
					cursor.moveToFirst();
					WaypointDlg dlg = new WaypointDlg( NavigActivity.getInstance(), mActivity,
							 item.getPoint().getLatitudeE6()/1E6f, item.getPoint().getLongitudeE6()/1E6f,
							 cursor.getString(0),
							 wpId,
							 cursor.getInt(1)
							);
					cursor.close();
					dlg.dlg();
					
				}

				else if (id == 2) {
					// Rename: an edit box prefilled with the current name, written back only on
					// OK.
					AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
					
					final EditText input = new EditText(mActivity);
					input.setWidth(200);
					input.setText(item.getSnippet());
					alert.setView(input);

					alert.setPositiveButton(mActivity.getText(R.string.ok),
							new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
									int whichButton) {
								// Rename waypoint
								String name = input.getText().toString().trim();										
														
								ContentValues wp_values = new ContentValues();
								wp_values.put("waypoint_name", name);
								NavigActivity.getInstance().dataBase.update("waypoint", wp_values,
										"_id" + " = " + wpId, null);
								mActivity.redrawMapOverlays();
							}
						});

					alert.setNegativeButton(mActivity.getText(R.string.cancel),
									new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {								
							}
						});

					alert.show();

				}
				
				else if (id == 3) {
						
					AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
	
					alertDialog.setTitle(item.getSnippet());
					alertDialog.setMessage(mActivity.getString(R.string.confirm_delete_waypoint)); //question
	
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	// Before deleting, the code checks whether this waypoint is the
			            	// current navigation target; if so, both the stored config value and
			            	// the target in NavigActivity are cleared to -1 so navigation does not
			            	// point at a deleted row.
			            	Cursor cursor = NavigActivity.getInstance().dataBase.query(
									"config",
									new String[] {"config_current_waypoint"}, 
									null, null, null, null, null);
							
							cursor.moveToFirst();
							int current_wpId = cursor.getInt(cursor.getColumnIndex("config_current_waypoint"));
							cursor.close();
			            	
							if(wpId == current_wpId) {
								ContentValues config_values = new ContentValues();
								config_values.put("config_current_waypoint", -1);
								NavigActivity.getInstance().dataBase.update("config",
										config_values, null, null);
								NavigActivity.getInstance().setWayPoint(-1, -1, false);
							}
			            	
			            	NavigActivity.getInstance().dataBase.delete("waypoint", "_id" + "=" + wpId, null);
					    	Trips.getInstance().loadFromDB(); // reload trips if waypoint is part of one of them 
			            	mActivity.redrawMapOverlays();
			            }
			         });
	
					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.annull), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            }
			         });
	 				
					alertDialog.show();
	 					
				}
				
				else if (id == 4) {
					
					// Share: the waypoint coordinates in degrees are passed to PositionSender.
					GeoPoint gp = item.getPoint();
					
					PositionSender sender = new PositionSender(NavigActivity.getInstance(),
							gp.getLatitudeE6()/1E6f,
							gp.getLongitudeE6()/1E6f);
				    sender.send();
					
				}
				
				else if(id == 5) {
					// Opens the offset dialog with the tapped waypoint as the start point.
					newWPFromHere(item.getPoint().getLatitudeE6()/1E6f,
							item.getPoint().getLongitudeE6()/1E6f);
				}
				
				else if (id == 6 || id == 7) {
					// Menu entry 6 maps to start-line type 1, the left end, and entry 7 maps to
					// type 2, the right end.
					final int type;					
					if(id==6)
						type=1;
					else
						type=2;

					int count = NavigActivity.getInstance().countStartLineWP(type);
					
					// When this end is already marked, the user must confirm; OK clears the old
					// marking before assigning this waypoint.
					if(count>=1) {
						// there is already one start-line WP
						// Ask if you want to override
						AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
						if(type==1)
						alertDialog.setTitle(mActivity.getString(R.string.startline_left) + " " + mActivity.getString(R.string.start_line_already_defined));
						else
							alertDialog.setTitle(mActivity.getString(R.string.startline_right) + " " + mActivity.getString(R.string.start_line_already_defined));
						alertDialog.setMessage(mActivity.getString(R.string.confirm_redefine_start_line)); //question

						alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
								mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
				        		NavigActivity.getInstance().resetStartLineWP(type);
								NavigActivity.getInstance().setStartLineWP(wpId,type);
		    					// Counts start-line waypoints of both ends. Fewer than two means
		    					// the user is prompted for the other end; two or more means
		    					// setStartLine builds the line.
		    					int count2 = NavigActivity.getInstance().countStartLineWP(DBConstants.WAYPOINT_START_LINE_ANY);
						    	if(count2<2) {
						    		Toast toast = Toast.makeText(mActivity,
						    				mActivity.getString(R.string.second_waypoint_for_start_line), Toast.LENGTH_LONG);
						    		mActivity.redrawMapOverlays();
						    		toast.show();
						    	}
						    	else {
						    		NavigActivity.getInstance().setStartLine();
						    		Toast toast = Toast.makeText(mActivity,
						    				mActivity.getString(R.string.start_line_defined), Toast.LENGTH_LONG);
						    		mActivity.redrawMapOverlays();
						    		toast.show();
						    	}
							}
						});
						alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
								mActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						alertDialog.show();
					}
					else {
						//first start line. skip the prompt.
						NavigActivity.getInstance().setStartLineWP(wpId,type);
						
		    			// Same two-ends check as in the confirmed branch above.
		    			int count2 = NavigActivity.getInstance().countStartLineWP(DBConstants.WAYPOINT_START_LINE_ANY);
				    	if(count2<2) {
				    		Toast toast = Toast.makeText(mActivity,
				    				mActivity.getString(R.string.second_waypoint_for_start_line), Toast.LENGTH_LONG);
				    		mActivity.redrawMapOverlays();
				    		toast.show();
				    	}
				    	else {				    		
				    		NavigActivity.getInstance().setStartLine();
				    		Toast toast = Toast.makeText(mActivity,
				    				mActivity.getString(R.string.start_line_defined), Toast.LENGTH_LONG);
				    		mActivity.redrawMapOverlays();
				    		toast.show();
				    	}
					}
				}	
				
			}
				
			
		});

		// The menu is only shown here; every action runs later from the click handler.
		AlertDialog menu = dialog.create();
		menu.show();
    }
    
    /**
     * Asks for a direction and distance and creates a new waypoint at that offset from the given
     * point, computed by Calc.findByDistanceAndDirection. The units are whatever Calc expects.
     */
    void newWPFromHere(final double latitude, final double longitude) {
	    LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View layout = inflater.inflate( R.layout.new_wp_sl, null );
	
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setView( layout );
		
		final AlertDialog alertDialog = builder.create();
		
		mActivity.getString(R.string.new_waypoint);
		
		
		Button okBtn = (Button) layout.findViewById(R.id.new_wp_sl_ok);
		Button gpsBtn = (Button) layout.findViewById(R.id.new_wp_sl_gps);				
		final EditText distanceET = (EditText) layout.findViewById(R.id.new_wp_sl_distance);
		final EditText directionET = (EditText) layout.findViewById(R.id.new_wp_sl_direction);
		
		// The GPS option is hidden because the start point is always the tapped waypoint.
		gpsBtn.setVisibility(View.GONE);		
		

		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Location start = new Location("");
				start.setLatitude(latitude);
				start.setLongitude(longitude);
				
				double angle=0, distance=0;
				try {
					angle = Double.parseDouble(directionET.getText().toString());
					distance = Double.parseDouble(distanceET.getText().toString());
				} catch (NumberFormatException e) {
					Toast.makeText(mActivity, mActivity.getResources().getString(R.string.invalid_entry), Toast.LENGTH_LONG).show();
					return;
				}
				Location calculated = Calc.findByDistanceAndDirection(start, angle, distance);
				
				// The result is narrowed to float before being stored as a new waypoint.
				Waypoint.newWaypoint((float)calculated.getLatitude(), (float)calculated.getLongitude());
				alertDialog.cancel();
				mActivity.redrawMapOverlays();
			}
		});
		
		alertDialog.show();
	}
}
