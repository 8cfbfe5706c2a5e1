/*
 * Feeds a list view with history entries, one row per entry, each row built from the history_row
 * layout. The adapter keeps the caller's list by reference and reads it on every count, item and
 * row request. The list's order is therefore the display order, and the caller must notify the
 * adapter after changing the list. Each row shows an icon for the request method, an ok or error
 * icon for the outcome, the resource path and the entry's timestamp.
 */
package de.fentelix.android.webdrive.history;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.fentelix.android.webdrive.R;

import java.util.List;

public class HistoryListAdapter extends BaseAdapter {
	
	private Context context;
	
	/**
	 * Shared with the caller, not copied; positions passed in by the list view index straight into
	 * it.
	 */
	private List<HistoryEntry>	listFileEntries;
	
	public HistoryListAdapter(Context context,List<HistoryEntry> listFileEntries) {
		this.context = context;
		this.listFileEntries = listFileEntries;
	}

	public int getCount() {
		return listFileEntries.size();
	}

	public Object getItem(int position) {
		return listFileEntries.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so an entry's id changes when entries before it are
		// added or removed.
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		final HistoryEntry historyEntry = (HistoryEntry)listFileEntries.get(position);
		
		View	view = null;
		// A fresh row is inflated only when there is none to reuse. Every field is then set again
		// below, because a reused row still shows the previous entry's icons and text.
		if(convertView==null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = (View) inflater.inflate(R.layout.history_row, null);
		} else {
			view = (View)convertView;
		}
		
		ImageView imageMethod = (ImageView) view.findViewById(R.id.imageMethod);
		ImageView imageResult = (ImageView) view.findViewById(R.id.imageResult);
		// Matching is exact and case-sensitive, so "get" or any method not listed here falls
		// through to the unknown icon.
		if(historyEntry.getMethod().equals("GET")) {
			imageMethod.setImageResource(R.drawable.method_get);
		} else if(historyEntry.getMethod().equals("PUT")) {
			imageMethod.setImageResource(R.drawable.method_put);			
		} else if(historyEntry.getMethod().equals("PROPFIND")) {
			imageMethod.setImageResource(R.drawable.method_propfind);			
		} else if(historyEntry.getMethod().equals("MOVE")) {
			imageMethod.setImageResource(R.drawable.method_move);			
		} else if(historyEntry.getMethod().equals("COPY")) {
			imageMethod.setImageResource(R.drawable.method_copy);			
		} else if(historyEntry.getMethod().equals("DELETE")) {
			imageMethod.setImageResource(R.drawable.method_delete);			
		} else if(historyEntry.getMethod().equals("HEAD")) {
			imageMethod.setImageResource(R.drawable.method_head);			
		} else if(historyEntry.getMethod().equals("LOCK")) {
			imageMethod.setImageResource(R.drawable.method_lock);			
		} else if(historyEntry.getMethod().equals("UNLOCK")) {
			imageMethod.setImageResource(R.drawable.method_unlock);			
		} else if(historyEntry.getMethod().equals("MKCOL")) {
			imageMethod.setImageResource(R.drawable.method_mkcol);			
		} else if(historyEntry.getMethod().equals("OPTIONS")) {
			imageMethod.setImageResource(R.drawable.method_options);			
		} else if(historyEntry.getMethod().equals("PROPFIND")) {
			imageMethod.setImageResource(R.drawable.method_propfind);			
		} else if(historyEntry.getMethod().equals("PROPPATCH")) {
			imageMethod.setImageResource(R.drawable.method_proppatch);			
		} else {
			imageMethod.setImageResource(R.drawable.method_unknown);
		}
		if(historyEntry.isSuccess()) {
			imageResult.setImageResource(R.drawable.result_ok);			
		} else {
			imageResult.setImageResource(R.drawable.result_error);			
		}
		TextView textResource = (TextView) view.findViewById(R.id.textResource);
		// Only the path part of the stored resource is displayed; scheme, host and query are
		// dropped.
		Uri resourceUri = Uri.parse(historyEntry.getResource());
		textResource.setText(resourceUri.getPath());
		TextView textTimestamp = (TextView) view.findViewById(R.id.textTimestamp);
		textTimestamp.setText(historyEntry.getDate().toLocaleString());
		
		return view;
	}

}
