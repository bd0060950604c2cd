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
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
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
            shadowOf(app).grantPermissions(permissions);
        }
        launch(new Intent().setClassName(app, "com.solvonix.sabconnect.StartupLauncher"), -1);
        settle(1000);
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
            stack.pop().pause().stop().destroy();
        }
    }

    private void command(String line) throws Exception {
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
            case "menu":
                menu(arg);
                break;
            case "back":
                back();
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
                System.out.println("commands: tap, longtap, type, menu, back, wait, screen, shot");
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
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the app's clock keeps pace with the wall clock
            host();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        host();
    }

    private void host() {
        Activity top = top();
        if (top != null) {
            ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
            if (request != null && request != handledPermissionRequest) {
                handledPermissionRequest = request;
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
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            String text = describe(inner != null ? inner : intent);
            outside.add(text);
            System.out.println("intent for another app: " + text);
            return;
        }
        try {
            Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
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

    private View find(String target) {
        List<View> views = new ArrayList<>();
        collect(root(), views);
        for (View v : views) {
            if (target.equals(idName(v))) {
                return v;
            }
        }
        for (View v : views) {
            if (v instanceof TextView && ((TextView) v).getText().toString().trim().equalsIgnoreCase(target)) {
                return v;
            }
        }
        for (View v : views) {
            if (v instanceof TextView && ((TextView) v).getText().toString().toLowerCase().contains(target.toLowerCase())) {
                return v;
            }
        }
        throw new IllegalArgumentException("nothing on the screen is called \"" + target + "\"");
    }

    private void collect(View v, List<View> out) {
        if (!v.isShown()) {
            return;
        }
        out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** Clicks the view or the nearest ancestor that takes clicks; a row of a list is clicked as a list item. */
    private void tap(View target, boolean longPress) {
        for (View v = target; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView && !(v.getParent() instanceof Spinner)) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                if (longPress) {
                    v.performLongClick();
                } else {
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
            for (int i = 0; i < spinner.getCount(); i++) {
                if (String.valueOf(spinner.getItemAtPosition(i)).contains(text)) {
                    spinner.setSelection(i);
                    return;
                }
            }
            System.out.println("no such item in the list");
            return;
        }
        EditText field = (EditText) v;
        field.requestFocus();
        field.setText(text);
        field.setSelection(field.getText().length());
        if (submit) {
            int action = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
            field.onEditorAction(action == EditorInfo.IME_NULL ? EditorInfo.IME_ACTION_DONE : action);
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        }
    }

    private void menu(String target) {
        Activity activity = top();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        MenuItem item = findItem(menu, target);
        if (item == null) {
            System.out.println("menu items: " + titles(menu));
        } else if (item.hasSubMenu() && item.getSubMenu().size() > 0) {
            activity.onOptionsItemSelected(item);
            System.out.println("submenu items: " + titles(item.getSubMenu()));
        } else {
            activity.onOptionsItemSelected(item);
        }
    }

    private MenuItem findItem(Menu menu, String target) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            String id = null;
            try {
                id = item.getItemId() == 0 ? null : app.getResources().getResourceEntryName(item.getItemId());
            } catch (Exception e) {
            }
            if (target.equals(id) || target.equalsIgnoreCase(String.valueOf(item.getTitle()).trim())) {
                return item;
            }
            if (item.hasSubMenu()) {
                MenuItem sub = findItem(item.getSubMenu(), target);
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

    private void back() {
        Dialog d = dialog();
        if (d != null) {
            d.onBackPressed();
            return;
        }
        // as the framework does: the key-up goes back only when the key-down asked to track it
        Activity activity = top();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, down);
        if ((down.getFlags() & 0x40000000) != 0) {
            activity.onBackPressed();
        }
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
            if (v instanceof EditText && text.isEmpty()) {
                text = "[" + (((EditText) v).getHint() != null ? ((EditText) v).getHint() : "text field") + "]";
            }
            if (!text.isEmpty()) {
                System.out.println("  " + (id != null ? id + ": " : "") + text.replace('\n', ' '));
            } else if (id != null && (v.hasOnClickListeners() || v instanceof AdapterView)) {
                System.out.println("  " + id + (v instanceof AdapterView ? " (list of " + ((AdapterView<?>) v).getCount() + ")" : " (button)"));
            }
        }
    }

    private void shot(String file) throws Exception {
        View root = top().getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog d = dialog();
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            canvas.save();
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
