/*
 * Shows a grid of thumbnails for images bundled as app assets and offers actions on each one.
 * Tapping a thumbnail opens a detail activity with the tapped index. Long-pressing opens a context
 * menu whose group id names the action and whose item id carries the adapter position. The
 * wallpaper action first checks storage write permission, possibly across a permission callback,
 * then copies the asset into the public Pictures folder, resolves a MediaStore URI and offers a
 * "set as" chooser. The share action hands out a content URI for the asset instead. The
 * wallpaperPending flag is shared with a broadcast receiver that confirms a direct
 * WallpaperManager change with a toast.
 */
package com.dorlanex.ringtoneofnarutouzumakifree;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery163307 extends AndromoActivity implements ItemClickListener {

    /**
     * Static so that the static nested ThumbnailHolder can read it; it decides whether thumbnails
     * get a context menu and whether the share entry appears.
     */
    private static boolean shareEnabled = true;
    /**
     * Computed once when the class loads; false hides the wallpaper menu entry and makes
     * setAsWallpaper return null without doing anything.
     */
    private static boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
    private static AndromoActivity.ParentActivityHelper parentHelper = new AndromoActivity.ParentActivityHelper();
    /**
     * -1 marks "not fetched yet", so onCreate asks AdSlotHelper for the slot only once per
     * instance.
     */
    int adSlotId = -1;
    ThumbnailAdapter adapter;
    protected RecyclerView.LayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Holds the chosen position across the asynchronous permission request, so
     * onRequestPermissionsResult can resume with the same image.
     */
    private int selectedPosition;
    private int pendingIndex = -1;
    /**
     * Set to true just before WallpaperManager.setStream and back to false on IOException;
     * WallpaperReceiver shows the success toast only while it is true, then clears it.
     */
    private boolean wallpaperPending = false;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it listens for the whole life of
     * the activity, including while paused.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Set to 2 before the rationale dialog so the dialog listener requests with the same code that
     * onRequestPermissionsResult handles.
     */
    int permissionRequestCode;
    /**
     * Both values are derived from the display in onCreate; they stay 0 until then.
     */
    private int thumbnailSize = 0;
    private int columnCount = 0;
    /**
     * 1 selects a GridLayoutManager with spacing decoration; 0 or any other value selects a
     * single-column LinearLayoutManager.
     */
    private int layoutType = 1;

    @SuppressWarnings({"unchecked", "deprecation"})
    private Uri copyImageToPictures(int position, boolean isWallpaper) {
        String assetFileName = this.getPhotoAssetPath(position);
        if (assetFileName != "") {
            Uri sourceFileUri = Uri.parse(assetFileName);
            if (sourceFileUri != null) {
                String sourceFileName = sourceFileUri.getLastPathSegment();
                // ext keeps the dot and everything after the last one, e.g. ".png" from
                // "beach.png".
                String ext = sourceFileName.substring(sourceFileName.lastIndexOf("."));
                // Every wallpaper copy shares the base name "wallpaper" and keeps the source
                // extension; uniqueFileUri then adds a number so older copies are not overwritten.
                if (isWallpaper) {
                    if ((sourceFileName != null) && (!"".equals(sourceFileName))) {
                        ext = sourceFileName.substring(sourceFileName.lastIndexOf("."));
                        sourceFileName = "wallpaper";
                    } else {
                        sourceFileName = "wallpaper";
                        ext = ".jpg";
                    }
                } else {
                    if ((sourceFileName == null) || ("".equals(sourceFileName))) {
                        sourceFileName = "image";
                        ext = ".jpg";
                    }
                }
                File directory = null;
                // getExternalStoragePublicDirectory exists from FROYO. Below that the same
                // Pictures path is built by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Ringtone Of Naruto Uzumaki Fre");
                } else {
                    directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Ringtone Of Naruto Uzumaki Fre");
                }
                // Ensure directory exists
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                String absolutePath = directory.getAbsolutePath();
                String copiedFileName = null;
                if (absolutePath != null) {
                    copiedFileName = uniqueFileUri(absolutePath, sourceFileName, ext);
                }
                Uri copiedFileUri = null;
                File destinationFile = null;
                if (copiedFileName != null) {
                    copiedFileUri = Uri.parse(copiedFileName);
                    if (copiedFileUri != null) {
                        destinationFile = new File(copiedFileUri.getPath());
                    }
                } else {
                    copiedFileUri = null;
                }
                if (destinationFile != null) {
                    try {
                        // AssetManager.openFd works only for assets stored uncompressed in the
                        // package; for a compressed one it throws an IOException, which ends in
                        // the catch below.
                        AssetFileDescriptor asset = getResources().getAssets().openFd(assetFileName);
                        copyAssetToFile(asset, destinationFile);
                        // Add image to the media store
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, copiedFileUri);
                        this.sendBroadcast(mediaScanIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A partial copy is removed, so the caller finds no file to offer.
                        destinationFile.delete();
                    }
                }
                return copiedFileUri;
            }
        }
        return null;
    }

    private static String uniqueFileUri(String directoryPath, String baseName, String ext) {
        String candidate = baseName + ext;
        File checkFile = new File(directoryPath, candidate);
        int n = 0;
        while (checkFile.exists()) {
            n++;
            candidate = baseName + n + ext;
            checkFile = new File(directoryPath, candidate);
        }
        return "file://" + directoryPath + File.separator + candidate;
    }

    /**
     * Streams the asset to the destination in 8 KB chunks, logs and rethrows any IOException, and
     * closes both streams in finally. Closing the BufferedOutputStream is what flushes the last
     * buffered bytes to disk.
     */
    private static void copyAssetToFile(AssetFileDescriptor asset, File destination) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buf = new byte[8192];
            in = new BufferedInputStream(asset.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destination));
            int len;
            // read returns -1 only at end of stream; a read may return fewer bytes than the buffer
            // holds, so only len bytes are written.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (IOException ioexc) {
            ioexc.printStackTrace();
            throw ioexc;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ioex) {
                ioex.printStackTrace();
                throw ioex;
            }
        }
    }

    /**
     * Maps a position to an asset path by indexing the photo_files array and prefixing the gallery
     * asset folder; an empty entry yields "". An index outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    private String getPhotoAssetPath(int imageIndex) {
        String assetFileName = "";
        String[] children = getResources().getStringArray(R.array.Gallery163307_photo_files);
        if (children[imageIndex] != "") {
            assetFileName = "Gallery163307/gallery_836342_731979_163307/" + children[imageIndex];
        }
        return assetFileName;
    }

    @Override
    public final void onItemClick(int position) {
        try {
            Class<?> contentActivityClass = Class.forName("com.dorlanex.ringtoneofnarutouzumakifree.Gallery163307_Content");
            Intent showContentIntent = new Intent(this, contentActivityClass);
            showContentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            showContentIntent.putExtra("index_position", position);
            Navigator.start(this, showContentIntent);
        } catch (ClassNotFoundException e) {
            // Ignore
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Gallery163307_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = this.getResources();
        // The parent activity class names come from the activity_000_classes string array resource
        // rather than from the manifest.
        String[] parentClassNames = resources.getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" style key.
        return Gallery163307.parentHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // NO_POSITION means the holder had no position when the menu was built, so the event goes
        // to the superclass.
        if (itemId == RecyclerView.NO_POSITION)
            return super.onContextItemSelected(item);
        // Group 1 is wallpaper and group 3 is share, matching ThumbnailHolder.onCreateContextMenu;
        // the item id is the adapter position of the pressed thumbnail.
        switch (item.getGroupId()) {
            case 1: {  // Context menu wallpaper selected
                if (wallpaperEnabled) {
                    this.permissionRequestCode = 2;
                    // Stored before any permission prompt, because the grant arrives later in
                    // onRequestPermissionsResult, which reads this field.
                    this.selectedPosition = itemId;
                    int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        // True when the user denied the permission before; the dialog's OK button
                        // issues the request, and Cancel leaves everything unchanged.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            String message = getString(R.string.file_save_permission_request);
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(Gallery163307.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Gallery163307.this.permissionRequestCode);
                                            break;
                                    }
                                }
                            };
                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener);
                            builder.create().show();
                            // The action continues only through onRequestPermissionsResult, and
                            // only if the permission is granted.
                            return true;
                        }
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                        return true;
                    }
                    // The permission is already granted here, so the wallpaper flow starts at once
                    // without a callback.
                    this.setAsWallpaper(this.selectedPosition);
                }
                return true;
            }
            case 2: { // Reserved

                return true;
            }
            case 3: {  // Context menu share selected
                if (shareEnabled) {
                    // sharePhoto returns null when sharing is off or the asset path is empty; the
                    // event is still reported as handled.
                    Intent intent = this.sharePhoto(itemId);
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;
            }
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered before the views are set up, so a wallpaper change is caught even if view
        // setup does nothing.
        this.registerReceiver(wallpaperReceiver, intentFilter);
        if (adSlotId == -1) {
            adSlotId = AdSlotHelper.getSlotId(this);
        }
        this.setToolbarTitle(R.string.Gallery163307_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if (this.recyclerView != null) {
            Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Starts from a third of the shorter screen side, rounds the column count up, then
            // widens the cells to fill the width. For 1080x1920, min(360, 640) gives 360 and 3
            // columns of 360. For 1000x1800, min(333, 600) gives 333, 1000/333 gives 3, 3 < 3.003
            // raises it to 4, and the cells are 1000/4 = 250.
            this.thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            this.columnCount = display.getWidth() / thumbnailSize;
            // Raises the count only when the division leaves a remainder, so cells never exceed
            // the computed size and the grid spans the full width up to integer truncation.
            if (columnCount < ((double) display.getWidth() / (double) thumbnailSize))
                columnCount++;
            this.thumbnailSize = display.getWidth() / columnCount;
            this.recyclerView.setHasFixedSize(true);
            switch (this.layoutType) {
                case 0:
                    this.layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    this.layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    this.layoutManager = new LinearLayoutManager(this);
                    break;
            }
            this.recyclerView.setLayoutManager(this.layoutManager);
            // The activity itself is the click listener, so taps reach onItemClick with the
            // adapter position.
            adapter = new ThumbnailAdapter(this, thumbnailSize, this);
            if (this.layoutType == 1) {
                // Spacing is added only in grid mode, with 4.0F passed to GridSpacingDecoration.
                this.recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }
            this.recyclerView.setAdapter(adapter);
        }
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner is requested right away; onDelayedAdLoad repeats the same request into the
        // same layout.
        AdBannerHelper.loadAd(this, contentAdLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBannerHelper.loadAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the activity would leak the
        // registered receiver.
        this.unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsWallpaper(this.selectedPosition);
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Set the activity content from a layout resource.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Sets the image at a position as wallpaper by one of two paths. Below Gingerbread without
     * WallpaperHelper support, it streams the asset straight into WallpaperManager. Otherwise it
     * copies the image to Pictures, resolves a MediaStore URI and launches an ATTACH_DATA chooser.
     * The chooser Intent is returned when one was built, else null; the callers shown ignore it.
     */
    private Intent setAsWallpaper(int position) {
        Intent outputIntent = null;
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.isSupported()) {
                String assetFileName = getPhotoAssetPath(position);
                if (assetFileName != "") {
                    try {
                        // Set before setStream so the WALLPAPER_CHANGED broadcast that follows
                        // produces the success toast.
                        wallpaperPending = true;
                        InputStream asset = getResources().getAssets().open(assetFileName);
                        WallpaperManager manager = WallpaperManager.getInstance(this);
                        try {
                            manager.setStream(asset);
                        } finally {
                            asset.close();
                        }
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(Gallery163307.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else {
                if (wallpaperEnabled) {
                    String assetFileName = getPhotoAssetPath(position);
                    if (assetFileName != "") {
                        // wallpaperEnabled is true on this path, so the copy is named "wallpaper"
                        // plus a number if needed.
                        Uri imageUri = this.copyImageToPictures(position, wallpaperEnabled);
                        File imageFile = new File(imageUri.getPath());
                        Uri mediaUri = null;
                        String absolutePath = imageFile.getAbsolutePath();
                        // Looks for an existing MediaStore row whose DATA column equals the copy's
                        // absolute path, reusing its _ID when the scanner has already indexed the
                        // file.
                        Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{absolutePath}, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int imageId = cursor.getInt(cursor.getColumnIndex(android.provider.MediaStore.MediaColumns._ID));
                            mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + imageId);
                        } else if (imageFile.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, absolutePath);
                            mediaUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (mediaUri != null) {
                            // ATTACH_DATA with an image type makes the system list "set as"
                            // handlers such as wallpaper or contact photo. The grant flags let the
                            // chosen app open the MediaStore URI.
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(mediaUri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            outputIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            outputIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                this.startActivity(outputIntent);
                            } catch (ActivityNotFoundException e) {
                                // No activity could take the chooser; WallpaperHelper's fallback
                                // UI is preferred, and only without one is the asset streamed
                                // directly as on old platforms.
                                if (WallpaperHelper.hasFallback()) {
                                    WallpaperHelper.showFallback(this);
                                } else {
                                    try {
                                        if (assetFileName != "") {
                                            try {
                                                wallpaperPending = true;
                                                InputStream asset = getResources().getAssets().open(assetFileName);
                                                WallpaperManager manager = WallpaperManager.getInstance(this);
                                                try {
                                                    manager.setStream(asset);
                                                } finally {
                                                    asset.close();
                                                }
                                            } catch (IOException ioe) {
                                                wallpaperPending = false;
                                                Toast.makeText(Gallery163307.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                                                        .show();
                                            }
                                        }
                                    } catch (NullPointerException ex) {
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return outputIntent;
    }

    /**
     * Builds a share chooser whose stream is a content URI naming the asset path under the app's
     * FileAssetProvider authority, so no copy to storage is made. The MIME type is always
     * image/jpeg. It returns null when sharing is off or the path is empty.
     */
    private Intent sharePhoto(int position) {
        Intent outputIntent = null;
        if (shareEnabled) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            String assetFileName = getPhotoAssetPath(position);
            if (assetFileName != "") {
                String contentUri = "content://com.dorlanex.ringtoneofnarutouzumakifree.provider.FileAssetProvider/" + assetFileName;
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(contentUri));
                outputIntent = Intent.createChooser(intent, getString(R.string.share_using));
            }
        }
        return outputIntent;
    }

    /**
     * Receives every wallpaper change system-wide, but shows the toast only while this activity
     * has a direct setStream pending, then clears the flag so later changes stay silent.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (Gallery163307.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery163307.this.wallpaperPending = false;
            }
        }
    }

    /**
     * Supplies one square thumbnail per entry of the photo_index_files array. It loads each image
     * through the shared ImageCache and passes taps and long-presses to the given listener. The
     * item count and paths come from this array, while the activity's actions read photo_files at
     * the same position.
     */
    public final static class ThumbnailAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        Resources resources;
        String[] photoFiles;
        int photoArrayResId = R.array.Gallery163307_photo_index_files;
        private ImageCache imageCache = null;
        private int thumbnailSize;
        private ItemClickListener itemClickListener;

        public ThumbnailAdapter(Context context, int size, ItemClickListener listener) {
            super();
            this.inflater = LayoutInflater.from(context);
            this.imageCache = ImageCache.getInstance(context);
            this.resources = context.getResources();
            photoFiles = this.resources.getStringArray(photoArrayResId);
            this.thumbnailSize = size;
            this.itemClickListener = listener;
        }

        @Override
        public final int getItemCount() {
            // Return the actual size of the data set
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ThumbnailHolder viewHolder = (ThumbnailHolder) holder;
            if (viewHolder != null) {
                ImageView view = viewHolder.thumbnail;
                if (view != null) {
                    String prefix = "Gallery163307/gallery_836342_731979_163307/";
                    String photoFilePath = prefix + photoFiles[position];
                    ImageLoadTask task = new ImageLoadTask(view, photoFilePath);
                    view.setTag(photoFilePath);
                    BitmapDrawable drawable = imageCache.getDrawable(photoFilePath, task);
                    if (drawable != null) {
                        view.setImageDrawable(drawable);
                        view.setTag(null);
                    }
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // inflate the row layout
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            ThumbnailHolder viewHolder = new ThumbnailHolder(convertView, this.thumbnailSize, this.itemClickListener);
            return viewHolder;
        }

        /**
         * A tap sends the current adapter position to the listener. A long-press builds a menu
         * whose entries carry that position as item id and the action as group id.
         */
        public final static class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

            ImageView thumbnail = null;
            private ItemClickListener clickListener;

            // The ViewHolder constructor
            public ThumbnailHolder(View view, int thumbnailSize, ItemClickListener listener) {
                super(view);
                this.clickListener = listener;
                view.setOnClickListener(this);
                // Without either action enabled no context menu is registered, so long-press does
                // nothing.
                if (Gallery163307.wallpaperEnabled || Gallery163307.shareEnabled) {
                    view.setOnCreateContextMenuListener(this);
                }
                this.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
                if (this.thumbnail != null) {
                    // Forces a square cell of the size computed in onCreate, so every column has
                    // the same width.
                    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize);
                    this.thumbnail.setLayoutParams(layout);
                }
            }

            @Override
            public final void onClick(View view) {
                if (this.clickListener != null) {
                    // getAdapterPosition can be RecyclerView.NO_POSITION while a layout update is
                    // pending; the value is passed on unchanged.
                    int position = getAdapterPosition();
                    this.clickListener.onItemClick(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (Gallery163307.wallpaperEnabled) {
                    // Group 1 and group 3 here must stay in step with the switch in the activity's
                    // onContextItemSelected.
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (Gallery163307.shareEnabled) {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }
}
