/*
 * Starts Redis and s3rver as child processes on free loopback ports and returns a Server record
 * whose close destroys the process. Every start command goes through start, which waits until the
 * port accepts a TCP connection before it returns, so callers can use the server at once.
 */
package io.moderne.connector;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Servers from the machine's packages that the tests start as processes: Debian's redis-server and
 * s3rver from the npm registry (installed under stubs/ by {@code npm ci --prefix stubs}).
 */
public final class LocalServers {
    /**
     * S3Test uses this value as both the access key and the secret key.
     */
    public static final String S3RVER_KEY = "S3RVER";

    private LocalServers() {
    }

    public record Server(Process process, int port) implements AutoCloseable {
        public String url() {
            return "http://127.0.0.1:" + port;
        }

        @Override
        public void close() {
            process.destroy();
        }
    }

    public static Server redis() {
        int port = freePort();
        // An empty --save and --appendonly no turn off Redis persistence, so the server keeps
        // nothing on disk between tests.
        return start(port, List.of("redis-server", "--port", Integer.toString(port), "--bind", "127.0.0.1",
                "--save", "", "--appendonly", "no"));
    }

    public static Server s3rver(Path directory, String... buckets) {
        int port = freePort();
        List<String> command = new ArrayList<>(List.of("node", "stubs/node_modules/s3rver/bin/s3rver.js",
                "-d", directory.toString(), "-a", "127.0.0.1", "-p", Integer.toString(port), "--silent"));
        // Each bucket name adds its own --configure-bucket pair, so s3rver creates the bucket at
        // startup.
        for (String bucket : buckets) {
            command.addAll(List.of("--configure-bucket", bucket));
        }
        return start(port, command);
    }

    /**
     * The OS picks a free port and the socket closes when this returns. Another process could take
     * the port before the server binds it.
     */
    public static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Server start(int port, List<String> command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // Up to 200 attempts with 50 ms sleeps, about 10 seconds, before the process is
            // destroyed and the start fails.
            for (int i = 0; i < 200; i++) {
                try (Socket ignored = new Socket("127.0.0.1", port)) {
                    return new Server(process, port);
                } catch (IOException notYet) {
                    Thread.sleep(50);
                }
            }
            process.destroy();
            throw new IllegalStateException("not listening on " + port + ": " + command);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared before the exception is
            // wrapped.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
