/*
 * Calls the wallet page's log methods directly on the object page(main) returns. It then checks
 * the log file LogFileUtil names for the activity, the share intents the calls start, the
 * clipboard, and entries under the tag FirebaseCrashlytics in the captured log. Writes reach the
 * file some time after the call, so checks on the file's text poll through waitFor.
 */
package com.prisaza.bitpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.prisaza.bitpocket.utils.LogFileUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The wallet page's log calls on AndroidInterface.
 */
public class LogsTest extends AppTest {

    private static Uri sharedFile(MainActivity main) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call to
        // sharedFile reads the next share started after the one before it.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void savedRequestLogIsSharedAndItsPathCopied() throws Exception {
        MainActivity main = launch(MainActivity.class, new Intent());
        BaseWebViewActivity.WebAppInterface page = page(main);
        File log = LogFileUtil.getLogFile(main);
        page.shareLogFile();
        // Sharing before anything has been written only shows a toast, because the log file does
        // not exist yet.
        assertEquals("日志文件不存在", ShadowToast.getTextOfLatestToast());

        page.saveRequestLog("{\"url\":\"/api/wallet/info\",\"status\":200}");
        assertTrue(waitFor(() -> read(log).contains("[REQUEST] {\"url\":\"/api/wallet/info\",\"status\":200}\n")));
        assertEquals(log.getAbsolutePath(), page.getLogFilePath());
        assertEquals(log.getParent(), page.getLogDirectoryPath());

        page.shareLogFile();
        assertEquals("content://com.prisaza.bitpocket.fileprovider/logs/" + log.getName(), sharedFile(main).toString());
        page.upLoadLog("{}");
        Uri uploaded = sharedFile(main);
        assertEquals("content://com.prisaza.bitpocket.fileprovider/logs/" + log.getName(), uploaded.toString());
        // Reading through the content resolver shows that the provider URI resolves to the same
        // file the request entry went into.
        assertTrue(new String(main.getContentResolver().openInputStream(uploaded).readAllBytes()).contains("[REQUEST]"));

        page.copyLogPathToClipboard();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(log.getAbsolutePath(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void logErrorReportsCrashAndWritesLog() throws Exception {
        MainActivity main = launch(MainActivity.class, new Intent());
        File log = LogFileUtil.getLogFile(main);

        // A JSON object with errorData is reported under the H5ErrorDetail prefix and is also
        // written to the file with the [ERROR] tag.
        assertTrue(page(main).logError("{\"errorData\":\"TypeError: wallet is undefined\"}"));
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").stream()
                .anyMatch(entry -> "H5ErrorDetail: TypeError: wallet is undefined".equals(entry.msg)));
        assertTrue(waitFor(() -> read(log).contains("[ERROR] TypeError: wallet is undefined")));

        assertFalse(page(main).logError("not json"));
    }
}
