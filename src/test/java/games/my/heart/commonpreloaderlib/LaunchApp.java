/*
 * Launches PreloadActivity on Robolectric with external storage mounted and the storage write
 * permission granted, then walks the window's view tree and prints every visible text and button
 * label. It ends by naming the component of the next started activity, or "none" when the launch
 * started nothing.
 */
package games.my.heart.commonpreloaderlib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start command: launches the app on Robolectric, as a user who allows storage access,
 * and prints what the launch screen shows and which activity it opens next.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost.mountStorage();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<PreloadActivity> controller = Robolectric.buildActivity(PreloadActivity.class, launcher).create();
        // The download service is served after create() and before start(), the same order
        // downloadShowsTheServiceStateAndSendsRequests uses.
        AndroidHost.serveDownloadService(app);
        PreloadActivity activity = controller.start().resume().visible().get();
        // Runs the work posted to the main looper during the lifecycle calls, so the printed
        // screen shows the state after those callbacks.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Launch screen:");
        print(activity.getWindow().getDecorView());
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("Next activity: " + (next == null ? "none" : next.getComponent().getClassName()));
    }

    private static void print(View view) {
        // A hidden view returns before its children are visited, so nothing inside a GONE or
        // INVISIBLE container is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Button is a subclass of TextView, so buttons pass the check above and are only told
            // apart here by their label.
            System.out.println((view instanceof Button ? "  [button] " : "  [text] ") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
