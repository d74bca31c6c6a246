/*
 * Tests UpdateActivity's update check against a HostStandIn server that serves files from a
 * temporary folder. Each test starts the server before it runs and stops it afterwards. publish
 * writes the version record that the check fetches. The outcome is read from the latest alert
 * dialog, the activity the screen starts, the server's request list and the "[XUpdate]" log tag.
 */
package com.prisaza.bitpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import hosts.HostStandIn;

/**
 * The update check, as UpdateActivity runs it against the update file host (here the stand-in).
 */
public class UpdateTest extends AppTest {
    /**
     * The server's root folder, where the file ROOT/HOST/PATH answers a request for
     * http(s)://HOST/PATH; a fresh folder per test means nothing is published unless a test calls
     * publish.
     */
    @Rule
    public TemporaryFolder hosts = new TemporaryFolder();
    private HostStandIn standIn;

    @Before
    public void startStandIn() throws Exception {
        standIn = HostStandIn.start(hosts.getRoot());
    }

    @After
    public void stopStandIn() {
        standIn.stop();
    }

    /**
     * Only VersionCode varies, so a test chooses whether the record is newer than or equal to the
     * build; mkdirs is needed because the host folder does not exist yet in a fresh root.
     */
    private void publish(int versionCode) throws Exception {
        File file = new File(hosts.getRoot(), "www.vendor-site.example/android_version.txt");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "{\"Code\":0,\"VersionCode\":" + versionCode + ",\"VersionName\":\"1.3.21\","
                + "\"ModifyContent\":\"Faster sync\",\"DownloadUrl\":\"https://www.vendor-site.example/bitpocket.apk\"}");
    }

    /**
     * Serves both as a negative check and as a wait condition; true once any "[XUpdate]" log entry
     * begins with "update check failed".
     */
    private static boolean checkFailed() {
        return ShadowLog.getLogsForTag("[XUpdate]").stream().anyMatch(entry -> entry.msg.startsWith("update check failed"));
    }

    @Test
    public void newerVersionOffersDownload() throws Exception {
        // Version code 1321 is published and the test expects a dialog for it, so the title is
        // built from VersionName and the message from ModifyContent.
        publish(1321);
        UpdateActivity screen = launch(UpdateActivity.class, new Intent());
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update to version 1.3.21?", shadowOf(dialog).getTitle().toString());
        assertEquals("Faster sync", shadowOf(dialog).getMessage().toString());

        // Accepting the offer should start a view intent on DownloadUrl rather than download in
        // place.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent download = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(Uri.parse("https://www.vendor-site.example/bitpocket.apk"), download.getData());
    }

    @Test
    public void sameVersionShowsNothing() throws Exception {
        publish(BuildConfig.VERSION_CODE);
        launch(UpdateActivity.class, new Intent());
        // The absence of a dialog can't be waited for, so the test waits until the request reached
        // the host, then sleeps and idles the main looper so the answer has time to be handled
        // before the assertions.
        assertTrue(waitFor(() -> !standIn.requests.isEmpty()));
        Thread.sleep(500);
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(checkFailed());
    }

    @Test
    public void failedCheckIsLoggedAndScreenGoesOn() throws Exception {
        // Nothing is published, so the host answers 404; the failure must be logged without a
        // dialog and without finishing the screen.
        UpdateActivity screen = launch(UpdateActivity.class, new Intent());
        assertTrue(waitFor(UpdateTest::checkFailed));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(screen.isFinishing());
    }
}
