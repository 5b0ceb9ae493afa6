/*
 * Stand-in settings (what a terminal keeps as system properties, and the stand-in servers' ports): one properties
 * file, named by the environment variable POS_SETTINGS (default stubs/settings.properties), which stubs/bin/getprop
 * also reads.
 */
package standin;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public final class Settings {
    private Settings() {
    }

    public static Path file() {
        String name = System.getenv("POS_SETTINGS");
        return Paths.get(name != null ? name : "stubs/settings.properties");
    }

    private static Properties load() {
        Properties properties = new Properties();
        if (Files.exists(file())) {
            try (Reader reader = Files.newBufferedReader(file(), StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return properties;
    }

    public static String get(String key, String defaultValue) {
        return load().getProperty(key, defaultValue);
    }

    /**
     * Every key set here is written to the file and so outlives a restart, whereas Android keeps a
     * system property across reboots only when its name starts with persist.
     */
    public static synchronized void set(String key, String value) {
        Properties properties = load();
        properties.setProperty(key, value);
        try (Writer writer = Files.newBufferedWriter(file(), StandardCharsets.UTF_8)) {
            properties.store(writer, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
