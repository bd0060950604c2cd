package com.solvonix.sabconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.solvonix.sabconnect.GoProView;
import com.solvonix.sabconnect.TestSupport;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** What a user does on the download screens: long-press rows, pick dialog items, read what is shown. */
public final class Ui {
    private Ui() {
    }

    public static MaterialDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the item with this text in the open list dialog. */
    public static void pick(String text) {
        MaterialDialog d = dialog();
        int i = d.getItems().indexOf(text);
        assertTrue(text + " not in " + d.getItems(), i >= 0);
        d.getRecyclerView().scrollToPosition(i);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder holder = d.getRecyclerView().findViewHolderForAdapterPosition(i);
        holder.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void positive() {
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the list row at the adapter position, then picks the action. */
    public static void longPress(ListView list, int position, String action) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        pick(action);
    }

    /** Texts of the list rows' first text view (the name), in order. */
    public static ArrayList<String> names(ListView list, int nameId) {
        ArrayList<String> names = new ArrayList<String>();
        if (list == null || list.getAdapter() == null)
            return names;
        try {
            for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                names.add(((TextView) row.findViewById(nameId)).getText().toString());
            }
        } catch (IndexOutOfBoundsException e) {
            names.clear(); // the screen's rows are being replaced on a background thread: read again
        }
        return names;
    }

    public static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** True when some text view under the group shows the text (Crouton messages land there). */
    public static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
            return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text))
                    return true;
        return false;
    }

    public static void assertGoPro(Activity activity) {
        Intent next;
        while ((next = TestSupport.nextStarted(activity)) != null)
            if (next.getComponent() != null && next.getComponent().getClassName().equals(GoProView.class.getName()))
                return;
        assertEquals("GoProView started", true, false);
    }

    /** Texts of the visible text views under v, in order. */
    public static void texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    public static String screen(Activity a) {
        List<String> t = new ArrayList<>();
        texts(a.getWindow().getDecorView(), t);
        return t.toString();
    }

    /** Picks an options-menu item the screen matches by title. */
    public static void menu(Activity a, String title) {
        RoboMenuItem item = new RoboMenuItem();
        item.setTitle(title);
        a.onOptionsItemSelected(item);
    }

    public static int count(Activity a, int id) {
        AdapterView<?> v = (AdapterView<?>) a.findViewById(id);
        return v == null || v.getAdapter() == null ? -1 : v.getAdapter().getCount();
    }
}
