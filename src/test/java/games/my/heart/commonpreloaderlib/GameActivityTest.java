/*
 * Checks that a GameActivity's lifecycle calls reach every registered IActivityPlugin even when an
 * earlier plugin throws. Recording writes each call into a shared static list, and Throwing fails
 * on every call. The single test drives create, start, an activity result, stop and destroy, then
 * compares the list.
 */
package games.my.heart.commonpreloaderlib;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import games.my.heart.plugininterface.IActivityPlugin;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Static so that plugin instances, which the test never creates itself, can write to it; it
     * outlives each test, so the test clears it first.
     */
    static final List<String> calls = new ArrayList<>();

    public static class Recording implements IActivityPlugin {
        @Override
        public void onActivityResult(Activity activityContext, int requestCode, int resultCode, Intent data) {
            // Example: request code 7 with RESULT_OK, whose value is -1, is recorded as "result 7
            // -1".
            calls.add("result " + requestCode + " " + resultCode);
        }

        @Override
        public void onActivityCreate(Activity activityContext, Bundle savedInstanceState) {
            calls.add("create");
        }

        @Override
        public void onActivityDestroy(Activity activityContext) {
            calls.add("destroy");
        }

        @Override
        public void onActivityStart(Activity activityContext) {
            calls.add("start");
        }

        @Override
        public void onActivityStop(Activity activityContext) {
            calls.add("stop");
        }
    }

    /** Listed first in META-INF/services, so it runs before Recording on every call. */
    public static class Throwing implements IActivityPlugin {
        @Override
        public void onActivityResult(Activity activityContext, int requestCode, int resultCode, Intent data) {
            throw new IllegalStateException("result");
        }

        @Override
        public void onActivityCreate(Activity activityContext, Bundle savedInstanceState) {
            throw new IllegalStateException("create");
        }

        @Override
        public void onActivityDestroy(Activity activityContext) {
            throw new IllegalStateException("destroy");
        }

        @Override
        public void onActivityStart(Activity activityContext) {
            throw new IllegalStateException("start");
        }

        @Override
        public void onActivityStop(Activity activityContext) {
            throw new IllegalStateException("stop");
        }
    }

    @Test
    public void lifecycleReachesEveryPluginPastOneThatThrows() {
        // Clearing first keeps entries from any earlier run out of the comparison.
        calls.clear();
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).create().start();
        // Called directly, since no started activity hands a result back here.
        controller.get().onActivityResult(7, Activity.RESULT_OK, null);
        controller.stop().destroy();

        // Each event must appear exactly once and in order, so Throwing's exceptions neither
        // stopped Recording nor reached the test.
        assertEquals(Arrays.asList("create", "start", "result 7 " + Activity.RESULT_OK, "stop", "destroy"), calls);
    }
}
