/*
 * Static client of the SABnzbd JSON API (http[s]://host:port/api?apikey=..&output=json&mode=..),
 * with the server taken from GlobalSettings. Methods taking a Handler work on a background thread
 * and post their answer as a Message (what codes below); the others block and are called from
 * background threads.
 *
 * Rows are fields joined with SPLIT_KEY:
 *  queue:   0 filename, 1 percentage, 2 mb, 3 nzo_id, 4 mbleft, 5 timeleft, 6 status, 7 cat,
 *           8 priority, 9 size, 10 sizeleft
 *  history: 0 name, 1 status, 2 completed (epoch s), 3 nzo_id, 4 action_line, 5 fail_message,
 *           6 size, 7 category, 8 stage_log (JSON), 9 url, 10 storage
 *  "serverstats" (data of what 10): 0 day, 1 week, 2 month, 3 total size, 4 free GB, 5 uptime,
 *           6 new release
 * what: 1 queue {queue JSON, rows, status, speedlimit, paused, finishaction}, 5 categories
 * (String[], arg1 = caller's position), 6 added, 7 deleted, 8 moved, 9 renamed, 10 history
 * {history JSON, rows}, 11 removed, 12 offline, 13 retrying, 14 removed + files, 16 priority set,
 * 17/18/19/23 history cleared all/failed/failed + files/completed, 20 warnings (String[]),
 * 21 finish action set, 100 history failed.
 */
