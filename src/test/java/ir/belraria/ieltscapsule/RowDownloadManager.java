package ir.belraria.ieltscapsule;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * The system's DownloadManager for one context, answering a query with the one row a test sets
 * when it passes the query's id and status filters, all columns real (Robolectric's own answers
 * 0 for most int columns and never a missing file). enqueue and remove stay Robolectric's.
 */
class RowDownloadManager extends DownloadManager {

    /** id, status, reason, bytes so far, total bytes, description, local URI, URI; null for none. */
    volatile Object[] row;

    private RowDownloadManager(Context context) {
        super(context);
    }

    static RowDownloadManager install(Context context) {
        RowDownloadManager downloads = new RowDownloadManager(context);
        // Only this context gets the row manager. Other contexts keep Robolectric's.
        Shadow.<ShadowContextImpl>extract(context).setSystemService(Context.DOWNLOAD_SERVICE, downloads);
        return downloads;
    }

    @Override
    public Cursor query(Query query) {
        MatrixCursor cursor = new MatrixCursor(new String[]{COLUMN_ID, COLUMN_STATUS, COLUMN_REASON,
                COLUMN_BYTES_DOWNLOADED_SO_FAR, COLUMN_TOTAL_SIZE_BYTES, COLUMN_DESCRIPTION, COLUMN_LOCAL_URI, COLUMN_URI});
        // The volatile field is read once, so the filter and addRow see the same row even if a
        // test replaces it meanwhile.
        Object[] row = this.row;
        // mIds and mStatusFlags are private fields of DownloadManager.Query, read by reflection. A
        // null field means no filter.
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        Integer statuses = ReflectionHelpers.getField(query, "mStatusFlags");
        // Only the first id is compared. The status filter is a bit mask, and the STATUS_ values
        // are single bits, so & matches.
        if (row != null && (ids == null || ids[0] == (Long) row[0]) && (statuses == null || (statuses & (Integer) row[1]) != 0))
            cursor.addRow(row);
        return cursor;
    }
}
