/*
 * Checks GameFolder's rules on files built in a temporary folder. A game folder needs
 * System/Engine.u, System/XIII.ini or Default.ini, and MapMenu.unr, either in Maps or in a map
 * folder that the ini's Paths names. The tests also cover how findGame searches around a picked
 * folder and the text whatIsMissing builds for an incomplete one.
 */
package org.pririlix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.pririlix.TestDevice.file;
import static org.pririlix.TestDevice.game;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** How a folder is found to hold the game, and what it lacks. */
public class GameFolderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aGameNeedsTheEngineAnIniAndAMapMenu() throws Exception {
        File dir = game(tmp.newFolder("xiii"));
        assertTrue(GameFolder.isGame(dir));
        new File(dir, "System/Engine.u").delete();
        assertFalse(GameFolder.isGame(dir));
        // Recreating the files with other-case or Default.ini names makes the folder a game again.
        file(dir, "System/ENGINE.U", "");
        new File(dir, "System/XIII.ini").delete();
        assertFalse(GameFolder.isGame(dir));
        file(dir, "System/Default.ini", "");
        assertTrue("names ignore case; Default.ini serves too", GameFolder.isGame(dir));
        new File(dir, "Maps/MapMenu.unr").delete();
        assertFalse(GameFolder.isGame(dir));
    }

    @Test
    public void theMapMenuIsFoundThroughTheIniPaths() throws Exception {
        File dir = tmp.newFolder("plus");
        file(dir, "System/Engine.u", "");
        // Section and key names differ in case and spacing, lines end in CRLF, and an empty Paths
        // comes first; the BaseSP path is still the one followed.
        file(dir, "System/XIII.ini", "[Engine]\r\nPaths=..\\Maps\\*.unr\r\n[core.system]\r\nPaths=\r\n"
                + " paths = ..\\maps\\BaseSP\\*.unr\r\n");
        file(dir, "Maps/BaseSP/MapMenu.unr", "");
        assertEquals(new File(dir, "Maps/BaseSP/MapMenu.unr"), GameFolder.mapMenu(dir));
        assertTrue(GameFolder.isGame(dir));
        // A Paths entry that names no *.unr is no map folder.
        file(dir, "System/XIII.ini", "[Core.System]\nPaths=..\\Maps\\BaseSP\\*.u\n");
        assertNull(GameFolder.mapMenu(dir));
    }

    @Test
    public void findGameLooksAtTheFolderItsParentAndItsSubfolders() throws Exception {
        // The game is found from itself, from its System subfolder through the parent, and from
        // Games through a subfolder; the root two levels up finds nothing.
        File dir = game(new File(tmp.getRoot(), "Games/XIII"));
        assertEquals(dir, GameFolder.findGame(dir));
        assertEquals(dir, GameFolder.findGame(new File(dir, "System")));
        assertEquals(dir, GameFolder.findGame(new File(tmp.getRoot(), "Games")));
        assertNull(GameFolder.findGame(tmp.getRoot()));
    }

    @Test
    public void whatIsMissingNamesEachMissingPath() throws Exception {
        File dir = tmp.newFolder("half");
        file(dir, "Maps/MapMenu.unr", "");
        file(dir, "System/XIII.exe", "");
        // One line per missing path in a fixed order, with the two ini names on one line.
        String missing = "Missing in " + dir.getPath() + ":\n- System/Engine.u\n- System/XIII.ini or System/Default.ini";
        assertEquals(missing, GameFolder.whatIsMissing(dir));
        assertEquals("the System pick is checked as its parent", missing,
                GameFolder.whatIsMissing(new File(dir, "System")));
        // A complete game folder gives the empty string.
        assertEquals("", GameFolder.whatIsMissing(game(dir)));
        assertTrue(GameFolder.whatIsMissing(new File(dir, "none")).startsWith("This folder could not be read"));
        new File(dir, "Maps/MapMenu.unr").delete();
        assertTrue(GameFolder.whatIsMissing(dir).endsWith("\n- Maps/MapMenu.unr (or in the maps folder the game's ini names, as XIII+'s Maps/BaseSP)"));
    }
}
