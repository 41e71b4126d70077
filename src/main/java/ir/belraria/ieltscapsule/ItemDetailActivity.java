/*
 * Shows one lesson and manages its archive file through the system DownloadManager, hosting the
 * detail fragment for the lesson content. The floating button's action depends on state: an
 * archive in the internal files directory offers deletion, a tracked download offers cancellation,
 * and otherwise a licence check picks between a download prompt and an activation prompt.
 * downloadReference and the shared query tie the parts together. They are set when a download is
 * enqueued or when onCreate finds an unfinished one, read by the once-per-second progress timer
 * and the cancel dialog, and cleared by the completion receiver, which is registered only between
 * onResume and onPause.
 */
package ir.belraria.ieltscapsule;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import ir.belraria.ieltscapsule.dummy.DummyContent;

import java.io.File;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows the details of a single lesson and handles downloading,
 * cancelling and deleting its files.
 */
public class ItemDetailActivity extends AppCompatActivity {

    /**
     * Its icon carries the screen's state: clear when the archive exists, lock when unlicensed,
     * and cancel while a download is tracked.
     */
    FloatingActionButton downloadButton;
    DownloadManager downloadManager;
    /**
     * Narrowed by id to the tracked download, then shared by the polling timer and
     * interpretStatus.
     */
    DownloadManager.Query query;
    /**
     * Created anew by setProgressBar for each tracked download and null until the first one.
     */
    Timer timer;
    TextView statusText;
    ProgressBar progressBar;
    /**
     * Taken from the "item_id" extra; licenceGranted parses it, so it must be a decimal integer.
     */
    String lessonNumber;
    /**
     * Formed as "lesson" plus the lesson number, so item "3" gives "lesson3". It is the base for
     * the archive name, the remote file name and the OBB file.
     */
    String destinationFileName;
    /**
     * -1 means no download is tracked; any other value is the DownloadManager id that the
     * receiver, timer and cancel dialog act on.
     */
    long downloadReference = -1;
    private BroadcastReceiver downloadReceiver;
    IntentFilter intentFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_detail);

        statusText = findViewById(R.id.statusText);
        progressBar = findViewById(R.id.progressBar);


        Toolbar toolbar = findViewById(R.id.detail_toolbar);
        setSupportActionBar(toolbar);
        lessonNumber = getIntent().getStringExtra("item_id");
        destinationFileName = "lesson" + lessonNumber;
        // The file is final so the click listener can check its existence on every click, not just
        // once here.
        final File destinationFile = new File(getFilesDir(),destinationFileName+".zip");
        downloadButton = findViewById(R.id.fab);
        // An existing archive wins over the licence check, so a deletable archive never shows the
        // lock.
        if(destinationFile.exists())
            downloadButton.setImageResource(R.drawable.ic_clear);
        else if(!licenceGranted())
            downloadButton.setImageResource(R.drawable.ic_lock);

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The archive check comes first, so a lesson already on disk goes to deletion and
                // is never downloaded again.
                if(destinationFile.exists()) {
                    deleteDialog(destinationFile);
                } else {
                    if(downloadReference == -1) {
                        if(licenceGranted())
                            downloadMessage();
                        else
                            activationDialog();
                    } else {
                        // Download in progress → Cancel dialog
                        cancelDialog();
                    }
                }
            }
        });

// Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

