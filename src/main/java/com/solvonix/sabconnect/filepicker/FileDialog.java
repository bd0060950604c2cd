/*
 * Browses local folders and returns one picked path to the caller. onCreate wires the tap handlers
 * and shows the start folder, Show rebuilds the list for a folder, and Select returns the path
 * with RESULT_OK and closes. If START_PATH is missing or is not a folder, the list starts at
 * external storage; for example "/sdcard/Download" opens there only if it is a folder.
 */
package com.solvonix.sabconnect.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solvonix.sabconnect.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Picks a local file: lists the folder START_PATH (folders first, then files whose extension is in
 * FORMAT_FILTER); a tap opens a folder or returns the file's path as RESULT_PATH. With CAN_SELECT_DIR
 * a long tap on a folder returns the folder. Only opening is offered (SELECTION_MODE 1, as the callers ask).
 */
public class FileDialog extends Activity {
    public static final String START_PATH = "START_PATH";
    public static final String CAN_SELECT_DIR = "CAN_SELECT_DIR";
    public static final String FORMAT_FILTER = "FORMAT_FILTER";
    public static final String RESULT_PATH = "RESULT_PATH";

    /**
     * Kept in step with the adapter's rows: row i shows entries[i], so the tap handlers look up
     * the File by position.
     */
    private final ArrayList<File> entries = new ArrayList<File>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filedialog);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = (ListView) findViewById(R.id.filedialog_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File f = entries.get(position);
                if (f.isDirectory())
                    Show(f);
                else
                    Select(f);
            }
        });
        if (getIntent().getBooleanExtra(CAN_SELECT_DIR, false))
            list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Returning false leaves a long tap on a file unhandled, so files are picked
                    // only by a normal tap.
                    if (!entries.get(position).isDirectory())
                        return false;
                    Select(entries.get(position));
                    return true;
                }
            });
        String start = getIntent().getStringExtra(START_PATH);
        File dir = start == null ? null : new File(start);
        Show(dir != null && dir.isDirectory() ? dir : Environment.getExternalStorageDirectory());
    }

    private void Show(File dir) {
        ((TextView) findViewById(R.id.filedialog_path)).setText(dir.getAbsolutePath());
        String[] filter = getIntent().getStringArrayExtra(FORMAT_FILTER);
        entries.clear();
        adapter.clear();
        // A root folder has no parent and gets no "../" row; in any other folder the parent is row
        // 0.
        if (dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            adapter.add("../");
        }
        File[] files = dir.listFiles();
        // listFiles gives null for a folder it cannot read, so the list then shows only the "../"
        // row instead of crashing.
        if (files == null)
            files = new File[0];
        Arrays.sort(files);
        // Pass 0 takes folders and pass 1 takes files, so folders are listed first. Each pass
        // keeps the sorted name order and skips hidden entries, and only files are checked against
        // the extension filter.
        for (int pass = 0; pass < 2; pass++) {
            for (File f : files) {
                if (f.isDirectory() != (pass == 0) || f.isHidden())
                    continue;
                if (pass == 1 && filter != null && !Matches(f.getName(), filter))
                    continue;
                entries.add(f);
                adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
            }
        }
    }

    /**
     * Case-insensitive suffix test with a dot added: "Movie.NZB" matches {"nzb"}, but a file named
     * "nzb" or "x.nzb.bak" does not.
     */
    private static boolean Matches(String name, String[] filter) {
        String lower = name.toLowerCase(Locale.US);
        for (String ext : filter)
            if (lower.endsWith("." + ext.toLowerCase(Locale.US)))
                return true;
        return false;
    }

    private void Select(File f) {
        setResult(RESULT_OK, new Intent().putExtra(RESULT_PATH, f.getAbsolutePath()));
        finish();
    }
}
