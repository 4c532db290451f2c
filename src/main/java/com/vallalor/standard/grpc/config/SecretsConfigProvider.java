/*
 * Builds a read-only map holding only a fixed set of watched keys. Values come from config files,
 * then SPRING_APPLICATION_JSON, then environment variables, then system properties, and each later
 * source overwrites the earlier ones. loadOnce picks the config names, profiles and locations.
 * overlayFilesAt turns each location into candidate files, and loadAndOverlay opens, parses and
 * flattens each file into dotted keys and resolves ${...} placeholders. load() builds the instance
 * once per process, get() prefers an installed override, and resetForTests clears both so the next
 * call reloads.
 */
package com.vallalor.standard.grpc.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Spring Boot-style config loader.
 *
 * Precedence per watched key (highest → lowest):
 *  1) System properties (-D)
 *  2) Environment variables (both FOO_BAR and FOO__BAR)
 *  3) JSON (spring.application.json / SPRING_APPLICATION_JSON)
 *  4) Config files (flattened; ${key:default} resolved)
 */
public final class SecretsConfigProvider implements ConfigProvider {

    // Watched keys
    public static final String REQ = "grpc.request.secret";
    public static final String RESP = "grpc.response.secret";
    public static final String PEND_REQ = "pending.grpc.request.secret";
    public static final String PEND_RESP = "pending.grpc.response.secret";
    public static final String PREV_REQ = "previous.grpc.request.secret";
    public static final String PREV_RESP = "previous.grpc.response.secret";
    public static final String GRPC_TIMEOUT_SECONDS = "grpc.timeout";
    /**
     * Environment lookup uppercases this key and replaces the dot, so it is read from
     * DISCOVERYSERVICE_LISTSERVICEINSTANCES or DISCOVERYSERVICE__LISTSERVICEINSTANCES.
     */
    public static final String DISCOVERY_LIST_INSTANCES_TIMEOUT_SECONDS =
            "DiscoveryService.ListServiceInstances";
    /**
     * With no dots or dashes, both environment forms of this key are WORKER_ID.
     */
    public static final String WORKER_ID = "worker_id";

    /**
     * Every source is filtered through this set, get() rejects other keys, and haveAll requires
     * all of them.
     */
    private static final Set<String> WATCHED = Set.of(
        REQ, RESP, PEND_REQ, PEND_RESP, PREV_REQ, PREV_RESP,
        GRPC_TIMEOUT_SECONDS, DISCOVERY_LIST_INSTANCES_TIMEOUT_SECONDS, WORKER_ID
    );

    // Defaults when none specified
    private static final String[] DEFAULT_EXTERNAL = {"file:./", "file:./config/"};
    /**
     * Every default entry ends with '/', so overlayFilesAt treats each one as a directory.
     * ensureClasspathSlash leaves these classpath entries unchanged.
     */
    private static final String[] DEFAULT_CLASSPATH = {"classpath:/", "classpath:/config/"};

    /**
     * Volatile so the unlocked read in load() sees a fully built instance.
     */
    private static volatile SecretsConfigProvider INSTANCE;

    /**
     * The map from loadOnce is wrapped read-only here, and loadOnce keeps no other reference to
     * it.
     */
    private final Map<String,String> values;

    private SecretsConfigProvider(Map<String,String> vals) {
        this.values = Collections.unmodifiableMap(vals);
    }

    /** Load (or reuse) the single instance for this process. */
    public static SecretsConfigProvider load() {
        // Fast path: once built, callers skip the lock and get the same instance.
        SecretsConfigProvider inst = INSTANCE;
        if (inst != null) return inst;
        synchronized (SecretsConfigProvider.class) {
            // Re-checked under the class lock so that concurrent first callers run loadOnce only
            // once.
            inst = INSTANCE;
            if (inst == null) {
                INSTANCE = inst = new SecretsConfigProvider(loadOnce());
            }
            return inst;
        }
    }

    /** Optional override hook for tests or custom providers. */
    private static volatile ConfigProvider PROVIDER = null;

    public static void install(ConfigProvider override) {
        // A null argument is ignored, so an override can be replaced but only removed through
        // resetForTests.
        if (override != null) PROVIDER = override;
    }

    /** Returns the installed provider, otherwise loads the singleton SecretsConfigProvider. */
    public static ConfigProvider get() {
        ConfigProvider p = PROVIDER;
        // When an override is installed, the files and environment are never read.
        return (p != null) ? p : load();
    }

    /** Reset for tests. Call this in @BeforeEach/@AfterEach of config tests. */
    public static void resetForTests() {
        synchronized (SecretsConfigProvider.class) {
            // Clearing INSTANCE makes the next load() re-read every source from scratch.
            INSTANCE = null;
            PROVIDER = null;
        }
    }

