/*
 * Drives copy, install and cache-clearing runs. The program starts once without a config. Before
 * each test a fresh fake cache is opened with a destination, in mode 2 with only subdirs checked.
 * Tests change mode and options, check tree items and run while answering the expected boxes. They
 * then compare the destination, the game folder, the cache files and cache.ini.
 */
package syviDor;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Copying, installing, clearing the cache, aborting and reselecting (jobs 6, 10 to 15). */
public class CopyTest extends Gui {
	/**
	 * Start of the confirmation shown when delete source files is on.
	 */
	static final String DELETE_ALL = "Do you really want to delete all processed files";

	@BeforeClass
	public static void begin() throws Exception {
		start();
	}

	@Before
	public void fresh() throws Exception {
		fake();
		openCache();
		openDest();
		mode(2);
		options(true, false, false, false, false);
	}

	static void assertCopied(File dir, String name) throws Exception {
		assertEquals(content(name), read(new File(dir, name)));
	}

	@Test
	public void copiesToDestinationWithAndWithoutSubdirs() throws Exception {
		check("DM-Alpha", true);
		run();
		assertTrue(text("progressLabMsg").contains("Finished."));
		assertEquals(Arrays.asList("DM-Alpha/Animations/AlphaAnim.ukx", "DM-Alpha/Maps/DM-Alpha.ut2", "DM-Alpha/Music/AlphaSong.ogg",
			"DM-Alpha/Sounds/AlphaSnd.uax", "DM-Alpha/StaticMeshes/AlphaMesh.usx", "DM-Alpha/System/AlphaCode.u",
			"DM-Alpha/Textures/AlphaTex.utx"), files(dest));
		assertCopied(new File(dest, "DM-Alpha/Textures"), "AlphaTex.utx");
		click("progressButClose");
		options(false, false, false, false, false);
		check("DM-Beta", true);
		run();
		click("progressButClose");
		assertTrue(files(dest).containsAll(Arrays.asList("DM-Beta.ut2", "BetaTex.utx")));
		assertCopied(dest, "DM-Beta.ut2");
		// the cache itself is left alone
		assertTrue(new File(cache, id(10) + ".uxx").isFile());
	}

	@Test
	public void deletesCopiedSourcesAndZombieEntries() throws Exception {
		// Subdirs, delete source and delete zombie entries are on.
		options(true, false, true, false, true);
		check("DM-Beta", true);
		run(YES, DELETE_ALL);
		click("progressButClose");
		// Ids 9 and 10 are DM-Beta.ut2 and BetaTex.utx, so both copied cache files are gone.
		assertFalse(new File(cache, id(9) + ".uxx").exists());
		assertFalse(new File(cache, id(10) + ".uxx").exists());
		assertCopied(new File(dest, "DM-Beta/Textures"), "BetaTex.utx");
		StringBuilder ini = new StringBuilder("[Cache]\n");
		// cache.ini keeps ids 0 to 7 in fake()'s format. DM-Beta's two entries and the zombie
		// AlphaGone.utx at id 8 are dropped.
		for (int i = 0; i < 8; i++) ini.append(id(i)).append('=').append(FILES[i]).append('\n');
		assertEquals(ini.toString(), read(new File(cache, "cache.ini")));
		assertFalse(new File(cache, "cache.bak").exists());
		// The tree no longer shows DM-Beta or AlphaGone.utx.
		assertEquals("DM-Alpha(DM-Alpha.ut2 AlphaTex.utx AlphaMesh.usx AlphaCode.u AlphaSnd.uax AlphaAnim.ukx AlphaSong.ogg)", tree());
	}

	@Test
	public void installsIntoGameDirectoryAskingBeforeOverwriting() throws Exception {
		// Each existing game file brings one overwrite prompt, answered in order: NO keeps the old
		// texture and YES replaces the song.
		write(new File(game, "Textures/AlphaTex.utx"), "old texture");
		write(new File(game, "Music/AlphaSong.ogg"), "old song");
		mode(1);
		check("DM-Alpha", true);
		run(NO, "File 'Textures/AlphaTex.utx' already exists in UT 2004 game directory!", YES, "File 'Music/AlphaSong.ogg' already exists");
		click("progressButClose");
		assertEquals("old texture", read(new File(game, "Textures/AlphaTex.utx")));
		assertCopied(new File(game, "Music"), "AlphaSong.ogg");
		assertCopied(new File(game, "Maps"), "DM-Alpha.ut2");
		assertCopied(new File(game, "StaticMeshes"), "AlphaMesh.usx");
		assertCopied(new File(game, "System"), "AlphaCode.u");
		assertCopied(new File(game, "Sounds"), "AlphaSnd.uax");
		assertCopied(new File(game, "Animations"), "AlphaAnim.ukx");
		assertEquals(Collections.emptyList(), files(dest));
	}

