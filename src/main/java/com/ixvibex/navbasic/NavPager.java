/*
 * Shows five navigation-data pages in a swipeable pager and passes instrument readings to
 * whichever page is visible. The constructor builds the adapter from the hosting activity's
 * support fragment manager and creates the Events relay, which callers reach through the public
 * events field. On each reading, Events uses getCurrentPage to find the visible fragment by the
 * tag the adapter gave it, and drops the value when that fragment or its events is missing.
 */
package com.ixvibex.navbasic;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.ixvibex.nav.fragments.NavFragment;
import com.ixvibex.nav.fragments.SpeedDataFrag;
import com.ixvibex.nav.fragments.TargetFrag;
import com.ixvibex.nav.fragments.VMCFrag;
import com.ixvibex.nav.fragments.Wind2Frag;
import com.ixvibex.nav.fragments.WindDataFrag;
import com.ixvibex.navlib.R;
import com.ixvibex.navparser.NexusFireEvent;

public class NavPager extends ViewPager
{
    NavPagerAdapter adapter;    
    public Events events;
    Context context;
    FragmentManager fm;
	
		
	/**
	 * Forwards each reading only to the page shown now, once it is added and has its events.
	 */
	class Events extends NexusFireEvent
	{
								
		@Override
		public void waterSpeed(double val) {
            NavFragment page = getCurrentPage();
            if (page != null && page.events != null)
                page.events.waterSpeed(val);
		}
	
		@Override
		public void trueWindSpeed(double val) {
            NavFragment page = getCurrentPage();
            if (page != null && page.events != null)
                page.events.trueWindSpeed(val);
		}
	
		@Override
		public void trueWindDirection(double val) {
            NavFragment page = getCurrentPage();
            if (page != null && page.events != null)
                page.events.trueWindDirection(val);
		}
	
		@Override
		public void apparentWindSpeed(double val) {
            NavFragment page = getCurrentPage();
            if (page != null && page.events != null)
                page.events.apparentWindSpeed(val);
		}
	
		@Override
		public void apparentWindDirection(double val) {
            NavFragment page = getCurrentPage();
            if (page != null && page.events != null)
                page.events.apparentWindDirection(val);
		}
			
	}
	
	
	public NavPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
		// The context must be a FragmentActivity; any other context throws ClassCastException
		// here.
		fm = ((FragmentActivity) context).getSupportFragmentManager();
		adapter=new NavPagerAdapter(fm);
		setAdapter(adapter);
		
		events = new Events();
	}
	
    NavFragment getCurrentPage()
    {
    	//TODO TEMPORARY! trova un modo migliore per prendere l'attuale pagina visualizzata
    	NavFragment page = (NavFragment) fm.findFragmentByTag("android:switcher:"+R.id.navPager+":"+getCurrentItem());
    	return page;
    }
	
    public class NavPagerAdapter extends FragmentPagerAdapter
    {
    	public NavPagerAdapter(FragmentManager fm) {
    		super(fm);
    	}
    	
    	@Override
    	public Fragment getItem(int index) {
    		NavFragment frag;
        	switch(index)
        	{
        	// These positions set the swipe order of the pages.
        	case 0: frag = new WindDataFrag(); break;
        	case 1: frag = new Wind2Frag(); break;
        	case 2: frag = new SpeedDataFrag(); break;
        	case 3: frag = new TargetFrag(); break;
        	case 4: frag = new VMCFrag(); break;
        	// Only positions outside 0 to 4 reach here, and they get a wind data page.
        	default: frag = new WindDataFrag(); break;
        	}
        	return frag;
    	}
    	
    	@Override
    	public int getCount() {
    		// Must match the cases above, or the extra positions fall to the default page.
    		return 5;
    	}
    }	
}
