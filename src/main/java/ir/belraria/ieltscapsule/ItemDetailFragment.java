/*
 * Builds an in-memory SQLite database from the lessons.sql asset each time the view is created,
 * shows the lesson's details text, and lists the lesson's skill rows by title. Tapping a skill
 * puts that skill's body in the text, sets isInsideSkill, and re-queries the same list for the
 * rows whose parent is the tapped row's _id. The one adapter and list are reused at every level.
 * fillListView is the single query path, so adapter and database must both be set before it is
 * called.
 */
package ir.belraria.ieltscapsule;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ir.belraria.ieltscapsule.dummy.DummyContent;

import java.io.IOException;
import java.util.Scanner;

/**
 * Shows a lesson's text and its skills, read from the lesson database (assets/lessons.sql).
 * A tap on a skill shows the skill's text and its own rows.
 */
public class ItemDetailFragment extends Fragment {

    boolean isInsideSkill;
    TextView detailText;
    private SQLiteDatabase database;
    private SimpleCursorAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.item_detail, container, false);
        String lessonNumber = getArguments().getString("item_id");

        // A null path gives a database with no file, so its contents last only as long as this
        // object and are rebuilt on every onCreateView.
        database = SQLiteDatabase.create(null);
        // Splits the script on a semicolon plus any whitespace after it, so each next() is one
        // statement without its terminator. A script that ends with ';' and a newline yields no
        // empty trailing statement.
        try (Scanner statements = new Scanner(getContext().getAssets().open("lessons.sql"), "UTF-8").useDelimiter(";\\s*")) {
            while (statements.hasNext())
                database.execSQL(statements.next());
        } catch (IOException e) {
            // A missing or unreadable asset aborts view creation instead of showing an empty list.
            throw new IllegalStateException(e);
        }

        detailText = rootView.findViewById(R.id.detailText);
        detailText.setText(DummyContent.ITEM_MAP.get(lessonNumber).details);

        // Starts with no cursor until fillListView supplies one; each cursor must carry _id, which
        // CursorAdapter requires.
        adapter = new SimpleCursorAdapter(getContext(), android.R.layout.simple_list_item_1, null,
                new String[]{"title"}, new int[]{android.R.id.text1}, 0);
        ListView listView = rootView.findViewById(R.id.skillList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item is its cursor moved to this position, so body is read from
                // the tapped row, and id is that row's _id.
                Cursor skill = (Cursor) parent.getItemAtPosition(position);
                detailText.setText(skill.getString(skill.getColumnIndex("body")));
                isInsideSkill = true;
                fillListView("parent = ?", String.valueOf(id));
            }
        });
        fillListView("lesson = ?", lessonNumber);
        return rootView;
    }

    /**
     * changeCursor closes the previous cursor; rows matching selection are ordered by _id.
     */
    void fillListView(String selection, String... selectionArgs) {
        adapter.changeCursor(database.query("skill", new String[]{"_id", "title", "body"},
                selection, selectionArgs, null, null, "_id"));
    }
}