	@Test
	public void installsAndCopiesInModeThree() throws Exception {
		mode(3);
		check("DM-Beta", true);
		run();
		click("progressButClose");
		assertCopied(new File(game, "Maps"), "DM-Beta.ut2");
		assertCopied(new File(game, "Textures"), "BetaTex.utx");
		assertEquals(Arrays.asList("DM-Beta/Maps/DM-Beta.ut2", "DM-Beta/Textures/BetaTex.utx"), files(dest));
	}

	@Test
	public void clearsSelectedFilesFromCacheWithTheGroupOutsideMaps() throws Exception {
		mode(4);
		// Mode 4 lists the group of files outside maps first, holding Loose.utx.
		assertTrue(tree().startsWith("(files that don't belong to a map)(Loose.utx) DM-Alpha("));
		check("(files that don't belong to a map)", true);
		check("DM-Beta/BetaTex.utx", true);
		run(YES, "Do you really want to delete the selected files from the UT 2004 Cache directory?");
		click("progressButClose");
		assertFalse(new File(cache, id(0) + ".uxx").exists());
		assertFalse(new File(cache, id(10) + ".uxx").exists());
		// Id 0 (Loose.utx) and id 10 (BetaTex.utx) were checked. Id 9, the map, was not checked
		// and stays.
		assertTrue(new File(cache, id(9) + ".uxx").exists());
		assertEquals(Collections.emptyList(), files(dest));
		String ini = read(new File(cache, "cache.ini"));
		assertFalse(ini.contains("Loose.utx") || ini.contains("BetaTex.utx"));
		assertTrue(ini.contains(id(8) + "=AlphaGone.utx") && ini.contains(id(9) + "=DM-Beta.ut2"));
		// AlphaGone.utx stays grey because zombie entries are kept in this run.
		assertEquals("DM-Alpha(DM-Alpha.ut2 AlphaTex.utx AlphaMesh.usx AlphaCode.u AlphaSnd.uax AlphaAnim.ukx AlphaSong.ogg AlphaGone.utx~) DM-Beta(DM-Beta.ut2)", tree());
	}

	/** A map file of three copy blocks, so that a run can be stopped inside it. */
	static void bigMap() throws Exception {
		// 3 × 500 × 1024 = 1,536,000 bytes, written over DM-Alpha.ut2's cache file, id 1.
		byte[] big = new byte[3 * 500 * 1024];
		java.nio.file.Files.write(new File(cache, id(1) + ".uxx").toPath(), big);
	}

	@Test
	public void abortStopsTheRunAndDeletesTheIncompleteFile() throws Exception {
		bigMap();
		check("DM-Alpha", true);
		startAndAbort();
		assertTrue(text("progressLabMsg").contains("Operation aborted."));
		// The partly copied file is deleted, so nothing is left.
		assertEquals(Collections.emptyList(), files(dest));
		click("progressButClose");
	}

	@Test
	public void escapeDuringARunAsksToAbortAndEscapeWhenFinishedCloses() throws Exception {
		bigMap();
		check("DM-Alpha", true);
		press("mainButStart");
		// Closing the progress window mid-run asks to abort. NO lets the run finish, so all seven
		// DM-Alpha files arrive.
		act(() -> ((Shell) w("progressShell")).close());
		box(NO, "Are you sure you want to abort?");
		done();
		assertTrue(text("progressLabMsg").contains("Finished."));
		assertEquals(7, files(dest).size());
		// a real Escape on the finished dialog, the newest window without a title
		new ProcessBuilder("bash", "-c", "W=$(xdotool search --onlyvisible --maxdepth 1 --name '^$' | tail -1); "
			+ "xdotool windowfocus --sync $W key --delay 200 Escape").inheritIO().start().waitFor();
		// The field turns null once the finished dialog has closed.
		waitFor(() -> get("progressShell") == null);
		// After closing, Reselect is enabled and the tree's checks are cleared, and a later run
		// still works.
		assertEquals(Boolean.TRUE, ui(() -> ((Button) w("mainButReselect")).getEnabled()));
		assertFalse(tree().contains("*"));
		check("DM-Beta", true);
		run();
		click("progressButClose");
		assertTrue(new File(dest, "DM-Beta/Maps/DM-Beta.ut2").isFile());
	}

	@Test
	public void reselectChecksTheFilesOfTheLastRun() throws Exception {
		check("DM-Alpha/AlphaTex.utx", true);
		check("DM-Beta", true);
		// The last run covers only AlphaTex.utx and BetaTex.utx.
		check("DM-Beta/DM-Beta.ut2", false);
		run();
		click("progressButClose");
		assertFalse(tree().contains("*"));
		// Each map holding a file of the last run is marked too, though its own map file stays
		// unchecked.
		String marked = "DM-Alpha*(DM-Alpha.ut2 AlphaTex.utx* AlphaMesh.usx AlphaCode.u AlphaSnd.uax AlphaAnim.ukx AlphaSong.ogg AlphaGone.utx~) DM-Beta*(DM-Beta.ut2 BetaTex.utx*)";
		click("mainButReselect");
		assertEquals(marked, tree());
		click("mainButSelectNone");
		// The menu item restores the same marks after Select None.
		click("editMenuReselect");
		assertEquals(marked, tree());
	}
}
