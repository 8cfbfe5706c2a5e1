/*
 * Shows the service's request history in a list that can be switched between all requests and only
 * GET/PUT transfers. setup copies entries from WebDriveService.getHistory into two lists in
 * reverse service order, caps each at MAX_HISTORY_ENTRIES, and gives each its own adapter. A
 * receiver for HISTORY_INTENT_ADD inserts new entries at the front of both lists while the
 * activity lives, and onDestroy unregisters it. The chosen filter sits in a static field so a new
 * instance restores it. Tapping an entry opens a detail dialog that can launch a viewer for an
 * existing local file.
 */
package de.fentelix.android.webdrive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.fentelix.android.webdrive.history.HistoryEntry;
import de.fentelix.android.webdrive.history.HistoryListAdapter;
import de.fentelix.android.webdrive.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryActivity extends Activity {
	/**
	 * Taken from the service's limit so that both lists are capped at the same size.
	 */
	private static int MAX_HISTORY_ENTRIES = WebDriveService.MAX_HISTORY_ENTRIES;
	private static int HISTORY_TYPE_FULL = 1;
	private static int HISTORY_TYPE_FILES = 2;
	/**
	 * This is static, so the chosen filter survives re-creation of the activity within the same
	 * process.
	 */
	private static int currentHistoryType = HISTORY_TYPE_FILES;

	private ListView historyListView;
	/**
	 * The receiver and clearHistory change this list in place and then notify the adapter
	 * currently shown.
	 */
	private List<HistoryEntry> listOfHistoryEntries = null;
	private BroadcastReceiver historyBroadcastReceiver = null;
	/**
	 * Holds only entries whose method is GET or PUT, compared case-insensitively.
	 */
	private List<HistoryEntry> listOfHistoryEntriesFilesOnly = null;
	private HistoryListAdapter adapterFull;
	private HistoryListAdapter adapterFilesOnly;
	private Context ctx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);
		// Kept so the dialog builders inside the anonymous listeners have a Context, since this
		// refers to the listener there.
		ctx = this;

		setup();

	}

	/**
	 * Create the context menu
	 * 
	 * @param menu
	 *            the menu object this method should inflate.
	 * @param v
	 *            the current view
	 * @param menuInfo
	 *            the context menu info
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.context_menu, menu);
	}

	/**
	 * Handle selected menu item
	 * 
	 * @param item
	 *            the item the user has selected
	 * @return true when an menu item has been selected, false on all other
	 *         cases
	 */
	public boolean onContextItemSelected(MenuItem item) {
		boolean retValue = true;

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		switch (item.getItemId()) {
		// Each filter choice updates the title, the adapter and currentHistoryType together so
		// that setup can reproduce the same view later.
		case R.id.onlyFileActivities:
			((TextView) findViewById(R.id.filelistTitle))
					.setText(R.string.context_title_fileActivities);
			historyListView.setAdapter(adapterFilesOnly);
			((HistoryListAdapter) historyListView.getAdapter())
					.notifyDataSetChanged();
			currentHistoryType = HISTORY_TYPE_FILES;
			break;
		case R.id.allActivities:
			((TextView) findViewById(R.id.filelistTitle))
					.setText(R.string.context_title_allActivities);
			historyListView.setAdapter(adapterFull);
			((HistoryListAdapter) historyListView.getAdapter())
					.notifyDataSetChanged();
			currentHistoryType = HISTORY_TYPE_FULL;
			break;
		default:
			// Unknown items are passed on to the framework, and its result is returned.
			retValue = super.onContextItemSelected(item);
		}
		return retValue;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (historyBroadcastReceiver != null) {
			// The receiver registered in setup has to be unregistered here so it does not outlive
			// the activity.
			unregisterReceiver(historyBroadcastReceiver);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.history_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;

		switch (item.getItemId()) {
		case R.id.action_filter:
			// The filter action reuses the list's context menu, which setup registers, instead of
			// a separate dialog.
			openContextMenu(historyListView);
			break;
		case R.id.action_clear:
			clearHistory();
			break;
		default:
			retValue = super.onOptionsItemSelected(item);
		}
		return retValue;

	}

	/**
	 * Only the local lists are emptied, not the service's history, so a rebuild in a later setup
	 * can bring entries back. Only the current adapter is notified here; the other one is notified
	 * when the user switches to it.
	 */
	private void clearHistory() {
		listOfHistoryEntries.clear();
		listOfHistoryEntriesFilesOnly.clear();
		((HistoryListAdapter) historyListView.getAdapter())
				.notifyDataSetChanged();
	}

	private void setup() {
		historyListView = (ListView) findViewById(R.id.filelist);
		// This registration is what lets the filter action in the options menu open this list's
		// context menu.
		registerForContextMenu(historyListView);

		// We need to recreate the history list in case the WebDriveService has
		// been closed and restarted already as Android will keep the History
		// Activity in memory for some time and we will loose the history from
		// the activation of
		// the Service to that point.
		if (listOfHistoryEntries == null || !WebDriveService.isRunning()) {
			// Walking down from the last index fills the list in reverse service order. For
			// example, with 5 service entries and a cap of 3, indices 4, 3 and 2 are copied.
			listOfHistoryEntries = new ArrayList<HistoryEntry>();
			List<HistoryEntry> serviceHistory = WebDriveService.getHistory();

			for (int i = (serviceHistory.size() - 1); i >= 0
					&& listOfHistoryEntries.size() < MAX_HISTORY_ENTRIES; i--) {
				HistoryEntry entry = serviceHistory.get(i);

				// Each entry is copied into a new HistoryEntry, so these lists hold their own
				// objects.
				listOfHistoryEntries.add(new HistoryEntry(entry.getMethod(),
						entry.getDate(), entry.getResource(), entry.isSuccess(),
						entry.getCode(), entry.getMessage()));
			}

			listOfHistoryEntriesFilesOnly = new ArrayList<HistoryEntry>();
			serviceHistory = WebDriveService.getHistory();

			// This pass keeps scanning until it has collected the cap in GET/PUT entries, so it
			// can reach further back in the service history than the full list does.
			for (int i = (serviceHistory.size() - 1); i >= 0
					&& listOfHistoryEntriesFilesOnly.size() < MAX_HISTORY_ENTRIES; i--) {
				HistoryEntry entry = serviceHistory.get(i);
				if (entry.getMethod().toUpperCase().equals("GET")
						|| entry.getMethod().toUpperCase().equals("PUT")) {

					listOfHistoryEntriesFilesOnly.add(new HistoryEntry(entry
							.getMethod(), entry.getDate(), entry.getResource(),
							entry.isSuccess(), entry.getCode(), entry
									.getMessage()));
				}

			}
		}

		// Both adapters are rebuilt on every setup, and only after the lists are settled.
		adapterFull = new HistoryListAdapter(this, listOfHistoryEntries);
		adapterFilesOnly = new HistoryListAdapter(this,
				listOfHistoryEntriesFilesOnly);

		// Decide with history should be viewed at the moment
		if (currentHistoryType == HISTORY_TYPE_FILES) {
			((TextView) findViewById(R.id.filelistTitle))
					.setText(R.string.context_title_fileActivities);
			historyListView.setAdapter(adapterFilesOnly);
		} else {
			((TextView) findViewById(R.id.filelistTitle))
					.setText(R.string.context_title_allActivities);
			historyListView.setAdapter(adapterFull);
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(WebDriveService.HISTORY_INTENT_ADD);
		// Runs for every HISTORY_INTENT_ADD broadcast while registered and updates both lists
		// before refreshing the visible adapter.
		historyBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String method = intent
						.getStringExtra(WebDriveService.HISTORY_LIST_EXTRA_METHOD);
				// A missing timestamp falls back to the time of receipt; a missing success flag
				// defaults to false and a missing code to -1.
				long timestamp = intent
						.getLongExtra(
								WebDriveService.HISTORY_LIST_EXTRA_TIMESTAMP,
								System.currentTimeMillis());
				String resource = intent
						.getStringExtra(WebDriveService.HISTORY_EXTRA_RESOURCE);
				boolean success = intent.getBooleanExtra(
						WebDriveService.HISTORY_EXTRA_SUCCESS, false);
				int code = intent.getIntExtra(
						WebDriveService.HISTORY_EXTRA_CODE, -1);
				String message = intent
						.getStringExtra(WebDriveService.HISTORY_EXTRA_MESSAGE);

				// New entries go to index 0, and anything beyond MAX_HISTORY_ENTRIES is trimmed
				// from the tail. For example, with a cap of 3 and 4 entries, index 3 is removed.
				listOfHistoryEntries.add(
						0,
						new HistoryEntry(method, new Date(timestamp), resource,
								success, code, message));

				if (listOfHistoryEntries.size() > MAX_HISTORY_ENTRIES) {
					// Removing from the end backwards keeps the indices still to be removed from
					// shifting.
					for (int i = listOfHistoryEntries.size() - 1; i >= MAX_HISTORY_ENTRIES; i--) {
						listOfHistoryEntries.remove(i);
					}
				}

				// Only GET and PUT requests are also added to the files-only list, which is
				// trimmed the same way.
				if (method.toUpperCase().equals("GET")
						|| method.toUpperCase().equals("PUT")) {
					listOfHistoryEntriesFilesOnly.add(0, new HistoryEntry(
							method, new Date(timestamp), resource, success,
							code, message));

					if (listOfHistoryEntriesFilesOnly.size() > MAX_HISTORY_ENTRIES) {
						for (int i = listOfHistoryEntriesFilesOnly.size() - 1; i >= MAX_HISTORY_ENTRIES; i--) {
							listOfHistoryEntriesFilesOnly.remove(i);
						}
					}
				}
				((HistoryListAdapter) historyListView.getAdapter())
						.notifyDataSetChanged();

			}
		};
		registerReceiver(historyBroadcastReceiver, filter);

		historyListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						final HistoryEntry entry = (HistoryEntry) historyListView
								.getItemAtPosition(position);
						// The resource is treated as a local filesystem path for the open-file
						// check below.
						String filePath = entry.getResource();

						AlertDialog.Builder builder = new AlertDialog.Builder(
								ctx);
						builder.setMessage(
								getText(R.string.method) + ": "
										+ entry.getMethod() + "\n"
										+ getText(R.string.resource) + ": "
										+ filePath + "\n"
										+ getText(R.string.code) + ": "
										+ entry.getCode() + "\n"
										+ getText(R.string.message) + ": "
										+ entry.getMessage() + "\n"
										+ getText(R.string.date) + ": "
										+ entry.getDate().toLocaleString())
								.setCancelable(true)
								.setTitle(R.string.dialog_info)
								.setIcon(
										entry.isSuccess() ? R.drawable.result_ok
												: R.drawable.result_error)
								.setPositiveButton(
										getText(R.string.ok),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});
						final File res = new File(filePath);

						// The open-file button is added only when the resource names an existing
						// regular file.
						if (res.exists() && res.isFile()) {
							builder.setNegativeButton(
									getText(R.string.open_file),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											Intent i = new Intent();
											i.setAction(android.content.Intent.ACTION_VIEW);
											String ext = entry.getResource()
													.substring(
															entry.getResource()
																	.lastIndexOf(".") + 1);
											String type = MimeTypeMap
													.getSingleton()
													.getMimeTypeFromExtension(
															ext);

											i.setDataAndType(
													Uri.fromFile(res),
													type != null ? type : "*/*");

											// startActivity throws when no app handles the intent;
											// the warning alert's empty listener only lets it
											// close.
											try {
												startActivity(i);
											} catch (Exception e) {
												Utils.showAlert(
														ctx,
														getText(R.string.alert_title_warning),
														getText(R.string.alert_message_open_no_activity),
														null,
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
															}
														});
											}
										}
									});

						}
						AlertDialog alert = builder.create();
						alert.show();
					}
				});

	}
}
