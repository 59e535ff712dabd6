/*
 * Shows a paged walkthrough of new features. A ViewPager builds one page per feature from layout
 * ids supplied by ApplicationBase, while the title and description views outside the pager, the
 * page indicator and the two next buttons follow the selected page. The finishing button marks the
 * features as seen and asks a hosting EulaActivityBase to move on. The pager position is saved
 * under KEY_PAGE and read back in onCreate so that onCreateView can restore it. The window is
 * fullscreen from onActivityCreated until onDestroy.
 */
package com.talnemex.baselib.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnemex.app.EulaActivityBase;
import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.utils.Util;
import com.talnemex.widgets.PageIndicator;

@SuppressLint("NewApi")
public class NewFeaturesFragment extends Fragment
{
	private TextView mFeatureTitle;
	private TextView mFeatureDescription;
	
	private Button mSkipButton;
	private PageIndicator mPageIndicator;
	private ViewPager mPager;
	
	/**
	 * Computed once when the fragment object is constructed, so ApplicationBase must already have
	 * an instance; 0 skips all pager setup and 1 shows the finishing button at once.
	 */
	private int mTotalNewFeatures = ApplicationBase.getInstance().calculateTotalNumberOfNewFeatures();
	private Button mNextButton;
	private Button mNextLastButton;
	
	/**
	 * Only set from saved state in onCreate and not updated while paging, so it holds just the
	 * page to restore.
	 */
	private int mCurrentPage;
	private static final String KEY_PAGE="page";

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the live pager item rather than mCurrentPage, which does not follow swipes.
        outState.putInt(KEY_PAGE,mPager.getCurrentItem());
        super.onSaveInstanceState(outState);
    }

    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        if(savedInstanceState!=null)
        {
            mCurrentPage=savedInstanceState.getInt(KEY_PAGE,0);
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.activity_new_features, container, false);
		
		mNextButton = (Button)view.findViewById(R.id.next_button);
		mNextLastButton = (Button)view.findViewById(R.id.next_button_last);
		
		View.OnClickListener listener  = new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// mPager is read at click time, after onCreateView has assigned it further down.
				int position = mPager.getCurrentItem();
				// Advances with animation on any page but the last; on the last page it swaps in
				// the finishing button instead.
				if(position != mTotalNewFeatures - 1)
					mPager.setCurrentItem(position+1, true);
				else
				{
					mNextButton.setVisibility(View.INVISIBLE);
					mNextLastButton.setVisibility(View.VISIBLE);
				}					
			}
		};
		mNextButton.setOnClickListener(listener);
		mNextLastButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				ApplicationBase.getInstance().setNewFeaturesSeen();
				
				 Activity activity = NewFeaturesFragment.this.getActivity();
                 // Any other host only gets the seen flag recorded and is not advanced.
                 if(activity!=null && activity instanceof EulaActivityBase)
                 {
                     ((EulaActivityBase)activity).moveToNextMode();
                 }
			}
		});
		mSkipButton = (Button)view.findViewById(R.id.skip_button);
		
		ViewGroup pagerLayout = (ViewGroup)view.findViewById(R.id.pager_layout);
		// The gradient is a fallback only when the layout has no background, running from the
		// accent color down to that color darkened twice.
		if(pagerLayout.getBackground() == null)
		{
			int topColor = getResources().getColor(R.color.default_accent_color);
			GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {topColor, Util.darker(Util.darker(topColor))});
			pagerLayout.setBackgroundDrawable(background);
		}
		
		// With a single feature there is no next page, so the finishing button is shown from the
		// start.
		if(mTotalNewFeatures == 1)
		{
			mNextButton.setVisibility(View.INVISIBLE);
			mNextLastButton.setVisibility(View.VISIBLE);
		}
		
		mPager = (ViewPager)view.findViewById(R.id.pager);
		
		mFeatureTitle = (TextView)view.findViewById(R.id.feature_title);
		mFeatureDescription = (TextView)view.findViewById(R.id.feature_description);
		
		// With zero features the pager gets no adapter and the indicator and texts stay unset.
		if(mPager!=null && mTotalNewFeatures != 0)
		{
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mPager.getLayoutParams();
			// In landscape the BELOW rule is cleared with anchor 0, so the pager is no longer
			// placed under the branding layout.
			if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
				params.addRule(RelativeLayout.BELOW, 0);
			else
				params.addRule(RelativeLayout.BELOW, R.id.branding_layout);
			mPager.setLayoutParams(params);
			
			mPageIndicator = (PageIndicator)view.findViewById(R.id.page_indicator);
			mPageIndicator.setPages(mTotalNewFeatures);
			
			// Fills the texts for the first feature; a restored nonzero page later goes through
			// the listener registered below, which updates texts and buttons.
			updateTextForFeature(1);
			mPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) 
			{
				@Override
				public int getCount() 
				{
					return mTotalNewFeatures;
				}
				
				@Override
				public Fragment getItem(int pos) 
				{
					// ApplicationBase ordering getters are 1-based, so pager position 0 asks for
					// feature 1's layout.
					return NewFeaturesPageFragment.newInstance(ApplicationBase.getInstance().getNewFeaturesOrderedFragmentLayoutId(pos+1));
				}
			});
			
			mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() 
			{
				@Override
				public void onPageSelected(int position) 
				{
					updateTextForFeature(position+1);
					
					mPageIndicator.setActivePage(position, false);
					
					// For example, with 3 features positions 0 and 1 show the plain next button
					// and position 2 shows the finishing one.
					if(position == mTotalNewFeatures - 1)
					{
						mNextButton.setVisibility(View.INVISIBLE);
						mNextLastButton.setVisibility(View.VISIBLE);
					}
					else
					{
						mNextButton.setVisibility(View.VISIBLE);
						mNextLastButton.setVisibility(View.INVISIBLE);
					}
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
				{}
				
				@Override
				public void onPageScrollStateChanged(int state) 
				{}
			});
			
			mPager.setCurrentItem(mCurrentPage, false);
		}
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		// Undoes the fullscreen flag added in onActivityCreated.
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Takes a 1-based feature number. An id of 0 means no resource, and the text is set empty so
	 * the previous page's text does not linger.
	 */
	private void updateTextForFeature(int position)
	{
		int titleId = ApplicationBase.getInstance().getNewFeaturesOrderedTitleId(position);
		if(titleId != 0)
			mFeatureTitle.setText(titleId);
		else
			mFeatureTitle.setText("");
		
		int descriptionTitleId = ApplicationBase.getInstance().getNewFeaturesOrderedDescriptionId(position);
		if(descriptionTitleId != 0)
			mFeatureDescription.setText(descriptionTitleId);
		else
			mFeatureDescription.setText("");
	}
}
