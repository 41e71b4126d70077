package ir.belraria.ieltscapsule;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The system's DownloadManager for one context, answering every query with the one row a test
 * sets, all columns real (Robolectric's own answers 0 for most int columns and never a missing
 * file). enqueue and remove stay Robolectric's.
 */
class RowDownloadManager extends DownloadManager {

    /** id, status, reason, bytes so far, total bytes, description, local URI; null for none. */
    volatile Object[] row;

    private RowDownloadManager(Context context) {
        super(context);
    }

    static RowDownloadManager install(Context context) {
        RowDownloadManager downloads = new RowDownloadManager(context);
        Shadow.<ShadowContextImpl>extract(context).setSystemService(Context.DOWNLOAD_SERVICE, downloads);
        return downloads;
    }

    @Override
    public Cursor query(Query query) {
        MatrixCursor cursor = new MatrixCursor(new String[]{COLUMN_ID, COLUMN_STATUS, COLUMN_REASON,
                COLUMN_BYTES_DOWNLOADED_SO_FAR, COLUMN_TOTAL_SIZE_BYTES, COLUMN_DESCRIPTION, COLUMN_LOCAL_URI});
        if (row != null)
            cursor.addRow(row);
        return cursor;
    }
}
