/*
 * Shows the details of one cast from intent extras and writes calendar events when that fragment
 * asks. A headless CalendarEvents fragment is added under a tag. The CastDetail fragment is added
 * only when a CastDescription extra is present. When the detail fragment reports a result through
 * ResultListener, addToCalendar looks the calendar fragment up by tag and passes the extras to it.
 */
package com.talnemex.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.talnemex.R;
import com.talnemex.baselib.app.BaseSupportActivity;
import com.talnemex.tv.fragments.behave.CalendarEvents;
import com.talnemex.tv.fragments.pages.CastDetail;
import com.talnemex.tv.market.items.CastDescription;
import com.talnemex.tv.market.items.interfaces.ItemUi;

public class CastDescriptionActivity extends BaseSupportActivity implements CastDetail.ResultListener {

	private static final String FR_TAG_CAST_DESCRIPTION = "fragmentCastDescription";
	private static final String FR_TAG_CALENDAR_EVENTS = "fragmentCalendarEvents";
	/**
	 * Required. Cast description should be sent with this extra param. Bundle should contains parcelable value
	 */
	public static final String EXTRA_CAST_DESCRIPTION = "extraCastDescription";
	/**
	 * Optional. Current channel item.
	 */
	public static final String EXTRA_CURRENT_CHANNEL = "extraCurrentChannel";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cast_description);
		setTitle(R.string.cast_description);
		final ActionBar actionBar = getSupportActionBar();
		// Turns on the home button that onOptionsItemSelected handles by closing the activity.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home closes this activity, so control goes back to whatever started it.
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	protected void addNoUiFragments(FragmentManager frManager) {
		final FragmentTransaction frTr = frManager.beginTransaction();
		// Added without a container; addToCalendar finds this fragment again by the same tag.
		frTr.add(new CalendarEvents(), FR_TAG_CALENDAR_EVENTS);
		frTr.commit();
	}
	
	@Override
	protected void addUiFragments(FragmentManager frManager) {
		final Bundle extras = getIntent().getExtras();
		// With no extras or no cast description, no detail fragment is added and the container
		// stays empty.
		if (extras != null) {
			final CastDescription castDescription = (CastDescription) extras.getParcelable(EXTRA_CAST_DESCRIPTION);
			if (castDescription != null) {
				// Optional; the fragment may receive null here.
				final ItemUi currentChannel = (ItemUi) extras.getParcelable(EXTRA_CURRENT_CHANNEL);
				final CastDetail castDetailFragment = CastDetail.newInstance(castDescription, currentChannel);
				final FragmentTransaction frTr = frManager.beginTransaction();
				frTr.add(R.id.cast_description_container, castDetailFragment, FR_TAG_CAST_DESCRIPTION);
				frTr.commit();
			}
		}
	}
	
	@Override
	public void addToCalendar(Bundle extras) {
		final Fragment fr = mFrManager.findFragmentByTag(FR_TAG_CALENDAR_EVENTS);
		// Does nothing when the calendar fragment has not been added.
		if (fr != null) {
			final CalendarEvents ce = (CalendarEvents) fr;
			ce.writeEvent(extras);
		}
	}
}
