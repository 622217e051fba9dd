/*
 * Decides from plain java.io.File listings whether a folder holds the game and, if it does not,
 * what is missing. isGame needs System/ with Engine.u and an ini, plus a map menu. The map menu is
 * looked for at Maps/MapMenu.unr, or through the ini's [Core.System] Paths entries, which
 * mapFolder resolves relative to System. Every name lookup goes through child, a scan of one
 * directory listing that ignores case. findGame and whatIsMissing both build on these same checks.
 */
package org.pririlix;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Where the game files are: pure path logic, no android types. A game folder
 * (System/ with Engine.u and an ini, plus a map menu) is looked for in the
 * folder itself, in its parent, or one subfolder down.
 */
final class GameFolder {

    /** The game proof: the engine and its ini sit in {@code System}, plus a map menu. */
    static boolean isGame(File folder) {
        File system = child(folder, "System");
        return system != null && child(system, "Engine.u") != null
            && iniOf(system) != null
            && mapMenu(folder) != null;
    }

    /** What an incomplete pick is missing, named with the path the game needs; empty when nothing is. */
    static String whatIsMissing(File folder) {
        if (folder.listFiles() == null) {
            // Listing denied or vanished: everything inside would look missing.
            return "This folder could not be read (allow access to files, or choose it from the device's storage).";
        }

        // System itself or the folder holding XIII.exe was picked: look at its parent.
        File parent = folder.getParentFile();
        // Example: a pick of Games/XIII/System is checked as Games/XIII. A folder without a parent
        // is checked as it is.
        if (parent != null && (folder.getName().equalsIgnoreCase("System")
                || child(folder, "XIII.exe") != null)) {
            folder = parent;
        }

        StringBuilder missing = new StringBuilder();
        File system = child(folder, "System");
        if (system == null || child(system, "Engine.u") == null) {
            missing.append("\n- System/Engine.u");
        }
        if (system == null || iniOf(system) == null) {
            missing.append("\n- System/XIII.ini or System/Default.ini");
        }
        if (mapMenu(folder) == null) {
            missing.append("\n- Maps/MapMenu.unr (or in the maps folder the game's ini names, as XIII+'s Maps/BaseSP)");
        }
        // Each missing item adds a "\n- " line; a folder holding only Maps/MapMenu.unr reports
        // both System lines. An empty result means all three checks passed.
        return missing.length() == 0 ? "" : "Missing in " + folder.getPath() + ":" + missing;
    }

    /** The game's ini by its two names. */
    static File iniOf(File system) {
        File ini = child(system, "XIII.ini");
        // XIII.ini wins; Default.ini is used only when XIII.ini is absent.
        return ini != null ? ini : child(system, "Default.ini");
    }

    /** The map menu in Maps/, else in a map folder named by the ini's Core.System Paths (as XIII+'s Maps/BaseSP). */
    static File mapMenu(File folder) {
        File menu = null;
        File maps = child(folder, "Maps");
        if (maps != null) {
            menu = child(maps, "MapMenu.unr");
        }
        // isFile rejects a directory named MapMenu.unr, so the search goes on to the ini paths.
        if (menu != null && menu.isFile()) {
            return menu;
        }
        File system = child(folder, "System");
        if (system == null) {
            return null;
        }
        File ini = iniOf(system);
        if (ini == null) {
            return null;
        }
        // Paths entries are tried in file order, and the first whose folder holds MapMenu.unr as a
        // file wins.
        for (String path : iniPaths(ini)) {
            File dir = mapFolder(system, path);
            File candidate = dir == null ? null : child(dir, "MapMenu.unr");
            if (candidate != null && candidate.isFile()) {
                return candidate;
            }
        }
        return null;
    }

    /** The directory of an ini {@code Paths=} wildcard ("..\Maps\BaseSP\*.unr"), relative to System, names matched case-insensitively, Windows separators folded; null unless it ends in *.unr. */
    static File mapFolder(File system, String wildcard) {
        String w = wildcard.replace('\\', '/');
        int slash = w.lastIndexOf('/');
        String file = w.substring(slash + 1);
        if (!file.equalsIgnoreCase("*.unr")) {
            return null;
        }
        File dir = system;
        for (String part : (slash < 0 ? "" : w.substring(0, slash)).split("/")) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            // ".." goes through the absolute path so that a relative System still has a parent;
            // other parts are matched without regard to case.
            dir = part.equals("..") ? dir.getAbsoluteFile().getParentFile() : child(dir, part);
            if (dir == null) {
                return null;
            }
        }
        return dir;
    }

    /** The non-empty Paths values of an ini's [Core.System] section, read as ISO-8859-1. */
    static List<String> iniPaths(File ini) {
        List<String> paths = new ArrayList<>();
        String text;
        try {
            // ISO-8859-1 maps every byte to a character, so any file content decodes without
            // error.
            text = new String(Files.readAllBytes(ini.toPath()),
                StandardCharsets.ISO_8859_1);
        } catch (IOException ignored) {
            return paths;
        }
        boolean section = false;
        // Splits on LF, CRLF or lone CR line endings.
        for (String raw : text.split("\r?\n|\r")) {
            String line = raw.trim();
            if (line.startsWith("[")) {
                // Every header resets the flag, so only lines under [Core.System] count; the
                // header itself is matched without regard to case.
                section = line.equalsIgnoreCase("[Core.System]");
            } else if (section) {
                int eq = line.indexOf('=');
                // The key is trimmed and compared without regard to case. "paths = ..\Maps\*.unr"
                // adds "..\Maps\*.unr", while a bare "Paths=" is skipped.
                if (eq >= 0 && line.substring(0, eq).trim().equalsIgnoreCase("Paths")
                        && !line.substring(eq + 1).trim().isEmpty()) {
                    paths.add(line.substring(eq + 1).trim());
                }
            }
        }
        return paths;
    }

    private GameFolder() {
    }

    /** A direct child by name, case-insensitive. */
    static File child(File dir, String name) {
        // A null listing, as for a non-directory, gives null. Among names that differ only in
        // case, the first in listing order wins.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.getName().equalsIgnoreCase(name)) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * The game folder for {@code folder}: the folder itself, its parent, or a
     * direct subfolder; {@code null} when none of them is one.
     */
    static File findGame(File folder) {
        // Checked in order: the folder, its parent, then direct subfolders in listing order. The
        // first that passes is returned, so later matching subfolders are never reported.
        if (isGame(folder)) {
            return folder;
        }
        File parent = folder.getParentFile();
        if (parent != null && isGame(parent)) {
            return parent;
        }
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() && isGame(child)) {
                    return child;
                }
            }
        }
        return null;
    }
}
