/*
 * Abstract base for the navigation fragments, adding a public NexusFireEvent field.
 */
package com.ixvibex.nav.fragments;

import android.support.v4.app.Fragment;

import com.ixvibex.navparser.NexusFireEvent;

public abstract class NavFragment extends Fragment {
	public NexusFireEvent events;

}
