/*
 * Boots the app as a phone's launcher would and prints a text outline of the visible views on the
 * screen it lands on. print walks the view tree depth-first from the window's decor view, listing
 * text views with their text and hint, image and progress views by class and id, and descending
 * into other view groups.
 */
package com.example.suptestsafeworker;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see the README): starts the app in Robolectric from the manifest's launcher
 * entry, as a phone's launcher does, and prints the screen that it comes to.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        Activity screen = TestApp.startFromLauncher();
        StringBuilder out = new StringBuilder("\n== " + screen.getClass().getSimpleName() + ": " + screen.getTitle() + "\n");
        print(screen.getWindow().getDecorView(), out);
        System.out.println(out);
    }

    private static void print(View view, StringBuilder out) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text view without a hint has nothing to show, so it is left out.
            if (text.length() == 0 && text.getHint() == null) return;
            out.append(view.getClass().getSimpleName()).append(id).append(": \"").append(text.getText())
                    .append(text.getHint() == null ? "\"" : "\" (hint \"" + text.getHint() + "\")").append('\n');
        } else if (view instanceof ImageView || view instanceof ProgressBar) {
            out.append(view.getClass().getSimpleName()).append(id).append('\n');
        } else if (view instanceof ViewGroup) {
            // Children print in layout order; leaf views of any other type match no branch and
            // print nothing.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