    @Override
    public String get(String key) {
        // Unwatched keys return null without a lookup, and so does a watched key that no source
        // supplied.
        if (key == null || !WATCHED.contains(key)) return null;
        return values.get(key);
    }

    // ---------- internal ----------

    private static Map<String,String> loadOnce() {
        LinkedHashMap<String,String> out = new LinkedHashMap<>(6);

        // (a) determine name + profiles
        List<String> names = csvOrDefault(
            firstNonBlank(System.getProperty("spring.config.name"), System.getenv("SPRING_CONFIG_NAME")),
            "application"
        );
        // An environment variable literally named spring.profiles.active is checked before
        // SPRING_PROFILES_ACTIVE. The "" default splits to an empty list, so no profile files are
        // tried.
        List<String> profiles = csvOrDefault(
            firstNonBlank(System.getProperty("spring.profiles.active"),
                          System.getenv("spring.profiles.active"),
                          System.getenv("SPRING_PROFILES_ACTIVE")),
            ""
        );

        // (b) search dirs or explicit files
        String locationProp   = firstNonBlank(System.getProperty("spring.config.location"),
                                              System.getenv("SPRING_CONFIG_LOCATION"));
        String additionalProp = firstNonBlank(System.getProperty("spring.config.additional-location"),
                                              System.getenv("SPRING_CONFIG_ADDITIONAL_LOCATION"));
        // An explicit location replaces the default search path, while additional locations only
        // add to it.
        boolean hasLocation   = (locationProp != null && !locationProp.isBlank());
        List<String> locations = concatCsv(locationProp);
        List<String> additional = concatCsv(additionalProp);

        // Additional locations run after the primary ones, so their values overwrite those found
        // earlier.
        if (hasLocation) {
            // Separate search path; defaults ignored
            for (String loc : locations) if (!loc.isBlank()) overlayFilesAt(out, loc, names, profiles);
            for (String loc : additional) if (!loc.isBlank()) overlayFilesAt(out, loc, names, profiles);
        } else {
            // Default: external first
            for (String loc : DEFAULT_EXTERNAL) overlayFilesAt(out, loc, names, profiles);
            // classpath only if needed
            if (!haveAll(out)) {
                // Classpath locations are consulted only while some watched key is still missing,
                // and they only fill keys that are still missing, so neither the external files
                // nor an earlier classpath location are overridden.
                for (String loc : DEFAULT_CLASSPATH) {
                    // Starting from a copy of out lets ${...} placeholders in classpath files
                    // resolve against values already found in the external files.
                    Map<String,String> found = new LinkedHashMap<>(out);
                    overlayFilesAt(found, loc, names, profiles);
                    found.forEach(out::putIfAbsent);
                    // Stops at the first classpath location that completes the set. For example,
                    // if classpath:/ supplies every missing key, classpath:/config/ is never
                    // opened.
                    if (haveAll(out)) break;
                }
            }
            // additional always searched even if defaults applied
            for (String loc : additional) if (!loc.isBlank()) overlayFilesAt(out, loc, names, profiles);
        }

        // SPRING_APPLICATION_JSON
        overlaySpringApplicationJson(out);

        // Env fallback (both conventions)
        overlayEnv(out);

        // -D wins
        overlaySystemProps(out);

        return out;
    }

    private static void overlaySystemProps(Map<String,String> out) {
        for (String k : WATCHED) {
            String v = System.getProperty(k);
            // An empty -D value still counts and overrides every other source.
            if (v != null) out.put(k, v);
        }
    }

    private static void overlayEnv(Map<String,String> out) {
        Map<String,String> env = System.getenv();
        for (String k : WATCHED) {
            // For grpc.request.secret, k1 is GRPC_REQUEST_SECRET and k2 is GRPC__REQUEST__SECRET.
            // k1 is tried first, and k2 only when k1 is unset.
            String k1 = k.toUpperCase().replace('.', '_').replace('-', '_');
            String k2 = k.toUpperCase().replace(".", "__").replace('-', '_');
            String v = env.get(k1);
            if (v == null) v = env.get(k2);
            if (v != null) out.put(k, v);
        }
    }

    private static void overlaySpringApplicationJson(Map<String,String> out) {
        String json = System.getProperty("spring.application.json");
        // A blank system property falls through to the environment variable.
        if (json == null || json.isBlank()) json = System.getenv("SPRING_APPLICATION_JSON");
        if (json == null || json.isBlank()) return;

        // Both {"grpc":{"request":{"secret":"x"}}} and a top-level "grpc.request.secret" key
        // flatten to the same watched key. JSON values get no placeholder resolution.
        Map<String,String> flat = parseJsonFlat(json);
        for (String k : WATCHED) {
            String v = flat.get(k);
            if (v != null) out.put(k, v);
        }
    }

