/*
 * A single Robolectric test serves as the way to run the app from the command line. It builds
 * MainActivity, then builds each activity that the current one started, passing the same intent
 * on, until none is pending. It then idles the main looper for about three seconds so that network
 * answers can arrive. Finally it prints the title and a dump of the visible views of the last
 * screen to standard output.
 */
package online.talravo.schule;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import online.talravo.schule.login.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): starts the stand-in server, launches the launcher activity under
 * Robolectric, follows the activities the app starts as the phone would, and prints what the
 * screen the user lands on shows. The server stops with the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandIn.start();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the newest activity's queue is read, so the loop ends at the first screen that
        // started nothing.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // asSubclass throws ClassCastException if the named class is not an Activity.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        // 60 rounds of 50 ms, about three seconds, with no condition, so slower answers are
        // missing from the output.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("=== " + activity.getClass().getSimpleName() + ": " + activity.getTitle() + " ===");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Hidden views print nothing, and neither do their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
                // The selected position prints with [x] and every other item with [ ].
                System.out.println((i == spinner.getSelectedItemPosition() ? "[x] " : "[ ] ") + spinner.getAdapter().getItem(i));
            }
        } else if (view instanceof EditText) {
            // EditText is tested before TextView because it extends TextView; TextViews with empty
            // text print nothing and have no children to walk.
            System.out.println("[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
