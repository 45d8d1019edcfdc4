/*
 * Opens the Gallery163307 screen in Robolectric and checks its thumbnail grid, tap to open, set as
 * wallpaper and share against the bundled photo assets. Context-menu choices are simulated with a
 * RoboMenuItem whose group id picks the action and whose item id is the photo position. Wallpaper
 * copies land in a folder under the public Pictures directory and are registered through the
 * shadow content resolver, which the class-level property puts in place of the fake media
 * provider. Outcomes are read from the started-activity queue, the resolver's insert statements, a
 * replacement WallpaperManager shadow and the latest toast.
 */
package com.dorlanex.ringtoneofnarutouzumakifree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * Asset folder of the photos; file names come from the Gallery163307_photo_files array.
     */
    private static final String FOLDER = "Gallery163307/gallery_836342_731979_163307/";
    private static final String PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Group ids the screen reads to choose the context-menu action.
     */
    private static final int WALLPAPER = 1;
    private static final int SHARE = 3;

    /**
     * Robolectric's stand-in MediaStore acts as for a scoped-storage app and rejects the DATA
     * column; the gallery adds its copy the way a legacy-storage app does, so the plain shadow
     * resolver is used, which records the insert.
     */
    @BeforeClass
    public static void useShadowMediaStore() {
        System.setProperty("robolectric.installFakeMediaProvider", "false");
    }

    @AfterClass
    public static void restoreMediaStore() {
        // Cleared so later test classes get the default media provider again.
        System.clearProperty("robolectric.installFakeMediaProvider");
    }

    /**
     * Robolectric's own WallpaperManager shadow fails to load on API 35 (it names an API 36
     * class); this one takes its place and keeps what setStream writes.
     */
    @Implements(WallpaperManager.class)
    public static class WallpaperShadow {
        /**
         * Static so the test can read the bytes after the screen has written them.
         */
        static byte[] written;

        @Implementation
        protected int setStream(InputStream data, Rect visibleCropHint, boolean allowBackup, int which) throws IOException {
            written = readAll(data);
            // A non-zero wallpaper id reports success to the caller.
            return 1;
        }
    }

    private Gallery163307 openGallery() {
        return Robolectric.buildActivity(Gallery163307.class).setup().get();
    }

    private static void select(Gallery163307 activity, int group, int position) {
        // The constructor argument is the item id, here the photo position.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        // The screen must report the choice as handled.
        assertTrue(activity.onContextItemSelected(item));
    }

    private String photoPath(int index) {
        return FOLDER + app.getResources().getStringArray(R.array.Gallery163307_photo_files)[index];
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // read returns -1 at the end of the stream; only the n bytes read on each pass are
            // copied.
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Closes the stream in every case, including asset and provider streams passed in.
            in.close();
        }
    }

    private File copied(String name) {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Where the screen puts its wallpaper copies: a named folder under the public Pictures
        // directory.
        return new File(new File(pictures, "Ringtone Of Naruto Uzumaki Fre"), name);
    }

    private static Bitmap awaitBitmap(ImageView view) {
        // Thumbnails are set later through the main looper, so this polls until one appears.
        AppHost.waitFor(() -> view.getDrawable() != null);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private Intent startedChooserTarget(Gallery163307 activity) {
        // Each action is wrapped in a chooser; the real target is its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void opensWithThumbnailGrid() throws Exception {
        RecyclerView recycler = openGallery().findViewById(R.id.recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());
        // All three photos fit on screen, so each has a laid-out row.
        assertEquals(3, recycler.getChildCount());
        for (int i = 0; i < 3; i++) {
            ImageView thumbnail = recycler.getChildAt(i).findViewById(R.id.thumbnail);
            int size = thumbnail.getLayoutParams().width;
            Bitmap bitmap = awaitBitmap(thumbnail);
            // Decoded at a power-of-two step that keeps the shorter side at least the thumbnail size.
            int shorter = Math.min(bitmap.getWidth(), bitmap.getHeight());
            // For example, a 1200 px shorter side and a 160 px thumbnail: halving gives 600 and
            // 300, then 150 would be too small, so 300 is kept, which lies in [160, 320).
            assertTrue(shorter + " vs " + size, shorter >= size && shorter < 2 * size);
        }
    }

    @Test
    public void tapOpensThePhoto() throws Exception {
        Gallery163307 activity = openGallery();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.getChildAt(1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Gallery163307_Content.class.getName(), started.getComponent().getClassName());
        // index_position carries the tapped row, here 1.
        assertEquals(1, started.getIntExtra("index_position", -1));

        Gallery163307_Content content = Robolectric.buildActivity(Gallery163307_Content.class, started).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) content.findViewById(R.id.photo)).getDrawable()).getBitmap();
        // Comparing with photos 1 and 0 shows that the tapped photo is shown and not simply the
        // first.
        assertTrue(shown.sameAs(BitmapFactory.decodeStream(app.getAssets().open(photoPath(1)))));
        assertFalse(shown.sameAs(BitmapFactory.decodeStream(app.getAssets().open(photoPath(0)))));
    }

    @Test
    public void setAsWallpaperWithPermissionOffersCopiedPhoto() throws Exception {
        // With the permission already granted, the copy and chooser follow at once, with no
        // request.
        shadowOf(app).grantPermissions(PERMISSION);
        Gallery163307 activity = openGallery();
        select(activity, WALLPAPER, 0);

        File copy = copied("wallpaper.jpg");
        // Byte-equal to the asset: the photo is copied as it is, not re-encoded.
        assertArrayEquals(readAll(app.getAssets().open(photoPath(0))), readAll(new FileInputStream(copy)));
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        // The insert records the copy's file path in the DATA column, as a legacy-storage app
        // does.
        assertEquals(copy.getAbsolutePath(), insert.getContentValues().getAsString(MediaStore.Images.Media.DATA));
        Intent attach = startedChooserTarget(activity);
        assertEquals("android.intent.action.ATTACH_DATA", attach.getAction());
        // ATTACH_DATA points at a content row under the external images table.
        assertTrue(attach.getData().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
    }

    @Test
    @Config(shadows = WallpaperShadow.class)
    public void wallpaperChangeFromThisScreenShowsToast() throws Exception {
        shadowOf(app).grantPermissions(PERMISSION);
        Gallery163307 activity = openGallery();
        // A change made elsewhere shows nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // No wallpaper has been set from this screen yet, so the broadcast shows no toast.
        assertNull(ShadowToast.getLatestToast());

        // With no app taking ATTACH_DATA the screen writes the wallpaper itself.
        shadowOf(app).checkActivities(true);
        select(activity, WALLPAPER, 0);
        // The wallpaper shadow received the asset bytes unchanged.
        assertArrayEquals(readAll(app.getAssets().open(photoPath(0))), WallpaperShadow.written);
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // After the screen's own set, the same broadcast now brings up the success toast.
        assertEquals(app.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsJpegStreamServedByProvider() throws Exception {
        Gallery163307 activity = openGallery();
        select(activity, SHARE, 2);
        Intent send = startedChooserTarget(activity);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());

        // Registers the provider under its authority so the stream URI below resolves.
        Robolectric.setupContentProvider(FileAssetProvider.class, "com.dorlanex.ringtoneofnarutouzumakifree.provider.FileAssetProvider");
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("image/jpeg", app.getContentResolver().getType(stream));
        // The provider serves the asset bytes unchanged and reports image/jpeg.
        assertArrayEquals(readAll(app.getAssets().open(photoPath(2))), readAll(app.getContentResolver().openInputStream(stream)));
    }

    @Test
    @Config(qualifiers = "w1000dp-h1920dp-mdpi")
    public void columnsFillTheWidth() {
        RecyclerView recycler = openGallery().findViewById(R.id.recycler);
        // min(1000, 1920) / 3 = 333 px fits 3.003 times, so 4 columns of 1000 / 4 px.
        assertEquals(4, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        // Each column gets 1000 / 4 = 250 px, and at mdpi 1 dp is 1 px.
        assertEquals(250, recycler.getChildAt(0).findViewById(R.id.thumbnail).getLayoutParams().width);
    }

    @Test
    public void repeatedWallpapersGetNumberedNames() throws Exception {
        shadowOf(app).grantPermissions(PERMISSION);
        Gallery163307 activity = openGallery();
        select(activity, WALLPAPER, 0);
        select(activity, WALLPAPER, 1);
        select(activity, WALLPAPER, 2);
        assertTrue(copied("wallpaper.jpg").exists());
        // Later copies append the next number before .jpg instead of replacing wallpaper.jpg, so
        // photo 1 lands in wallpaper1.jpg.
        assertArrayEquals(readAll(app.getAssets().open(photoPath(1))), readAll(new FileInputStream(copied("wallpaper1.jpg"))));
        assertTrue(copied("wallpaper2.jpg").exists());
    }

    @Test
    public void withoutPermissionAsksAndGrantSetsWallpaper() {
        shadowOf(app).denyPermissions(PERMISSION);
        Gallery163307 activity = openGallery();
        select(activity, WALLPAPER, 1);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 2 identifies the wallpaper request when the answer comes back.
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[]{PERMISSION}, request.requestedPermissions);
        // Robolectric records the permission dialog as a started activity.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        // Nothing is copied until the user answers.
        assertFalse(copied("wallpaper.jpg").exists());

        shadowOf(app).grantPermissions(PERMISSION);
        // The granted answer carries out the wallpaper action that was waiting on it.
        activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("android.intent.action.ATTACH_DATA", startedChooserTarget(activity).getAction());
        assertTrue(copied("wallpaper.jpg").exists());
    }

    @Test
    public void deniedPermissionSetsNothing() {
        shadowOf(app).denyPermissions(PERMISSION);
        Gallery163307 activity = openGallery();
        select(activity, WALLPAPER, 1);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        // A denied answer starts no chooser and copies nothing.
        activity.onRequestPermissionsResult(2, new String[]{PERMISSION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(copied("wallpaper.jpg").exists());
    }
}