// savedInstanceState is non-null when there is fragment state
// saved from previous configurations of this activity
// (e.g. when rotating the screen from portrait to landscape).
// In this case, the fragment will automatically be re-added
// to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
// Create the detail fragment and add it to the activity
// using a fragment transaction.
            Bundle arguments = new Bundle();
            arguments.putString("item_id",
                    getIntent().getStringExtra("item_id"));
            ItemDetailFragment fragment = new ItemDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.item_detail_container, fragment)
                    .commit();
        }

        // Broadcasts for other downloads carry a different id and are ignored, so several lesson
        // screens can share the same action.
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(downloadReference==intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)) {
                    // The download is over, whether it succeeded or failed, so polling stops.
                    timer.cancel();
                    progressBar.setVisibility(View.GONE);
                    statusText.setVisibility(View.GONE);
                    if(licenceGranted())
                        downloadButton.setImageResource(R.drawable.ic_download);
                    else
                        downloadButton.setImageResource(R.drawable.ic_lock);

                    // Issue query to see if download actually completed.
                    Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(downloadReference));
                    // The query on the line above reads downloadReference. Clearing it first would
                    // look up id -1 and miss the row. Clearing it here means the next click no
                    // longer opens the cancel dialog.
                    downloadReference = -1; // NOT before this point!
                    if (c.moveToFirst()) {
                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if(status == DownloadManager.STATUS_SUCCESSFUL)
                            downloadButton.setImageResource(R.drawable.ic_clear);
                    }
                    c.close();
                }
            }
        };

        // Matched against ACTION_DOWNLOAD_COMPLETE only; registration itself happens in onResume.
        intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        query = new DownloadManager.Query();
        // Status values are bit flags, so OR-ing them matches any of the three states. The
        // status filter goes on a query of its own, so the shared one still finds a download
        // once it has finished.
        Cursor c = downloadManager.query(new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED));
        while(c.moveToNext()) {
            // Takes the first pending, running or paused download of this lesson and treats it as
            // this screen's download so the button shows cancel.
            if(c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)).endsWith("/"+destinationFileName+".zip")) {
                // For lesson 3 a row whose URI ends in "/lesson3.zip" matches, while
                // "/lesson13.zip" does not, because the slash must come right before "lesson".
                // Adopting the row resumes progress display after the screen was recreated.
                downloadReference = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_ID));
                query.setFilterById(downloadReference);
                setProgressBar();
                break;
            }
        }
        c.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
