/*
 * Runs archiving end to end through the real window. Each test gets a fresh fake cache, and open()
 * loads it with a destination in mode 2, with subdirs and archives checked, and picks an archiver.
 * The test then checks maps in the tree, runs, and inspects the progress log, the destination tree
 * and the entries of each archive. The program starts once with three external archivers besides
 * the internal ZIP: a whole-map zip call, a per-file gzip call and a zip call with a quoted
 * program path.
 */
package syviDor;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipFile;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Archives: the internal ZIP, external archivers, the archive log (jobs 7, 8, 9). */
public class ArchiveTest extends Gui {
	@BeforeClass
	public static void begin() throws Exception {
		// Each Archiver line is a name, a tab and the call. In a call, %t becomes the destination
		// plus the map name and %f the copied file, as the log check below and SettingsTest's
		// parseCall test show.
		start("[SyviDor]", "Archivers=3", "Archiver=Zip\tzip -r %t *", "Archiver=Gzip\tgzip -k %f",
			"Archiver=Quoted\t\"/usr/bin/zip\" -r %t .");
	}

	@Before
	public void fresh() throws Exception {
		// A new temporary root for each test keeps one test's archives and copies out of the next
		// test's destination.
		fake();
	}

	/**
	 * The combo's select fires no listeners, so the Selection event is sent by hand for the
	 * program to take up the archiver. done() then waits for it and fails on any unexpected
	 * message box.
	 */
	static void open(String archiver) throws Exception {
		openCache();
		openDest();
		mode(2);
		options(true, true, false, false, false);
		act(() -> {
			Combo combo = (Combo) w("optCmbPack");
			combo.select(combo.indexOf(archiver));
			combo.notifyListeners(SWT.Selection, new Event());
		});
		done();
	}

