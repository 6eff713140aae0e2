/*
 * Shared start-up for the app's screens. onCreate first has the subclass set its layout. Then,
 * when the subclass enables a toolbar and the layout holds one with id toolbar, it makes that
 * toolbar the action bar and shows the up arrow only if isParentReachable says so. A runnable
 * posted to the window's view then calls onDelayedAdLoad. The other abstract hooks report
 * analytics names, parent class names and flags, and ParentChecker judges reachability from those
 * parent names.
 */
package com.valvoria.aishanahlaoffline;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: the subclass supplies its layout through setContentView() and says
 * through the hooks below whether it has a toolbar and a reachable parent.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the subclass's layout. It runs in onCreate before the subclass looks up any view.
     */
    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before findViewById, since the toolbar view only exists once the layout
        // is set.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            // A layout without a toolbar view is skipped silently, and no action bar is installed
            // here.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
        // runs once the window is attached, that is when the screen is shown
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleId) {
        // Falls back to the activity's own title when no action bar was installed, for example
        // when isToolbarEnabled is false or the layout lacks the toolbar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean inflate) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when ads may load after the screen is shown.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the toolbar's background and text colours once they are known.
     */
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
    }

    static class ParentChecker {
        /**
         * True when the activity's parent class names list an activity other than itself.
         */
        boolean isReachable(AndromoActivity activity, String themeName) {
            String ownName = activity.getClass().getSimpleName();
            // Example: a class MainScreen whose parents are {MainScreen, Home} is reachable, found
            // at Home. With {MainScreen} alone, or with an empty array, it is not.
            for (String className : activity.getParentClassNamesArray()) {
                if (!ownName.equals(className)) {
                    return true;
                }
            }
            return false;
        }
    }
}
