/*
 * Shows the names of the content categories fetched from the cloud in a plain list that fills in
 * once the fetch succeeds. onCreate sets up an empty list and starts the fetch, and the callback
 * gathers the names and hands them to the main thread to add.
 */
package com.allefen.ui.powerwall.canvas;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.allefen.powerwall.Categories;
import com.allefen.util.BackgroundTasks;
import com.allefen.util.PeelUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The canvas: the content categories the cloud offers, to explore after the power wall.
 */
public class PeelCanvasLoader extends Activity {

    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        // The adapter starts on an empty, growable list so names can be added later, and is kept
        // in a field so the callback can reach it.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        setContentView(list);
        PeelUtils.fetchCategories(new BackgroundTasks.Callback2<Categories>() {
            @Override
            public void execute(boolean success, final Categories categories, String message) {
                // On failure, or with no category list, nothing is added and the list stays empty
                // without any message.
                if (success && categories.getCategories() != null) {
                    final List<String> names = new ArrayList<>();
                    for (Categories.Category category : categories.getCategories()) {
                        names.add(category.getName());
                    }
                    // The names are gathered on the callback's thread; only addAll, which changes
                    // the adapter and refreshes the list, runs on the main thread.
                    BackgroundTasks.runOnUiThread("PeelCanvasLoader", "show categories", new Runnable() {
                        @Override
                        public void run() {
                            adapter.addAll(names);
                        }
                    });
                }
            }
        });
    }
}
