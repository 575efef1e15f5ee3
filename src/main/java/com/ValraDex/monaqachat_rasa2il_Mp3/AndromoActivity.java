package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: lays out the screen through the subclass's {@link #setContentView()} hook,
 * sets up the toolbar and takes the user up to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No swatch is taken from artwork: -1 tells the screen to keep the theme's colours.
        onToolbarSwatchReady(-1, -1);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        } else {
            setTitle(titleRes);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Class<?> parent = ActivityHelper.findParent(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Answers whether a screen has a parent screen to go up to. */
    public static class ActivityHelper {

        public boolean isParentReachable(Context context, String style) {
            return context instanceof AndromoActivity && findParent((Activity) context) != null;
        }

        static Class<?> findParent(Activity activity) {
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (className.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    return Class.forName(className);
                } catch (ClassNotFoundException e) {
                    // not part of this build; try the next one
                }
            }
            return null;
        }
    }
}
