/*
 * Builds a vertical list of VOD channels in which each row is a VodRowView showing that channel's
 * casts as a horizontal strip. The VodHelper constructor attaches a CastListAdapter to the given
 * list view and uses the activity as the play listener. AddChannel and setCasts change the
 * adapter's channel list and then call notifyDataSetChanged. That list is a static field, so every
 * adapter shares it and its contents outlive any single VodHelper. Channel ids act as keys: adding
 * an id that is already present removes the old entry and appends a new one.
 */
package com.talnemex.tv.market.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnemex.R;
import com.talnemex.tv.market.items.interfaces.ItemUi;
import com.talnemex.utils.LogTv;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VodHelper
{
	private static final String TAG	= VodHelper.class.getSimpleName();

	//+------------------------------------------------------------------
	public static class VodChannel
	{
		public String				m_Id;
		public String				m_Name;
		public ArrayList<ItemUi>	m_Casts;
		/**
		 * Horizontal scroll position in pixels. VodRowView.scrollTo updates it, and it is kept
		 * here so a recycled row shows this channel at its own position.
		 */
		public int					m_Offset;
		public Bitmap				m_Preview;
		public String				m_Url;

		public static final double LENGTH_RATIO = 0.0002;

		//+------------------------------------------------------------------
		public VodChannel(String a_Id, String a_Name, ArrayList<ItemUi> a_Casts, Bitmap a_Preview)
		{
			m_Id				= a_Id;
			m_Name				= a_Name;
			m_Casts				= a_Casts;
			// A null cast list becomes an empty one, so row drawing, scroll clamping and tap
			// lookup can call size() without a null check.
			if (m_Casts == null)
			{
				m_Casts = new ArrayList<ItemUi>();
			}

			m_Preview			= a_Preview;
			m_Offset			= 0;
		}

		//+------------------------------------------------------------------
		public VodChannel(String a_Id, String a_Name, ArrayList<ItemUi> a_Casts, String a_Url)
		{
			m_Id				= a_Id;
			m_Name				= a_Name;
			m_Casts				= a_Casts;
			if (m_Casts == null)
			{
				m_Casts			= new ArrayList<ItemUi>();
			}

			// This constructor leaves m_Preview null, and the Bitmap constructor leaves m_Url
			// null.
			m_Url				= a_Url;
			m_Offset			= 0;
		}
	}

	//+------------------------------------------------------------------
	public interface PlayVodVideoListener
	{
		/**
		 * VodRowView calls this on a confirmed tap, passing the row's channel id and the tapped
		 * cast's browse href.
		 */
		void PlayVodVideo(String a_ChannelId, String a_Href);
	}

	public static class	CastListAdapter extends ArrayAdapter<VodChannel>
	{
		private final Context	context;
		/**
		 * Static and handed to the ArrayAdapter super constructor, so every adapter instance shows
		 * and edits the same channels.
		 */
		private static final ArrayList<VodChannel> m_Channels = new ArrayList<VodChannel>();
		public int				m_Offset;
		ExecutorService			m_ExecutorService = null;
		public PlayVodVideoListener	m_PVlistener = null;

		public CastListAdapter(Context context)
		{
			super(context, R.layout.vod_row, m_Channels);
			this.context = context;
			m_ExecutorService = Executors.newSingleThreadExecutor();
		}

		//+----------------------------------------------------------------------------------------------------------------------------------
		public VodChannel FindChannel(String a_ChannelId)
		{
			// Linear search that returns the first channel whose id matches, or null. a_ChannelId
			// must not be null, because contentEquals is called with it.
			if (m_Channels != null)
			{
				for (int i = 0, size = m_Channels.size(); i < size; i++)
				{
					if (m_Channels.get(i).m_Id.contentEquals(a_ChannelId))
					{
						return m_Channels.get(i);
					}
				}
			}

			return null;
		}

		//+-----------------------------------------------------------------------------------------------------------------------------------
		@Override
		public int	getCount()
		{
			return m_Channels.size();
		}

		//+----------------------------------------------------------------------------------------------------------------------------------
		@Override
		public	View	getView(int position, View convertView, ViewGroup parent)
		{
			try
			{
				LayoutInflater	inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout	rowView = (LinearLayout)convertView;
				VodRowView		FrameLayout1 = null;
				TextView		channel_name = null;

				// No recycled row is available, so a new one is inflated and its row view gets the
				// static m_RowHeight, which the VodHelper constructor must already have set.
				if (rowView == null)
				{
					try
					{
						rowView			= (LinearLayout)inflater.inflate(R.layout.vod_row, parent, false);
						FrameLayout1	= (VodRowView) rowView.findViewById(R.id.vod_row_view);
						channel_name	= (TextView)rowView.findViewById(R.id.vodtitle);
						ViewGroup.LayoutParams lp = FrameLayout1.getLayoutParams();
						lp.height		= m_RowHeight;
						FrameLayout1.setLayoutParams(lp);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					// A recycled row already has its height set, so only its children are looked
					// up again.
					FrameLayout1	= (VodRowView) rowView.findViewById(R.id.vod_row_view);
					channel_name	= (TextView)rowView.findViewById(R.id.vodtitle);
				}

				// Listener and channel are rebound on every call because a recycled row may last
				// have shown a different channel.
				FrameLayout1.setPlayVodVideoListener(m_PVlistener);
				FrameLayout1.setChannel(m_Channels.get(position));
				channel_name.setText(m_Channels.get(position).m_Name);
				return rowView;
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}

			return convertView;
		}
	}

	/**
	 * Static, set from resources in the VodHelper constructor and read by CastListAdapter.getView
	 * for every new row.
	 */
	private static	int				m_RowHeight;
	private CastListAdapter			m_ListAdapter;
	private VodCastListView			m_ListView;
	private Activity				m_Activity;

	//+----------------------------------------------------------------------------------------------------------------------------------
	// add one channel in list and refresh
	public void AddChannel(String a_Id, String a_Name, Bitmap a_Preview)
	{
		LogTv.v(TAG, "Adding channel " + a_Id);
		// Removing the existing entry before appending means re-adding an id moves that channel to
		// the end and drops its casts and scroll offset.
		VodChannel channel	= m_ListAdapter.FindChannel(a_Id);

		if (channel != null)
		{
			m_ListAdapter.m_Channels.remove(channel);
		}

		m_ListAdapter.m_Channels.add(new VodChannel(a_Id, a_Name, null, a_Preview));
		m_ListAdapter.notifyDataSetChanged();
	}

	//+----------------------------------------------------------------------------------------------------------------------------------
	// add one channel in list and refresh
	public void AddChannel(String a_Id, String a_Name, String a_Url)
	{
		LogTv.v(TAG, "Adding channel " + a_Id);
		VodChannel channel	= m_ListAdapter.FindChannel(a_Id);

		if (channel != null)
		{
			m_ListAdapter.m_Channels.remove(channel);
		}

		m_ListAdapter.m_Channels.add(new VodChannel(a_Id, a_Name, null, a_Url));
		m_ListAdapter.notifyDataSetChanged();
	}

	//+----------------------------------------------------------------------------------------------------------------------------------
	// add channel in list and refresh
	public void AddChannel(String a_Id, String a_Name, String a_Url, ArrayList<ItemUi> a_Casts)
	{
		LogTv.v(TAG, "Adding channel " + a_Id);
		// The three-argument AddChannel builds a fresh channel with an empty cast list, so
		// setCasts then fills it from scratch and leaves none of the previous casts.
		AddChannel(a_Id, a_Name, a_Url);
		setCasts(a_Id, a_Casts);
		m_ListAdapter.notifyDataSetChanged();
	}

	//+----------------------------------------------------------------------------------------------------------------------------------
	// set casts for channel and refresh
	public void setCasts(String a_ChannelId, ArrayList<ItemUi> a_Casts)
	{
		// a_Casts is dereferenced for this log line before the try block, so it must not be null.
		LogTv.v(TAG, "setting casts for " + a_ChannelId + ", casts = " + a_Casts.toString());
		try
		{
			if (m_ListAdapter != null)
			{
				VodChannel channel = m_ListAdapter.FindChannel(a_ChannelId);

				if (channel != null)
				{
					if (channel.m_Casts != null)
					{
						// Casts are appended, not replaced; a channel id that is not found is
						// ignored without any message.
						channel.m_Casts.addAll(a_Casts);
						m_ListAdapter.notifyDataSetChanged();
					}
					else
					{
						LogTv.e(TAG, "error adding casts, channel.m_Casts = null!");
					}
				}
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	//+---------------------------------------------------------------------------------------------------------------------------
	public VodHelper(Activity a_Activity, VodCastListView a_CastListView)
	{
		LogTv.v(TAG, "VodHelper");
		m_Activity		= a_Activity;
		m_RowHeight		= (int)m_Activity.getResources().getDimension(R.dimen.VOD_ROW_HEIGHT);

		m_ListView		= a_CastListView;
		m_ListAdapter	= new CastListAdapter(m_Activity);

		try
		{
			// If the activity does not implement the interface, only an error is logged and the
			// listener stays null, so row taps do nothing.
			m_ListAdapter.m_PVlistener = (PlayVodVideoListener)m_Activity;
		}
		catch (ClassCastException e)
		{
			LogTv.e(TAG, m_Activity.toString() + " must implement PlayVodVideoListener");
		}

		m_ListView.setAdapter(m_ListAdapter);
		LogTv.v(TAG, "VodHelper end");
	}
}
