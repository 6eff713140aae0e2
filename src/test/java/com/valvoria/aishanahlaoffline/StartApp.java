/*
 * Starts the audio screen once and prints its action bar title, each laid-out row numbered from
 * one, the current track, the current and total time, and which button shows. It asserts nothing;
 * it only lets a person see the start state.
 */
package com.valvoria.aishanahlaoffline;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the audio screen in Robolectric and prints what it shows. Run with
 * mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Audio591412 activity = new Host().start().get();
        System.out.println("Title:   " + activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int row = 0; row < list.getChildCount(); row++) {
            System.out.println("Row " + (row + 1) + ":   " + ((TextView) list.getChildAt(row)).getText());
        }
        System.out.println("Playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        System.out.println("Time:    " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());
        // isShown is true only when the view and all its ancestors are visible and attached.
        // Otherwise this prints "pause" without checking the pause view.
        System.out.println("Button:  " + (activity.findViewById(R.id.play).isShown() ? "play" : "pause"));
    }
}
