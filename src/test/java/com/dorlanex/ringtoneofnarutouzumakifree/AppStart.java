/*
 * Resolves the screen to open from a system property or the manifest's launcher query, binds the
 * app's services through AppHost, builds the activity, then keeps delivering started services and
 * idling the main looper for three seconds so results posted back arrive before the screen is
 * read. The view tree is walked depth first to print visible text and list sizes. The decor view
 * is then measured and laid out at a fixed 480 by 800 pixels and drawn into a bitmap.
 * AppHost.bindServices has to run before the activity is built, so any bind made during setup
 * finds a live service.
 */
package com.dorlanex.ringtoneofnarutouzumakifree;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way a launcher does: the first launcher activity of the manifest, or the
 * screen named by -Dstart.activity, then prints what the screen shows and saves it as a PNG under
 * target/. Run by the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // An empty default means the property was not given, which makes the next check pick the
        // launcher activity.
        String name = System.getProperty("start.activity", "");
        if (name.isEmpty()) {
            // Limiting the query to this package keeps the launchers of other installed apps out
            // of the result.
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
            List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
            // The first match is taken; with no launcher activity in the manifest the list is
            // empty and get(0) throws IndexOutOfBoundsException.
            name = launchers.get(0).activityInfo.name;
        } else if (!name.contains(".")) {
            // A bare name such as Gallery163307 gets the package prefix; a name with a dot is
            // taken as already fully qualified.
            name = packageName + "." + name;
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(packageName, name);
        AppHost.bindServices();
        // setup() takes the activity through create, start, resume and visible before the loop
        // below runs.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        // Background work (playlist manager, thumbnails) reports back through the main looper.
        long end = System.currentTimeMillis() + 3000;
        // Polls for the whole three seconds with no end condition, delivering new service starts
        // and idling the looper about every 50 ms.
        while (System.currentTimeMillis() < end) {
            AppHost.runStartedServices();
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + name);
        // The cast expects the chosen screen to be an AppCompatActivity with a support action bar;
        // any other screen throws here.
        System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        print(root, "");
        // Measuring and laying out explicitly gives drawing a known 480 by 800 size, whatever
        // display Robolectric emulates.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file takes the simple class name, so
        // com.dorlanex.ringtoneofnarutouzumakifree.Gallery163307 is saved as Gallery163307.png.
        File png = new File("target", name.substring(name.lastIndexOf('.') + 1) + ".png");
        // Creates target/ if it does not exist yet.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    /**
     * A hidden view prunes its whole subtree; a RecyclerView reports its row count and indents
     * what lies under it by two spaces; each TextView with text prints that text.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof RecyclerView) {
            // The count comes from the adapter, so it includes rows that are not laid out; only
            // laid-out children are printed below it.
            System.out.println(indent + "List of " + ((RecyclerView) view).getAdapter().getItemCount() + " rows:");
            indent += "  ";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
