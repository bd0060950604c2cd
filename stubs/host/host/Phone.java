// Stand-in for a phone's screen and touch (the app's host here is Robolectric): starts the server
// stand-ins and the real nzbget on their usual ports, launches StartupLauncher, brings up each
// activity the app starts, grants the permissions it asks for, prints intents meant for outside apps,
// and reads commands from standard input, one a line:
//   tap <id-name|text>, longtap <id-name|text>, type <id-name> <text>, clear <id-name>, menu <title|id-name>,
//   back, pull <id-name|text>, wait <seconds>, screen, shot <file.png>, open <file|URL> [with <activity>],
//   share <text>, start
package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public class Phone {
    static final String[] STAND_INS = {"SabnzbdServer", "SickBeardServer", "SonarrServer", "CouchPotatoServer",
            "HeadphonesServer", "NewznabServer", "KodiServer", "MakerServer"};

    // loopj's HTTP client logs every retry; keep the screen's output readable
    static final java.util.logging.Logger HTTP_LOG = java.util.logging.Logger.getLogger("org.apache.http");

    public static void main(String[] args) throws Exception {
        HTTP_LOG.setLevel(java.util.logging.Level.SEVERE);
        for (String name : STAND_INS) {
            try {
                Class.forName("standins." + name).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
            } catch (ClassNotFoundException e) {
                System.out.println(name + " is not part of this build");
            } catch (Exception e) {
                System.out.println(name + " did not start: " + e.getCause());
            }
        }
        final standins.NzbgetDaemon nzbget = new standins.NzbgetDaemon();
        try {
            nzbget.start(6789);
            System.out.println("nzbget on 127.0.0.1:6789, user " + standins.NzbgetDaemon.USER + ", password " + standins.NzbgetDaemon.PASSWORD);
        } catch (Exception e) {
            System.out.println("nzbget did not start: " + e);
        }
        Result result = new JUnitCore().run(Session.class);
        nzbget.stop();
        if (!result.wasSuccessful()) {
            result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
