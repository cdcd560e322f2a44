/*
 * Tests a command-line collector that scans the configured source folders for .js files carrying
 * "@package" and "@requiresPackage" tags and writes an output JSON built from a template, with a
 * "packages" list and a "builds" list. Most tests go through run, which writes a template and a
 * build configuration into a temporary folder, calls main and parses the file it writes. One test
 * instead fills the static packageDependencies map by hand and calls resolveDependencies and
 * sortDependencies directly. The usage test swaps System.out, so it must restore it before
 * asserting.
 */
package org.drarelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackageCollectorTest {

    /**
     * A fresh folder for each test; every path in the configuration is relative to it and the
     * asserted file paths are too, so the collector must resolve them against the configuration
     * file's folder.
     */
    @TempDir
    Path dir;

    @Test
    void printsUsageErrorWithoutArgument() throws Exception {
        // Kept so the finally block can restore the real stream; without it, later output in the
        // test run would go into this buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            PackageCollector.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // trim drops the line ending println adds.
        assertEquals("Error: Please provide a configuration file.", printed.toString().trim());
    }

    @Test
    void collectsPackagesIntoTheTemplate() throws Exception {
        // Two files in different folders share core.base and must merge into one package.
        write("src/a.js", "/**\n * @package core.base\n */");
        write("src/sub/b.js", "/**\n * @package core.base\n */");
        write("src/sub/c.js", "/**\n * @package ui.widget\n * @requiresPackage core.base\n */");
        // Not a .js file, so its tag must be ignored; plain.js has no tag and yields no package
        // either.
        write("src/notes.txt", " * @package not.a.script");
        write("src/sub/plain.js", "/* no package line */");
        JSONObject output = run("[]");
        assertEquals("Test", output.getString("projectName"));
        assertEquals(0, output.getJSONArray("builds").length());
        // Only two: the @requiresPackage line in c.js names a dependency but does not add a
        // package.
        assertEquals(2, output.getJSONArray("packages").length());
        JSONObject base = find(output, "core.base");
        assertEquals("core.base", base.getString("id"));
        // The target is derived from the id, so core.base becomes pkgs/core-base.js.
        assertEquals("pkgs/core-base.js", base.getString("target"));
        assertEquals(Set.of("src/a.js", "src/sub/b.js"), files(base));
        assertEquals(Set.of("src/sub/c.js"), files(find(output, "ui.widget")));
        assertNull(find(output, "not.a.script"));
    }

    @Test
    void writesBuildEntriesWithPrependAndAppendAndSkipsUnknownPackage() throws Exception {
        write("src/base.js", " * @package core.base");
        write("src/util.js", " * @package core.util\n * @requiresPackage core.base");
        write("src/widget.js", " * @package ui.widget\n * @requiresPackage core.util");
        write("parts/head.js", "/* head */");
        write("parts/tail.js", "/* tail */");
        // Three builds: ui.widget with every include flag, one naming an unknown package, and the
        // "all" package with only uncompressed.
        JSONObject output = run("[{\"target\": \"widget.js\", \"package\": \"ui.widget\", "
                + "\"include\": {\"compressed\": true, \"uncompressed\": true, \"debug\": true}, "
                + "\"prepend\": [\"parts/head.js\"], \"append\": [\"parts/tail.js\"]}, "
                + "{\"target\": \"missing.js\", \"package\": \"no.such.package\", \"include\": {\"compressed\": true}}, "
                + "{\"target\": \"all.js\", \"package\": \"all\", \"include\": {\"uncompressed\": true}}]");
        JSONArray builds = output.getJSONArray("builds");
        // Three entries for ui.widget, none for the unknown package and one for "all" give four.
        assertEquals(4, builds.length());
        // compressed keeps the target, uncompressed adds -dev and debug adds -debug, in that
        // order.
        String[] targets = {"widget.js", "widget-dev.js", "widget-debug.js"};
        for (int i = 0; i < 3; i++) {
            JSONObject build = builds.getJSONObject(i);
            assertEquals("widget.js", build.getString("name"));
            assertEquals(targets[i], build.getString("target"));
            // optBoolean yields false when the key is absent, so only the first entry may set
            // compress.
            assertEquals(i == 0, build.optBoolean("compress"));
            assertEquals(i == 2, build.has("options") && build.getJSONObject("options").getBoolean("debug"));
            // The widget's chain resolves to base then util then widget, wrapped by the
            // pseudo-packages built from prepend and append.
            assertEquals(List.of("build-prepend-package", "core.base", "core.util", "ui.widget", "build-append-package"),
                    build.getJSONArray("packages").toList());
        }
        assertEquals("all-dev.js", builds.getJSONObject(3).getString("target"));
        // The prepend and append files become packages of their own under these fixed names.
        assertEquals(Set.of("parts/head.js"), files(find(output, "build-prepend-package")));
        assertEquals(Set.of("parts/tail.js"), files(find(output, "build-append-package")));
    }

    @Test
    void allBuildListsEveryPackageOnceAfterItsRequirements() throws Exception {
        // A chain p0 to p3, a user of p0 and p2 that p3's chain also reaches, and one package with
        // no requirements.
        Map<String, List<String>> requires = Map.of("p0", List.of(), "p1", List.of("p0"), "p2", List.of("p1"),
                "p3", List.of("p2"), "shared.user", List.of("p0", "p2"), "misc.standalone", List.of());
        for (Map.Entry<String, List<String>> pkg : requires.entrySet()) {
            // One @package line, then one @requiresPackage line per requirement; Map.of order is
            // unspecified, so the files are written in any order.
            StringBuilder content = new StringBuilder(" * @package " + pkg.getKey() + "\n");
            for (String requirement : pkg.getValue()) {
                content.append(" * @requiresPackage ").append(requirement).append("\n");
            }
            write("src/" + pkg.getKey() + ".js", content.toString());
        }
        List<Object> names = run("[{\"target\": \"all.js\", \"package\": \"all\", \"include\": {\"compressed\": true}}]")
                .getJSONArray("builds").getJSONObject(0).getJSONArray("packages").toList();
        assertEquals(requires.keySet(), new HashSet<>(names));
        // Equal sets plus equal sizes prove every package appears exactly once.
        assertEquals(requires.size(), names.size());
        for (Map.Entry<String, List<String>> pkg : requires.entrySet()) {
            for (String requirement : pkg.getValue()) {
                assertTrue(names.indexOf(requirement) < names.indexOf(pkg.getKey()), requirement + " before " + pkg.getKey());
            }
        }
    }

    @Test
    void resolveAndSortDependenciesPutEachPackageAfterItsRequirements() {
        // A new map, so no entries from earlier main runs take part.
        PackageCollector.packageDependencies = new HashMap<>();
        PackageCollector.packageDependencies.put("X", new ArrayList<>(List.of("C", "B")));
        PackageCollector.packageDependencies.put("B", new ArrayList<>(List.of("C")));
        PackageCollector.packageDependencies.put("C", new ArrayList<>(List.of("D")));
        PackageCollector.packageDependencies.put("D", new ArrayList<>());
        // X needs C and B, B needs C, C needs D, so D, C, B, X with C listed once though required
        // twice.
        assertEquals(List.of("D", "C", "B", "X"), PackageCollector.resolveDependencies(new ArrayList<>(), "X"));
        // Circular requirements end, with each package listed once.
        PackageCollector.packageDependencies.put("D", new ArrayList<>(List.of("X")));
        // Compared as a set because the order inside a cycle is not fixed.
        assertEquals(Set.of("D", "C", "B", "X"), new HashSet<>(PackageCollector.resolveDependencies(new ArrayList<>(), "X")));
        // A dependency listed after a package that is already listed moves ahead of it.
        PackageCollector.packageDependencies.put("P", new ArrayList<>(List.of("K")));
        PackageCollector.packageDependencies.put("K", new ArrayList<>(List.of("D")));
        // D loses its requirement on X, removing the cycle before sorting.
        PackageCollector.packageDependencies.put("D", new ArrayList<>());
        // P needs K and K needs D, so the input P, D, K becomes D, K, P.
        assertEquals(List.of("D", "K", "P"), PackageCollector.sortDependencies(new ArrayList<>(List.of("P", "D", "K"))));
    }

    private void write(String name, String content) throws Exception {
        Path file = dir.resolve(name);
        // Creates nested folders such as src/sub; writeString then overwrites any existing file,
        // so run can rewrite the configuration each call.
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    /** Writes a configuration with the given builds, runs the program on it and reads its output. */
    private JSONObject run(String builds) throws Exception {
        // Only projectName, which the output must carry over.
        write("template.json", "{\"projectName\": \"Test\"}");
        write("build.json", "{\"template\": \"template.json\", \"output\": \"out.json\", \"directories\": [\"src\"], \"builds\": "
                + builds + "}");
        PackageCollector.main(new String[] {dir.resolve("build.json").toString()});
        return new JSONObject(Files.readString(dir.resolve("out.json")));
    }

    /**
     * Returns the first package with that name, or null when none matches.
     */
    private static JSONObject find(JSONObject output, String name) {
        JSONArray packages = output.getJSONArray("packages");
        for (int i = 0; i < packages.length(); i++) {
            if (packages.getJSONObject(i).getString("name").equals(name)) {
                return packages.getJSONObject(i);
            }
        }
        return null;
    }

    /** The package's files as path plus name. */
    private static Set<String> files(JSONObject pkg) {
        // A set, so the comparison ignores the order files are listed in.
        Set<String> files = new HashSet<>();
        JSONArray list = pkg.getJSONArray("files");
        for (int i = 0; i < list.length(); i++) {
            files.add(list.getJSONObject(i).getString("path") + list.getJSONObject(i).getString("name"));
        }
        return files;
    }
}
