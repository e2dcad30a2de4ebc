/*
 * Checks where PreloadActivity sends the user. With the downloader switched off in the app's
 * metadata, or with an OBB file already in place, it finishes and starts GameActivity. With the
 * permission granted and no OBB, it stays on screen, shows the state reported by the served
 * download service, and drives that service through its buttons. When the OBB folder takes no
 * writes, it explains and asks for the permission, asks again once after a denial, and finishes on
 * the second denial.
 */
package games.my.heart.commonpreloaderlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PreloadActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Each case reads or writes the app's OBB folder, which lives on external storage, so
        // storage is mounted before every case.
        AndroidHost.mountStorage();
    }

    private Intent launchAndGetNext() {
        // setup() runs create, start, resume and visible in one call; isFinishing() being true
        // shows the activity handed off instead of staying on screen.
        PreloadActivity activity = Robolectric.buildActivity(PreloadActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void downloaderSwitchedOffOpensTheGame() throws Exception {
        // The flag is written into the installed package's metadata before launch, because the
        // activity reads it from the application info when it starts.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean("obb_downloader.enabled", false);

        assertEquals(GameActivity.class.getName(), launchAndGetNext().getComponent().getClassName());
    }

    @Test
    public void readableObbFileOpensTheGame() throws Exception {
        // Name pattern main.<version>.<package>.obb with version 1; the single byte gives the file
        // content to read.
        File obb = new File(app.getObbDir(), "main.1." + app.getPackageName() + ".obb");
        try (FileOutputStream out = new FileOutputStream(obb)) {
            out.write(1);
        }

        assertEquals(GameActivity.class.getName(), launchAndGetNext().getComponent().getClassName());
    }

    @Test
    public void downloadShowsTheServiceStateAndSendsRequests() {
        // Granting the permission up front keeps the permission dialog away, so the download
        // screen is what appears.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<PreloadActivity> controller = Robolectric.buildActivity(PreloadActivity.class).create();
        AndroidHost.serveDownloadService(app);
        PreloadActivity activity = controller.start().resume().visible().get();
        shadowOf(Looper.getMainLooper()).idle();

        TextView status = activity.findViewById(R.id.obbDownloaderStatus);
        Button pause = activity.findViewById(R.id.obbDownloaderPauseButton);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.obbDownloaderProgress).getVisibility());
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());
        // Before any click the status is the unlicensed failure reported by the served service,
        // and the button offers "Resume" because nothing is downloading.
        assertEquals(activity.getString(games.my.heart.obbdownloader.R.string.state_failed_unlicensed), status.getText().toString());
        assertEquals("Resume", pause.getText().toString());

        // Two clicks toggle Resume to Pause and back; after the looper idles, the status reads
        // paused by request, showing the pause reached the service and its new state came back.
        pause.performClick();
        assertEquals("Pause", pause.getText().toString());
        pause.performClick();
        assertEquals("Resume", pause.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(games.my.heart.obbdownloader.R.string.state_paused_by_request), status.getText().toString());

        // The cellular button hides the cell-info panel, and the status returns to the unlicensed
        // state the service reports.
        activity.findViewById(R.id.obbDownloaderBtnCell).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.obbDownloaderCellInfo).getVisibility());
        assertEquals(activity.getString(games.my.heart.obbdownloader.R.string.state_failed_unlicensed), status.getText().toString());

        // The Wi-Fi button opens the system Wi-Fi settings rather than acting inside the app.
        activity.findViewById(R.id.obbDownloaderBtnWifi).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void deniedPermissionIsAskedOnceMoreThenFinishes() throws Exception {
        // Without the permission the device's storage takes no writes in the OBB folder.
        File obbDir = app.getObbDir();
        // Deleting the folder and creating a plain file at the same path makes every write into it
        // fail.
        obbDir.delete();
        obbDir.createNewFile();

        PreloadActivity activity = Robolectric.buildActivity(PreloadActivity.class).setup().get();
        // The first dialog explains the request; its positive button asks for the permission, and
        // idling lets that request go out.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The result is sent back with the same request code, so it reaches the handler that made
        // the request.
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int[] denied = {PackageManager.PERMISSION_DENIED};

        // The first denial shows a new dialog and keeps the activity open; the second denial
        // finishes it.
        activity.onRequestPermissionsResult(requestCode, permissions, denied);
        assertNotSame(dialog, ShadowAlertDialog.getLatestDialog());
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());

        activity.onRequestPermissionsResult(requestCode, permissions, denied);
        assertTrue(activity.isFinishing());
    }
}
