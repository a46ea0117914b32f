/*
 * Starts PcServer as a separate java process in source-file mode, with port 0 so the system picks
 * a free port, and a temporary data folder seeded with zhao.txt. The constructor blocks until the
 * first output line names the port. A daemon thread then collects every later line for printed(),
 * while say() writes to the server's stdin, which PcServer forwards as text frames to logged-in
 * apps.
 */
package com.example.nnviewer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test helper: runs stubs/PcServer.java on a free port with a data folder of its own. */
class StandIn implements AutoCloseable {
    final Process process;
    final File data;
    final List<String> lines = new ArrayList<>();
    int port;

    StandIn(String... options) throws Exception {
        data = Files.createTempDirectory("pcdata").toFile();
        Files.copy(new File("stubs/data/zhao.txt").toPath(), new File(data, "zhao.txt").toPath());
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "stubs/PcServer.java", "--port", "0", "--data", data.getPath()));
        cmd.addAll(Arrays.asList(options));
        // stderr is merged into stdout, so a startup error shows up as the first line and ends up
        // in the exception message.
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String first = out.readLine();
        if (first == null || !first.startsWith("listening on ")) throw new IOException("stand-in did not start: " + first);
        // 13 is the length of "listening on ", so "listening on 40123" gives port 40123.
        port = Integer.parseInt(first.substring(13));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    // lines is shared between this reader thread and the test thread that calls
                    // printed(), so both lock on the list itself.
                    synchronized (lines) {
                        lines.add(line);
                    }
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    boolean printed(String text) {
        synchronized (lines) {
            return lines.stream().anyMatch(l -> l.contains(text));
        }
    }

    void say(String line) throws IOException {
        OutputStream in = process.getOutputStream();
        in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
    }

    @Override
    public void close() {
        process.destroy();
    }
}
