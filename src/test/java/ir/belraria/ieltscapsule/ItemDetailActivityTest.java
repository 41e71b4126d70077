/*
 * Drives ItemDetailActivity's floating button through a lesson's whole life. That covers the
 * download dialog, the enqueued request, progress polled into the status text and bar, the cancel
 * dialog, the completion broadcast, the delete dialog and the locked-lesson licence check. open
 * installs a fresh RowDownloadManager on each screen's context and scripts its row before setup,
 * so queries made while the screen is created already see it. The button's state is read back as
 * the drawable resource it shows, and stopPolling cancels every opened screen's timer after each
 * test.
 */
package ir.belraria.ieltscapsule;

import static android.app.DownloadManager.STATUS_FAILED;
import static android.app.DownloadManager.STATUS_PAUSED;
import static android.app.DownloadManager.STATUS_PENDING;
import static android.app.DownloadManager.STATUS_RUNNING;
import static android.app.DownloadManager.STATUS_SUCCESSFUL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import store.billing.StoreBilling;

/** A lesson's button: download, progress, cancel, finish, delete, and the licence behind it. */
@RunWith(RobolectricTestRunner.class)
public class ItemDetailActivityTest {

    private final List<ActivityController<ItemDetailActivity>> screens = new ArrayList<>();
    /**
     * The download service of the most recently opened screen; changing its row affects that
     * screen only.
     */
    private RowDownloadManager downloads;

