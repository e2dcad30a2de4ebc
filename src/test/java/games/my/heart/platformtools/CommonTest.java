/*
 * Exercises Common after Init on a plain activity. ReadAsset looks for "assets/" plus the name
 * inside the app's main OBB zip first, falls back to the app's own assets, and returns null when
 * neither has the file. A second case copies text to the clipboard and reads it back.
 */
package games.my.heart.platformtools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import games.my.heart.commonpreloaderlib.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {
    private Activity activity;

    @Before
    public void setUp() {
        AndroidHost.mountStorage();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void readAssetTakesTheObbEntryElseTheAppAsset() throws Exception {
        File obb = new File(activity.getObbDir(), "main.1." + activity.getPackageName() + ".obb");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            // The entry is stored under "assets/", so ReadAsset("data/level.txt") finds it without
            // the prefix.
            zip.putNextEntry(new ZipEntry("assets/data/level.txt"));
            zip.write("from the OBB".getBytes(StandardCharsets.UTF_8));
        }
        Common.Init(activity);

        // GetObbFileName reports the canonical path, so it is compared with getCanonicalPath()
        // rather than the path as built.
        assertEquals(obb.getCanonicalPath(), Common.GetObbFileName());
        assertArrayEquals("from the OBB".getBytes(StandardCharsets.UTF_8), Common.ReadAsset("data/level.txt"));
        // fallback.txt is not in the zip, so it comes from the app's assets, trailing newline
        // included.
        assertEquals("from the app's assets\n", new String(Common.ReadAsset("fallback.txt"), StandardCharsets.UTF_8));
        // A name found in neither place gives null instead of an exception.
        assertEquals(null, Common.ReadAsset("missing.txt"));
    }

    @Test
    public void clipboardGivesBackWhatWasCopied() {
        Common.Init(activity);
        Common.CopyToClipboard("code 42");

        assertEquals("code 42", Common.GetClipboard());
    }
}
