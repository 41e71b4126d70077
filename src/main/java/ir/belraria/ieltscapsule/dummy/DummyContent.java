/*
 * Holds the fixed lesson catalogue in two static views, filled together at class load: ITEMS keeps
 * display order and ITEM_MAP finds a lesson by id. Each entry here goes through addItem, so the
 * list and the map start with the same six items.
 */
package ir.belraria.ieltscapsule.dummy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The lessons. Each id is the two-digit lesson number that file names and download addresses
 * are built from; "00" is the introduction.
 */
public class DummyContent {

    public static final List<DummyItem> ITEMS = new ArrayList<DummyItem>();

    public static final Map<String, DummyItem> ITEM_MAP = new HashMap<String, DummyItem>();

    static {
        // Insertion order is list order, so an item's index in ITEMS equals its number; "03" sits
        // at index 3.
        addItem(new DummyItem("00", "Introduction", "How the test is built, and how to use these lessons."));
        addItem(new DummyItem("01", "Lesson 1", "Everyday topics: family, home and hometown."));
        addItem(new DummyItem("02", "Lesson 2", "Education and work."));
        addItem(new DummyItem("03", "Lesson 3", "Travel and tourism."));
        addItem(new DummyItem("04", "Lesson 4", "Environment and technology."));
        addItem(new DummyItem("05", "Lesson 5", "Health and society."));
    }

    private static void addItem(DummyItem item) {
        ITEMS.add(item);
        // A repeated id would replace the map entry but still add a second list row.
        ITEM_MAP.put(item.id, item);
    }

    public static class DummyItem {
        public final String id;
        public final String content;
        public final String details;

        public DummyItem(String id, String content, String details) {
            this.id = id;
            this.content = content;
            this.details = details;
        }

        @Override
        public String toString() {
            // ArrayAdapter rows display this, so the list shows the title, not the id.
            return content;
        }
    }
}
