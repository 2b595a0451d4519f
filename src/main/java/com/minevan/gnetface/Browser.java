package com.minevan.gnetface;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the folders of the external storage: a folder steps into it, ".." steps out, and SELECT
 * THIS FOLDER returns the shown folder's path in the "selectedfile" extra.
 */
public class Browser extends Activity {

    File folder;
    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = findViewById(R.id.browserlist);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) ->
                show(position == 0 ? folder.getParentFile() : new File(folder, adapter.getItem(position))));
        show(Environment.getExternalStorageDirectory());
    }

    /**
     * Shows the folders in dir; null, above the top, keeps the folder shown.
     */
    void show(File dir) {
        if (dir == null) {
            return;
        }
        folder = dir;
        ((TextView) findViewById(R.id.browserpath)).setText(dir.getPath());
        adapter.clear();
        adapter.add("..");
        File[] children = dir.listFiles(File::isDirectory);
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                adapter.add(child.getName());
            }
        }
    }

    public void SelectThisFolder(View view) {
        setResult(RESULT_OK, new Intent().putExtra("selectedfile", folder.getPath()));
        finish();
    }
}
