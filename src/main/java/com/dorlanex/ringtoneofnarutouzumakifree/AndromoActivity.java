package com.dorlanex.ringtoneofnarutouzumakifree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of both screens: sets the screen's layout, puts its toolbar up as the action bar and goes
 * Up to the first parent screen named in getParentClassNamesArray that is not this one.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public abstract String[] getParentClassNamesArray();

    protected boolean isDetailActivity() {
        return false;
    }

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Both screens pass false for the last argument; it asks for nothing beyond the screen's own
     * menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean extraItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = ParentActivityHelper.findParent(this);
            if (parent != null) {
                Intent intent = new Intent();
                intent.setClassName(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A parent is reachable when getParentClassNamesArray names a screen other than the current
     * one. The style argument names the screen's look and does not change the answer.
     */
    public static class ParentActivityHelper {
        public boolean isParentReachable(Activity activity, String style) {
            return activity instanceof AndromoActivity && findParent((AndromoActivity) activity) != null;
        }

        static String findParent(AndromoActivity activity) {
            String[] classNames = activity.getParentClassNamesArray();
            if (classNames != null) {
                for (String className : classNames) {
                    if (className != null && className.length() > 0 && !className.equals(activity.getClass().getName())) {
                        return className;
                    }
                }
            }
            return null;
        }
    }
}
