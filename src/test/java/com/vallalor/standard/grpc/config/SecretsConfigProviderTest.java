/*
 * Tests how SecretsConfigProvider loads only its watched secret keys from config files, the JSON
 * in spring.application.json and system properties, in that rising order of precedence. It also
 * checks that classpath defaults sit beneath external files and that an installed provider takes
 * over from loading until reset. Each test sets its own system properties, and tearDown clears
 * them and resets the cached provider.
 */
package com.vallalor.standard.grpc.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecretsConfigProviderTest {
    /**
     * Lists every property a test may set, so tearDown can clear them all; system properties are
     * JVM-wide.
     */
    private static final List<String> PROPERTIES = List.of("spring.config.location", "spring.profiles.active",
            "spring.application.json", "spring.config.name", SecretsConfigProvider.PREV_REQ);

    @TempDir
    Path dir;

    @AfterEach
    void tearDown() {
        PROPERTIES.forEach(System::clearProperty);
        SecretsConfigProvider.resetForTests();
    }

    @Test
    void watchedKeysComeFromFilesJsonAndSystemPropertiesInPrecedence() throws Exception {
        // The base file sets all four secret keys to "props", plus a timeout and an unwatched key;
        // each later source overrides some of them.
        Files.writeString(dir.resolve("application.properties"), String.join("\n",
                "grpc.request.secret=props",
                "grpc.response.secret=props",
                "pending.grpc.request.secret=props",
                "previous.grpc.request.secret=props",
                "grpc.timeout=5",
                "unwatched.key=props"));
        // The "prod" profile file overrides the response secret and the pending request secret,
        // and gives the previous response secret a value built from placeholders.
        Files.writeString(dir.resolve("application-prod.yml"), String.join("\n",
                "grpc:",
                "  response:",
                "    secret: yaml",
                "pending.grpc.request.secret: yaml",
                "previous:",
                "  grpc.response.secret: ${grpc.timeout}s-${missing:fallback}"));
        System.setProperty("spring.config.location", dir + "/");
        System.setProperty("spring.profiles.active", "prod");
        System.setProperty("spring.application.json",
                "{\"pending\":{\"grpc\":{\"request\":{\"secret\":\"json\"}}},\"previous.grpc.request.secret\":\"json\"}");
        System.setProperty(SecretsConfigProvider.PREV_REQ, "system");

        final ConfigProvider config = SecretsConfigProvider.get();

        // The request secret is set only in the base file; the response secret comes from the
        // profile file; the pending secret takes the JSON value over the profile file; the
        // previous request secret takes the system property over the JSON.
        assertEquals("props", config.get(SecretsConfigProvider.REQ));
        assertEquals("yaml", config.get(SecretsConfigProvider.RESP));
        assertEquals("json", config.get(SecretsConfigProvider.PEND_REQ));
        assertEquals("system", config.get(SecretsConfigProvider.PREV_REQ));
        // ${grpc.timeout} resolves to "5" from the base file, and ${missing:fallback} falls back
        // to its default, giving "5s-fallback".
        assertEquals("5s-fallback", config.get(SecretsConfigProvider.PREV_RESP));
        // The key is in the file but is not one of the watched keys, so it reads as null.
        assertNull(config.get("unwatched.key"));
        // A second get returns the same cached instance.
        assertSame(config, SecretsConfigProvider.get());
    }

    @Test
    void classpathDefaultsOnlyFillKeysTheExternalFilesLeaveOut() throws Exception {
        final String name = "secrets-config-provider-test";
        // The external file is written to the working directory, and the copy in the temp dir
        // plays the classpath default.
        final Path external = Path.of(name + ".properties");
        Files.writeString(external, "grpc.request.secret=external");
        Files.writeString(dir.resolve(name + ".properties"),
                "grpc.request.secret=classpath\ngrpc.response.secret=classpath");
        System.setProperty("spring.config.name", name);
        final Thread thread = Thread.currentThread();
        final ClassLoader loader = thread.getContextClassLoader();
        // The class loader has a null parent, so only the temp dir serves as the classpath while
        // the provider loads.
        try (URLClassLoader classpath = new URLClassLoader(new URL[] {dir.toUri().toURL()}, null)) {
            thread.setContextClassLoader(classpath);
            final ConfigProvider config = SecretsConfigProvider.get();

            // The external file wins for the request secret, while the response secret, present
            // only in the classpath copy, still comes through from it.
            assertEquals("external", config.get(SecretsConfigProvider.REQ));
            assertEquals("classpath", config.get(SecretsConfigProvider.RESP));
        } finally {
            thread.setContextClassLoader(loader);
            // The file in the working directory is deleted even if an assertion fails.
            Files.deleteIfExists(external);
        }
    }

    @Test
    void installedProviderServesUntilReset() {
        System.setProperty(SecretsConfigProvider.PREV_REQ, "system");
        SecretsConfigProvider.install(key -> "installed");
        // Installing null leaves the first installed provider in place, so it keeps answering
        // every key.
        SecretsConfigProvider.install(null);
        assertEquals("installed", SecretsConfigProvider.get().get("any.key"));

        // Reset drops the installed provider, so the next get loads from sources and sees the
        // system property.
        SecretsConfigProvider.resetForTests();
        assertEquals("system", SecretsConfigProvider.get().get(SecretsConfigProvider.PREV_REQ));
        System.clearProperty(SecretsConfigProvider.PREV_REQ);
        // A second reset is needed because the previous get cached its load; after the property is
        // cleared, a fresh load finds no value.
        SecretsConfigProvider.resetForTests();
        assertNull(SecretsConfigProvider.get().get(SecretsConfigProvider.PREV_REQ));
    }
}