package com.solvonix.sabconnect.sabapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.solvonix.sabconnect.GlobalSettings;
import com.solvonix.sabconnect.helpers.Helpers;
import com.solvonix.sabconnect.helpers.UrlAndAuth;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class SABnzbdController {
    public static final String SPLIT_KEY = "~!~";
    public static int HistoryLimit = 20;

    private static volatile JSONObject lastQueue = new JSONObject();
    private static final Set<Handler> queueRequests = new HashSet<Handler>();

    public static String makeApiCall(String mode, String extraParams) throws HttpUtil.ServerConnectionException {
        UrlAndAuth auth = Helpers.GetUrlAndAuth(GlobalSettings.SABNZBD_IP_ADDRESS);
        String host = auth.URL.replaceFirst("(?i)^https?://", "");
        if (host.endsWith("/"))
            host = host.substring(0, host.length() - 1);
        String url = (GlobalSettings.SABNZBD_USE_SSL ? "https://" : "http://") + host + ":" + GlobalSettings.SABNZBD_PORT
                + "/api?apikey=" + GlobalSettings.SABNZBD_API_KEY + "&output=json&mode=" + mode + extraParams;
        return HttpUtil.instance().getData(url, auth);
    }

    /** True unless the answer is not JSON, carries an error, says status false or position -1. */
    private static boolean isSuccess(String response) {
        try {
            JSONObject json = new JSONObject(response);
            return !json.has("error") && json.optBoolean("status", true) && json.optInt("position", 0) >= 0;
        } catch (Exception e) {
            return false;
        }
    }

    private static void send(Handler handler, int what, Object obj) {
        if (handler != null)
            handler.sendMessage(handler.obtainMessage(what, obj));
    }

    /** Runs a call in the background; what = success code, 12 when the server can't be reached. */
    private static void command(final Handler handler, final int what, final String mode, final String extraParams) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (isSuccess(makeApiCall(mode, extraParams)))
                        send(handler, what, null);
                } catch (HttpUtil.ServerConnectionException e) {
                    send(handler, 12, null);
                }
            }
        }).start();
    }

    private static String join(Object... fields) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0)
                sb.append(SPLIT_KEY);
            sb.append(fields[i] == null || fields[i] == JSONObject.NULL ? "" : fields[i]);
        }
        return sb.toString();
    }

    public static void refreshQueue(Handler handler) {
        refreshQueue(handler, false);
    }

    /** Without force, a call is dropped while one for the same handler is still on its way. */
    public static void refreshQueue(final Handler handler, boolean force) {
        synchronized (queueRequests) {
            if (!queueRequests.add(handler) && !force)
                return;
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject queue = new JSONObject(makeApiCall("queue", "&start=0&limit=0")).getJSONObject("queue");
                    lastQueue = queue;
                    ArrayList<String> rows = new ArrayList<String>();
                    JSONArray slots = queue.optJSONArray("slots");
                    for (int i = 0; slots != null && i < slots.length(); i++) {
                        JSONObject s = slots.getJSONObject(i);
                        rows.add(join(s.opt("filename"), s.opt("percentage"), s.opt("mb"), s.opt("nzo_id"), s.opt("mbleft"),
                                s.opt("timeleft"), s.opt("status"), s.opt("cat"), s.opt("priority"), s.opt("size"), s.opt("sizeleft")));
                    }
                    boolean paused = queue.optBoolean("paused", false);
                    Message msg = handler.obtainMessage(1, new Object[] { queue, rows, queue.optString("status", ""),
                            queue.optString("speedlimit", ""), paused, String.valueOf(queue.opt("finishaction")) });
                    msg.getData().putBoolean("paused", paused);
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    send(handler, 12, null);
                } finally {
                    synchronized (queueRequests) {
                        queueRequests.remove(handler);
                    }
                }
            }
        }).start();
    }

    public static void refreshHistory(final Handler handler, final int delay) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (delay > 0)
                        Thread.sleep(delay);
                    JSONObject history = new JSONObject(makeApiCall("history", "&start=0&limit=" + HistoryLimit)).getJSONObject("history");
                    ArrayList<String> rows = new ArrayList<String>();
                    JSONArray slots = history.optJSONArray("slots");
                    for (int i = 0; slots != null && i < slots.length(); i++) {
                        JSONObject s = slots.getJSONObject(i);
                        rows.add(join(s.opt("name"), s.opt("status"), s.opt("completed"), s.opt("nzo_id"), s.opt("action_line"),
                                s.opt("fail_message"), s.opt("size"), s.opt("category"), s.optJSONArray("stage_log"), s.opt("url"),
                                s.opt("storage")));
                    }
                    JSONObject queue = lastQueue;
                    String stats = join(history.opt("day_size"), history.opt("week_size"), history.opt("month_size"),
                            history.opt("total_size"), history.optString("diskspace1", queue.optString("diskspace1", "--")),
                            history.optString("uptime", queue.optString("uptime", "--")),
                            history.optString("new_release", queue.optString("new_release", "")));
                    Message msg = handler.obtainMessage(10, new Object[] { history, rows });
                    msg.getData().putString("serverstats", stats);
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    send(handler, 100, null);
                }
            }
        }).start();
    }

    /** Pauses a running queue or resumes a paused one; blocking. */
    public static void pauseResumeQueue(Handler handler) throws Exception {
        boolean paused = new JSONObject(makeApiCall("queue", "&start=0&limit=0")).getJSONObject("queue").optBoolean("paused", false);
        if (!isSuccess(makeApiCall(paused ? "resume" : "pause", "")))
            throw new HttpUtil.ServerConnectionException("SABnzbd refused to " + (paused ? "resume" : "pause"));
    }

    /** Pauses the queue for the given minutes; blocking. */
    public static void pauseFor(Handler handler, int minutes) throws HttpUtil.ServerConnectionException {
        if (!isSuccess(makeApiCall("config", "&name=set_pause&value=" + minutes)))
            throw new HttpUtil.ServerConnectionException("SABnzbd refused the pause time");
    }

    /** True for SABnzbd 1.0 and later, where a plain speed limit value is a percentage. */
    public static boolean isVersionOne() {
        String v = GlobalSettings.SABNZBD_VERSION;
        return v == null || !v.matches("^0\\..*");
    }

    /** Sets the limit in KB/s (0 = none); blocking. */
    public static Boolean SetSpeed(String kbPerSec) {
        try {
            long value = Math.round(Double.parseDouble(kbPerSec));
            String param = isVersionOne() && value > 0 ? value + "K" : String.valueOf(value);
            return isSuccess(makeApiCall("config", "&name=speedlimit&value=" + param));
        } catch (Exception e) {
            return false;
        }
    }

    /** Adds an NZB by URL (not yet encoded); what 6 on success, a toast on failure. */
    public static void addFile(final Handler handler, final String url, final String name, final String category, final Context context) {
        new Thread(new Runnable() {
            public void run() {
                boolean ok = false;
                try {
                    String extra = "&name=" + URLEncoder.encode(url, "UTF-8");
                    if (name != null && name.length() > 0)
                        extra += "&nzbname=" + URLEncoder.encode(name, "UTF-8");
                    if (category != null && category.length() > 0)
                        extra += "&cat=" + URLEncoder.encode(category, "UTF-8");
                    ok = isSuccess(makeApiCall("addurl", extra));
                } catch (Exception e) {
                }
                if (ok)
                    send(handler, 6, null);
                else if (context != null)
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            Toast.makeText(context, "Error adding NZB", Toast.LENGTH_SHORT).show();
                        }
                    });
            }
        }).start();
    }

    /** Adds an NZB by an already encoded URL; blocking. "Default" means SABnzbd's default category. */
    public static Boolean addFileSyncronous(String encodedUrl, String category) {
        try {
            String extra = "&name=" + encodedUrl;
            if (category != null && category.length() > 0 && !category.equals("Default"))
                extra += "&cat=" + URLEncoder.encode(category, "UTF-8");
            return isSuccess(makeApiCall("addurl", extra));
        } catch (Exception e) {
            return false;
        }
    }

    public static void getCategories(final Handler handler, final int position) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONArray cats = new JSONObject(makeApiCall("get_cats", "")).getJSONArray("categories");
                    String[] items = new String[cats.length()];
                    for (int i = 0; i < items.length; i++)
                        items[i] = cats.getString(i);
                    handler.sendMessage(handler.obtainMessage(5, position, 0, items));
                } catch (Exception e) {
                    send(handler, 12, null);
                }
            }
        }).start();
    }

    public static void getWarnings(final Handler handler) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONArray warnings = new JSONObject(makeApiCall("warnings", "")).getJSONArray("warnings");
                    String[] items = new String[warnings.length()];
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS", Locale.US);
                    for (int i = 0; i < items.length; i++) {
                        // SABnzbd 3+ sends {text, type, time}; older ones "date,ms\nTYPE\ntext"
                        JSONObject w = warnings.optJSONObject(i);
                        items[i] = w == null ? warnings.getString(i)
                                : sdf.format(new Date(w.optLong("time") * 1000)) + "\n" + w.optString("type") + "\n" + w.optString("text");
                    }
                    send(handler, 20, items);
                } catch (Exception e) {
                    send(handler, 12, null);
                }
            }
        }).start();
    }

    public static void setItemPriority(Handler handler, String nzoId, int priority) {
        command(handler, 16, "queue", "&name=priority&value=" + nzoId + "&value2=" + priority);
    }

    public static void moveItem(Handler handler, String nzoId, int position) {
        command(handler, 8, "switch", "&value=" + nzoId + "&value2=" + position);
    }

    /** newName must already be URL-encoded. */
    public static void renameItem(Handler handler, String nzoId, String newName) {
        command(handler, 9, "queue", "&name=rename&value=" + nzoId + "&value2=" + newName);
    }

    public static void removeItem(Handler handler, String nzoId) {
        command(handler, 7, "queue", "&name=delete&value=" + nzoId);
    }

    public static void removeItemFromHistory(Handler handler, String nzoId) {
        command(handler, 11, "history", "&name=delete&value=" + nzoId);
    }

    public static void removeAndDeleteItemFromHistory(Handler handler, String nzoId) {
        command(handler, 14, "history", "&name=delete&del_files=1&value=" + nzoId);
    }

    public static void retryItemFromHistory(Handler handler, String nzoId) {
        command(handler, 13, "retry", "&value=" + nzoId);
    }

    public static void clearEntireHistory(Handler handler) {
        command(handler, 17, "history", "&name=delete&value=all");
    }

    public static void clearFailedItemsHistory(Handler handler) {
        command(handler, 18, "history", "&name=delete&value=failed");
    }

    public static void clearFailedItemsAndFilesHistory(Handler handler) {
        command(handler, 19, "history", "&name=delete&value=failed&del_files=1");
    }

    public static void clearCompletedItemsHistory(Handler handler) {
        command(handler, 23, "history", "&name=delete&value=completed");
    }

    /** action: shutdown_program, shutdown_pc, standby_pc, hibernate_pc or "" for none. */
    public static void setOnFinishAction(Handler handler, String action) {
        command(handler, 21, "change_complete_action", "&value=" + action);
    }

    /** Blocking; throws when SABnzbd can't be reached or refuses. */
    public static void restartSABnzbd(Handler handler) throws HttpUtil.ServerConnectionException {
        if (!isSuccess(makeApiCall("restart", "")))
            throw new HttpUtil.ServerConnectionException("SABnzbd refused to restart");
    }

    /** Blocking; the server's version text, "" when it gives none or can't be reached. */
    public static String getStringVersion() throws Exception {
        try {
            return new JSONObject(makeApiCall("version", "")).optString("version", "");
        } catch (HttpUtil.ServerConnectionException e) {
            return "";
        }
    }
}