    @Test
    public void freeLessonDownloadsIntoTheObbDirAndShowsItsProgress() {
        // Registers an external storage directory, which the expected destination under
        // /sdcard/Android/obb relies on.
        ShadowEnvironment.addExternalDir("sdcard");
        ItemDetailActivity screen = open("01");
        assertEquals(R.drawable.ic_download, icon(screen));
        AlertDialog advice = tapButton(screen);
        assertEquals("دانلود", shadowOf(advice).getTitle());
        // Scripted before the positive click, so the first poll after enqueueing reads 512000 of
        // 1024000 bytes.
        downloads.row = row(STATUS_RUNNING, 0, null, 512000);
        click(advice, DialogInterface.BUTTON_POSITIVE);

        ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(downloads).getRequest(0));
        assertEquals("https://downloads.example/lessons/lesson01.zip", request.getUri().toString());
        assertTrue(request.getDestination().toString().endsWith("/sdcard/Android/obb/ir.belraria.ieltscapsule/lesson01"));
        assertEquals("Downloading Lesson 1 ...", text(screen, com.google.android.material.R.id.snackbar_text));
        // 512000 / 1024 = 500 and 1024000 / 1024 = 1000, giving "500KB / 1000KB"; the same ratio
        // puts the bar at 50.
        await(() -> "500KB / 1000KB".equals(text(screen, R.id.statusText)));
        assertEquals(50, ((ProgressBar) screen.findViewById(R.id.progressBar)).getProgress());
        assertEquals(R.drawable.ic_cancel, icon(screen));
        downloads.row = row(STATUS_SUCCESSFUL, 0, null, 1024000);
        await(() -> "1000KB / 1000KB".equals(text(screen, R.id.statusText)));
    }

    @Test
    public void screenOpenedWhileADownloadRunsShowsItsProgress() {
        ItemDetailActivity screen = open("01", row(STATUS_PENDING, 0, null, 0));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progressBar).getVisibility());
        assertEquals(R.drawable.ic_cancel, icon(screen));
        // The scripted row is Lesson 1's, so lesson 00's screen is expected to ignore it and keep
        // the download icon.
        assertEquals(R.drawable.ic_download, icon(open("00", row(STATUS_PENDING, 0, null, 0))));
    }

    @Test
    public void cancelDialogTellsTheStatusAndRemovesTheDownload() {
        DownloadManager system = RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class);
        // Each case holds a status, a reason and the sentence the cancel dialog should insert for
        // it; the paused case carries the reason its message depends on.
        Object[][] cases = {{STATUS_RUNNING, 0, "در حال انجام است. "}, {STATUS_PENDING, 0, "منتظر پاسخ از شبکه است. "},
                {STATUS_PAUSED, DownloadManager.PAUSED_WAITING_FOR_NETWORK, "بعلت عدم اتصال به اینترنت موقتا متوقف شده است. "}};
        for (Object[] status : cases) {
            // Enqueued through the application's service so the cancel has a request to remove;
            // the row takes that id so the dialog acts on it.
            long id = system.enqueue(new DownloadManager.Request(Uri.parse("https://downloads.example/lessons/lesson01.zip")));
            Object[] row = row((Integer) status[0], (Integer) status[1], null, 0);
            row[0] = id;
            AlertDialog cancel = tapButton(open("01", row));
            assertEquals("دانلود Lesson 1 " + status[2] + "آیا میخواهی دانلود لغو شود؟", shadowOf(cancel).getMessage());
            click(cancel, DialogInterface.BUTTON_POSITIVE);
            assertNull(shadowOf(system).getRequest(id));
        }
    }

    @Test
    public void finishedDownloadHidesTheProgressAndShowsItsIcon() {
        ItemDetailActivity screen = open("01", row(STATUS_RUNNING, 0, null, 0));
        // Cycles pause and resume before the broadcast, so the screen must still handle completion
        // after resuming.
        screens.get(0).pause().resume();
        downloads.row = row(STATUS_SUCCESSFUL, 0, null, 1024000);
        // Sends id 0, which matches every row built by row.
        finish(screen);
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());
        assertEquals(R.drawable.ic_clear, icon(screen));

        screen = open("01", row(STATUS_RUNNING, 0, null, 0));
        // A failed download leaves no lesson file, so the button falls back to the download icon.
        downloads.row = row(STATUS_FAILED, DownloadManager.ERROR_HTTP_DATA_ERROR, null, 0);
        finish(screen);
        assertEquals(R.drawable.ic_download, icon(screen));
    }

    @Test
    public void fileThatAppearedWhilePausedShowsTheClearIcon() throws Exception {
        ItemDetailActivity screen = open("01", row(STATUS_RUNNING, 0, null, 0));
        screens.get(0).pause();
        // Created while paused and with no broadcast, so only the check on resume can notice it.
        new File(screen.getFilesDir(), "lesson01.zip").createNewFile();
        screens.get(0).resume();
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());
        assertEquals(R.drawable.ic_clear, icon(screen));
    }

    @Test
    public void deleteDialogShowsTheSizeInPersianAndDeletesTheLesson() throws Exception {
        File lesson = new File(RuntimeEnvironment.getApplication().getFilesDir(), "lesson01.zip");
        try (RandomAccessFile file = new RandomAccessFile(lesson, "rw")) {
            // 3 * 1024 * 1024 bytes is exactly 3 MB, which the dialog should print with Persian
            // digits.
            file.setLength(3 * 1024 * 1024);
        }
        ItemDetailActivity screen = open("01");
        assertEquals(R.drawable.ic_clear, icon(screen));
        AlertDialog delete = tapButton(screen);
        assertTrue(shadowOf(delete).getMessage().toString().endsWith("حجم فایلها: ۳ مگابایت"));
        click(delete, DialogInterface.BUTTON_POSITIVE);
        assertFalse(lesson.exists());
        assertEquals(R.drawable.ic_download, icon(screen));
    }

    @Test
    public void lockedLessonStaysLockedWhenTheStoreAnswersUnpaid() throws Exception {
        assertEquals(R.drawable.ic_download, icon(open("01")));
        ItemDetailActivity screen = open("02");
        assertEquals(R.drawable.ic_lock, icon(screen));
        // No purchases are recorded here, so the check answers unpaid and gold stays unset.
        activate(screen);
        assertFalse(gold());
        assertEquals("نسخه نمایشی", shadowOf(tapButton(open("02"))).getTitle());
    }

    @Test
    public void paidAnswerUnlocksTheLockedLesson() throws Exception {
        // The static set is shared by all tests, so the finally block empties it again.
        StoreBilling.purchases.add("gold");
        try {
            activate(open("02"));
            assertTrue(gold());
            assertEquals("دانلود", shadowOf(tapButton(open("02"))).getTitle());
        } finally {
            StoreBilling.purchases.clear();
        }
    }

    @After
    public void stopPolling() {
        // Cancels each screen's timer so its polling does not run on into later tests.
        for (ActivityController<ItemDetailActivity> screen : screens)
            if (screen.get().timer != null)
                screen.get().timer.cancel();
    }

    private ItemDetailActivity open(String lesson, Object... row) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemDetailActivity.class).putExtra("item_id", lesson);
        ActivityController<ItemDetailActivity> screen = Robolectric.buildActivity(ItemDetailActivity.class, intent);
        // Installed on the screen's own base context before setup, so queries made while the
        // screen is created reach it.
        downloads = RowDownloadManager.install(screen.get().getBaseContext());
        // With no row argument, every query answers an empty cursor.
        downloads.row = row.length == 0 ? null : row;
        screens.add(screen);
        return screen.setup().get();
    }

    /** A DownloadManager row of Lesson 1, id 0, of 1024000 bytes. */
    static Object[] row(int status, int reason, String localUri, int bytesSoFar) {
        // Columns follow RowDownloadManager's order: id 0, status, reason, bytes so far, total
        // 1024000, description, local URI and URI.
        return new Object[]{0L, status, reason, bytesSoFar, 1024000, "Downloading Lesson 1 ...", localUri,
                "https://downloads.example/lessons/lesson01.zip"};
    }

    private static void activate(ItemDetailActivity screen) throws Exception {
        AlertDialog demo = tapButton(screen);
        assertEquals("نسخه نمایشی", shadowOf(demo).getTitle());
        click(demo, DialogInterface.BUTTON_POSITIVE);
        Intent check = shadowOf(screen).getNextStartedActivity();
        assertTrue(check.getBooleanExtra("checkLicence", false));
        // The intent is started as the component it names; the check should finish at once.
        assertTrue(StartTest.start(check).isFinishing());
    }

    private static boolean gold() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("gold", false);
    }

    private static void finish(Activity screen) {
        screen.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        ShadowLooper.idleMainLooper();
    }

    private static int icon(ItemDetailActivity screen) {
        // Compares button states as the resource id the drawable was created from.
        return shadowOf(((ImageView) screen.findViewById(R.id.fab)).getDrawable()).getCreatedFromResId();
    }

    private static AlertDialog tapButton(ItemDetailActivity screen) {
        screen.findViewById(R.id.fab).performClick();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Lets work posted by the click run before its effects are checked.
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void await(BooleanSupplier condition) {
        // Polls up to 250 times with 20 ms sleeps, about five seconds, idling the main looper each
        // time so posted UI updates land; the assert after the loop fails if the condition never
        // held.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
