/*
 * Reads the "index_position" extra and looks up that file name. It decodes the file from the
 * gallery's asset folder through ImageLoadTask.decodeAsset and shows it, then loads the banner ad.
 * Gallery163307 is declared as its parent screen.
 */
package com.dorlanex.ringtoneofnarutouzumakifree;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;

/**
 * Shows one gallery photo, the one at extra "index_position" of Gallery163307_photo_files.
 */
public class Gallery163307_Content extends AndromoActivity {

    private static AndromoActivity.ParentActivityHelper parentHelper = new AndromoActivity.ParentActivityHelper();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Gallery163307_activity_title);
        ImageView photoView = (ImageView) findViewById(R.id.photo);
        // When the extra is missing, -1 comes back, and the bounds check below rejects it.
        int index = getIntent().getIntExtra("index_position", -1);
        String[] photoFiles = getResources().getStringArray(R.array.Gallery163307_photo_files);
        // For an out-of-range index, the photo view is left empty, but the ad is still loaded.
        if (photoView != null && index >= 0 && index < photoFiles.length) {
            // Decoded no larger than needed to fill the screen's shorter side.
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int size = Math.min(metrics.widthPixels, metrics.heightPixels);
            try {
                // For example, a 4000x3000 photo on a 1080x1920 screen gives size 1080. Halving
                // once gives 2000x1500, both at least 1080, and halving again gives 1000, which is
                // too small. So the photo is decoded at sample 2, as 2000x1500.
                Bitmap bitmap = ImageLoadTask.decodeAsset(getAssets(), "Gallery163307/gallery_836342_731979_163307/" + photoFiles[index], size);
                photoView.setImageBitmap(bitmap);
            } catch (IOException e) {
                // On a read failure, the stack trace is printed and the view stays blank.
                e.printStackTrace();
            }
        }
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBannerHelper.loadAd(this, contentAdLayout);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_content_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery163307_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[]{Gallery163307.class.getName()};
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