// This ID represents the Home or Up button; navigate up to the lesson list.
            navigateUpTo(new Intent(this, ItemListActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Enqueues the lesson archive to destinationUri and starts tracking it. The description set
     * here is the text that interpretStatus later parses.
     */
    private void downloadLesson(Uri destinationUri) {
        Uri uri = Uri.parse("https://downloads.example/lessons/"+destinationFileName+".zip");
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(getString(R.string.app_name));
        // The text follows the form "Downloading <content> ...", and the trailing " ..." is the
        // end marker that interpretStatus searches for.
        request.setDescription("Downloading "+DummyContent.ITEM_MAP.get(lessonNumber).content+" ...");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationUri(destinationUri);

        // enqueue returns the id that every later query, the receiver and remove use.
        downloadReference = downloadManager.enqueue(request);
        // The shared query is narrowed to this download so the progress polling reads its row
        // instead of any other download's.
        query.setFilterById(downloadReference);

        setProgressBar();
    }

    /**
     * Switches the button to cancel, shows the progress views and starts polling the shared query,
     * first at once and then every 1000 ms.
     */
    private void setProgressBar() {
        downloadButton.setImageResource(R.drawable.ic_cancel);
        progressBar.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.VISIBLE);
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread, so view updates are posted to the UI
                // thread below.
                Cursor c = downloadManager.query(query);
                if(c.moveToFirst()) {
                	final int bytesDownloaded = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                	final int bytesTotal = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    // With 512000 of 2048000 bytes the result is 25.0, and the label reads "500KB
                    // / 2000KB".
                    final float progress = bytesDownloaded*100.0F/bytesTotal;
                    // Polling stops once the value passes 99.9, and this last reading is still
                    // posted. The receiver cancels the same timer later; Timer.cancel has no
                    // effect when repeated.
                    if(progress>99.9) timer.cancel();
                    ItemDetailActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Integer division truncates to whole kilobytes, so 1500 bytes shows
                            // as 1KB.
                            statusText.setText(bytesDownloaded/1024+"KB / "+bytesTotal/1024+"KB");
                            progressBar.setProgress((int)progress);
                        }
                    });
                }
                c.close();
            }
        },0,1000);
    }

    /**
     * Builds the status sentence shown at the start of the cancel dialog. The sentence is picked
     * by the download's status and, when paused, by its pause reason.
     */
    private String interpretStatus() {
    	final String actionType; // Download plus lesson name
    	final String downloadInformation; // in Progress / Waiting for Network / Completed
    	// The filter is set again so the shared query targets the current downloadReference.
    	query.setFilterById(downloadReference);
    	Cursor c = downloadManager.query(query);
    	// Zero matches no status case, so if the download row is gone the method returns "".
    	int status = 0; 
    	int reason = 0;
    	String descriptionString = "";
    	if(c.moveToFirst()) {
        	status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
        	reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
        	String description = c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
        	descriptionString = "Introduction";
            // For a description "Downloading Lesson 4: Speaking ..." the substring runs from
            // "Lesson" up to " ...", giving "Lesson 4: Speaking". A missing "Lesson" makes indexOf
            // return -1, and substring throws.
            try {
                // startIndex is inclusive, endIndex is exclusive.
                descriptionString = description.substring(description.indexOf("Lesson"), description.indexOf(" ..."));
            } catch (Exception e) {
                // keep "Introduction" when the description has no lesson name
            }
        }
    	c.close();
        actionType = "دانلود " + descriptionString + " ";
    	switch(status) {
    		case DownloadManager.STATUS_PAUSED:
    			downloadInformation = "بعلت ";
	            // Every branch of this inner switch returns, so the paused case never falls
	            // through into the running case.
	            switch(reason){
	            	case DownloadManager.PAUSED_WAITING_TO_RETRY:
	            		return actionType + downloadInformation + "ناپایداری شبکه متوقف شده است. ";
	            	case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
	            		return actionType + downloadInformation + "عدم اتصال به اینترنت موقتا متوقف شده است. ";
	            	case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
	            		return actionType + downloadInformation + "عدم اتصال به وای\u200cفای موقتا متوقف شده است. ";
	            	case DownloadManager.PAUSED_UNKNOWN:
	            		return actionType + downloadInformation + "ارتباط ناپایدار موقتا متوقف شده است. ";
	            	default:
	            		return actionType + downloadInformation;
	    		}
            case DownloadManager.STATUS_RUNNING:
                downloadInformation = "در حال انجام است. ";
                return actionType + downloadInformation;
            case DownloadManager.STATUS_PENDING:
                downloadInformation = "منتظر پاسخ از شبکه است. ";
                return actionType + downloadInformation;
            case DownloadManager.STATUS_SUCCESSFUL:
                downloadInformation = "با موفقیت انجام شد. ";
                return actionType + downloadInformation;
            // Failed or unknown statuses give "", leaving the cancel dialog with only its
            // question.
            default:
            	return "";
    	}
    }

    private void openFile(File lessonFile) {
        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        // The extension comes from the file name, for example "zip" for "lesson3.zip".
        String mimeType = myMime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(lessonFile.getName()));
        if (mimeType == null) {
            mimeType = "*/*";
        }

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                intent.setDataAndType(Uri.fromFile(lessonFile), mimeType);
            } else {
                // The authority string must equal the one declared for the app's FileProvider, or
                // getUriForFile throws.
                Uri lessonUri = FileProvider.getUriForFile(this, "ir.belraria.ieltscapsule.provider", lessonFile);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(lessonUri, mimeType);
            }
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No activity found to open this attachment.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered while the screen is resumed, and unregistered in onPause.
        registerReceiver(downloadReceiver, intentFilter);
        // The archive may have appeared while the screen was paused. This refresh switches to the
        // clear icon and hides the progress views even though no broadcast arrived.
        File downloadFile = new File(ItemDetailActivity.this.getFilesDir(), destinationFileName+".zip");
        if(downloadFile.exists()) {
            downloadButton.setImageResource(R.drawable.ic_clear);
            progressBar.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        // Only onPause unregisters, since unregistering a receiver twice throws.
        unregisterReceiver(downloadReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The polling timer would otherwise keep running and hold this screen.
        if (timer != null) timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() { // Current skills to Lessons
        // Expects the fragment added in onCreate to be the first one in the manager.
        ItemDetailFragment fragment = (ItemDetailFragment) getSupportFragmentManager().getFragments().get(0);
        // Inside a skill, back returns to the lesson's own list and details instead of leaving the
        // screen.
        if(fragment.isInsideSkill) {
            // For lesson 3 the filter passed is lesson = '3'.
            fragment.fillListView("lesson = '" + lessonNumber + "'");
            fragment.isInsideSkill = false;
            DummyContent.DummyItem item = DummyContent.ITEM_MAP.get(lessonNumber);
            fragment.detailText.setText(item.details);
        }
        else
            super.onBackPressed();

    }

    /**
     * Asks before deleting the archive, and restores the download icon only when delete reports
     * success.
     */
    private void deleteDialog(final File destinationFile) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ItemDetailActivity.this);
        builder.setPositiveButton("حذف کن", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(destinationFile.delete()) downloadButton.setImageResource(R.drawable.ic_download);
            }
        });
        builder.setNegativeButton("انصراف", null);
        builder.setTitle("آزادسازی حافظه");
        // The size is shown in whole megabytes with Persian-locale digits. 5767168 bytes divided
        // by 1024 twice gives 5, since long division drops the fraction.
        builder.setMessage("آیا میخواهی فایلهای این درس را حذف کنی؟ در صورت مراجعات بعدی مجبور به دانلود دوباره آنها خواهی شد.\n" +
                                        "حجم فایلها: " + NumberFormat.getInstance(new Locale("fa", "IR")).format(destinationFile.length() / 1024 / 1024) + " مگابایت");
        builder.show();
    }

    /**
     * Offers to stop the tracked download. Confirming stops polling and calls
     * DownloadManager.remove, which also deletes whatever was already downloaded.
     */
    private void cancelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ItemDetailActivity.this);
        builder.setPositiveButton("لغو و حذف", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                timer.cancel();
                downloadManager.remove(downloadReference);
                Snackbar.make(downloadButton, "دانلود لغو، و فایلهای دانلودشده حذف شدند.", Snackbar.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton("ادام\u06c0 دانلود", null);
        builder.setTitle("لغو دانلود");
        // The message begins with interpretStatus, so it reflects the download's state at the
        // moment the dialog opens.
        builder.setMessage(interpretStatus() + "آیا میخواهی دانلود لغو شود؟");
        builder.show();
  	}
 	/**
 	 * Shows the download prompt; only the positive button enqueues the download and announces it
 	 * in a Snackbar.
 	 */
 	private void downloadMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ItemDetailActivity.this);
        builder.setPositiveButton("تأیید", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The download is saved in the OBB directory without the .zip extension;
                // DownloadBroadcastReceiver copies it to "<name>.zip" in the internal files
                // directory, where the existence checks look for it.
                File lessonFile = new File(ItemDetailActivity.this.getObbDir(), destinationFileName);
                // The file URI points into the OBB directory, and DownloadManager writes the
                // download there.
                downloadLesson(Uri.fromFile(lessonFile));
                Snackbar.make(downloadButton, "Downloading "+DummyContent.ITEM_MAP.get(lessonNumber).content+" ...", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        builder.setTitle("دانلود");
        builder.setMessage("با توجه به حجم مطالب توصیه می\u200cشود از اینترنت پُرسرعت و بدون نوسان مثل ای\u200cدی\u200cاس\u200cال خانگی (وای\u200cفای) استفاده نمایید.");
        builder.show();
    }

    /**
     * True when the "gold" preference is set or the lesson number is below 2, so lessons "0" and
     * "1" are free and "2" needs the licence.
     */
    private boolean licenceGranted() {
        return PreferenceManager.getDefaultSharedPreferences(ItemDetailActivity.this).getBoolean("gold", false)
                || Integer.parseInt(lessonNumber)<2;
    }

    /**
     * Offers activation for a locked lesson; the positive button opens LogoActivity with the
     * checkLicence extra set to true.
     */
    private void activationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ItemDetailActivity.this);
        builder.setPositiveButton("فعال\u200cسازی", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(ItemDetailActivity.this,LogoActivity.class);
                intent.putExtra("checkLicence", true);
                startActivity(intent);
            }
        });
        builder.setNegativeButton("حالا نه", null);
        builder.setTitle("نسخه نمایشی");
        builder.setMessage("کاربر گرامی، این نسخه نمایشی است؛ برای دسترسی به تمام دروس کپسول می\u200cبایست آن را فعال نمایید!");
        builder.show();
    }
}
