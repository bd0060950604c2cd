/*
 * Copies the app's preference files into one serialized map from file name to that file's
 * key/value map, and writes such a map back. Backup gets the file names from
 * GetPreferenceFileNames, snapshots each file and writes the nested HashMap with Java
 * serialization to GetBackupFile. Restore reads that file through a stream that resolves only the
 * classes in RESTORE_CLASSES, then clears and refills each stored file and calls
 * GlobalSettings.RefreshSettings. The two button handlers call these methods and report the
 * outcome in a toast.
 */
package com.solvonix.sabconnect;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solvonix.sabconnect.helpers.ServerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/*
    Backs up this app's settings (the "servers" and "nzb360prefs" files and each server's
    preference file) to one file, and restores them from it.
 */
public class BackupRestoreView extends ActionBarActivity {

    /**
     * The name is fixed, so each backup overwrites the previous one in the same directory.
     */
    public static final String BACKUP_FILE_NAME = "settings_backup.bin";

    /**
     * These are the class names resolveClass accepts when Restore reads a backup; they cover the
     * map and set containers plus every value type Backup can write.
     */
    private static final Set<String> RESTORE_CLASSES = new HashSet<>(Arrays.asList(
            "java.util.HashMap", "java.util.HashSet", "java.lang.String", "java.lang.Boolean",
            "java.lang.Integer", "java.lang.Long", "java.lang.Float", "java.lang.Number"));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backuprestoreview);

        // The toolbar becomes the action bar only when the layout has one; the getSupportActionBar
        // calls below assume an action bar exists either way.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        getSupportActionBar().setTitle("Backup/Restore");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((TextView) findViewById(R.id.backuprestoreview_location)).setText(GetBackupFile(this).getAbsolutePath());
    }

    /**
     * Prefers the app's external files directory and falls back to internal storage when
     * getExternalFilesDir returns null, so a backup and a later restore can use different places
     * if external storage availability changes in between.
     */
    public static File GetBackupFile(Context c) {
        File dir = c.getExternalFilesDir(null);
        return new File(dir != null ? dir : c.getFilesDir(), BACKUP_FILE_NAME);
    }

    /**
     * A set is used so a name produced twice appears only once. The default server's settings live
     * in the package's default preferences file, named with the "_preferences" suffix, while every
     * other server's settings live in a file named by its ID.
     */
    private static String[] GetPreferenceFileNames(Context c) {
        Set<String> names = new HashSet<>();
        names.add("servers");
        names.add("nzb360prefs");
        for (String server : ServerManager.GetServerNames(c)) {
            names.add(ServerManager.IsDefaultServer(server) ? c.getPackageName() + "_preferences" : ServerManager.GetIDFromName(server));
        }
        return names.toArray(new String[0]);
    }

    public static void Backup(Context c) throws Exception {
        HashMap<String, HashMap<String, Object>> backup = new HashMap<>();
        for (String name : GetPreferenceFileNames(c)) {
            HashMap<String, Object> values = new HashMap<>();
            for (Map.Entry<String, ?> entry : c.getSharedPreferences(name, 0).getAll().entrySet()) {
                Object value = entry.getValue();
                // String sets are copied into a HashSet, so the serialized tree holds only
                // HashMap, HashSet and boxed primitives, all of which Restore accepts; other
                // values are stored as they are.
                values.put(entry.getKey(), value instanceof Set ? new HashSet<>((Set<?>) value) : value);
            }
            // A file with no entries is still stored, as an empty map, so Restore will clear that
            // file.
            backup.put(name, values);
        }
        // Replaces any earlier backup; close runs in finally, so the file handle is released even
        // when writeObject throws.
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(GetBackupFile(c)));
        try {
            out.writeObject(backup);
        } finally {
            out.close();
        }
    }

    /**
     * The whole object is read before any editor is opened, so a missing file, a read error or a
     * class outside RESTORE_CLASSES throws with every preference untouched. After a successful
     * read, only files named in the backup are rewritten; a file on the device that the backup
     * lacks keeps its current values.
     */
    @SuppressWarnings("unchecked")
    public static void Restore(Context c) throws Exception {
        FileInputStream fileIn = new FileInputStream(GetBackupFile(c));
        HashMap<String, HashMap<String, Serializable>> backup;
        try {
            ObjectInputStream in = new ObjectInputStream(fileIn) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Every class descriptor in the stream passes through here, including the
                    // outer and inner maps, each value class and serializable superclasses; Number
                    // is listed because Integer, Long and Float carry it as their superclass
                    // descriptor.
                    if (!RESTORE_CLASSES.contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in backup");
                    }
                    return super.resolveClass(desc);
                }

                @Override
                protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                    // Proxy descriptors are rejected outright because Backup never writes any.
                    throw new InvalidClassException("Unexpected proxy class in backup");
                }
            };
            // The cast checks only the outer class at run time; inner maps and values are checked
            // entry by entry below.
            backup = (HashMap<String, HashMap<String, Serializable>>) in.readObject();
        } finally {
            fileIn.close();
        }
        for (Map.Entry<String, HashMap<String, Serializable>> file : backup.entrySet()) {
            // Because clear() is queued on the editor, commit applies it before the puts whatever
            // the call order, so the file ends with exactly the backed-up keys.
            SharedPreferences.Editor editor = c.getSharedPreferences(file.getKey(), 0).edit().clear();
            for (Map.Entry<String, Serializable> entry : file.getValue().entrySet()) {
                Object value = entry.getValue();
                // A value of any other class is dropped without an error; sets go to putStringSet
                // unchecked, since getAll yields only string sets.
                if (value instanceof String) editor.putString(entry.getKey(), (String) value);
                else if (value instanceof Boolean) editor.putBoolean(entry.getKey(), (Boolean) value);
                else if (value instanceof Integer) editor.putInt(entry.getKey(), (Integer) value);
                else if (value instanceof Long) editor.putLong(entry.getKey(), (Long) value);
                else if (value instanceof Float) editor.putFloat(entry.getKey(), (Float) value);
                else if (value instanceof Set) editor.putStringSet(entry.getKey(), (Set<String>) value);
            }
            // commit writes synchronously, so every file is on disk before RefreshSettings runs
            // below.
            editor.commit();
        }
        GlobalSettings.RefreshSettings(c);
    }

    /**
     * Runs the backup on the calling UI thread and shows the exception's own message if it fails.
     */
    public void backupClicked(View v) {
        try {
            Backup(this);
            Toast.makeText(this, "Settings backed up to " + GetBackupFile(this).getAbsolutePath(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "Backup failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void restoreClicked(View v) {
        try {
            Restore(this);
            Toast.makeText(this, "Settings restored.", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // Every failure, whether the file is missing, a class is rejected or a write fails,
            // gives this same message; the exception text is not shown.
            Toast.makeText(this, "No backup could be restored from " + GetBackupFile(this).getAbsolutePath(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow just closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
