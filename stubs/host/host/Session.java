// Stand-in for a phone's screen and touch, run by host.Phone under Robolectric: see Phone.java.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionMenu;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Session {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<Integer> requestCodes = new ArrayDeque<>();
    private final List<String> outside = new ArrayList<>();
    private Object handledPermissionRequest;
    private Application app;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (permissions != null) {
            // Every permission the manifest asks for is granted before the first activity starts,
            // so the app never sees one missing; on a real device, dangerous permissions stay
            // denied until the user allows them at runtime.
            shadowOf(app).grantPermissions(permissions);
        }
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                command(line);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            settle(300);
        }
        while (!stack.isEmpty()) {
            // Whatever is still open when input ends is torn down without the user leaving it,
            // unlike on a device, where activities stay alive until the user or the system closes
            // them.
            stack.pop().pause().stop().destroy();
        }
    }

    private void command(String line) throws Exception {
        if (line.equals("start")) {
            start();
            return;
        }
        if (top() == null) {
            System.out.println("the app is closed");
            return;
        }
        String[] parts = line.split("\\s+", 3);
        String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
        switch (parts[0]) {
            case "tap":
                tap(find(arg), false);
                break;
            case "longtap":
                tap(find(arg), true);
                break;
            case "type":
                type(find(parts[1]), parts.length > 2 ? parts[2] : "");
                break;
            case "clear":
                ((EditText) find(arg)).getText().clear();
                break;
            case "pull":
                pull(find(arg));
                break;
            case "open":
            case "share":
                deliver(parts[0], arg);
                break;
            case "menu":
                menu(arg);
                break;
            case "back":
                press(KeyEvent.KEYCODE_BACK);
                break;
            case "wait":
                settle((long) (Double.parseDouble(arg) * 1000));
                break;
            case "screen":
                screen();
                break;
            case "shot":
                shot(arg);
                break;
            default:
                System.out.println("commands: tap, longtap, type, clear, menu, back, pull, wait, screen, shot, open, share, start");
        }
    }

    /** Starts the app from its launcher icon, as a new task, with the settings it already has. */
    private void start() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK), -1);
        settle(1000);
    }

    /** What another app hands over: "open <file or URL> [with <activity>]" (VIEW), "share <text>" (SEND text/plain). */
    private void deliver(String verb, String arg) {
        Intent intent;
        String with = null;
        if (verb.equals("share")) {
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, arg);
        } else {
            int at = arg.indexOf(" with ");
            if (at >= 0) {
                with = arg.substring(at + 6).trim();
                arg = arg.substring(0, at).trim();
            }
            Uri uri = arg.contains("://") ? Uri.parse(arg) : Uri.fromFile(new File(arg).getAbsoluteFile());
            intent = new Intent(Intent.ACTION_VIEW);
            if (uri.getPath() != null && uri.getPath().toLowerCase().endsWith(".nzb")) {
                intent.setDataAndType(uri, "application/x-nzb");
            } else {
                intent.setData(uri);
            }
        }
        intent.addCategory(Intent.CATEGORY_DEFAULT).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(intent, 0)) {
            String name = info.activityInfo.name;
            if (info.activityInfo.packageName.equals(app.getPackageName())
                    && (with == null || name.endsWith("." + with) || name.equals(with))) {
                names.add(name);
            }
        }
        if (names.size() == 1) {
            launch(intent.setClassName(app, names.get(0)), -1);
        } else if (names.isEmpty()) {
            System.out.println(with == null ? "no activity of the app takes that" : "no such activity takes that");
        } else {
            // Several matching activities are only listed here, and nothing starts; Android would
            // show a chooser for the user to pick from.
            System.out.println("open with one of (add \"with <name>\"): " + String.join(", ", names));
        }
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private View root() {
        Dialog d = dialog();
        return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /** Runs the main looper for the given time while background work answers, and plays the host's part. */
    private void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            // The main looper moves on in 20 ms steps between frames, so posted work and
            // animations run in coarse slices rather than at each vsync as on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the app's clock keeps pace with the wall clock
            host();
            frame();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        host();
    }

    private Bitmap frameBitmap;
    private final java.util.Set<View> drawn = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    /** Draws the screen off-line as the display would, so that animations driven by drawing (drawer, lists) move on. */
    private void frame() {
        Activity top = top();
        if (top == null) {
            return;
        }
        List<View> roots = new ArrayList<>();
        roots.add(top.getWindow().getDecorView());
        if (dialog() != null) {
            roots.add(dialog().getWindow().getDecorView());
        }
        for (View root : roots) {
            // a view never drawn ignores its invalidations: draw each window once, then whenever it is dirty
            if (root.getWidth() > 0 && root.getHeight() > 0 && (root.isDirty() || drawn.add(root))) {
                if (frameBitmap == null || frameBitmap.getWidth() < root.getWidth() || frameBitmap.getHeight() < root.getHeight()) {
                    frameBitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                }
                root.draw(new Canvas(frameBitmap));
            }
        }
    }

    private void host() {
        Activity top = top();
        if (top != null) {
            ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
            if (request != null && request != handledPermissionRequest) {
                handledPermissionRequest = request;
                // Each new runtime request is answered as fully granted without any dialog: the
                // zero-filled results array means PERMISSION_GRANTED for every entry. A device
                // would ask the user, who may deny.
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
        }
        // Robolectric hands out the newest start first: collect them all, then start them oldest first
        List<Intent> intents = new ArrayList<>();
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            intents.add(0, i);
        }
        List<ShadowActivity.IntentForResult> forResult = new ArrayList<>();
        for (ShadowActivity.IntentForResult r = top != null ? shadowOf(top).getNextStartedActivityForResult() : null; r != null;
                r = shadowOf(top).getNextStartedActivityForResult()) {
            forResult.add(r);
        }
        for (Intent intent : intents) {
            int requestCode = -1;
            for (ShadowActivity.IntentForResult r : forResult) {
                if (r.intent.filterEquals(intent)) {
                    requestCode = r.requestCode;
                }
            }
            launch(intent, requestCode);
        }
        while (!stack.isEmpty() && top().isFinishing()) {
            ActivityController<? extends Activity> done = stack.pop();
            int requestCode = requestCodes.pop();
            done.pause().stop().destroy();
            if (!stack.isEmpty()) {
                if (requestCode >= 0) {
                    shadowOf(top()).receiveResult(done.getIntent(), shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
                }
                stack.peek().restart().resume().visible(); // restart() also starts it
            }
        }
    }

    private void launch(Intent intent, int requestCode) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null && info.activityInfo.packageName.equals(app.getPackageName())) {
                component = new ComponentName(app, info.activityInfo.name);
            }
        }
        // An intent that no activity of this app resolves is recorded and printed instead of
        // started, so no other app ever opens and no ActivityNotFoundException reaches the app; on
        // a device, another app's activity would start, or the call would throw when none exists.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            String text = describe(inner != null ? inner : intent);
            outside.add(text);
            System.out.println("intent for another app: " + text);
            return;
        }
        try {
            Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
            // FLAG_ACTIVITY_CLEAR_TASK is the only launch flag obeyed; launch modes, CLEAR_TOP and
            // SINGLE_TOP are not, so every other start pushes a new instance onto the single
            // stack, which Android would not always do.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!stack.isEmpty()) {
                    stack.pop().pause().stop().destroy();
                    requestCodes.pop();
                }
            } else if (!stack.isEmpty()) {
                stack.peek().pause().stop();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent.setComponent(component));
            shadowOf(controller.get()).setIsTaskRoot(stack.isEmpty());
            stack.push(controller.setup().visible());
            requestCodes.push(requestCode);
        } catch (Exception e) {
            System.out.println("could not start " + component.getClassName() + ": " + e);
        }
    }

    private static String describe(Intent intent) {
        StringBuilder s = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) {
            s.append(' ').append(intent.getData());
        }
        if (intent.getType() != null) {
            s.append(" type ").append(intent.getType());
        }
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                s.append(' ').append(key).append('=').append(intent.getExtras().get(key));
            }
        }
        return s.toString();
    }

    private String idName(View v) {
        try {
            return v.getId() <= 0 || (v.getId() >>> 24) == 0 ? null : v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    /** The view named by its id name, text or description; "#N" after it picks the N-th of several (rows of a list). */
    private View find(String target) throws Exception {
        int nth = 1;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(.*?)\\s*#(\\d+)").matcher(target);
        if (m.matches()) {
            target = m.group(1);
            nth = Integer.parseInt(m.group(2));
        }
        View v = match(root(), target, nth);
        if (v == null && scrollTo(target)) {
            settle(300);
            v = match(root(), target, nth);
        }
        if (v == null) {
            throw new IllegalArgumentException("nothing on the screen is called \"" + target + "\"");
        }
        return v;
    }

    /** Looks on screen first, then at what is laid out out of sight (other pages of a pager, scrolled-off parts). */
    private View match(View root, String target, int nth) {
        List<View> views = new ArrayList<>();
        collect(root, views, root.isAttachedToWindow());
        List<View> onScreen = new ArrayList<>();
        for (View v : views) {
            if (v.getGlobalVisibleRect(new Rect())) {
                onScreen.add(v);
            }
        }
        for (List<View> pool : List.of(onScreen, views)) {
            for (int how = 0; how < 3; how++) {
                int seen = 0;
                for (View v : pool) {
                    if (matches(v, target, how) && ++seen == nth) {
                        return v;
                    }
                }
            }
        }
        return null;
    }

    private boolean matches(View v, String target, int how) {
        String text = v instanceof TextView ? ((TextView) v).getText().toString().trim() : "";
        String description = v.getContentDescription() == null ? "" : v.getContentDescription().toString().trim();
        String hint = v instanceof EditText && text.isEmpty() && ((EditText) v).getHint() != null ? ((EditText) v).getHint().toString().trim() : "";
        switch (how) {
            case 0:
                return target.equals(idName(v));
            case 1:
                return text.equalsIgnoreCase(target) || description.equalsIgnoreCase(target) || hint.equalsIgnoreCase(target);
            default:
                return text.toLowerCase().contains(target.toLowerCase()) || hint.toLowerCase().contains(target.toLowerCase());
        }
    }

    /** Scrolls a list whose adapter holds a row with that text or id, not yet shown, into view. */
    private boolean scrollTo(String target) {
        List<View> views = new ArrayList<>();
        collect(root(), views);
        for (View v : views) {
            if (v instanceof AdapterView && !(v instanceof Spinner) && ((AdapterView<?>) v).getAdapter() != null) {
                AdapterView<?> list = (AdapterView<?>) v;
                Adapter adapter = list.getAdapter();
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (match(adapter.getView(i, null, (ViewGroup) list), target, 1) != null) {
                        list.setSelection(i);
                        return true;
                    }
                }
            } else if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null) {
                RecyclerView list = (RecyclerView) v;
                @SuppressWarnings("unchecked")
                RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
                    adapter.bindViewHolder(holder, i);
                    if (match(holder.itemView, target, 1) != null) {
                        list.scrollToPosition(i);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void collect(View v, List<View> out) {
        collect(v, out, true);
    }

    /** The views shown, or for a row not yet in its list, the views that would show. */
    private void collect(View v, List<View> out, boolean attached) {
        if (attached ? !v.isShown() : v.getVisibility() != View.VISIBLE) {
            return;
        }
        out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out, attached);
            }
        }
    }

    /** Clicks the view or the nearest ancestor that takes clicks; a row of a list is clicked as a list item. */
    private void tap(View target, boolean longPress) {
        for (View v = target; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            // A closed or open floating menu is toggled without animation, and no touch reaches
            // its button.
            if (v instanceof FloatingActionMenu && !longPress) { // its main button opens and closes it
                ((FloatingActionMenu) v).toggle(false);
                return;
            }
            if (v.getParent() instanceof AdapterView && !(v.getParent() instanceof Spinner)) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                if (longPress) {
                    v.performLongClick();
                } else {
                    // A row is clicked by calling the list's item-click directly, with no touch
                    // events, so a touch listener or pressed state on the row never fires; a
                    // finger on a device goes through dispatchTouchEvent.
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                }
                return;
            }
            if (longPress ? v.isLongClickable() : v.hasOnClickListeners() || v.isClickable()) {
                if (longPress) {
                    v.performLongClick();
                } else {
                    v.performClick();
                }
                return;
            }
        }
        System.out.println("that does not take a " + (longPress ? "long tap" : "tap"));
    }

    private void type(View v, String text) {
        boolean submit = text.endsWith("\\n");
        if (submit) {
            text = text.substring(0, text.length() - 2);
        }
        if (v instanceof Spinner) {
            Spinner spinner = (Spinner) v;
            for (int i = 0; i < spinner.getCount(); i++) { // the item as its drop-down row shows it
                if (String.valueOf(spinner.getItemAtPosition(i)).contains(text)
                        || match(spinner.getAdapter().getDropDownView(i, null, spinner), text, 1) != null) {
                    spinner.setSelection(i);
                    return;
                }
            }
            System.out.println("no such item in the list");
            return;
        }
        // as a keyboard: each character goes in at the cursor (at the end of the text when the field gets focus)
        EditText field = (EditText) v;
        if (!field.hasFocus()) {
            field.requestFocus();
            field.setSelection(field.getText().length());
        }
        // Characters go straight into the field's Editable at the cursor, so text watchers fire
        // but key listeners and the input connection see nothing, unlike a soft keyboard, which
        // commits text through an InputConnection.
        for (char c : text.toCharArray()) {
            int start = Math.max(0, Math.min(field.getSelectionStart(), field.getSelectionEnd()));
            field.getText().replace(start, Math.max(start, field.getSelectionEnd()), String.valueOf(c));
        }
        if (submit) {
            int action = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
            TextView.OnEditorActionListener listener = editorActionListener(field);
            // When the field names no IME action, the listener receives IME_ACTION_DONE; if no
            // listener consumes the action, an Enter key is pressed instead.
            if (listener == null || !listener.onEditorAction(field, action == EditorInfo.IME_NULL ? EditorInfo.IME_ACTION_DONE : action, null)) {
                press(KeyEvent.KEYCODE_ENTER); // the field's listener did not take it
            }
        }
    }

    private static TextView.OnEditorActionListener editorActionListener(TextView field) {
        try {
            Object editor = declared(TextView.class, "mEditor").get(field);
            Object type = editor == null ? null : declared(editor.getClass(), "mInputContentType").get(editor);
            return type == null ? null : (TextView.OnEditorActionListener) declared(type.getClass(), "onEditorActionListener").get(type);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static java.lang.reflect.Field declared(Class<?> cls, String name) throws NoSuchFieldException {
        java.lang.reflect.Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Drags the list as a finger does: up past the end (pull-to-refresh lists) or down from the top (swipe-to-refresh). */
    private void pull(View target) throws Exception {
        View v = target;
        while (v != null && !(v instanceof PullToRefreshBase) && !(v instanceof SwipeRefreshLayout)) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        if (v == null) {
            System.out.println("that can't be pulled");
            return;
        }
        boolean up = v instanceof PullToRefreshBase;
        if (up) {
            ListView list = (ListView) ((PullToRefreshBase<?>) v).getRefreshableView();
            list.setSelection(Math.max(0, list.getCount() - 1));
            settle(100);
        }
        float x = v.getWidth() / 2f, from = up ? v.getHeight() - 1 : 1, distance = v.getResources().getDisplayMetrics().density * 200;
        long down = SystemClock.uptimeMillis();
        // The drag is ten synthetic moves 16 ms apart covering 200 dp, with the same times
        // whatever the screen, not the irregular stream a finger produces.
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int step = 1; step <= 10; step++) {
            v.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 16, MotionEvent.ACTION_MOVE, x, from + (up ? -1 : 1) * distance * step / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(down, down + 180, MotionEvent.ACTION_UP, x, from + (up ? -1 : 1) * distance, 0));
    }

    /** Picks an item of the menu the activity's toolbar shows (its action items and overflow), as a finger does. */
    private void menu(String target) {
        Activity activity = top();
        Menu menu = shownMenu(activity.getWindow().getDecorView());
        if (menu == null) { // no toolbar: the activity's own options menu
            menu = new RoboMenu(activity);
            // Without a toolbar, a fresh menu is built and prepared on every call, so state the
            // activity kept in an earlier menu object is not carried over, as it would be on a
            // device, where the framework keeps one options menu.
            activity.onCreateOptionsMenu(menu);
            activity.onPrepareOptionsMenu(menu);
        }
        Menu[] owner = new Menu[1];
        MenuItem item = findItem(menu, target, owner);
        if (item == null) {
            System.out.println("menu items: " + titles(menu));
        } else if (item.hasSubMenu() && item.getSubMenu().hasVisibleItems()) {
            activity.onOptionsItemSelected(item);
            System.out.println("submenu items: " + titles(item.getSubMenu()));
        } else if (owner[0] instanceof MenuBuilder) {
            ((MenuBuilder) owner[0]).performItemAction(item, 0); // also opens an item's action view
        } else {
            activity.onOptionsItemSelected(item);
        }
    }

    private Menu shownMenu(View v) {
        if (v instanceof Toolbar && ((Toolbar) v).getMenu().size() > 0) {
            return ((Toolbar) v).getMenu();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Menu menu = shownMenu(((ViewGroup) v).getChildAt(i));
                if (menu != null) {
                    return menu;
                }
            }
        }
        return null;
    }

    private MenuItem findItem(Menu menu, String target, Menu[] owner) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            String id = null;
            try {
                id = item.getItemId() == 0 ? null : app.getResources().getResourceEntryName(item.getItemId());
            } catch (Exception e) {
            }
            if (target.equals(id) || target.equalsIgnoreCase(String.valueOf(item.getTitle()).trim())) {
                owner[0] = menu;
                return item;
            }
            if (item.hasSubMenu()) {
                MenuItem sub = findItem(item.getSubMenu(), target, owner);
                if (sub != null) {
                    return sub;
                }
            }
        }
        return null;
    }

    private String titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                titles.add(String.valueOf(menu.getItem(i).getTitle()));
            }
        }
        return String.join(", ", titles);
    }

    /** As the framework does: the key goes down and up through the window, an open dialog's first. */
    private void press(int keyCode) {
        Dialog d = dialog();
        View window = (d != null ? d.getWindow() : top().getWindow()).getDecorView();
        long now = SystemClock.uptimeMillis();
        // Down and up share one timestamp, so the key never counts as held and long-press handling
        // does not start.
        window.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
        window.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
    }

    private void screen() {
        Activity activity = top();
        System.out.println("activity: " + (activity == null ? "none" : activity.getClass().getSimpleName() + "  \"" + activity.getTitle() + "\""));
        if (activity != null) {
            print(activity.getWindow().getDecorView());
        }
        Dialog d = dialog();
        if (d != null) {
            System.out.println("dialog:");
            print(d.getWindow().getDecorView());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (String text : outside) {
            System.out.println("intent for another app: " + text);
        }
        outside.clear();
    }

    private void print(View root) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        for (View v : views) {
            String id = idName(v);
            String text = v instanceof TextView ? ((TextView) v).getText().toString().trim() : "";
            if (v instanceof com.tokenautocomplete.TokenCompleteTextView) { // its tokens are drawn, not text
                text = ((com.tokenautocomplete.TokenCompleteTextView<?>) v).getObjects().toString();
            }
            if (v instanceof EditText && text.isEmpty()) {
                text = "[" + (((EditText) v).getHint() != null ? ((EditText) v).getHint().toString().trim() : "text field") + "]";
            }
            if (!text.isEmpty()) {
                System.out.println("  " + (id != null ? id + ": " : "") + text.replace('\n', ' '));
            } else if (id != null && (v.hasOnClickListeners() || v instanceof AdapterView || v instanceof FloatingActionMenu)) {
                System.out.println("  " + id + (v instanceof AdapterView ? " (list of " + ((AdapterView<?>) v).getCount() + ")"
                        : v instanceof FloatingActionMenu ? " (menu button)" : " (button)"));
            }
        }
    }

    private void shot(String file) throws Exception {
        View root = top().getWindow().getDecorView();
        // A window that has not been laid out is drawn at 480 by 800 instead of the display's
        // size.
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog d = dialog();
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            canvas.save();
            // The dialog is pasted at the center of the activity's picture, with no dimming behind
            // it and without regard to the window's gravity, so its position and the backdrop may
            // differ from what a device shows.
            canvas.translate(Math.max(0, (w - dv.getWidth()) / 2f), Math.max(0, (h - dv.getHeight()) / 2f));
            dv.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}
