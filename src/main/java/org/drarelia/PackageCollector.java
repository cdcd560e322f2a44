/*
 * Builds a JSON build description for a set of JavaScript files. Each .js file under the
 * configured directories is scanned for "* @package" and "* @requiresPackage" comment lines, files
 * that share a package name are grouped into one package, and each configured build gets a package
 * list ordered so that dependencies come first. readConfiguration must run first, because every
 * other method reads the static workingDirectory, configuration and template fields. readDirectory
 * must also finish before createBuildConfig, which looks names up in the shared
 * packageDependencies map. Finally the template's "builds" and "packages" keys are replaced and
 * the whole template is written to the output file.
 */
package org.drarelia;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class PackageCollector {
    
    /**
     * Absolute directory of the configuration file, ending in a separator. Every configured path
     * is appended to it, and each file's "path" is its directory with this prefix cut off.
     */
    protected static String workingDirectory;
    /**
     * Package objects with name, id, target and files keys, in the order they were first found,
     * plus any append or prepend pseudo-packages that builds add.
     */
    protected static JSONArray packages;
    protected static JSONObject template;
    protected static JSONObject configuration;
    /**
     * Maps each package name to its direct requirements, with no duplicates. It also holds entries
     * for the "all" pseudo-package and the append and prepend pseudo-packages.
     */
    protected static HashMap<String, ArrayList<String>> packageDependencies;

    public static void main(String[] args) throws FileNotFoundException, IOException, JSONException {
        if (args.length == 0) {
            System.out.println("Error: Please provide a configuration file.");
            return;
        }
        File configurationFile = new File(args[0]);
        readConfiguration(configurationFile);
        // The output path is relative to the configuration file's directory, and the file is
        // opened before any directory is read.
        BufferedWriter writer = new BufferedWriter(new FileWriter(workingDirectory + PackageCollector.configuration.getString("output")));
        PackageCollector.packages = new JSONArray();
        PackageCollector.packageDependencies = new HashMap<>();
        JSONArray directories = PackageCollector.configuration.getJSONArray("directories");
        for (int i = 0; i < directories.length(); i++) {
            PackageCollector.readDirectory(PackageCollector.workingDirectory + directories.getString(i));
        }        
        JSONArray builds = PackageCollector.configuration.getJSONArray("builds");
        // Any "builds" array already in the template is replaced, so only the entries made by
        // createBuildConfig are written.
        PackageCollector.template.put("builds", new JSONArray());
        for (int i = 0; i < builds.length(); i++) {
            PackageCollector.createBuildConfig(builds.getJSONObject(i));
        }
        PackageCollector.template.put("packages", PackageCollector.packages);
        writer.write(PackageCollector.template.toString());
        writer.close();
    }
    
    /**
     * Adds up to three entries to the template's builds array for one build object. It resolves
     * the named package, or every package when the name is "all", into a list with dependencies
     * first, then puts any prepend files at the front and any append files at the back.
     */
    protected static void createBuildConfig(JSONObject buildObject) throws FileNotFoundException, IOException, JSONException {
        String targetName = buildObject.getString("target");
        // When ".js" occurs anywhere in the name, the last three characters are dropped: "core.js"
        // becomes "core", and the entries below get "core.js", "core-dev.js" and "core-debug.js".
        if (targetName.indexOf(".js") != -1) {
            targetName = targetName.substring(0, targetName.length() - 3);
        }
        // A package that no scanned file declared produces no build entries at all.
        if (!PackageCollector.packageDependencies.containsKey(buildObject.getString("package")) && !buildObject.getString("package").equals("all")) {
            return;
        }
        ArrayList list;
        if (!buildObject.getString("package").equals("all")) {
            list = PackageCollector.resolveDependencies(new ArrayList<>(), buildObject.getString("package"));
        } else {
            // "all" is entered in the map as a pseudo-package that requires every collected name,
            // in collection order, so that one resolve call covers them all.
            ArrayList names = new ArrayList<>();
            for (int i = 0; i < PackageCollector.packages.length(); i++) {
                names.add(PackageCollector.packages.getJSONObject(i).getString("name"));
            }
            PackageCollector.packageDependencies.put("all", names);
            list = PackageCollector.resolveDependencies(new ArrayList<>(), "all");
            // The "all" name itself is removed so that it never reaches sortDependencies or the
            // output.
            list.remove(list.indexOf("all"));
        }
        list = PackageCollector.sortDependencies(list);
        JSONArray append = buildObject.optJSONArray("append");
        JSONArray prepend = buildObject.optJSONArray("prepend");
        // These are added after sorting, so the append package is always last and the prepend
        // package always first.
        if (append != null && append.length() > 0) {
            PackageCollector.packages.put(PackageCollector.createAppendOrPrependPackage(append, "build-append-package"));
            list.add("build-append-package");
        }
        if (prepend != null && prepend.length() > 0) {
            PackageCollector.packages.put(PackageCollector.createAppendOrPrependPackage(prepend, "build-prepend-package"));
            list.add(0, "build-prepend-package");
        }
        // "include" is required. Each flag defaults to false, and each true flag adds one entry
        // that uses the same package list.
        JSONObject include = buildObject.getJSONObject("include");
        if (include.optBoolean("compressed", false)) {
            JSONObject compressed = new JSONObject();
            compressed.put("compress", true);
            compressed.put("target", targetName + ".js");
            compressed.put("packages", list);
            compressed.put("name", buildObject.getString("target"));
            PackageCollector.template.getJSONArray("builds").put(compressed);
        }
        if (include.optBoolean("uncompressed", false)) {
            JSONObject uncompressed = new JSONObject();
            uncompressed.put("packages", list);
            uncompressed.put("target", targetName + "-dev.js");
            uncompressed.put("name", buildObject.getString("target"));
            PackageCollector.template.getJSONArray("builds").put(uncompressed);
        }
        if (include.optBoolean("debug", false)) {
            JSONObject options = new JSONObject();
            options.put("debug", true);
            JSONObject debug = new JSONObject();
            debug.put("options", options);
            debug.put("packages", list);
            debug.put("target", targetName + "-debug.js");
            debug.put("name", buildObject.getString("target"));
            PackageCollector.template.getJSONArray("builds").put(debug);
        }
    }
    
    /**
     * Wraps the listed files into one package with no dependencies. Each name is resolved against
     * workingDirectory, so with "/proj/" and "lib/a.js" the file entry is name "a.js" and path
     * "lib/". The target here is "pkgs/build-append-package.js" or
     * "pkgs/build-prepend-package.js".
     */
    protected static JSONObject createAppendOrPrependPackage(JSONArray fileNames, String type) throws FileNotFoundException, IOException, JSONException {
        JSONObject pkg = new JSONObject();
        JSONArray files = new JSONArray();
        File partialFile;
        JSONObject partialFileObject;
        for (int i = 0; i < fileNames.length(); i++) {
            partialFileObject = new JSONObject();
            partialFile = new File(PackageCollector.workingDirectory + fileNames.getString(i));
            partialFileObject.put("name", partialFile.getName());
            partialFileObject.put("path", partialFile.getAbsolutePath().substring(PackageCollector.workingDirectory.length(),
                    partialFile.getAbsolutePath().indexOf(partialFile.getName())));
            files.put(partialFileObject);
        }
        pkg.put("files", files);
        pkg.put("name", type);
        pkg.put("id", type);
        pkg.put("target", "pkgs/" + type.replace(".", "-") + ".js");
        // The empty entry gives the pseudo-package a map lookup of its own, like every real
        // package has.
        PackageCollector.packageDependencies.put(type, new ArrayList<>());
        return pkg;
    }
    
    /**
     * Reorders a resolved list, inserting each name's direct dependencies before it. For example,
     * with a requiring b, the list [a, b] gives: b is inserted at 0, a is placed at 1, and b is
     * then already listed, so the result is [b, a].
     */
    protected static ArrayList<String> sortDependencies(ArrayList<String> dependencies) {
        // Insert each package's dependencies ahead of it, then the package itself if not yet listed
        ArrayList sortedDependencies = new ArrayList<>();
        for (String key : dependencies) {
            boolean alreadyListed = true;
            int index = sortedDependencies.indexOf(key);
            if (index == -1) {
                alreadyListed = false;
                index = sortedDependencies.size();
            }
            // Every name here must have a map entry. A requirement that no file declared has none,
            // and this loop then throws a NullPointerException.
            for (String dependency : PackageCollector.packageDependencies.get(key)) {
                int childIndex = sortedDependencies.indexOf(dependency);
                if (childIndex == -1) {
                    sortedDependencies.add(index, dependency);
                    index++;
                }
                // A dependency listed after the package moves to just ahead of it.
                if (childIndex > index) {
                    sortedDependencies.add(index++, sortedDependencies.remove(childIndex));
                }
            }
            if (!alreadyListed) {
                sortedDependencies.add(index, key);
            }
        }
        // The final order is also printed to standard output, one name per line.
        for (String dependency : (ArrayList<String>) sortedDependencies) {
            System.out.println(dependency);
        }
        return sortedDependencies;
    }
    
    /**
     * Puts packageName at the front, then recursively puts each dependency that is not yet present
     * in front of it. The same list is changed in place and returned. For example, with a
     * requiring b: [a] becomes [b, a]. The contains check stops cycles: with a and b requiring
     * each other, the calls end with [b, a].
     */
    protected static ArrayList<String> resolveDependencies(ArrayList<String> dependencies, String packageName) {
        dependencies.add(0, packageName);
        for (String dependency : PackageCollector.packageDependencies.get(packageName)) {
            if (!dependencies.contains(dependency)) {
                dependencies = PackageCollector.resolveDependencies(dependencies, dependency);
            }
            // A dependency that sits after this package, already listed or moved there while it was
            // resolved, takes this package to just behind it, so the dependency still loads first.
            if (dependencies.indexOf(dependency) > dependencies.indexOf(packageName)) {
                dependencies.remove(dependencies.indexOf(packageName));
                dependencies.add(dependencies.indexOf(dependency) + 1, packageName);
            }
        }
        return dependencies;
    }
    
    protected static void readConfiguration(File configurationFile) throws FileNotFoundException, IOException, JSONException {
        FileInputStream fin = new java.io.FileInputStream(configurationFile);
        PackageCollector.configuration = new JSONObject(new JSONTokener(fin));
        fin.close();
        // Cuts the file name off the absolute path, so "/proj/build.json" gives "/proj/".
        PackageCollector.workingDirectory = configurationFile.getAbsolutePath().substring(0, 
                configurationFile.getAbsolutePath().length() - configurationFile.getName().length());
        File templateFile = new File(PackageCollector.workingDirectory + PackageCollector.configuration.getString("template"));
        FileInputStream templateStream = new FileInputStream(templateFile);
        PackageCollector.template = new JSONObject(new JSONTokener(templateStream));
        templateStream.close();
    }
    
    protected static void readDirectory(String path) throws FileNotFoundException, IOException, JSONException {
        // The reversed listing order decides the order of the packages array and of the files
        // inside each package.
        List files = Arrays.asList(new File(path).listFiles());
        Collections.reverse(files);
        for (Object file : files) {
            if (((File) file).isDirectory()) {
                PackageCollector.readDirectory(((File) file).getAbsolutePath());
            }
            if (((File) file).isFile() && ((File) file).getName().endsWith(".js")) {
                PackageCollector.readPackageFromFile((File) file);
            }
        }
    }
    
    protected static void readPackageFromFile(File file) throws FileNotFoundException, IOException, JSONException {
        JSONObject pkg = new JSONObject();
        JSONArray fileList = new JSONArray();
        JSONObject myFile = new JSONObject();
        myFile.put("name", file.getName());
        // This is the directory part relative to workingDirectory, such as "src/ui/" for
        // "/proj/src/ui/x.js".
        myFile.put("path", file.getAbsolutePath().substring(PackageCollector.workingDirectory.length(), 
                file.getAbsolutePath().indexOf(file.getName())));
        fileList.put(myFile);
        pkg.put("files", fileList);
        FileInputStream fstream = new FileInputStream(file.getAbsolutePath());
        DataInputStream in = new DataInputStream(fstream);
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String line, packageName = "";
        String searchPackage = "* @package";
        String searchRequirement = "* @requiresPackage";
        ArrayList packageRequirements = new ArrayList<>();
        while ((line = br.readLine()) != null) {
            int index = line.indexOf(searchPackage);
            int requirementIndex = line.indexOf(searchRequirement);
            // Requirement lines are taken from anywhere in the file, including lines before the
            // package line.
            if (requirementIndex != -1) {
                packageRequirements = PackageCollector.mergePackageDependencies(packageRequirements, 
                        line.substring(requirementIndex + searchRequirement.length()).trim());
            }
            if (index == -1) {
                continue;
            }
            // When a file has several package lines, the last one sets the name, id and target.
            // For example, "ui.widgets" gives the target "pkgs/ui-widgets.js".
            packageName = line.substring(index + searchPackage.length()).trim();
            pkg.put("name", packageName);
            pkg.put("id", packageName);
            pkg.put("target", "pkgs/" + packageName.replace(".", "-") + ".js");
        }
        br.close();
        // A file without a package line is no package and is not collected.
        if (packageName.equals("")) {
            return;
        }
        // Every declared package gets a dependency entry, an empty one when it requires nothing.
        if (!PackageCollector.packageDependencies.containsKey(packageName)) {
            PackageCollector.packageDependencies.put(packageName, new ArrayList());
        }
        // Several files declaring the same package add their requirements together into that
        // package's single map entry.
        for (int index = 0; index < packageRequirements.size(); index++) {
            PackageCollector.packageDependencies.put(packageName, 
                    PackageCollector.mergePackageDependencies(PackageCollector.packageDependencies.get(packageName), 
                    (String) packageRequirements.get(index)));
        }
        boolean packageExists = false;
        // When the package already exists, only this file's entry is added to its files array, and
        // the new package object is dropped.
        for (int index = 0; index < PackageCollector.packages.length(); index++) {
            if (!PackageCollector.packages.getJSONObject(index).getString("name").equals(packageName)) {
                continue;
            }
            PackageCollector.packages.getJSONObject(index).getJSONArray("files").put(pkg.getJSONArray("files").get(0));
            packageExists = true;
            break;
        }
        if (packageExists) {
            return;
        }
        PackageCollector.packages.put(pkg);
    }
    
    /**
     * Adds the name only if it is absent, keeping first-seen order. It changes the given list and
     * returns it.
     */
    protected static ArrayList<String> mergePackageDependencies(ArrayList<String> oldDependencies, String newDependency) throws JSONException {
        if (!oldDependencies.contains(newDependency)) {
            oldDependencies.add(newDependency);
        }
        return oldDependencies;
    }
    
}
