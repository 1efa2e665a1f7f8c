/*
 * Keeps the action bar title in step with the navigation drawer. After the base toggle handles
 * each open or close event, the title is set to the string for that state. The two resource ids
 * passed in serve both as the toggle's accessibility labels and as these titles.
 */
package de.norlerex.dev.wfc.gui.listeners.other;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

public class LeftActionBarDrawerToggle extends ActionBarDrawerToggle {

	/**
	 * Used only to turn the stored resource ids into strings on each drawer event.
	 */
	private final Context context;
	private final ActionBar actionBar;
	private final int labelOpenResId;
	private final int labelClosedResId;


	public LeftActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, ActionBar actionBar, int labelOpenResId, int labelClosedResId){
		super(activity, drawerLayout, labelOpenResId, labelClosedResId);
		this.context = activity;
		this.actionBar = actionBar;
		this.labelOpenResId = labelOpenResId;
		this.labelClosedResId = labelClosedResId;
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		super.onDrawerClosed(drawerView);
		actionBar.setTitle(context.getString(labelClosedResId));
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		super.onDrawerOpened(drawerView);
		actionBar.setTitle(context.getString(labelOpenResId));
	}
}
