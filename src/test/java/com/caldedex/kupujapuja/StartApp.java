/*
 * Builds the launcher activity under Robolectric, calls Host.run() once setup has finished, then
 * prints the activity title followed by the text of every TextView under the track list.
 */
package com.caldedex.kupujapuja;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app's launcher screen under Robolectric and prints what it shows (README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        Host.run();
        System.out.println("== " + activity.getTitle());
        print((ViewGroup) activity.findViewById(R.id.track_list));
    }

    /**
     * Walks the group depth-first in child order. TextViews are printed, including subclasses such
     * as buttons. Nested groups are searched, and every other view is skipped.
     */
    private static void print(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                System.out.println("   " + ((TextView) child).getText());
            } else if (child instanceof ViewGroup) {
                print((ViewGroup) child);
            }
        }
    }
}