	/** The file entries of a ZIP archive, sorted, each checked against the cached content. */
	static List<String> entries(File zip) throws Exception {
		List<String> names = new ArrayList<>();
		try (ZipFile z = new ZipFile(zip)) {
			z.stream().filter(e -> !e.isDirectory()).forEach(e -> {
				names.add(e.getName());
				try {
					// Entry names carry their folder, like Maps/DM-Beta.ut2, while content() was
					// built from the bare name, so only the part after the last slash is compared.
					// For a top-level entry lastIndexOf gives -1, and the whole name is kept.
					String name = e.getName().substring(e.getName().lastIndexOf('/') + 1);
					assertEquals(content(name), new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
				} catch (Exception x) {
					// The forEach lambda can't throw checked exceptions, so read failures surface
					// as assertion errors.
					throw new AssertionError(x);
				}
			});
		}
		// Natural String order puts Maps/ before Textures/, so the result can be compared with
		// fixed lists.
		names.sort(null);
		return names;
	}

	/**
	 * The seven DM-Alpha files in sorted order. AlphaGone.utx is in cache.ini, but fake() never
	 * writes it.
	 */
	static final List<String> ALPHA = Arrays.asList("AlphaAnim.ukx", "AlphaCode.u", "AlphaMesh.usx", "AlphaSnd.uax",
		"AlphaSong.ogg", "AlphaTex.utx", "DM-Alpha.ut2");

	@Test
	public void internalZipWithSubdirsAndWithoutThemRemovingArchivedFiles() throws Exception {
		open("ZIP (internal)");
		check("DM-Beta", true);
		run();
		assertTrue(text("progressLabLog").contains("Creating ZIP archive DM-Beta.zip"));
		click("progressButClose");
		assertEquals(Arrays.asList("Maps/DM-Beta.ut2", "Textures/BetaTex.utx"), entries(new File(dest, "DM-Beta.zip")));
		// The second run drops subdirs and removes archived files, so DM-Alpha's entries are flat
		// and none of its copies stay. DM-Beta's copies from the first run remain.
		options(false, true, false, true, false);
		check("DM-Alpha", true);
		run();
		click("progressButClose");
		assertEquals(ALPHA, entries(new File(dest, "DM-Alpha.zip")));
		assertEquals(Arrays.asList("DM-Alpha.zip", "DM-Beta.zip", "DM-Beta/Maps/DM-Beta.ut2", "DM-Beta/Textures/BetaTex.utx"), files(dest));
	}

	@Test
	public void abortWithoutSubdirsMovesTheCopiesOutOfTheMapFolder() throws Exception {
		open("ZIP (internal)");
		options(false, true, false, false, false);
		check("DM-Beta", true);
		startAndAbort();
		click("progressButClose");
		// The abort leaves the map copy as a plain file in the destination, not inside a DM-Beta
		// folder.
		assertEquals(Arrays.asList("DM-Beta.ut2"), Arrays.asList(dest.list()));
		// the aborted copy of a big file is deleted, so there is nothing to move
		CopyTest.bigMap();
		// DM-Alpha's map now spans three copy blocks, so the abort falls inside it.
		check("DM-Alpha", true);
		startAndAbort();
		click("progressButClose");
		assertEquals(Arrays.asList("DM-Beta.ut2"), Arrays.asList(dest.list()));
	}

	@Test
	public void externalZipArchivesTheWholeMapWithAndWithoutSubdirs() throws Exception {
		open("Zip");
		check("DM-Beta", true);
		run();
		String log = text("progressLabLog");
		// The log shows each call as its working directory, "> " and the expanded call. %t became
		// dest/DM-Beta, and zip's .zip ending gives DM-Beta.zip. The log is passed as the message
		// so that a failure prints it.
		assertTrue(log, log.contains(new File(dest, "DM-Beta").getAbsolutePath() + "> zip -r " + dest + "/DM-Beta *"));
		assertTrue(log, log.contains("adding: Maps/DM-Beta.ut2"));
		click("progressButClose");
		assertEquals(Arrays.asList("Maps/DM-Beta.ut2", "Textures/BetaTex.utx"), entries(new File(dest, "DM-Beta.zip")));
		options(false, true, false, false, false);
		check("DM-Alpha", true);
		run();
		click("progressButClose");
		assertEquals(ALPHA, entries(new File(dest, "DM-Alpha.zip")));
		// without subdirs the copies are moved up beside the archive
		assertTrue(files(dest).containsAll(ALPHA));
		assertFalse(new File(dest, "DM-Alpha").exists());
	}

	@Test
	public void savesTheArchiveLog() throws Exception {
		open("Zip");
		check("DM-Beta", true);
		run();
		// The button opens a file dialog, so press does not wait, and box answers it. boxText
		// gives "" for a file dialog.
		press("progressButSaveLog");
		// the file dialog opens in the destination with the name filled in
		box(OK, "");
		done();
		click("progressButClose");
		File saved = null;
		// Only the ArchiveLog_ prefix of the saved name is fixed, so the file is found by scanning
		// the destination. If none matched, read(null) would throw.
		for (File f : dest.listFiles()) if (f.getName().startsWith("ArchiveLog_")) saved = f;
		assertTrue(read(saved).contains("adding: Textures/BetaTex.utx"));
	}

	@Test
	public void quotedArchiverPathAndParenthesesInTheMapName() throws Exception {
		// FILES uses ids 0 to 10, so id(11) adds a new cache entry whose map name has parentheses,
		// which parseCall escapes with backslashes.
		write(new File(cache, "cache.ini"), read(new File(cache, "cache.ini")) + id(11) + "=DM-Paren(v2).ut2\n");
		write(new File(cache, id(11) + ".uxx"), content("DM-Paren(v2).ut2"));
		open("Quoted");
		check("DM-Paren(v2)", true);
		run();
		click("progressButClose");
		assertEquals(Arrays.asList("Maps/DM-Paren(v2).ut2"), entries(new File(dest, "DM-Paren(v2).zip")));
	}

	@Test
	public void singleFileArchiverRunsBesideEachCopiedFile() throws Exception {
		open("Gzip");
		check("DM-Beta", true);
		run();
		click("progressButClose");
		// gzip -k keeps each copy and writes its .gz beside it in the map folder, and no map
		// archive is made.
		assertEquals(Arrays.asList("DM-Beta/Maps/DM-Beta.ut2", "DM-Beta/Maps/DM-Beta.ut2.gz", "DM-Beta/Textures/BetaTex.utx",
			"DM-Beta/Textures/BetaTex.utx.gz"), files(dest));
		try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(new File(dest, "DM-Beta/Textures/BetaTex.utx.gz")))) {
			assertEquals(content("BetaTex.utx"), new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void modeOneWithArchivingLeftCheckedInstallsEveryFile() throws Exception {
		open("Gzip");
		// Install mode with archiving still checked must install plain files, leave no .gz in the
		// game folder and put nothing in the destination.
		mode(1);
		check("DM-Beta", true);
		run();
		assertTrue(text("progressLabMsg").contains("Finished."));
		click("progressButClose");
		assertEquals(content("DM-Beta.ut2"), read(new File(game, "Maps/DM-Beta.ut2")));
		assertEquals(content("BetaTex.utx"), read(new File(game, "Textures/BetaTex.utx")));
		assertFalse(new File(game, "Textures/BetaTex.utx.gz").exists());
		assertEquals(Collections.emptyList(), files(dest));
	}

	@Test
	public void modeThreeArchivesEachFileOnce() throws Exception {
		open("Gzip");
		mode(3);
		check("DM-Beta", true);
		run();
		String log = text("progressLabLog");
		// split with limit -1 keeps trailing empty parts, so the part count minus one is the
		// number of calls: one for each of DM-Beta's two files.
		assertEquals(log, 2, log.split("> gzip -k ", -1).length - 1);
		assertFalse(log, log.contains("already exists"));
		click("progressButClose");
		assertEquals(content("BetaTex.utx"), read(new File(game, "Textures/BetaTex.utx")));
		assertTrue(new File(dest, "DM-Beta/Textures/BetaTex.utx.gz").isFile());
	}
}
