// Stands in for the app maker's update and licence hosts (updates.example and license.example,
// pointed at 127.0.0.1 by stubs/servers/hosts): GET /latestversion.html answers the
// version number it was given, GET /apk/nzb360.apk serves a small file, and
// GET /api/accountstatus.php always refuses the licence ("invalid"), whatever the account.
package standins;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.List;

public class MakerServer extends StandInServer {
    /** android:versionCode in src/main/AndroidManifest.xml. */
    public static final int APP_VERSION_CODE = 1;
    public static final byte[] APK = "stand-in update package\n".getBytes();

    /** The version the update check is answered with; by default newer than the app. */
    public volatile int latestVersion = APP_VERSION_CODE + 1;
    public final List<String> accountChecks = new ArrayList<>();

    public MakerServer() {
    }

    public MakerServer(int latestVersion) {
        this.latestVersion = latestVersion;
    }

    public static void main(String[] args) throws Exception {
        int port = new MakerServer().start(portArg(args, 80));
        System.out.println("Maker stand-in (update, licence: always refused) on 127.0.0.1:" + port);
    }

    @Override
    protected void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/latestversion.html")) {
            send(ex, 200, "text/html", String.valueOf(latestVersion));
        } else if (path.equals("/apk/nzb360.apk")) {
            send(ex, 200, "application/vnd.android.package-archive", APK);
        } else if (path.equals("/api/accountstatus.php")) {
            synchronized (accountChecks) {
                accountChecks.add(String.valueOf(params(ex, null).get("accountid")));
            }
            send(ex, 200, "text/html", "invalid");
        } else {
            send(ex, 404, "text/plain", "Not found");
        }
    }
}
