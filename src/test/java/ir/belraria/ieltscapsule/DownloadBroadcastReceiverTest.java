/*
 * Tests the handling of the system's DOWNLOAD_COMPLETE broadcast, with RowDownloadManager
 * answering download queries from one scripted row. A successful row whose local URI points at a
 * file in the OBB dir should be moved to the lesson's zip in the files dir. That move is announced
 * by notification 13, whose tap opens the lesson list at that lesson. Failed and cancelled rows
 * get their own messages on the same notification.
 */
package ir.belraria.ieltscapsule;

import static android.app.DownloadManager.STATUS_FAILED;
import static android.app.DownloadManager.STATUS_PENDING;
import static android.app.DownloadManager.STATUS_SUCCESSFUL;
import static ir.belraria.ieltscapsule.ItemDetailActivityTest.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/** Filing a finished download, as the system's DOWNLOAD_COMPLETE broadcast starts it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadBroadcastReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Installed on the application's base context; each test then changes only its row.
     */
    private final RowDownloadManager downloads = RowDownloadManager.install(app.getBaseContext());

    @Test
    public void finishedDownloadIsCopiedToTheLessonFileAndAnnounced() throws Exception {
        // Registers an external storage directory before getObbDir is used for the downloaded
        // file.
        ShadowEnvironment.addExternalDir("sdcard");
        File downloaded = new File(app.getObbDir(), "lesson01");
        byte[] bytes = new byte[5000];
        // A fixed seed gives 5000 known, varied bytes, so the final comparison proves a
        // byte-for-byte copy.
        new Random(1).nextBytes(bytes);
        Files.write(downloaded.toPath(), bytes);
        downloads.row = row(STATUS_SUCCESSFUL, 0, Uri.fromFile(downloaded).toString(), 5000);

        // The row's id is 0, so a broadcast for id 1 fails the query's id filter, finds no row and
        // must post no notification.
        assertNull(complete(1));
        complete(0);
        // The move may finish off the main thread, so the test polls until the source file is gone
        // before reading the copy.
        ItemDetailActivityTest.await(() -> !downloaded.exists());
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(13);
        assertArrayEquals(bytes, Files.readAllBytes(new File(app.getFilesDir(), "lesson01.zip").toPath()));
        assertEquals("درس جدید با موفقیت دانلود شد!", notice.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(ItemListActivity.class.getName(), opens.getComponent().getClassName());
        // The lesson id comes from the lesson01 file name, here "01".
        assertEquals("01", opens.getStringExtra("goToPosition"));
    }

    @Test
    public void downloadWithoutAFileAnnouncesTheFailureWithItsReasonOrTheCancel() {
        downloads.row = row(STATUS_FAILED, DownloadManager.ERROR_INSUFFICIENT_SPACE, null, 0);
        assertEquals("دانلود با خطا مواجه شد و امکان ادامۀ آن وجود ندارد. فضای ذخیره‌سازی ناکافی است.",
                complete(0).extras.getString(Notification.EXTRA_TEXT));
        // A pending row with no file is expected to be announced as a cancel, with its own
        // message.
        downloads.row = row(STATUS_PENDING, 0, null, 0);
        assertEquals("دانلود لغو، و فایلهای دانلودشده حذف شدند.", complete(0).extras.getString(Notification.EXTRA_TEXT));
    }

    private Notification complete(long id) {
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Runs the receiver's queued work on the main looper before notification 13 is read.
        ShadowLooper.idleMainLooper();
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(13);
    }
}
