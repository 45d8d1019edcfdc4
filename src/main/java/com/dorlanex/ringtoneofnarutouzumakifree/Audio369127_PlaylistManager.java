/*
 * Runs playlist loading, expanding from string-array resources, and saving on the IntentService
 * worker thread, one queued intent at a time, and reports each outcome through local broadcasts
 * that carry the filename, playlist ID or status. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so other components can poll it through the static
 * helpers without a service instance. A loaded or expanded playlist becomes the static current
 * playlist, which expand and save then read, so one must be set first by a load, an expand or
 * setCurrentPlaylist. Cancel intents are intercepted in onStartCommand on the main thread and flag
 * the loader, the expander and a volatile field that the worker checks between steps.
 */
package com.dorlanex.ringtoneofnarutouzumakifree;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio369127_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names share ACTION_PREFIX, while extras and the preferences file use
	 * their own fixed names, so senders and receivers must use these exact strings.
	 */
	public static final String
		ACTION_PREFIX ="com.dorlanex.ringtoneofnarutouzumakifree.Audio369127.PlaylistManager.",
		ACTION_LOAD = ACTION_PREFIX +"action.LOAD",
		ACTION_SAVE = ACTION_PREFIX +"action.SAVE",
		ACTION_EXPAND = ACTION_PREFIX +"action.EXPAND",
		ACTION_CANCEL = ACTION_PREFIX +"action.CANCEL",
		BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX +"broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX +"broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX +"broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX +"broadcast.PLAYLIST_SAVED",
		BROADCAST_ERROR = ACTION_PREFIX +"broadcast.ERROR",
		EXTRA_FILENAME = "com.dorlanex.ringtoneofnarutouzumakifree.PlaylistManager.extra.FILENAME",
		EXTRA_MAX_AGE_MILLISECS = "com.dorlanex.ringtoneofnarutouzumakifree.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_PLAYLIST_ID = "com.dorlanex.ringtoneofnarutouzumakifree.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_STATUS = "com.dorlanex.ringtoneofnarutouzumakifree.PlaylistManager.extra.STATUS",
		EXTRA_FILES_RES_ID = "com.dorlanex.ringtoneofnarutouzumakifree.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.dorlanex.ringtoneofnarutouzumakifree.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.dorlanex.ringtoneofnarutouzumakifree.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.dorlanex.ringtoneofnarutouzumakifree.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = "com.dorlanex.ringtoneofnarutouzumakifree.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		SHARED_PREFS_SETTINGS = "com.dorlanex.ringtoneofnarutouzumakifree.Audio369127.PlaylistManager",
		STATUS_SETTING = "STATUS";
	/**
	 * Static so the playlist outlives a service instance, which IntentService stops once its queue
	 * is empty; it is read and replaced only through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
	 * creates and uses these objects; keeping the latest loader and expander here is what lets a
	 * cancel reach them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent and checked by the worker after loading and before expanding.
	 */
	private volatile boolean cancelRequested = false;
	private LocalBroadcastManager broadcastManager;

	public Audio369127_PlaylistManager() {
		super("Audio369127_PlaylistManager");
	}

	/**
	 * A max age of 0 switches off the staleness check in loadPlaylist, so the file is accepted
	 * however old it is; without this extra, onHandleIntent would use its one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio369127_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the load finished and, if maxAge is positive, the stored
	 * timestamp is neither in the future nor more than maxAge old. For example, loadedAt 1000, now
	 * 5000 and maxAge 3000 give age 4000, so the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		try {
			// Taken before the load starts, so the age is measured from the start of this call.
			long millis = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled load returns here without touching the status, and the caller then sets
			// CANCELLED_LOADING. A failed one sets ERROR_LOADING.
			if (loader.isCancelled() || loader.state == Playlist.PlaylistLoader.LoaderState.ERROR) {
				if (loader.state == Playlist.PlaylistLoader.LoaderState.ERROR) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			long age = (millis - loader.loadedAt);
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			Playlist result = new Playlist(loader, this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.adoptPlayerState(result);
			return result;
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * Reads what setStatus last committed and returns UNKNOWN when nothing has been stored yet;
	 * the stored value is the enum name, so valueOf maps it back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS_SETTINGS, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS_SETTING)) {
				status = PlaylistStatus.valueOf(settings.getString(STATUS_SETTING, status.name()));
			}
		}
		return status;
	}
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * Writes the playlist through a PlaylistLoader wrapper into the app's private file storage,
	 * replacing any file of that name. A null playlist or a null or empty name fails at once with
	 * ERROR_SAVING. Any IOException from writing, flushing or closing ends in ERROR_SAVING and an
	 * error broadcast, and SAVED with its broadcast follows only a clean close.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Kept in the field so a cancel in onStartCommand or onDestroy can mark its state.
		loader = new Playlist.PlaylistLoader(playlist);
		try {
			loader.state = Playlist.PlaylistLoader.LoaderState.SAVING;
			DataOutputStream stream = null;
			try {
				stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
				loader.write(stream);
				loader.state = Playlist.PlaylistLoader.LoaderState.DONE;
			} catch (IOException e) {
				loader.state = Playlist.PlaylistLoader.LoaderState.ERROR;
				// Rethrown after marking the loader so the outer catch still records the failure
				// and broadcasts it.
				throw e;
			}
			finally {
				if (stream != null) {
					try {
						// Flushing before close pushes the buffered bytes to the file. The stream
						// is closed even when the flush fails. An IOException from either call
						// goes to the outer catch, so SAVED is not set.
						try {
							stream.flush();
						} finally {
							stream.close();
						}
					}
					catch (IOException e) {
						throw e;
					}
				}
			}
			setStatus(PlaylistStatus.SAVED);
			Intent result = new Intent();
			result.setAction(BROADCAST_PLAYLIST_SAVED);
			result.addCategory(Intent.CATEGORY_DEFAULT);
			result.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(result);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	/**
	 * commit writes synchronously, so readStatus in other components sees the new value before the
	 * next step or broadcast.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS_SETTINGS, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS_SETTING, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so that receivers of the single error action can tell which
	 * failure occurred; a null filename or ID is left out instead of being added as an extra.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(error);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * These checks read the persisted status, not the field, so they work from components that
	 * have no service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained here because every broadcast goes through it, and onHandleIntent runs only
		// after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// Marks a load or save still in progress as cancelled when the service is destroyed, but
		// leaves the loader's state unchanged while the recorded status is SAVING.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.state == Playlist.PlaylistLoader.LoaderState.LOADING || loader.state == Playlist.PlaylistLoader.LoaderState.SAVING)) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING || expander.state == Playlist.PlaylistExpander.ExpanderState.STARTING)) {
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Recorded before the filename is checked, so pollers see LOADING even for an
				// intent that fails right away.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after loading, so a cancel that arrives during the load overrides a
					// playlist that did load, and the outcome is an error broadcast with
					// CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
					if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						// Set before broadcasting so that a receiver calling getCurrentPlaylist
						// gets the new playlist.
						setCurrentPlaylist(playlist);
						Intent result = new Intent();
						result.setAction(BROADCAST_PLAYLIST_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						result.putExtra(EXTRA_FILENAME, filename);
						result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(result);
					}
					else {
						Intent result = new Intent();
						result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left behind, such as STALE or NOT_FOUND,
						// so receivers know why nothing was loaded.
						result.putExtra(EXTRA_STATUS, status.name());
						result.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(result);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					Playlist result = null;
					// Kept here because the error broadcasts below use it even when no result is
					// built.
					String id = playlist.id;
					// Get resource IDs from intent
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a missing one leaves the choice to the
					// flag, and savePlaylist then fails with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.owner);
							// Each resource ID is 0 when its extra is missing, and 0 names no
							// resource, so callers must pass all four array IDs.
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// The expander starts from the current playlist's folder, modes and
							// ID lists, and withEntries adds the resource entries to the lists.
							expander.path = playlist.folder;
							expander.updateMode = playlist.updateMode;
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;
							expander.fileIds = playlist.fileIds;
							expander.titleIds = playlist.titleIds;
							expander.descriptionIds = playlist.descriptionIds;
							expander.trackTypeIds = playlist.trackTypeIds;
							result = expander.withEntries(files, titles, descriptions, trackTypes).build();
						}
					}
					// A cancel that arrives while building discards the result, even a complete
					// one.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.adoptPlayerState(playlist);
						Intent resultBroadcast = new Intent();
						resultBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist is made current before the broadcast goes out, so
						// receivers see it, and the optional save runs only after that broadcast.
						setCurrentPlaylist(result);
						resultBroadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(resultBroadcast);
						// Saving replaces the stored status with SAVING and then SAVED or
						// ERROR_SAVING, so EXPANDED does not remain the stored status.
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whichever playlist is current at this point in the queue, which may come
				// from a load or expand queued earlier.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
