package com.dorlanex.ringtoneofnarutouzumakifree;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Decodes an asset image scaled down to the view's thumbnail size, caches it in ImageCache and
 * shows it on the view if the view's tag still names the same path.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, BitmapDrawable> {

    private final WeakReference<ImageView> viewRef;
    private final String path;
    private final Context context;
    private final int size;

    public ImageLoadTask(ImageView view, String path) {
        this.viewRef = new WeakReference<ImageView>(view);
        this.path = path;
        this.context = view.getContext().getApplicationContext();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        this.size = params != null ? params.width : 0;
    }

    /**
     * The largest power of two that keeps both sides at least size pixels; 1 if size is not positive.
     */
    static int sampleSize(int width, int height, int size) {
        int sample = 1;
        if (size > 0) {
            while (width / (sample * 2) >= size && height / (sample * 2) >= size) {
                sample *= 2;
            }
        }
        return sample;
    }

    static Bitmap decodeAsset(AssetManager assets, String path, int size) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = assets.open(path);
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, size);
        options.inJustDecodeBounds = false;
        in = assets.open(path);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    @Override
    protected BitmapDrawable doInBackground(Void... params) {
        try {
            Bitmap bitmap = decodeAsset(context.getAssets(), path, size);
            return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable) {
        if (drawable == null) {
            return;
        }
        ImageCache.getInstance(context).put(path, drawable);
        ImageView view = viewRef.get();
        // A recycled view may have moved on to another photo meanwhile.
        if (view != null && path.equals(view.getTag())) {
            view.setImageDrawable(drawable);
        }
    }
}
