/*
 * Handles the system DownloadManager's download-complete broadcast for lesson files. It looks up
 * the finished download by its id; a row with no local file is reported through a notification
 * built by interpretStatus from the row's status and reason. Otherwise a background thread copies
 * the downloaded file into the app's internal files directory as lesson plus two characters plus
 * .zip, then posts a notification that opens ItemListActivity at that lesson and deletes the
 * downloaded file. showNotification makes sure the notification channel exists before posting.
 */
package ir.belraria.ieltscapsule.dummy;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import ir.belraria.ieltscapsule.ItemListActivity;
import ir.belraria.ieltscapsule.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DownloadBroadcastReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(final Context context, Intent intent) {

        // Only the download-complete action is handled; any other action delivered here is
        // ignored.
        if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            // Starts with no target; a class is set only once a non-empty downloaded file is
            // found, and the same Intent is then read by the copy thread.
            final Intent activityIntent = new Intent();
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // The query is filtered by the completed download's id, so the cursor holds only its row.
            final Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(
                    intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)));
            // Each branch that handles a row breaks, so at most one notification comes from one
            // broadcast; a row whose file is empty falls through to the next row.
            if (c.moveToFirst()) {
                do {

                    final String fileUri = c.getString(
                            c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    // A null local URI means no file was stored for this download, so the outcome
                    // is reported from its status instead.
                    if(fileUri==null){
                        // interpretStatus moves the cursor back to its first row, which is this one.
                        showNotification(context, context.getString(R.string.app_name), interpretStatus(c),
                                activityIntent, 13);
                        break;
                    }
                    // Parsing the URI and taking its path turns the file URI into a filesystem
                    // path that File can open.
                    final File file = new File(Uri.parse(fileUri).getPath());
                    if (file.length() > 0) {
                        // The two characters following "lesson" in the file name are the lesson number
                        final String lessonNumber = fileUri.substring(fileUri.indexOf("lesson") + 6, fileUri.indexOf("lesson") + 8);
                        // For a URI ending in lesson07.zip, indexOf finds the start of "lesson",
                        // offsets 6 and 8 take "07", and the copy target becomes lesson07.zip in
                        // the files directory.
                        activityIntent.setClass(context, ItemListActivity.class);
                        // The position is passed as a String such as "07", not as an int.
                        activityIntent.putExtra("goToPosition", lessonNumber);
                        // The copy runs off the thread that calls onReceive, and onReceive returns
                        // without waiting for it.
                        Thread copyThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    copyFile(Uri.parse(fileUri).getPath(), context.getFilesDir() + "/lesson" + lessonNumber + ".zip");
                                    // The lesson is announced, and the downloaded file deleted, only
                                    // once the copy has succeeded. Both notifications use ID 13, so
                                    // a later one replaces an earlier one still on screen.
                                    showNotification(context, context.getString(R.string.app_name), "درس جدید با موفقیت دانلود شد!", activityIntent, 13);
                                    file.delete();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        copyThread.start();
                        break;
                    }

                } while (c.moveToNext());
            }
            // Closing here is fine while the thread may still run, because it uses only fileUri,
            // file and lessonNumber captured earlier, not the cursor.
            c.close();


        }
    }

    public void showNotification(Context context, String title, String message, Intent intent, int notifyID) {
        String NotificationChannelName = "Download Lessons";
        String NotificationChannelID = "Download";

        // notifyID doubles as the request code; FLAG_ONE_SHOT lets the PendingIntent be sent only
        // once.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyID,
                intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationChannelID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; creating a channel whose ID already
        // exists leaves the existing one in place, so calling this every time is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel =
                    new NotificationChannel(NotificationChannelID, NotificationChannelName, importance);
            notificationManager.createNotificationChannel(mChannel);
        }
        // Posting with an ID already on screen replaces that notification.
        notificationManager.notify(notifyID/* ID of notification */, builder.build());
    }


    /**
     * FileOutputStream is opened without append, so an existing file at outputPath is overwritten.
     */
    private void copyFile(String inputPath, String outputPath) throws IOException {

        // The streams are closed even when a read or write throws.
        try (InputStream in = new FileInputStream(inputPath);
             FileOutputStream out = new FileOutputStream(outputPath);
             BufferedOutputStream bos = new BufferedOutputStream(out)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = in.read(buf)) >= 0) {
                bos.write(buf, 0, len);
            }
            bos.flush();
        }
    }

    /**
     * Reads the status and reason from the cursor's first row; with an empty cursor both stay 0,
     * which is not STATUS_FAILED, so the cancelled message is returned.
     */
    private String interpretStatus(Cursor cursor) {
        int status = 0;
        int reason = 0;
        if (cursor.moveToFirst()) {
            status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
        }
        // Stays empty unless a failed download has a listed reason; each reason text starts with a
        // space so it reads on from the status text.
        String reasonMessage="";
        String statusMessage = "دانلود با خطا مواجه شد و امکان ادامۀ آن وجود ندارد.";
        // Anything other than a failure is reported as a cancelled download
        if (status != DownloadManager.STATUS_FAILED) {
            statusMessage = "دانلود لغو، و فایلهای دانلودشده حذف شدند.";
        } else {
            // A failure reason with no case here leaves only the general failure text.
            switch (reason) {
                case DownloadManager.ERROR_UNKNOWN:
                    reasonMessage = " دانلود با خطا پایان یافت. لطفا فایل دانلود شده را حذف و دوباره امتحان کنید.";
                    break;
                case DownloadManager.ERROR_FILE_ERROR:
                    reasonMessage = " امکان ذخیره در حافظه وجود ندارد.";
                    break;
                case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                    reasonMessage = " پاسخ سرور نامعتبر است.";
                    break;
                case DownloadManager.ERROR_HTTP_DATA_ERROR:
                    reasonMessage = " امکان دانلود از این سرور وجود ندارد. لطفا دیتای دانلود منیجر را پاکسازی و دوباره امتحان کنید.";
                    break;
                case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                    reasonMessage = " تعداد درخواست‌ها زیاد است.";
                    break;
                case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                    reasonMessage = " فضای ذخیره‌سازی ناکافی است.";
                    break;
                case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                    reasonMessage = " حافظۀ دستگاه در دسترس نیست.";
                    break;
                case DownloadManager.ERROR_CANNOT_RESUME:
                    reasonMessage = " لطفا در ساعتی دیگر با اینترنت باثبات‌تری امتحان کنید.";
                    break;
                case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                    reasonMessage = " این فایل قبلا دانلود شده است.";
                    break;
                default:
                    break;
            }
        }
        // For example, a failed download with ERROR_INSUFFICIENT_SPACE returns the failure text
        // followed by the storage-space text.
        return statusMessage + reasonMessage;

    }

}
