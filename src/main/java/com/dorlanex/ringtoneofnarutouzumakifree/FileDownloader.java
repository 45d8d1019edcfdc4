/*
 * Downloads one URL per queued intent into a file on the IntentService worker thread, and reports
 * each stage as a local broadcast. Each broadcast copies the request's extras and adds FROM_URI
 * and, where relevant, TO_PATH, so receivers can match it to their request. onHandleIntent reads
 * the extras and calls downloadFile. downloadFile holds a Wi-Fi lock while HttpDownloader writes
 * the file and reports progress through BroadcastProgressListener. Cancel requests arrive in
 * onStartCommand on the main thread and set volatile flags that the worker thread reads.
 * downloadUrl and timestamp record the running request so that a cancel can be matched to it.
 */
package com.dorlanex.ringtoneofnarutouzumakifree;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

  LocalBroadcastManager broadcastManager;
  BroadcastProgressListener progressListener;
  /**
   * Set on the main thread by onStartCommand or onDestroy, and read on the worker thread once
   * downloadFile returns, so it is volatile.
   */
  private volatile boolean cancelled;
  /**
   * Currently downloading resource.
   */
  private volatile String downloadUrl;
  /**
   * TIMESTAMP extra of the running request, or 0 when the request has none; onStartCommand
   * compares it with a cancel request's own timestamp.
   */
  private volatile long timestamp;

  /**
   * Returns the written file, or the existing file without downloading when overwrite is false.
   * Returns null for a null argument, or after broadcasting ERROR on an IOException. A directory
   * target gets a file name guessed from the URL.
   */
  private File downloadFile(String fromUri, String toPath,
      String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite,
      Intent originalIntent) {
    if (fromUri == null || toPath == null) {
      return null;
    }
    File outputFile = new File(toPath);
    if (outputFile.isDirectory()) {
      String filename = URLUtil.guessFileName(fromUri, null, null);
      if (filename == null) {
        throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
      }
      outputFile = new File(outputFile, filename);
    }
    // An existing file is returned before the lock or DOWNLOADING broadcast, so receivers get no
    // DOWNLOADING or PROGRESS for it.
    if (!overwrite && outputFile.exists()) {
      return outputFile;
    }
    WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
    try {
      if (wifiLock != null) {
        // With reference counting off, the single release in finally frees the lock however many
        // times acquire ran.
        wifiLock.setReferenceCounted(false);
        try {
          wifiLock.acquire();
        } catch (UnsupportedOperationException e) {
          e.printStackTrace();
        }
      }
      // Replaced with the resolved absolute path, so the broadcast names the actual file even when
      // a directory was passed.
      toPath = outputFile.getAbsolutePath();

      Intent intent = new Intent();
      intent.setAction(
          "com.dorlanex.ringtoneofnarutouzumakifree.FileDownloader.broadcast.DOWNLOADING");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      if (originalIntent != null) {
        // Original extras go in first, so the FROM_URI and TO_PATH put afterwards override any
        // same-named keys.
        intent.putExtras(originalIntent.getExtras());
      }
      intent.putExtra(
          "com.dorlanex.ringtoneofnarutouzumakifree.extra.FROM_URI", fromUri);
      intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.TO_PATH",
          toPath);
      broadcastManager.sendBroadcast(intent);

      // Kept in a field so onStartCommand and onDestroy can flag this listener while
      // HttpDownloader is using it.
      progressListener = new BroadcastProgressListener(fromUri, new Intent(originalIntent));
      HttpDownloader
          .download(fromUri, outputFile, acceptHeader, unacceptableMimeTypes, progressListener);
    } catch (IOException e) {
      e.printStackTrace();
      // The exception message becomes ERROR_MESSAGE; null is returned, so onHandleIntent sends no
      // DOWNLOADED.
      sendError(fromUri, e.getMessage(), originalIntent);
      return null;
    } finally {
      // isHeld guards the case where acquire threw and the lock was never taken.
      if (wifiLock != null && wifiLock.isHeld()) {
        wifiLock.release();
      }
    }
    return outputFile;
  }

  private void sendCancelled(String fromUri, Intent originalIntent) {
    Intent intent = new Intent();
    intent.setAction(
        "com.dorlanex.ringtoneofnarutouzumakifree.FileDownloader.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null) {
      intent.putExtras(originalIntent.getExtras());
    }
    intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.FROM_URI",
        fromUri);
    broadcastManager.sendBroadcast(intent);
  }

  private void sendError(String fromUri, String errorMessage, Intent originalIntent) {
    Intent intent = new Intent();
    intent.setAction(
        "com.dorlanex.ringtoneofnarutouzumakifree.FileDownloader.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null) {
      intent.putExtras(originalIntent.getExtras());
    }
    intent.putExtra(
        "com.dorlanex.ringtoneofnarutouzumakifree.extra.FROM_URI", fromUri);
    intent.putExtra(
        "com.dorlanex.ringtoneofnarutouzumakifree.extra.ERROR_MESSAGE", errorMessage);
    broadcastManager.sendBroadcast(intent);
  }

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Flags both the service and the current listener, so a download still running when the
    // service is destroyed is told to stop at its next progress report.
    cancelled = true;
    if (progressListener != null) {
      progressListener.cancelled = true;
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A cancel request is handled in onStartCommand and is not a download.
    if ("com.dorlanex.ringtoneofnarutouzumakifree.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      return;
    }
    downloadUrl = intent
        .getStringExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.FROM_URI");
    // 0 means the request is unstamped, which onStartCommand treats as matching any cancel.
    timestamp = intent.getLongExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.TIMESTAMP", 0);
    String outputPath = intent.getStringExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.TO_PATH");
    String acceptHeader = intent
        .getStringExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.ACCEPT_HEADER");
    ArrayList<String> unacceptableMimeTypes = intent
        .getStringArrayListExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.UNACCEPTABLE_MIME_TYPES");
    boolean overwrite = intent
        .getBooleanExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.OVERWRITE", true);
    if (downloadUrl != null && outputPath != null) {
      File outputFile = downloadFile(downloadUrl, outputPath, acceptHeader, unacceptableMimeTypes,
          overwrite, intent);
      // Checked first, so a cancelled download reports CANCELLED even if downloadFile returned a
      // file.
      if (cancelled) {
        sendCancelled(downloadUrl, intent);
      } else if (outputFile != null) {
        String fromUri = downloadUrl;
        String toPath = outputFile.getAbsolutePath();

        Intent newIntent = new Intent();
        newIntent.setAction(
            "com.dorlanex.ringtoneofnarutouzumakifree.FileDownloader.broadcast.DOWNLOADED");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
          newIntent.putExtras(intent.getExtras());
        }
        newIntent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.FROM_URI", fromUri);
        newIntent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.TO_PATH",
            toPath);
        broadcastManager.sendBroadcast(newIntent);
      }
    } else {
      // Sent when the URL or path extra is missing; downloadUrl may itself be null here.
      sendError(downloadUrl, getString(R.string.error_invalid_parameters), intent);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (action != null) {
        if (action.equals(
            "com.dorlanex.ringtoneofnarutouzumakifree.FileDownloader.action.CANCEL")) {
          String downloadUrl = intent.getStringExtra(
              "com.dorlanex.ringtoneofnarutouzumakifree.extra.FROM_URI");
          long timeStamp = intent
              .getLongExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.TIMESTAMP", 0);
          // Example: a cancel stamped 100 against a download stamped 150 gives false and is
          // ignored; stamped 200 gives true. If either stamp is 0, it gives true.
          boolean stamped = timeStamp == 0 || this.timestamp == 0 || timeStamp >= this.timestamp;
          // && binds tighter than ||, so a cancel with no FROM_URI stops whatever is running
          // regardless of timestamps. An empty URL matches nothing, and any other URL must equal
          // the running one and be stamped.
          if (downloadUrl == null || downloadUrl.length() > 0 && downloadUrl.equals(this.downloadUrl) && stamped) {
            cancelled = true;
            if (progressListener != null) {
              progressListener.cancelled = true;
            }
            sendCancelled(this.downloadUrl, intent);
            stopSelf();
          }
        }
      }
    }
    // The cancel intent still reaches super, so it is queued and later delivered to
    // onHandleIntent, which ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  private final class BroadcastProgressListener implements HttpDownloader.ProgressListener {

    private String fromUri;
    private Intent originalIntent;
    private long totalBytes;
    volatile boolean cancelled;

    BroadcastProgressListener(String fromUri, Intent originalIntent) {
      this.fromUri = fromUri;
      this.originalIntent = originalIntent;
    }

    @Override
    public int getBufferSize() {
      // Buffer is 5% of the total, but never below 2097152 bytes. A 100,000,000-byte file gives
      // 5,000,000, a 10,000,000-byte file gives 2,097,152, and an unknown total of 0 also gives
      // 2,097,152.
      return Math.max((int) (this.totalBytes * 0.05), 2097152);
    }

    @Override
    public boolean onProgress(long downloadedBytes) {
      // No PROGRESS is broadcast once flagged; the flag itself is returned so HttpDownloader
      // learns of the cancel.
      if (!cancelled) {
        sendProgress(this.fromUri, downloadedBytes, this.totalBytes, this.originalIntent);
      }
      return cancelled;
    }

    @Override
    public void setTotalBytes(long bytes) {
      this.totalBytes = bytes;
    }
  }

  private void sendProgress(String fromUri, long downloadedBytes, long totalBytes,
      Intent originalIntent) {
    Intent intent = new Intent();
    intent.setAction(
        "com.dorlanex.ringtoneofnarutouzumakifree.FileDownloader.broadcast.PROGRESS");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null) {
      intent.putExtras(originalIntent.getExtras());
    }
    intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.FROM_URI",
        fromUri);
    intent.putExtra(
        "com.dorlanex.ringtoneofnarutouzumakifree.extra.PROGRESS_BYTES",
        downloadedBytes);
    // Whatever setTotalBytes last stored, or 0 if HttpDownloader never called it.
    intent.putExtra("com.dorlanex.ringtoneofnarutouzumakifree.extra.TOTAL_BYTES",
        totalBytes);
    broadcastManager.sendBroadcast(intent);
  }
}