    private static void overlayFilesAt(Map<String,String> out, String base,
                                       List<String> names, List<String> profiles) {
        // Turns "classpath:config" into "classpath:config/" so it is searched as a directory.
        // "classpath:conf/app.yml" keeps its dotted tail and stays an exact file.
        base = ensureClasspathSlash(base);

        // A file: location without a trailing slash, such as "file:./config", is opened as a
        // single file rather than searched.
        if (isDirLike(base)) {
            // application[.yml|.yaml|.properties] then application-{profile}.*
            for (String n : names) {
                // Files are loaded in this order: .properties, .yml, .yaml, and each later file
                // overwrites the earlier one. For one name, a .yaml value therefore beats a
                // .properties value, and a later name in the list beats an earlier one.
                loadAndOverlay(out, base + n + ".properties");
                loadAndOverlay(out, base + n + ".yml");
                loadAndOverlay(out, base + n + ".yaml");
            }
            // Profile files load after all base files, so they override them, and a later profile
            // in the list overrides an earlier one.
            for (String p : profiles) {
                if (p.isBlank()) continue;
                for (String n : names) {
                    loadAndOverlay(out, base + n + "-" + p + ".properties");
                    loadAndOverlay(out, base + n + "-" + p + ".yml");
                    loadAndOverlay(out, base + n + "-" + p + ".yaml");
                }
            }
        } else {
            // Exact file
            loadAndOverlay(out, base);
        }
    }

    private static void loadAndOverlay(Map<String,String> out, String spec) {
        try (InputStream in = open(spec)) {
            // A missing file yields a null stream and is skipped, and try-with-resources accepts
            // the null.
            if (in == null) return;

            // Any other extension, such as an exact .json file, contributes nothing.
            Map<String,String> flat = spec.endsWith(".properties") ? loadProps(in)
                                    : (spec.endsWith(".yml") || spec.endsWith(".yaml")) ? loadYaml(in)
                                    : Map.of();

            for (String k : WATCHED) {
                String v = flat.get(k);
                // Placeholders resolve first against out, then against this file's own entries,
                // then against the inline default. For example, "${grpc.timeout:30}" becomes "30"
                // when neither map has grpc.timeout. Because out already holds keys written
                // earlier in this loop, they take part too.
                if (v != null) out.put(k, resolveOnce(v, out, flat));
            }
        } catch (IOException ignore) { /* optional file */ }
    }

    private static InputStream open(String spec) {
        try {
            if (spec.startsWith("classpath:")) {
                String path = spec.substring("classpath:".length());
                // ClassLoader resource names have no leading slash, so it is stripped here.
                if (path.startsWith("/")) path = path.substring(1);
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                InputStream in = (cl != null) ? cl.getResourceAsStream(path) : null;
                // The thread's context loader is tried first, with this class's own loader as the
                // fallback.
                return (in != null) ? in : SecretsConfigProvider.class.getClassLoader().getResourceAsStream(path);
            }
            if (spec.startsWith("file:")) {
                // "file:./config/application.properties" resolves against the process working
                // directory.
                Path p = Paths.get(spec.substring("file:".length()));
                return Files.exists(p) ? Files.newInputStream(p) : null;
            }
            // A spec with no prefix is treated as a plain filesystem path.
            Path p = Paths.get(spec);
            return Files.exists(p) ? Files.newInputStream(p) : null;
        } catch (Exception e) {
            // An invalid path or an I/O error counts as an absent file.
            return null;
        }
    }

    private static Map<String,String> loadProps(InputStream in) throws IOException {
        Properties p = new Properties();
        // Properties.load(InputStream) reads the bytes as ISO 8859-1.
        p.load(in);
        Map<String,String> m = new LinkedHashMap<>();
        for (String n : p.stringPropertyNames()) {
            m.put(n, p.getProperty(n));
        }
        return m;
    }

