/*
 * Drives periodic background synchronization of lists through one shared instance. startSyncTimer
 * schedules a tick every 30 s; each tick stops the timer if there is work and launches one
 * LoadListItems task per background-mode list whose last sync is over an hour old, capped at 128.
 * executedTasksCount is decremented for each skipped list and each finished task, and whichever
 * decrement reaches zero restarts the timer through resetSyncTimer. The stopSync flag, raised by
 * resetSyncTimer and cleared at the start of each tick, makes running tasks abandon their work at
 * their next check.
 */
package com.veltario.solutions.com;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.veltario.solutions.dao.ContentTypesProviderManager;
import com.veltario.solutions.dao.FieldsProviderManager;
import com.veltario.solutions.dao.ListItemsProviderManager;
import com.veltario.solutions.dao.ListsProviderManager;
import com.veltario.solutions.dao.SiteProviderManager;
import com.veltario.solutions.dao.ViewsProviderManager;
import com.veltario.solutions.entities.BPAView;
import com.veltario.solutions.entities.Field;
import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.entities.ListItem;
import com.veltario.solutions.entities.ListObject;
import com.veltario.solutions.entities.Site;
import com.veltario.solutions.ihm.R;
import com.veltario.solutions.utils.BPAManager;
import com.veltario.solutions.utils.BPAPrefsManager;
import com.veltario.solutions.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class SyncManager {

	Context context;
	BPAPrefsManager prefsManager;
	BPAManager mManager;


	//define if the current task should be stopped
	boolean stopSync = false;

	/**
	 * Indicates that there is at least one sync working in the background
	 */
	boolean isSyncRunning = false;

	/**
	 * Milliseconds; used as both the initial delay and the period.
	 */
	static final int SYNC_PERIOD = 30000;
		static final int RE_SYNC_PERIOD = 60 * 60 * 1000; // 1 hour

	static final String TAG = SyncManager.class.getSimpleName();
	/**
	 * Lists at index 128 and beyond are not handled in that tick.
	 */
	static final int SYNC_MAX_COUNT = 128;
        
        //Atomic counter to control end of synchronizations
	AtomicInteger executedTasksCount;

	static SyncManager mInstance;

	Timer syncTimer;
	TimerTask syncTask;

	public boolean isStopSync() {
		return stopSync;
	}

	public void setStopSync(boolean stopSync) {
		this.stopSync = stopSync;
	}

	public boolean isSyncRunning() {
		return isSyncRunning;
	}

	public void setSyncRunning(boolean isSyncRunning) {
		this.isSyncRunning = isSyncRunning;
	}

	/**
	 * The context from the first call is kept for all later calls.
	 */
	public static SyncManager getInstance(Context context) {
		if (mInstance == null)
			mInstance = new SyncManager(context);
		return mInstance;
	}

	public SyncManager(Context context) {
		this.context = context;
		mManager = BPAManager.getInstance();
		prefsManager = BPAPrefsManager.getInstance(context);
	}

	// reset the timer to schedule the next synchronization
	public synchronized void resetSyncTimer() {
		this.stopSync = true;
		stopSyncTimer();
		startSyncTimer();
	}

	// stop the sync timer
	public synchronized void stopSyncTimer() {
		// stop the timer
		if (syncTimer != null) {
			if (syncTask != null) {
				syncTask.cancel();
				syncTask = null;
			}
			syncTimer.cancel();
			syncTimer.purge();
			syncTimer = null;
		}
	}

	// start the sync timer
	public synchronized void startSyncTimer() {
		syncTimer = new Timer();
		syncTask = new TimerTask() {
			@Override
			public void run() {
				stopSync = false;

				ListsProviderManager listPM = new ListsProviderManager(context);
				ArrayList<ListObject> lists = listPM.getAllListsToSynchronize();

				// Keeps further ticks from launching overlapping tasks while this batch runs.
				if (!lists.isEmpty()) {
					// stop the timer during the synchronization phase
					stopSyncTimer();
				}

				// Example: 5 lists, 2 of them background and due: the counter starts at 5, the 3
				// skips bring it to 2, and each task's onPostExecute removes one.
				executedTasksCount = new AtomicInteger(Math.min(lists.size(), SYNC_MAX_COUNT));

                                //Task execution loop, tasks run in parallel on the THREAD_POOL_EXECUTOR
				for (int i = 0; (i < lists.size()) && (i < SYNC_MAX_COUNT); i++) {
					ListObject list = lists.get(i);
					if (list.getSyncMode().equals(
							context.getString(R.string.background))) {
						if (shouldSync(list.getLastSyncDate())) {
							new LoadListItems(list).executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							executedTasksCount.decrementAndGet();
						}
					} else {
						executedTasksCount.decrementAndGet();
					}
				}

				// Zero here means no task was launched, so no onPostExecute will restart the timer
				// and it is restarted now.
				if (executedTasksCount.get() == 0) {
					resetSyncTimer();
				}
			}
		};
		syncTimer.scheduleAtFixedRate(syncTask, SYNC_PERIOD, SYNC_PERIOD);
	}

	/**
	 * Turns the view names saved in preferences for this list into view records, registering each
	 * one for sync with the list's Wi-Fi-only flag and item count.
	 */
	private ArrayList<BPAView> getSynchroViews(ViewsProviderManager viewsPM,
			ListObject listObject) {
		ArrayList<BPAView> views = new ArrayList<BPAView>();

		Set<String> viewNames = prefsManager.getSynchroViewsPref(listObject.getID());

		for (String viewName : viewNames) {
			BPAView view = viewsPM.getViewByName(listObject.getID(), viewName);
			viewsPM.registerViewToSync(listObject.getID(), view.getName(),
					listObject.isWifiOnly(), listObject.getNbSyncItems());
			views.add(view);
		}

		return views;
	}

	// check if a synchronization need to be done, i.e. more than
	// RE_SYNC_PERIOD has passed since the last one
	public boolean shouldSync(String lastSyncDate) {
		long lastSync = Utils.dateAsLong(lastSyncDate);
		long today = new Date().getTime();
		return (today - lastSync) > RE_SYNC_PERIOD;
	}

        //Task used the load items in a list
	public class LoadListItems extends AsyncTask<String, Void, Boolean> {

		public LoadListItems(ListObject listObject) {
			this.listObject = listObject;
			contentPM = new ContentTypesProviderManager(context);
			fieldsPM = new FieldsProviderManager(context);
			listItemPM = new ListItemsProviderManager(context);
			viewsPM = new ViewsProviderManager(context);
			listsPM = new ListsProviderManager(context);
			sitePM = new SiteProviderManager(context);
		}

		ContentTypesProviderManager contentPM;
		FieldsProviderManager fieldsPM;
		ViewsProviderManager viewsPM;
		ListItemsProviderManager listItemPM;
		ListsProviderManager listsPM;
		SiteProviderManager sitePM;
		ListObject listObject;

		@Override
		protected void onPreExecute() {
			isSyncRunning = true;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {

				// Wi-Fi-only lists also need Wi-Fi enabled. Returning false still reaches
				// onPostExecute, which decrements the shared counter.
				boolean isSyncReady = prefsManager.isOnline()
						&& (!listObject.isWifiOnly() || (listObject.isWifiOnly() && mManager
								.isWifiEnabled())) && !stopSync;

				if (!isSyncReady)
					return false;

				// Flags are persisted before any network call so the UI can show progress.
				listObject.setSyncFinished(false);
				listObject.setSyncInProgress(true);
				listsPM.setListSynchroInfo(listObject); // change sync progress
														// flag to true, notify
														// the UI

				if (mManager.getSyncNotifier() != null)
					mManager.getSyncNotifier().onSyncStarted();

				ArrayList<IBPAItem> result;
				Site site = sitePM.getSiteByUrl(listObject.getSite_url());

				ArrayList<BPAView> syncViews = getSynchroViews(viewsPM,
						listObject);
				for (BPAView view : syncViews) {

					// After each page, the list's stored pagination value is read back, and paging
					// ends when it is an empty string or stopSync is raised.
					do { // loop to get all items, we should be sure,
							// atomaticly, that there is no more data to get

						result = new ArrayList<IBPAItem>();
						SoapHelper.ignoreBack = true;
						
						result.addAll(SoapHelper.GetListItems(context, site,
								listObject.getID(), view.getName(), String
										.valueOf(listObject.getNbSyncItems()), true));


						if (isCancelled() || stopSync)
							return false;


						for (IBPAItem newItem : result) {
							// If the item's content type maps to a known id, that content type's
							// fields are used; otherwise all of the list's selection fields are
							// used.
							String contentName = ((ListItem) newItem)
									.getAttributes().get("ows_ContentType");

							String contentID = null;
							if (contentName != null)
								contentID = contentPM.getContentTypeByName(
										listObject.getID(), contentName);

							ArrayList<Field> mFields;
							if (contentID != null) {
								mFields = fieldsPM.getAllContentTypesFields(
										listObject.getID(), contentID);
							} else {
								mFields = new ArrayList<Field>(fieldsPM
										.getAllListFieldsforSelection(
												listObject.getID()).values());
							}

							// persist items in database

							listItemPM.insertorUpdateItem(listObject.getID(),
									(ListItem) newItem, mFields,
									view.getDbID());
						}

						if (isCancelled() || stopSync)
							return false;

					} while (!listsPM.getListCurrentPagination(
							listObject.getID()).equals("")
							&& !stopSync);

					// A view is marked synced only after all its pages are stored.
					viewsPM.updateViewSync(listObject.getID(),
							view.getName(), false, true);

					if (isCancelled() || stopSync)
						return false;
				}
				
			} catch (Exception ex) {
				// Any exception makes the list count as failed rather than ending the task.
				Log.e(TAG, "Error loading items! " + ex.getMessage());
				ex.printStackTrace();
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// A task that is stopped late is still treated as failed, so its date is not advanced
			// and the list stays due.
			if (isCancelled() || stopSync)
				result = false;

			if (result) {
				// The last-sync date moves only on success, and it is what shouldSync compares
				// against.
				listObject.setLastSyncDate(Utils.todayAsString());
				listObject.setSyncFinished(true);
				listObject.setSyncInProgress(false);
			} else {
				listObject.setSyncFinished(false);
				listObject.setSyncInProgress(false);
			}

			// update database
			listsPM.setListSynchroInfo(listObject); // change sync progress flag
													// to false, notify the UI

			

                        //use the atomic counterTask to control the execution and end of the synchronizations 
			if (executedTasksCount.decrementAndGet() == 0) {
				isSyncRunning = false;
				if (mManager.getSyncNotifier() != null)
					mManager.getSyncNotifier().onSyncFinished();
				// start the sync timer again
				resetSyncTimer();
			}

			fieldsPM.close();
		}
	}

}
