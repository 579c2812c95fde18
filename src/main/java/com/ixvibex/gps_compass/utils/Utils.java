/*
 * Holds app-wide helpers for converting between dp and pixels and for the product variant.
 * initConfig sets appl_type from the package name, and isCompass, isRegatta and getTitleId read
 * it. Until initConfig has run, they reflect the default.
 */
package com.ixvibex.gps_compass.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.ixvibex.gps_compass_basic.R;

public class Utils {
	
	/**
	 * Defaults to the regatta pro variant, and a package name with no match in initConfig leaves
	 * it unchanged.
	 */
	public static int appl_type = Utils.NAV_REGATTA_PRO; // compass or regatta
	
	// application types
	public final static int NAV_REGATTA_BASE = 0;
	public final static int NAV_REGATTA_PRO = 1;
	public final static int NAV_COMPASS_BASE = 2;
	public final static int NAV_COMPASS = 3;
	
	public static boolean alfaTest = false;
	
	public static int dp2px(int dp, Context context) {
		int px;
		Resources r = context.getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		// densityDpi divided by 160 is the scale factor, so at 240 dpi, 10 dp gives 15 px; the
		// cast truncates any fraction.
		px = (int) (dp * (metrics.densityDpi / 160f));
		return px;
	}
	
	public static int px2dp(float px, Context context) {
		int dp;
		Resources r = context.getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		// This is the inverse of dp2px, also truncating: at 240 dpi, 15 px gives 10 dp.
		dp = (int) (px / (metrics.densityDpi / 160f));
		return dp;
	}
	
	public static void initConfig(Context context) {
		
		String PackageName = context.getApplicationContext().getPackageName();
		if(PackageName.equals("com.ixvibex.gps_compass_basic"))
			appl_type = NAV_COMPASS_BASE;
		else if(PackageName.equals("com.ixvibex.gps_compass_pro"))
			appl_type = NAV_COMPASS;
		else if(PackageName.equals("com.ixvibex.regatta_basic"))
			appl_type = NAV_REGATTA_BASE;
		else if(PackageName.equals("com.ixvibex.regatta_pro"))
			appl_type = NAV_REGATTA_PRO;
		
    }
	
	
	public static boolean isCompass() {
		if(appl_type == NAV_COMPASS_BASE || appl_type == NAV_COMPASS)
			return true;
		return false;
	}
	/**
	 * Any value other than the two compass types counts as regatta, including the default.
	 */
	public static boolean isRegatta() { return !isCompass(); }
	public static int getTitleId() { return isCompass()? R.string.app_name_bearing_compass :
															R.string.app_name_regatta; }
	
}
