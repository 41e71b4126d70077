/*
 * Shows the lessons of DummyContent.ITEMS in one list, each row labelled by the item's toString,
 * and opens ItemDetailActivity with the tapped lesson's id as item_id. When started with a
 * goToPosition lesson id, it moves the list to that lesson's index.
 */
package ir.belraria.ieltscapsule;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import ir.belraria.ieltscapsule.dummy.DummyContent;

/**
 * Lists the lessons; a tap opens the lesson's detail screen. The download notification opens it
 * with "goToPosition", the lesson to bring into view.
 */
public class ItemListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_list);

        ListView listView = findViewById(R.id.item_list);
        listView.setAdapter(new ArrayAdapter<DummyContent.DummyItem>(this,
                android.R.layout.simple_list_item_1, DummyContent.ITEMS));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ItemListActivity.this, ItemDetailActivity.class);
                // position indexes ITEMS directly, because the adapter holds that same list in the
                // same order.
                intent.putExtra("item_id", DummyContent.ITEMS.get(position).id);
                startActivity(intent);
            }
        });

        String goToPosition = getIntent().getStringExtra("goToPosition");
        // The id is looked up in ITEM_MAP, then that item's index in ITEMS is found; "05" gives
        // index 5.
        if (goToPosition != null)
            listView.setSelection(DummyContent.ITEMS.indexOf(DummyContent.ITEM_MAP.get(goToPosition)));
    }
}
