import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import stubs.ContentServer;

/** A copy of stubs/catalog served by the content server stand-in on the JAD's port. */
final class Catalog {
    /**
     * The upgrade URL and browser-link assertions expect localhost:8765, so this port must match
     * the JAD's URLs.
     */
    static final int PORT = 8765;
    final File dir;
    ContentServer server;

    Catalog() throws IOException {
        dir = Files.createTempDirectory("catalog").toFile();
        Path from = new File("stubs/catalog").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk yields a directory before its contents, so each directory is created
            // before any file is copied into it.
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = dir.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** The catalog offers no newer version, so no upgrade page comes between a job's steps. */
    Catalog withoutUpgrade() throws IOException {
        edit("ticker.xml", "version=\"3.1.0\"", "version=\"3.0.0\"");
        return this;
    }

    Catalog serve() throws IOException {
        server = new ContentServer(dir, PORT);
        server.start();
        return this;
    }

    void stop() {
        if (server != null) {
            server.stop();
            // Clearing the field makes a second stop do nothing, so a test may stop the server
            // itself and the @After call still passes.
            server = null;
        }
    }

    /** Replaces text in a catalog file. */
    void edit(String file, String from, String to) throws IOException {
        Path p = new File(dir, file).toPath();
        String text = new String(Files.readAllBytes(p), "UTF-8");
        if (!text.contains(from)) {
            // The edit fails when the text is absent, so a test never runs on an unchanged catalog
            // by mistake.
            throw new AssertionError(file + " holds no " + from);
        }
        // Every occurrence is replaced, not only the first.
        Files.write(p, text.replace(from, to).getBytes("UTF-8"));
    }
}
