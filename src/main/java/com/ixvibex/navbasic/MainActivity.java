package com.ixvibex.navbasic;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import com.ixvibex.navlib.R;

/**
 * The instruments screen: the pages of NavPager beside a drawer whose list the subclass fills.
 */
public class MainActivity extends FragmentActivity {

	protected DrawerLayout mDrawerLayout;
	protected ListView mDrawerList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
	}
}
