// Runs the real nzbget (Debian package, /usr/bin/nzbget) in place of the user's NZBget server:
// copies stubs/servers/nzbget/nzbget.conf into a fresh temp folder, points MainDir and ControlPort
// there and starts `nzbget -s` as a child process. JSON-RPC at http://127.0.0.1:<port>/jsonrpc,
// basic auth USER / PASSWORD. No news server is set, so added downloads stay queued.
package standins;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public class NzbgetDaemon {
    public static final String USER = "nzbget";
    public static final String PASSWORD = "tegbzn6789";

    private Process process;
    private Path dir;
    private int port;

    /** Starts nzbget on 127.0.0.1 at the given port (0 picks a free one); returns the port once it answers. */
    public int start(int port) throws IOException {
        if (port == 0) {
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
        }
        this.port = port;
        dir = Files.createTempDirectory("nzbget");
        String conf;
        try (InputStream in = NzbgetDaemon.class.getResourceAsStream("/nzbget/nzbget.conf")) {
            conf = new String(StandInServer.readBytes(in), StandardCharsets.UTF_8);
        }
        conf = conf.replaceAll("(?m)^MainDir=.*$", "MainDir=" + dir)
                .replaceAll("(?m)^ControlPort=.*$", "ControlPort=" + port);
        Path confFile = dir.resolve("nzbget.conf");
        Files.write(confFile, conf.getBytes(StandardCharsets.UTF_8));
        process = new ProcessBuilder("nzbget", "-c", confFile.toString(), "-s")
                .redirectErrorStream(true).redirectOutput(dir.resolve("console.txt").toFile()).start();
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            if (!process.isAlive()) {
                throw new IOException("nzbget exited: " + new String(Files.readAllBytes(dir.resolve("console.txt")), StandardCharsets.UTF_8));
            }
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", port), 500);
                return port;
            } catch (IOException e) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
        stop();
        throw new IOException("nzbget did not answer on port " + port);
    }

    public int port() {
        return port;
    }

    /** Ends nzbget and removes its temp folder. */
    public void stop() {
        if (process != null) {
            process.destroy();
            try {
                if (!process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) {
                    process.destroyForcibly().waitFor();
                }
            } catch (InterruptedException e) {
                process.destroyForcibly();
            }
            process = null;
        }
        if (dir != null) {
            try (Stream<Path> files = Files.walk(dir)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            } catch (IOException ignored) {
            }
            dir = null;
        }
    }

    public static void main(String[] args) throws Exception {
        NzbgetDaemon daemon = new NzbgetDaemon();
        int port = daemon.start(StandInServer.portArg(args, 6789));
        Runtime.getRuntime().addShutdownHook(new Thread(daemon::stop));
        System.out.println("nzbget on http://127.0.0.1:" + port + "/jsonrpc  user " + USER + "  password " + PASSWORD);
        daemon.process.waitFor();
    }
}
