package com.dorlanex.ringtoneofnarutouzumakifree;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ObjectsCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Takes three kinds of input: a tapped row arrives through onTrackSelected, a long-pressed row
 * through onCreateTrackContextMenu and then onContextItemSelected, and the play, pause, previous,
 * next, shuffle and repeat controls through onClick. Before most actions the activity's own
 * playlist and the service's playlist are compared with Playlist.matches, so this screen only
 * drives or mirrors the player when both refer to the same list.
 */
public class Audio369127
        extends AndromoActivity
        implements AudioTrackAdapter.OnTrackSelectedListener, View.OnClickListener, AudioTrackAdapter.OnTrackContextMenuListener {
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * for the "material" style.
     */
    private static AndromoActivity.ParentActivityHelper parentChecker;
    private static boolean debug;
    /**
     * Last text passed to setTitle, kept even when the title view can't be found so
     * onSaveInstanceState can store it. Comparing it with the no_track string decides whether
     * updatePlaybackUi and the Stopped broadcast may overwrite the title.
     */
    private String statusText;
    /**
     * Assigned in onCreate, before onStart binds the services; the connection and broadcast
     * callbacks read it without a null check.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Content view of the track-info dialog; inflated in onCreateDialog for id 2 and filled in
     * onPrepareDialog each time that dialog is shown.
     */
    private View trackInfoView;
    /**
     * The list this screen shows. It is replaced by the inline build in onCreate, by the manager's
     * loaded or expanded list, or by the service's own instance when onServiceConnected finds that
     * the two match.
     */
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Refresh entry of the options menu, or null while the menu is not built yet or after the
     * entry was removed. startRefreshAnimation and stopRefreshAnimation put a ProgressBar in and
     * out as its action view.
     */
    private MenuItem refreshItem;
    private AudioCacheApi connector;
    /**
     * Service instances taken from the binders in the two ServiceConnection callbacks. Both start
     * null, so every caller checks them first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Registered with the local broadcast manager in onStart, each only while the field is null,
     * and unregistered and set to null in onStop, so a screen that stops and starts again never
     * holds two registrations of one receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache pass started from the cache connection callback and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private int lastRotation;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; showTrackInfo
     * and onPrepareDialog use it to run dialog work there.
     */
    private final Handler uiHandler;
    /**
     * Periodic task that blinks the elapsed time while playback is paused; startBlinking and
     * stopBlinking drive its running flag, handler, task and interval directly.
     */
    private IntervalTimer blinkTimer;
    /**
     * True when Playlist.isExpandable says the list comes through the playlist manager. Restored
     * from saved state, and read by onRestart and onStop to decide whether to reload or save the
     * list.
     */
    private boolean playlistExpandable;
    /**
     * Whether the refresh entry stays in the options menu; when false, onCreateOptionsMenu removes
     * it and clears refreshItem.
     */
    private boolean refreshPending;
    /**
     * Set when a spinner was asked for before the menu existed, so onCreateOptionsMenu can start
     * it once refreshItem is found. Saved across recreation.
     */
    private boolean progressPending;
    /**
     * Request to play the first track once both the list and the service are ready;
     * onServiceConnected and refreshPlaylistAdapter clear it after use.
     */
    private boolean autoPlayFirst;
    /**
     * Feature switches for the context menu and the share button; each is checked both when the
     * menu is built and when an entry is chosen.
     */
    private boolean showRingtoneMenu;
    private boolean showNotificationMenu;
    private boolean showAlarmMenu;
    private boolean showShareMenu;
    private boolean showShareButton;
    /**
     * Visibility the blink task applies on its next tick; it flips after every tick.
     */
    private boolean blinkVisible;
    /**
     * Tints for the controls. applyThemeColors recomputes both from the toolbar theme or a given
     * text color, and the shuffle and repeat icons use the active tint for an enabled mode and the
     * inactive one otherwise.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * Background color last given by onToolbarSwatchReady, applied to the music controls bar.
     */
    private int toolbarColor;
    private Toast toast;
    /**
     * serviceBound is set by onServiceConnected and cleared on disconnect or in onStop.
     * serviceBinding marks a bind call made and not yet released: onStart skips binding while it
     * is set, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Holds the result of the cache-service bind, so onStop unbinds only while it is true; the
     * connection callbacks also set and clear it.
     */
    private boolean cacheBound;
    /**
     * State of the track-info dialog, id 2. These fields are filled by showTrackInfo or the tag
     * listener, rendered by onPrepareDialog, and written to and read back from the saved instance
     * state so the dialog comes back with the same text and scroll offset after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * -1 until onCreate fetches AppStyle.getThemeColor; passed to AppStyle.getAppName for the
     * fallback share text.
     */
    int themeColor;
    /**
     * Stream URL that isNewMetadataUrl compares against; a live stream whose URL equals it gets
     * empty metadata instead of a new ShoutcastInfoTask. Declared volatile, so a write is visible
     * to other threads; saved under the "LastBad7Html" key.
     */
    volatile String lastMetadataUrl;
    /**
     * Track whose info the progress dialog, id 3, is fetching. Non-null from the context-menu
     * choice until the fetch reports back; onPrepareDialog reads it to pick a task, and
     * onSaveInstanceState stores it so a recreated screen starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Running tag or metadata task; cancelled from the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting for a permission
     * answer; -1 in either means nothing is pending.
     */
    private int pendingPermissionType;
    private int pendingTrackIndex;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; played once
     * the list and the service are both ready, then reset to -1.
     */
    private int autoPlayTrack;
    private AudioCacheMode streamMode;
    private boolean configChanging;
    /**
     * Binding to AudioService; its connect callback reconciles the two playlists and performs any
     * pending auto-play.
     */
    private ServiceConnection connection;
    private ServiceConnection cacheConnection;
    /**
     * Seek-bar updater; it reposts itself once a second for as long as the service reports that it
     * is playing.
     */
    private Runnable progressUpdater;

    static {
        parentChecker = new AndromoActivity.ParentActivityHelper();
        debug = true;
    }

    /**
     * Sets the sentinels and builds the callbacks before any lifecycle method runs. In the int
     * fields -1 means unset, and the ServiceConnection and Runnable objects read fields of this
     * activity only later, when they fire.
     */
    public Audio369127() {
        lastRotation = -1;
        uiHandler = new Handler();
        // Toggles the elapsed-time label on and off while playback is paused.
        blinkTimer = new IntervalTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    // INVISIBLE hides the label but keeps its space, so the controls don't shift
                    // while it blinks.
                    int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                    currentTimeView.setVisibility(visibility);
                    // Trace: blinkVisible starts false, so the first tick hides the label and sets
                    // the flag true, the second tick shows the label again, and so on.
                    blinkVisible = !blinkVisible;
                }
            }
        });
        showRingtoneMenu = true;
        showNotificationMenu = true;
        showAlarmMenu = true;
        showShareMenu = true;
        showShareButton = true;
        blinkVisible = false;
        // Both tints start with the same value; applyThemeColors replaces them at the end of
        // onCreate.
        activeColor = -536870913;
        inactiveColor = -536870913;
        toast = null;
        themeColor = -1;
        serviceBound = false;
        serviceBinding = false;
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
        autoPlayTrack = -1;
        streamMode = AudioCacheMode.STREAM;
        connection = new ServiceConnection() {
            // Runs after the bind in onStart or playTrack completes. Order matters: the service
            // reference is stored before updatePlaybackUi reads it, and the playlists are
            // reconciled before any auto-play, so playTrack sends an index for the list the
            // service really holds.
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                // The later null checks on audioService cover a null result from serviceRef.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                updatePlaybackUi();
                // A player paused on this playlist gets the blinking time label at once.
                if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                    startBlinking();
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // When the service already holds a list matching ours, the activity adopts
                        // the service's instance, so later changes to the index or the shuffle
                        // order reach the player directly and the adapter shows the service's
                        // state. Both branches set resumePosition 0 and turn continued playback
                        // off.
                        if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.resumePosition = 0;
                            audioService.setContinuePlayback(false);
                            AudioTrackAdapter adapter = (AudioTrackAdapter) playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // The service has no list or an empty one, so ours is handed over.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                    }
                    // autoPlayTrack wins over autoPlayFirst; both are cleared after the first
                    // play, so a later reconnect doesn't start playback again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
                // Icons are refreshed even without a playlist, from the stored modes.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy
                // sets it to null.
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;
                AudioCacheService cacheService = audioCacheService;
                if ("audio_cache.dat".length() > 0) {
                    // Three cases: with no map loaded the file is set directly; with a map but no
                    // current file name it is set with true; with a map that belongs to another
                    // file, that map is stored and saved under its own name before switching.
                    if (cacheService.cacheMap != null) {
                        if (!"audio_cache.dat".equals(cacheService.currentFileName)) {
                            if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
                                cacheService.setCurrentFile("audio_cache.dat", true);
                            } else {
                                AudioCacheService.putCacheMap(cacheService.currentFileName, cacheService.cacheMap);
                                cacheService.saveCache(cacheService.currentFileName);
                                cacheService.setCurrentFile("audio_cache.dat", false);
                            }
                        }
                    } else {
                        cacheService.setCurrentFile("audio_cache.dat", false);
                    }
                }
                AudioCacheService loaderService = audioCacheService;
                // The merge is requested only when the per-screen file is not marked as not found
                // and is not already the current file; MERGE_AND_DELETE is passed as true.
                if ("Audio369127_cache.dat".length() > 0 && !AudioCacheService.isMarkedNotFound(loaderService, "Audio369127_cache.dat") && !"Audio369127_cache.dat".equals(loaderService.currentFileName)) {
                    Intent intent = new Intent(loaderService, AudioCacheLoader.class);
                    intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.FILENAME", "Audio369127_cache.dat");
                    intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.MERGE_AND_DELETE", true);
                    loaderService.startService(intent);
                }
                // A new task for each connection; owner must be set before execute because
                // doInBackground reads the playlist and the services through it.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.owner = Audio369127.this;
                cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Clears connector as well; audioCacheService keeps its reference.
                cacheBound = false;
                connector = null;
            }
        };
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // A position of -1 means unknown and shows 0:00; ProgressBar clamps the -1
                // progress to 0.
                if (audioService != null && seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Reposts only while playing, so a pause or stop ends the chain;
                    // updatePlaybackUi, also run by the Playing broadcast, starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the "listening to" share text. With a title, the non-empty artist, album and year go
     * in parentheses joined by ", ": title "Theme", artist "Artist" and year "2001" give "Theme
     * (Artist, 2001)", while album "Best" alone gives "Theme (Best)". A remote item gets a space
     * and its uri appended. Without a title the uri is the label, and with neither the label is
     * empty; every label is passed through the listening_to format string.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String label = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                label = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    label = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, label);
    }

    /**
     * Storage step of setting a sound, reached once writing settings is allowed. The pending type
     * and track are stored first because the dialog listeners and onRequestPermissionsResult run
     * later and need them. Without storage permission it shows the rationale dialog or requests at
     * once, using the sound type as the request code; with it, the sound is set right away and the
     * pending values are cleared.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the sound type, so
                                // onRequestPermissionsResult can tell which sound to set. Only the
                                // positive button asks for the permission; any other button drops
                                // the pending request.
                                ActivityCompat.requestPermissions(Audio369127.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio369127.this.pendingPermissionType);
                                return;
                            }
                            default: {
                                Audio369127.this.pendingPermissionType = -1;
                                Audio369127.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Dismissing with back or a touch outside drops the pending request, as the
                    // cancel button does.
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio369127.this.pendingPermissionType = -1;
                        Audio369127.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed, so the system prompt is requested directly; its answer arrives
            // in onRequestPermissionsResult with the type as request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Type 3 maps to TYPE_ALARM. getRingtoneTypeName accepts only the ringtone, notification
        // and alarm types, so this mapping must stay in step with it.
        switch (type) {
            case 1: {
                this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load this screen's saved playlist file, passing the
     * given limit as MAX_AGE_MILLISECS. onCreate and onRestart pass 86400000, which is 24 × 60 ×
     * 60 × 1000, one day, and onCreate passes 0 while track info is shown or being restored. The
     * answer returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
     * PlaylistManagerReceiver expand the list from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dorlanex.ringtoneofnarutouzumakifree.Audio369127.PlaylistManager.action.LOAD", null, this, Audio369127_PlaylistManager.class);
        intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.PlaylistManager.extra.FILENAME", "Audio369127_playlist.json");
        intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Shows the track-info dialog for a live stream, or for an asset whose file could not be
     * opened. The task and pending item are cleared on the calling thread, while the dialog work
     * is posted to uiHandler. Artist, album and year are emptied so onPrepareDialog hides those
     * sections.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcastText;
                    Audio369127.this.removeDialog(3);
                    // StreamMetadata.empty() is compared by identity, so only that object and null
                    // take the plain branch.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        // With item title "Radio" and stream title "Song" on a platform whose
                        // separator is a newline, the title reads "Radio", a blank line, then
                        // "Song"; an empty stream title leaves just "Radio".
                        Audio369127.this.trackInfoTitle = metadata.getStreamTitle().length() > 0 ? audioItem.title + separator + separator + metadata.getStreamTitle() : audioItem.title;
                        // Five lines in this order: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners, and bitrate.
                        shoutcastText = new StringBuilder()
                                .append(Audio369127.this.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                                .append(Audio369127.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(separator)
                                .append(Audio369127.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator)
                                .append(Audio369127.this.getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator)
                                .append(Audio369127.this.getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
                    } else {
                        Audio369127.this.trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    }
                    Audio369127.this.trackInfoShoutcast = shoutcastText;
                    Audio369127.this.trackInfoArtist = "";
                    Audio369127.this.trackInfoAlbum = "";
                    Audio369127.this.trackInfoYear = "";
                    Audio369127.this.trackInfoDescription = audioItem.description;
                    Audio369127.this.trackInfoScrollY = 0;
                    Audio369127.this.showingTrackInfo = true;
                    Audio369127.this.showDialog(2);
                    Audio369127.this.isNewMetadataUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and tints it inactive; SHUFFLE keeps the drawable and
     * tints it active. Nothing happens if the layout has no shuffle button.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's list, then to the service's list, then to the icon and
     * the stored preference. Turning shuffle on reshuffles the activity's list, and the service's
     * list then copies that order when the sizes agree, so both step through the tracks in one
     * order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean orderCopied = false;
                Playlist current = this.playlist;
                // Copied when the service list is empty or has as many items as the order: an
                // order of [2, 0, 1] is copied to a 3-item service list, while a 4-item service
                // list shuffles itself instead. When both fields hold one instance, the copy
                // replaces the order with an equal list.
                if (current != null && current.shuffleOrder != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || current.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(current.shuffleOrder);
                    orderCopied = true;
                }
                if (!orderCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Stored by enum name under PLAYLIST_MODE in the getPrefs file; commit writes
                // synchronously, so getShuffleMode reads the new value right after.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat drawable tinted inactive, ONE_TRACK the repeat-one drawable
     * tinted active, and ALL_TRACKS the plain drawable tinted active.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the mode through setRepeatMode, while the activity list's field is set
     * directly. The name is stored under REPEAT_MODE, which getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument; the
     * cancel listener covers back and outside touches.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button appears only while playing and only when the service is on this
        // playlist. The other button is GONE, so one of the two takes the slot.
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a cache service or a file name; otherwise checks for the file at the path the
     * cache service builds. Called from CacheSyncTask on a background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null URL counts as not new, and so does one equal to lastMetadataUrl; any other string
     * counts as new.
     */
    private boolean isNewMetadataUrl(String url) {
        return url != null && !url.equals(this.lastMetadataUrl);
    }

    /**
     * Write-settings step on devices that need it: OK opens the system settings screen for this
     * package with request code 50, and onActivityResult picks up the pending type and track from
     * there. Cancel, back or an outside touch clear them.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dorlanex.ringtoneofnarutouzumakifree"));
                        Audio369127.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio369127.this.pendingPermissionType = -1;
                        Audio369127.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio369127.this.pendingPermissionType = -1;
                Audio369127.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the new playlist to the service, keeping the current track selected where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                Playlist current = this.playlist;
                // same stays true when the activity's list is the service's own instance or equal
                // to it field by field. In that case the service index is trusted and no remapping
                // is done.
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectsCompat.equals(servicePlaylist.name, current.name) || !ObjectsCompat.equals(servicePlaylist.id, current.id)
                                || !ObjectsCompat.equals(servicePlaylist.updateMode, current.updateMode) || !ObjectsCompat.equals(servicePlaylist.folder, current.folder)
                                || !ObjectsCompat.equals(servicePlaylist.shuffleMode, current.shuffleMode) || !ObjectsCompat.equals(servicePlaylist.source, current.source)
                                || !ObjectsCompat.equals(servicePlaylist.repeatMode, current.repeatMode) || !ObjectsCompat.equals(servicePlaylist.timestamp, current.timestamp)
                                || !ObjectsCompat.equals(servicePlaylist.items, current.items) || !ObjectsCompat.equals(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                // When the lists differ and the service's list doesn't match the new one, the
                // method returns before setPlaylist, so the service keeps its own list.
                if (!same) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when the new list holds the same track there;
                    // otherwise it searches for the playing item, first by equals and then by uri
                    // ignoring case. Example: the service plays index 3 and the new list has one
                    // extra item at the front, so that track now sits at 4; isSameTrack fails at 3
                    // and the equals search returns 4.
                    int index = servicePlaylist.getCurrentIndex();
                    findIndex: {
                        if (index == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                            AudioItem currentItem = this.audioService.getCurrentItem();
                            if (currentItem != null) {
                                findItem: {
                                    if (newPlaylist.items != null && currentItem != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (currentItem.equals(newPlaylist.items.get(index))) {
                                                // Leaves index at the match and skips the reset to
                                                // -1 below.
                                                break findItem;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                                if (index == -1) {
                                    String uri = currentItem.uri;
                                    if (newPlaylist.items != null && uri != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
                                                // Leaving findIndex keeps index at the uri match.
                                                break findIndex;
                                            }
                                        }
                                        index = -1;
                                    } else {
                                        index = -1;
                                    }
                                }
                            } else {
                                index = -1;
                            }
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whether or not the index was remapped.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Reached for a matching list, for an identical list, and when the service had no list
            // at all.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so rapid changes replace its text instead of queueing.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Picks the active tint from color, or from the toolbar theme's primary text color when color
     * is -1; if the theme attribute is absent, activeColor keeps its earlier value. inactiveColor
     * starts equal to it and becomes the theme's secondary text color, derived from the active
     * one, when the attribute exists. Playback buttons, title and times take the active tint;
     * shuffle and repeat start inactive until updateShuffleIcon or updateRepeatIcon retint them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int themeResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), this.activeColor);
        }
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.activeColor);
        }
        TextView timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.activeColor);
        }
        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) this.findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.activeColor);
        }
    }

    private void setRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid item, not a live stream.
        // Each failure shows its own message.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only TYPE_RINGTONE needs a phone-capable device, as defined by
                    // isMobileNetwork.
                    if (!this.isMobileNetwork() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService does the work; it receives the item, the playlist folder
                    // and the RingtoneManager type, and the RINGTONE_SET and ERROR broadcasts it
                    // may send are the ones ringtoneReceiver is registered for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Plays a row by index. The activity list's index is set first; the item is then looked up in
     * the adapter's list, and only when it exists and a service instance is held is the list
     * pushed and a play intent with TRACK_INDEX started. startService keeps the service running
     * apart from the binding.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioTrackAdapter adapter = (AudioTrackAdapter) this.playlistView.getAdapter();
        AudioItem audioItem = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setContinuePlayback(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing titleView makes the next updatePlaybackUi replace the title with the
            // service's now-playing text, because that method refreshes the title whenever
            // titleView is null.
            this.titleView = null;
            // Not bound yet: bind with the same intent and let onServiceConnected call
            // updatePlaybackUi.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.connection, BIND_AUTO_CREATE);
                return;
            }
            this.updatePlaybackUi();
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // TYPE_RINGTONE falls through to the ringtone name. Any other value than the three types
        // throws IllegalArgumentException, so callers must map menu type 3 to TYPE_ALARM first.
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_RINGTONE:
        }
        return this.getString(R.string.ringtone);
    }

    /**
     * statusText is stored before the view lookup, so the text survives in saved state even when
     * there is no title view.
     */
    private void setTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. A descriptor list
     * with path, AUTOMATIC update mode, the stored modes and this class name as id goes into the
     * manager's static slot before startService, so the service finds it there; the four array ids
     * ride in the intent, and SAVE_AFTER_EXPANDING asks for the result to be saved to the JSON
     * file. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dorlanex.ringtoneofnarutouzumakifree.Audio369127.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio369127_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio369127/playlist_836342_731979_369127";
        playlistExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.id = this.getClass().getName();
        Audio369127_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369127_track_files);
        intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369127_track_titles);
        intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369127_track_descriptions);
        intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369127_track_types);
        intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.PlaylistManager.extra.FILENAME", "Audio369127_playlist.json");
        intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows the current list: the first call creates the adapter with this activity as all three
     * listeners, later calls swap the list in. The scroll position saved by savePlaylistState is
     * restored from the activity preferences, 0 when none was stored.
     */
    private void refreshPlaylistAdapter() {
        if (this.playlistView == null) {
            return;
        }
        if (this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new AudioTrackAdapter(this, this, this, this.playlist));
        } else {
            AudioTrackAdapter adapter = (AudioTrackAdapter) this.playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play starts only when the service is stopped, or paused on another list, so a track
        // already running from this list is not interrupted. autoPlayTrack is cleared even when
        // nothing was played.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean playingThis = this.isPlayingThisPlaylist();
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThis)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayFirst) {
                    return;
                }
                boolean playingThis = this.isPlayingThisPlaylist();
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThis)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    /**
     * Named preferences file for the shuffle and repeat modes, separate from the activity's own
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.dorlanex.ringtoneofnarutouzumakifree.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, OFF when unset; a stored "ONE_TRACK" yields ONE_TRACK. valueOf never
     * returns null, so the playlist and service fallbacks run only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row and, with a list, its player state name and current
     * index; refreshPlaylistAdapter scrolls back to that row. Runs from onPause and before a
     * manual refresh, and does nothing until onCreate has set layoutManager.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, 0 is stored. These keys go to the activity's own
            // preferences, not the file returned by getPrefs.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is held and its list matches ours. Most UI updates and every
     * broadcast from the service are gated on it, so playback started from another screen leaves
     * this one idle.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no write-settings grant to check, so setting a sound goes straight to
     * the storage step.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Gates the ringtone menu entry and the ringtone type in setRingtone; notification and alarm
     * sounds don't depend on it.
     */
    private boolean isMobileNetwork() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // true when there is no TelephonyManager or it has a phone type.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu isn't built yet, the request is remembered in progressPending, and
     * onCreateOptionsMenu starts the spinner once refreshItem exists.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(new ProgressBar(this));
            pending = false;
        } else {
            pending = true;
        }
        this.progressPending = pending;
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then zeroes it and the elapsed time.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Clears the spinner and the pending flag together, so a rebuilt menu won't restart it.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(null);
        }
        this.progressPending = false;
    }

    /**
     * Redraws the player area from the service; the seek bar is looked up on every call because
     * onStop sets it to null. With this list playing and the player prepared, it sets the maximum
     * to the duration, the position and both times, and restarts the one-second updater while
     * playing; unprepared, it zeroes the bar. In any other case every control goes back to idle
     * with the no_track title, and the rows are redrawn.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when titleView was cleared, no text was set, or it
                // still reads no_track, so text set by a broadcast otherwise stays.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getCurrentPosition();
                String positionText;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    positionText = "0:00";
                }
                this.setCurrentTime(positionText);
                int duration = this.audioService.getDuration();
                // A duration of -1 shows 0:00.
                this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // The listener is installed again on each call. Only drags by the user count: they
            // seek the player only while this list plays, but the elapsed label follows the drag
            // regardless.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            return;
        }
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        this.updatePlayPauseButtons(false);
        this.setCurrentTime("0:00");
        this.setTotalTime("0:00");
        this.setTitle(this.getString(R.string.no_track));
        this.stopBlinking();
        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Same static handoff as expandPlaylist: the list goes into the manager's slot before the SAVE
     * intent starts, and PLAYLIST_SAVED comes back.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dorlanex.ringtoneofnarutouzumakifree.Audio369127.PlaylistManager.action.SAVE", null, this, Audio369127_PlaylistManager.class);
        intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.PlaylistManager.extra.FILENAME", "Audio369127_playlist.json");
        Audio369127_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The running check keeps a second call from posting the task twice; the first tick comes one
     * interval after the call.
     */
    private void startBlinking() {
        if (this.blinkTimer != null) {
            IntervalTimer timer = this.blinkTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.task, timer.interval);
                timer.running = true;
            }
        }
    }

    private void stopBlinking() {
        // Needs currentTimeView. The label is made visible so it isn't left hidden mid-blink.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            IntervalTimer timer = this.blinkTimer;
            timer.handler.removeCallbacks(timer.task);
            timer.running = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackSelected(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        this.playTrack(trackIndex);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = this.playlist.getItem(trackIndex);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneMenu && this.isMobileNetwork()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationMenu) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmMenu) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareMenu) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio369127_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            default: {
                break;
            }
            case 50: {
                if (this.canWriteSettings()) {
                    if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                        this.setSoundWithPermission(this.pendingPermissionType, this.pendingTrackIndex);
                        break;
                    }
                    break;
                }
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            default: {
                return;
            }
            case R.id.play: {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                }
                return;
            }
            case R.id.pause: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return;
            }
            case R.id.prev: {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            case R.id.next: {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            case R.id.indicator_shuffle: {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                return;
            }
            // Only the repeat indicator leaves the switch, as every other case returns; it cycles
            // OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            case R.id.indicator_repeat:
        }
        Playlist.RepeatMode repeatMode = this.getRepeatMode();
        switch (repeatMode) {
            case OFF: {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                return;
            }
            case ONE_TRACK: {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                return;
            }
            case ALL_TRACKS: {
                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                return;
            }
            default: {
                return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of NO_POSITION carries no track, so the superclass handles it.
        if (itemId == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            // Resets a track's progress: for the service's current track of this list the player
            // seeks to 0 and the cached progress is zeroed; for any other track only the cached
            // progress is zeroed, which needs a cache service. The rows are redrawn only when
            // something was reset.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean reset = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setContinuePlayback(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        reset = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Stop and pause, groups 17 and 16, act only on the track the service is playing from
            // this list; other rows are ignored.
            case 17: {
                if (this.audioService == null || this.playlist == null || !this.playlist.matches(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId)) {
                    return true;
                }
                this.audioService.resumePosition = 0;
                this.audioService.setContinuePlayback(false);
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                return true;
            }
            case 16: {
                if (this.audioService == null || this.playlist == null || !this.playlist.matches(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId)) {
                    return true;
                }
                this.audioService.resumePosition = 0;
                this.audioService.setContinuePlayback(false);
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                return true;
            }
            // Both groups play the chosen row.
            case 15:
            case 14: {
                this.playTrack(itemId);
                return true;
            }
            // Cancels a QUEUED or DOWNLOADING entry by sending a CANCEL intent to FileDownloader
            // with the uri, the current time and the cache file name; other statuses do nothing.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem == null) {
                        return true;
                    }
                    AudioCacheService cacheService = this.audioCacheService;
                    String uri = audioItem.uri;
                    if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                        CacheItem.CacheStatus cacheStatus = cacheService.cacheMap.getStatus(uri);
                        if (cacheStatus == CacheItem.CacheStatus.QUEUED || cacheStatus == CacheItem.CacheStatus.DOWNLOADING) {
                            Intent cancelIntent = new Intent("com.dorlanex.ringtoneofnarutouzumakifree.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                            cancelIntent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.FROM_URI", uri);
                            cancelIntent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.TIMESTAMP", System.currentTimeMillis());
                            cancelIntent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.AUDIO_CACHE_FILENAME", cacheService.currentFileName);
                            cacheService.startService(cancelIntent);
                        }
                    }
                }
                return true;
            }
            // Queues a download without auto-play for a downloadable, non-live item, through the
            // bound cache service or, without one, through a DOWNLOAD intent.
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem == null) {
                        return true;
                    }
                    if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                        return true;
                    }
                    if (this.audioCacheService != null) {
                        this.audioCacheService.requestDownload(audioItem.uri);
                    } else {
                        Intent intent = new Intent("com.dorlanex.ringtoneofnarutouzumakifree.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.AUTOPLAY", false);
                        this.startService(intent);
                    }
                    return true;
                }
                return true;
            }
            // Deletes the cached copy, directly or through a DELETE intent when the cache service
            // isn't bound.
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem == null) {
                        return true;
                    }
                    if (this.audioCacheService != null) {
                        this.audioCacheService.deleteCached(audioItem.uri);
                    } else {
                        Intent intent = new Intent("com.dorlanex.ringtoneofnarutouzumakifree.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.FROM_URI", audioItem.uri);
                        this.startService(intent);
                    }
                    return true;
                }
                return true;
            }
            // Downloads and then plays. The play intent names the track, player type 0, the
            // playlist id, the manager's action prefix and the title, and carries a PendingIntent
            // for loading the playlist file; it is itself wrapped in a PendingIntent given to
            // startDownload or the DOWNLOAD intent as the autoplay intent. Each PendingIntent
            // takes a new code from RequestCodes.next().
            case 11: {
                if (this.playlist == null) return true;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null) return true;
                if (!audioItem.isDownloadable()) return true;
                if (audioItem.type.isLiveStream()) return true;
                int requestCode = RequestCodes.next();
                Playlist currentPlaylist = this.playlist;
                String title = audioItem.title;
                Intent playIntent = new Intent("com.dorlanex.ringtoneofnarutouzumakifree.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.PLAYLIST_MANAGER_PREFIX", Audio369127_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.TITLE", title);
                }
                Intent loadIntent = Audio369127_PlaylistManager.createLoadIntent(this, "Audio369127_playlist.json");
                playIntent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (pendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                if (this.audioCacheService != null) {
                    this.audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                } else {
                    Intent downloadIntent = new Intent("com.dorlanex.ringtoneofnarutouzumakifree.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.AUTOPLAY_INTENT", pendingIntent);
                    this.startService(downloadIntent);
                }
                return true;
            }
            // Ringtone, notification and alarm, groups 1 to 3, go through the write-settings step
            // first, and jump to the storage step when writing is already allowed.
            case 1: {
                if (!this.showRingtoneMenu) return true;
                if (this.canWriteSettings()) {
                    this.setSoundWithPermission(1, itemId);
                    return true;
                }
                this.requestWriteSettingsPermission(1, itemId);
                return true;
            }
            case 2: {
                if (!this.showNotificationMenu) return true;
                if (this.canWriteSettings()) {
                    this.setSoundWithPermission(2, itemId);
                    return true;
                }
                this.requestWriteSettingsPermission(2, itemId);
                return true;
            }
            case 3: {
                if (!this.showAlarmMenu) return true;
                if (this.canWriteSettings()) {
                    this.setSoundWithPermission(3, itemId);
                    return true;
                }
                this.requestWriteSettingsPermission(3, itemId);
                return true;
            }
            // Shares the row's label as plain text; an empty label is replaced by the app name in
            // the listening_to text.
            case 4: {
                if (!this.showShareMenu) return true;
                Intent intent = null;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        String label = this.buildTrackLabel(audioItem);
                        String shareText = label.length() == 0 ? this.getString(R.string.listening_to, AppStyle.getAppName(this, this.themeColor)) : label;
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    this.startActivity(intent);
                }
                return true;
            }
            // The info entry, group 6, leaves the switch: it stores the item in pendingItem and
            // shows the progress dialog, whose onPrepareDialog starts the fetch.
            case 6:
        }
        if (this.playlist == null) return true;
        AudioItem audioItem = this.playlist.getItem(itemId);
        if (audioItem == null) return true;
        this.pendingItem = audioItem;
        this.showDialog(3);
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio369127_activity_title);
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id.
            viewStub.setInflatedId(View.NO_ID);
            // The controls take no space when nothing was inflated.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton) this.findViewById(R.id.next)) != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle)) != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton) this.findViewById(R.id.indicator_repeat)) != null) {
            imageButton.setOnClickListener(this);
        }
        this.playlistView = (RecyclerView) this.findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = AppStyle.getThemeColor(this);
        }
        // True when the screen was recreated while track info was still being fetched.
        boolean restoringInfo = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastMetadataUrl = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            restoringInfo = this.pendingItem != null;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTitle(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshPending = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        this.autoPlayFirst = false;
        // When the manager is already loading or expanding, its broadcast will bring the list, so
        // no new request is made here.
        if (!Audio369127_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.refreshPending = true;
                this.loadPlaylist(!this.showingTrackInfo && !restoringInfo ? 86400000L : 0L);
            } else {
                // Not expandable: the list is built here from four parallel resource arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio369127/playlist_836342_731979_369127";
                expander.state = Playlist.PlaylistExpander.ExpanderState.EXPANDING;
                Resources resources = this.getResources();
                String[] files = resources.getStringArray(R.array.Audio369127_track_files);
                String[] titles = resources.getStringArray(R.array.Audio369127_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio369127_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio369127_track_types);
                expander.items = null;
                expander.state = Playlist.PlaylistExpander.ExpanderState.EXPANDING;
                build: {
                    // Items are built only when all four arrays exist and have equal lengths; with
                    // 3 files, 3 titles, 3 descriptions and 2 types, items stays null, while the
                    // timestamp and the EXPANDED state are still set.
                    if (files != null && titles != null && descriptions != null && types != null && files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
                        expander.items = new ArrayList<>(files.length);
                        int count = files.length;
                        for (int i = 0; i < count; ++i) {
                            if (expander.state == Playlist.PlaylistExpander.ExpanderState.CANCELLED) {
                                break build;
                            }
                            String file = files[i];
                            // Each entry of the types array must be the name of an AudioItem.Type
                            // constant.
                            AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                            AudioItem.Builder builder = new AudioItem.Builder();
                            builder.file = file;
                            builder.title = titles[i];
                            builder.description = descriptions[i];
                            builder.type = type;
                            AudioItem audioItem = builder.build();
                            expander.items.add(audioItem);
                        }
                    }
                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.ExpanderState.EXPANDED;
                }
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh start recomputes the flags here; after recreation they come from saved
            // state.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.refreshPending = this.playlistExpandable;
            }
            if (Audio369127_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys set playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBannerHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 asks for the toolbar theme's text color; onToolbarSwatchReady may replace it later.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both mark the dialog closed, so saved state won't bring it
                        // back.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds a new one; without a running task nothing is
                        // cleared.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareButton) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshPending) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Refresh stores the scroll position first, then rebuilds the list through the
                // manager.
                this.savePlaylistState();
                this.expandPlaylist();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                // Share text: with a prepared player, its now-playing text in listening_to,
                // skipped when it reads no_track, plus a space and the uri for a remote item;
                // otherwise the label of our list's current item; empty text falls back to the app
                // name.
                String text = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildTrackLabel(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppStyle.getAppName(this, this.themeColor)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied in a post, so it runs after this
                            // call returns and the text is in place.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // For id 3, picks a fetch for pendingItem: a live stream uses ShoutcastInfoTask unless
            // its URL is not new, in which case empty metadata shows at once; an asset uses
            // AssetTagInfoTask on the opened file; anything else uses RemoteTagInfoTask on the
            // uri. Each task is kept in infoTask so it can be cancelled.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (this.isNewMetadataUrl(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onMetadataLoaded(StreamMetadata metadata) {
                                Audio369127.this.showTrackInfo(audioItem, metadata);
                            }
                        });
                        this.infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    this.showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }
                this.pendingItem = audioItem;
                TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTagsLoaded(String title, String artist, String album, String year) {
                        Audio369127.this.infoTask = null;
                        Audio369127.this.pendingItem = null;
                        Audio369127.this.removeDialog(3);
                        Audio369127.this.trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                        Audio369127.this.trackInfoArtist = artist;
                        Audio369127.this.trackInfoAlbum = album;
                        Audio369127.this.trackInfoYear = year;
                        Audio369127.this.trackInfoShoutcast = "";
                        Audio369127.this.trackInfoDescription = audioItem.description;
                        Audio369127.this.trackInfoScrollY = 0;
                        Audio369127.this.showingTrackInfo = true;
                        Audio369127.this.showDialog(2);
                    }
                };
                // Assets open under the playlist folder when one is set, e.g. folder "a" and uri
                // "b.mp3" give "a/b.mp3". A dialog restored while the playlist still loads has no
                // folder. An IOException still shows the dialog, without tag data.
                if (audioItem.isAsset()) {
                    AssetTagInfoTask assetTask = new AssetTagInfoTask(tagListener);
                    this.infoTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio369127.this.showTrackInfo(audioItem, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteTagInfoTask remoteTask = new RemoteTagInfoTask(tagListener);
                this.infoTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }
            // Without an item, the progress dialog is removed in a post, after this prepare call
            // has returned.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio369127.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types passed by setSoundWithPermission, and 3 maps to
        // TYPE_ALARM. A denied or empty result skips setting the sound.
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 3: {
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            case 2: {
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 1: {
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
        }
        // The pending values are cleared for every request code, including unknown ones and
        // denials.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdBannerHelper.reset();
            PlaylistStatus playlistStatus = Audio369127_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        View view;
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastMetadataUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null && (view = this.trackInfoView.findViewById(R.id.scrollview)) != null) {
            this.trackInfoScrollY = view.getScrollY();
            bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.refreshPending);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reads the cache mode preference into streamMode on each start.
        this.streamMode = PodcastPreferences.getCacheMode(this);
        // Set here, not only on connection, so a stop before the connection arrives still unbinds.
        this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        // serviceBinding blocks a second bind while one is in progress. BIND_AUTO_CREATE creates
        // the service if needed.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.dorlanex.ringtoneofnarutouzumakifree.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.connection, BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dorlanex.ringtoneofnarutouzumakifree.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dorlanex.ringtoneofnarutouzumakifree.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dorlanex.ringtoneofnarutouzumakifree.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dorlanex.ringtoneofnarutouzumakifree.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dorlanex.ringtoneofnarutouzumakifree.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dorlanex.ringtoneofnarutouzumakifree.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dorlanex.ringtoneofnarutouzumakifree.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dorlanex.ringtoneofnarutouzumakifree.Audio369127.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dorlanex.ringtoneofnarutouzumakifree.Audio369127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dorlanex.ringtoneofnarutouzumakifree.Audio369127.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dorlanex.ringtoneofnarutouzumakifree.Audio369127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dorlanex.ringtoneofnarutouzumakifree.Audio369127.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
        }
        // Draws the player area now with whatever service reference is held, or the idle state
        // without one; onServiceConnected redraws once the bind completes.
        this.updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio369127_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        // A bind still waiting for its connection, or disconnected, is released too.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.connection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorlanex.ringtoneofnarutouzumakifree.Audio369127.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Decided before our list is replaced: the service gets the new list afterwards
                // only when it exists and either holds no list or one matching our old list.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio369127.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio369127.this.getShuffleMode();
                Playlist loaded = Audio369127_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio369127.this.syncServicePlaylist(playlist);
                    Audio369127.this.refreshPlaylistAdapter();
                    Audio369127.this.updateShuffleIcon(Audio369127.this.getShuffleMode());
                    Audio369127.this.updateRepeatIcon(Audio369127.this.getRepeatMode());
                    // A loaded list is saved back right away; the expanded branch doesn't save,
                    // since expandPlaylist already asked the manager to save after expanding.
                    Audio369127.this.savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    Audio369127.this.updatePlaybackUi();
                    // Paused playback of this list starts the blinking label again.
                    if (audioService != null && Audio369127.this.isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        Audio369127.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.dorlanex.ringtoneofnarutouzumakifree.Audio369127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio369127.this.expandPlaylist();
                return;
            }
            if ("com.dorlanex.ringtoneofnarutouzumakifree.Audio369127.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio369127.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio369127.this.getShuffleMode();
                Playlist expanded = Audio369127_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio369127.this.syncServicePlaylist(playlist);
                    Audio369127.this.refreshPlaylistAdapter();
                    Audio369127.this.updateShuffleIcon(Audio369127.this.getShuffleMode());
                    Audio369127.this.updateRepeatIcon(Audio369127.this.getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                Audio369127.this.stopRefreshAnimation();
                return;
            }
            // Only ERROR broadcasts that carry a status reach the switch; ERROR_EXPANDING stops
            // the spinner.
            if (!"com.dorlanex.ringtoneofnarutouzumakifree.Audio369127.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dorlanex.ringtoneofnarutouzumakifree.Audio369127.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dorlanex.ringtoneofnarutouzumakifree.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio369127.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio369127.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dorlanex.ringtoneofnarutouzumakifree.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.STATE");
                switch (AudioService.State.valueOf(state)) {
                    case Preparing: {
                        if (audioService != null) {
                            Audio369127.this.setTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and a zeroed time.
                        Audio369127.this.updatePlayPauseButtons(true);
                        Audio369127.this.stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audio369127.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio369127.this.resetProgress();
                        Audio369127.this.updatePlayPauseButtons(false);
                        Audio369127.this.stopBlinking();
                        // A stopped player clears the title, unless it already reads no_track.
                        if (statusText != null && !statusText.equals(Audio369127.this.getString(R.string.no_track))) {
                            Audio369127.this.setTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing redraws everything, which also restarts the one-second updater.
                        Audio369127.this.updatePlaybackUi();
                        Audio369127.this.updatePlayPauseButtons(true);
                        Audio369127.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio369127.this.updatePlayPauseButtons(false);
                        Audio369127.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = Audio369127.this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dorlanex.ringtoneofnarutouzumakifree.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    Audio369127.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.dorlanex.ringtoneofnarutouzumakifree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.NOW_PLAYING_TEXT");
                // An absent or empty text shows no_track; a text that arrives while the player is
                // stopped and the title isn't no_track becomes an empty title.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null
                            && !statusText.equals(Audio369127.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio369127.this.getString(R.string.no_track);
                }
                Audio369127.this.setTitle(nowPlaying);
                return;
            }
            if (!"com.dorlanex.ringtoneofnarutouzumakifree.broadcast.TRACK_CHANGED".equals(action) && "com.dorlanex.ringtoneofnarutouzumakifree.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio369127.this.setTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on storage and the player state.
    final class CacheSyncTask
            extends AsyncTask {
        /**
         * Set by the cache connection before execute; doInBackground and onPostExecute reach the
         * playlist, services and views through it.
         */
        Audio369127 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = owner.playlist;
            boolean changed = false;
            if (currentPlaylist != null && owner.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Read-only storage counts as available, since the files only need to exist.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean online = NetworkChecker.isOnline();
                if (owner.audioService != null) {
                    // When the service plays another list, the current item is the
                    // AudioItem.empty() placeholder instead of the service's track.
                    boolean playingThis = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingThis) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent;
                            if (currentItem != null && audioItem.uri != null && currentItem.uri != null) {
                                // Both uris are normalized and compared ignoring case.
                                isCurrent = AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrent = false;
                            }
                            if (owner.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // Example: a cached entry while storage is unmounted gives
                                    // storageAvailable false, so its keep mark is cleared and
                                    // changed becomes true.
                                    if (!(storageAvailable && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setKeep(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setKeep(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Requests are repeated only while online, and only for
                                // downloadable, non-live items.
                                if (online && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.requestDownload(audioItem.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track becomes STREAMING or PLAYING while playing and
                            // PAUSED while paused; in any other player state its status is left
                            // alone.
                            if (playingThis && isCurrent) {
                                CacheItem.CacheStatus newStatus;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                owner.audioCacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and no playing status is
                    // touched.
                    int size = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (owner.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setKeep(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setKeep(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && owner.playlistView != null) {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