    /** Supports YAML multi-docs (---). Later docs override earlier. */
    @SuppressWarnings("unchecked")
    private static Map<String,String> loadYaml(InputStream in) {
        try {
            // SnakeYAML is reached by reflection, so when it is absent the YAML file yields an
            // empty map instead of failing.
            Class<?> yamlClass = Class.forName("org.yaml.snakeyaml.Yaml");
            Object y = yamlClass.getDeclaredConstructor().newInstance();
            Iterable<Object> docs = (Iterable<Object>) yamlClass.getMethod("loadAll", InputStream.class)
                                                                .invoke(y, in);
            Map<String,String> out = new LinkedHashMap<>();
            // Documents that are not maps are skipped. Later documents flatten into the same map,
            // so their keys overwrite those of earlier documents. Documents are parsed as they are
            // iterated, so an error in any document discards the whole file.
            for (Object d : docs) if (d instanceof Map<?,?> m) flatten(m, "", out);
            return out;
        } catch (Throwable t) {
            return Map.of();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String,String> parseJsonFlat(String json) {
        // Each mapper is tried in order, and the first that builds and parses wins. A missing
        // class or malformed JSON moves on to the next mapper, and if both fail the result is
        // empty.
        String[] mapperClassNames = new String[] {
            "tools.jackson.databind.json.JsonMapper",
            "com.fasterxml.jackson.databind.ObjectMapper"
        };
        for (String className : mapperClassNames) {
            try {
                Class<?> clz = Class.forName(className);
                Object mapper = clz.getDeclaredConstructor().newInstance();
                Map<String,Object> m = (Map<String,Object>)
                    clz.getMethod("readValue", String.class, Class.class).invoke(mapper, json, Map.class);
                Map<String,String> out = new LinkedHashMap<>();
                flatten(m, "", out);
                return out;
            } catch (Throwable ignore) {
                // try the next mapper
            }
        }
        return Map.of();
    }

    private static void flatten(Map<?,?> src, String prefix, Map<String,String> out) {
        // For example, {"a":{"b":[1,{"c":2}]}} gives "a.b[0]"="1" and "a.b[1].c"="2". Map entries
        // whose value is null are dropped.
        String base = prefix.isEmpty() ? "" : prefix + ".";
        for (var e : src.entrySet()) {
            String k = String.valueOf(e.getKey());
            Object v = e.getValue();
            if (v instanceof Map<?,?> mm) {
                flatten(mm, base + k, out);
            } else if (v instanceof List<?> list) {
                for (int i = 0; i < list.size(); i++) {
                    Object li = list.get(i);
                    if (li instanceof Map<?,?> lm) {
                        flatten(lm, base + k + "[" + i + "]", out);
                    } else {
                        out.put(base + k + "[" + i + "]", String.valueOf(li));
                    }
                }
            } else if (v != null) {
                out.put(base + k, String.valueOf(v));
            }
        }
    }

    /**
     * Matches ${key} or ${key:default}. The key cannot contain ':' or '}', and the default ends at
     * the first '}'.
     */
    private static final Pattern PH = Pattern.compile("\\$\\{([^:}]+)(?::([^}]*))?\\}");

    private static String resolveOnce(String val, Map<String,String> already, Map<String,String> local) {
        if (val == null) return null;
        Matcher m = PH.matcher(val);
        StringBuffer sb = new StringBuffer();
        // A single pass: a substituted value that itself contains ${...} is inserted as is and not
        // expanded again.
        while (m.find()) {
            String k = m.group(1);
            String def = m.group(2);
            String rep = firstNonNull(already.get(k), local.get(k), def);
            // quoteReplacement keeps '$' and '\' in values literal. An unresolved placeholder with
            // no default becomes an empty string.
            m.appendReplacement(sb, Matcher.quoteReplacement(rep == null ? "" : rep));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // ---- small helpers ----

    private static List<String> csvOrDefault(String csv, String defVal) {
        String v = (csv == null || csv.isBlank()) ? defVal : csv;
        List<String> out = new ArrayList<>();
        // For example, "application, app ,," gives [application, app].
        for (String s : v.split(",")) {
            String t = s.trim();
            if (!t.isEmpty()) out.add(t);
        }
        return out;
    }

    /**
     * Null arguments are skipped and empty tokens are dropped.
     */
    private static List<String> concatCsv(String... csvs) {
        List<String> out = new ArrayList<>();
        for (String c : csvs) {
            if (c == null) continue;
            for (String s : c.split(",")) {
                String t = s.trim();
                if (!t.isEmpty()) out.add(t);
            }
        }
        return out;
    }

    private static boolean haveAll(Map<String,String> m) {
        // A key counts as present even when its value is empty.
        return m.keySet().containsAll(WATCHED);
    }

    private static String firstNonBlank(String... vals) {
        for (String v : vals) if (v != null && !v.isBlank()) return v;
        return null;
    }

    private static String firstNonNull(String... vals) {
        for (String v : vals) if (v != null) return v;
        return null;
    }

    private static boolean isDirLike(String spec) {
        // Both slash styles mark a directory location.
        return spec.endsWith("/") || spec.endsWith("\\");
    }

    private static String ensureClasspathSlash(String spec) {
        if (!spec.startsWith("classpath:")) return spec;
        if (spec.equals("classpath:") || spec.equals("classpath:/")) return "classpath:/";
        int cut = spec.lastIndexOf('/');
        String tail = (cut >= 0) ? spec.substring(cut + 1) : spec.substring("classpath:".length());
        if (tail.contains(".")) return spec;       // looks like a file
        return spec.endsWith("/") ? spec : (spec + "/");
    }
}
