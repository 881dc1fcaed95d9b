/*
 * Shows a fixed list of sync tutorial videos, each row with the same icon and a localized title.
 * The video array is built in onCreate, the layout is inflated in onCreateView, and the list is
 * wired in onActivityCreated. Android calls these in that order, so the adapter finds both the
 * view and the array in place. Taps go to a ViewIntentClickListener that receives this fragment.
 */
package com.evravex.spconnect3;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class SyncVideosFragment extends BaseFragment
{
	private View view;
	private ListView listView;

	VideoItem[] videos;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Depends on onCreateView having stored the inflated layout; the ListView is found by the
		// platform list id.
		this.listView = (ListView) this.view.findViewById(android.R.id.list);
		this.listView.setOnItemClickListener(new ViewIntentClickListener(this));

		VideoAdapter adapter = new VideoAdapter();
		this.listView.setAdapter(adapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // Titles come from string resources, which need the fragment attached to a context, so the
        // array is built here rather than in a field initializer.
        this.videos = new VideoItem[] {
                new VideoItem(0, this.getString(R.string.calendar_sync_getting_started), Uri.parse("https://youtu.be/8aifGqWAtsI")),
                new VideoItem(1, this.getString(R.string.contacts_sync_getting_started), Uri.parse("https://youtu.be/kTO_UT7bVPA")),
                new VideoItem(0, this.getString(R.string.calendar_sync_color_coded_events), Uri.parse("https://youtu.be/sa_C8mQOphc")),
                new VideoItem(0, this.getString(R.string.calendar_sync_multiple_calendars), Uri.parse("https://youtu.be/AzrAdfNhr2A"))
        };
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.view = inflater.inflate(R.layout.sync_fragment, container, false);
		return this.view;
	}

	@Override
	public String getTitle()
	{
		return "Sync Videos";
	}

	private class VideoAdapter extends BaseAdapter
	{
		public VideoAdapter()
		{
		}

		public int getCount()
		{
			return SyncVideosFragment.this.videos.length;
		}

		public Object getItem(int position)
		{
			// getItem returns null for every row, so code that needs a row's data must index
			// videos directly.
			return null;
		}

		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A recycled row is reused as it is; the icon and text are set again on every call so
			// no stale title is shown.
			if (convertView == null) {
				final LayoutInflater inflater = getActivity().getLayoutInflater();
				convertView = inflater.inflate(R.layout.sync_fragment_row, parent, false);
			}

			ImageView imageView = (ImageView) convertView.findViewById(R.id.imgDocType);
			TextView textView = (TextView) convertView.findViewById(R.id.txtDescription);

            imageView.setImageResource(R.drawable.youtube);
			textView.setText(SyncVideosFragment.this.videos[position].title);

			return convertView;
		}

	}

	static class VideoItem
	{
		public VideoItem(int kind, String title, Uri uri)
		{
			this.kind = kind;
			this.title = title;
			this.uri = uri;
		}

		public int kind;
		public String title;
		public Uri uri;
	}
}
