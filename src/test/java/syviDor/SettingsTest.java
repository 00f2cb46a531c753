/*
 * Tests the game folder, archiver and cache time dialogs, the rules each mode sets on the options,
 * and the messages for wrong input. The program starts once. Each test gets a fresh fake folder
 * and no config file, so config() shows only what that test saved. setText fills a field without
 * firing its check, while type also sends Enter. parseCall is called by reflection with static
 * fields set for it and restored after.
 */
package syviDor;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The settings menu (jobs 16 to 18), the mode rules and the mistakes the window reports. */
public class SettingsTest extends Gui {
	static final String TIME_TITLE = "Set the cache holding time for UT 2004";

	@BeforeClass
	public static void begin() throws Exception {
		start();
	}

	@Before
	public void fresh() throws Exception {
		fake();
		// The archiver test relies on this: a refused save must not create the file.
		new File(home, ".syvidor").delete();
	}

	static String config() throws Exception {
		return read(new File(home, ".syvidor"));
	}

	/**
	 * Without DefaultSelection the field's own check does not run, so the Save checks below can be
	 * reached.
	 */
	static void setText(String field, String text) throws Exception {
		ui(() -> {
			((Text) w(field)).setText(text);
			return null;
		});
	}

	@Test
	public void gameDirectoryIsTheCacheParentOrAPathOfItsOwn() throws Exception {
		openCache();
		File other = gameFolder(new File(root, "Other"));
		click("settingsMenuGameDir");
		Shell dialog = get("gameDirShell");
		// Unchecked, the typed path is used instead of the cache's parent.
		toggle("gameDirButParent", false);
		setText("gameDirTxtPath", new File(root, "nowhere").getPath());
		press(dialog, "&Save");
		box(OK, "The configured UT 2004 game directory does not exist.");
		done();
		// After the error the dialog stays open, and mode 1 stays disabled while the game folder
		// is invalid.
		assertEquals(false, ui(() -> dialog.isDisposed()));
		assertEquals(false, ui(() -> ((Button) w("modeBut1")).getEnabled()));
		setText("gameDirTxtPath", other.getPath());
		press(dialog, "&Save");
		done();
		assertEquals(true, ui(() -> dialog.isDisposed()));
		// Save writes the config at once, and it holds only GameDir because the file was absent.
		assertEquals("[SyviDor]\nGameDir=" + other + "\n", config());
		assertEquals(true, ui(() -> ((Button) w("modeBut1")).getEnabled()));
		// a folder picked by Select counts only when saved
		click("settingsMenuGameDir");
		setText("gameDirTxtPath", root.getPath());
		press((Shell) get("gameDirShell"), "S&elect");
		// alt+o closes the file dialog with a pick, and Cancel then drops it, so utDir is still
		// the other folder.
		box("alt+o", "");
		press((Shell) get("gameDirShell"), "&Cancel");
		done();
		assertEquals(other.getPath(), get("utDir"));
		click("settingsMenuGameDir");
		toggle("gameDirButParent", true);
		press((Shell) get("gameDirShell"), "&Save");
		done();
		// The parent choice is stored as "..", and utDir becomes the cache's parent, the game
		// folder.
		assertEquals("[SyviDor]\nGameDir=..\n", config());
		assertEquals(game.getPath(), get("utDir"));
	}

	static String row(int i) throws Exception {
		// Column 0 is the name and column 1 the call, joined by a tab.
		return ui(() -> ((Table) w("cfgTable")).getItem(i).getText(0) + "\t" + ((Table) w("cfgTable")).getItem(i).getText(1));
	}

	/** Adds a row by the Add button, then types name and call, each with Enter. */
	static void addArchiver(String name, String call) throws Exception {
		// click waits for the new row before its name and call are typed.
		click("cfgButAdd");
		type("cfgTxtNameEdit", name);
		type("cfgTxtCallEdit", call);
		done();
	}

	@Test
	public void archiversAreAddedEditedDeletedSavedOrCancelled() throws Exception {
		click("settingsMenuConfigArch");
		addArchiver("Zip", "zip -r %t *");
		addArchiver("Gzip", "gzip %f");
		addArchiver("Tar", "tar cf %t.tar *");
		// The table ends as Zip and Gzip, so Del removed the Tar row just added.
		click("cfgButDel");
		act(() -> {
			((Table) w("cfgTable")).select(1);
			// select fires no event, so Selection is sent to load row 1 into the edit fields.
			w("cfgTable").notifyListeners(SWT.Selection, new Event());
		});
		type("cfgTxtCallEdit", "gzip -k %f");
		done();
		assertEquals("Gzip\tgzip -k %f", row(1));
		click("cfgButSave");
		assertTrue(((Shell) get("cfgShell")).isDisposed());
		assertEquals("[SyviDor]\nArchivers=2\nArchiver=Zip\tzip -r %t *\nArchiver=Gzip\tgzip -k %f\n", config());
		// The internal ZIP comes first, then the saved archivers in table order.
		assertEquals(Arrays.asList("ZIP (internal)", "Zip", "Gzip"), Arrays.asList(ui(() -> ((Combo) w("optCmbPack")).getItems())));
		click("settingsMenuConfigArch");
		assertEquals("Zip\tzip -r %t *", row(0));
		act(() -> ((Table) w("cfgTable")).select(0));
		click("cfgButDel");
		click("cfgButCancel");
		// Cancel dropped the deletion: two archivers stay in memory and Zip stays in the config.
		assertEquals(2, ((String[][]) get("archivers")).length);
		assertTrue(config().contains("Archiver=Zip\t"));
		// Save on an empty table
		click("settingsMenuConfigArch");
		for (int i = 0; i < 2; i++) {
			// Row 0 each time, since the rows move up after a delete.
			act(() -> ((Table) w("cfgTable")).select(0));
			click("cfgButDel");
		}
		click("cfgButSave");
		// An emptied table leaves archivers null, and the combo holds only the internal ZIP.
		assertNull(get("archivers"));
		assertEquals(Arrays.asList("ZIP (internal)"), Arrays.asList(ui(() -> ((Combo) w("optCmbPack")).getItems())));
	}

	@Test
	public void archiverCallsAndNamesAreChecked() throws Exception {
		click("settingsMenuConfigArch");
		click("cfgButAdd");
		type("cfgTxtNameEdit", "Zip");
		// Each bad call is refused on Enter with its message, and the row's call stays empty.
		for (String[] c : new String[][] {{"", "The selected archiver call may not be left blank!"},
				{"\"/usr/bin/zip -r %t", "Closing quotation mark is missing"}, {"zip", "No parameters specified"},
				{"\"/usr/bin/zip\"", "No parameters specified"}}) {
			type("cfgTxtCallEdit", c[0]);
			box(OK, c[1]);
			done();
			assertEquals("Zip\t", row(0));
		}
		// A quoted program path followed by parameters is accepted.
		type("cfgTxtCallEdit", "\"/usr/bin/zip\" -r %t .");
		done();
		assertEquals("Zip\t\"/usr/bin/zip\" -r %t .", row(0));
		// Save writes the pending fields without their checks, then checks the whole table
		for (String[] c : new String[][] {{"", "zip -r %t *", "Archiver names may not be left blank"},
				{"ZIP (internal)", "zip -r %t *", "The name 'ZIP (internal)' is reserved"}, {"Zip2", "zip", "No parameters specified"}}) {
			setText("cfgTxtNameEdit", c[0]);
			setText("cfgTxtCallEdit", c[1]);
			// Save catches what setText let past: a blank name, the internal archiver's name, or a
			// call without parameters.
			press("cfgButSave");
			box(OK, c[2]);
			done();
		}
		setText("cfgTxtNameEdit", "Zip");
		setText("cfgTxtCallEdit", "zip -r %t *");
		// A second row with the same name makes Save refuse the whole table, so nothing is stored
		// and no config file appears.
		click("cfgButAdd");
		setText("cfgTxtNameEdit", "Zip");
		setText("cfgTxtCallEdit", "gzip %f");
		press("cfgButSave");
		box(OK, "Identical names are not allowed.");
		done();
		assertNull(get("archivers"));
		assertFalse(new File(home, ".syvidor").exists());
		click("cfgButCancel");
	}

	@Test
	public void parseCallReplacesVariablesAndFindsSingleFileMode() throws Exception {
		// parseCall takes the map name, the file and its game subfolder.
		Method parse = SyviDor.class.getDeclaredMethod("parseCall", String.class, String.class, String.class);
		parse.setAccessible(true);
		String destDir = get("destDir");
		set("destDir", "/out");
		set("useArchiver", 1);
		set("archivers", new String[][] {{"Arc", "\"/opt/my arc\" a %t -d %d -n %a -s %s %f %x 5%"}});
		// Traced: "s" marks a call with %f, and the quoted program stays one part. %t gives
		// /out/DM-X\(1\), %d gives /out, %a gives the map name, %s gives /out/DM-X\(1\)/Textures,
		// and %f gives the file with [ and ] escaped. %x and a lone % stay as they are.
		assertArrayEquals(new String[] {"s", "\"/opt/my arc\"", "a /out/DM-X\\(1\\) -d /out -n DM-X\\(1\\) -s /out/DM-X\\(1\\)/Textures a\\[b\\].utx %x 5%"},
			(String[]) parse.invoke(null, "DM-X(1)", "a[b].utx", "Textures"));
		set("archivers", new String[][] {{"Zip", "zip -r %t *"}});
		assertArrayEquals(new String[] {"m", "zip", "-r /out/DM-X *"}, (String[]) parse.invoke(null, "DM-X", "", ""));
		set("archivers", null);
		set("destDir", destDir);
	}

	static Shell openCacheTime() throws Exception {
		click("settingsMenuCacheTime");
		return dialog(TIME_TITLE);
	}

	static Text timeField(Shell dialog) throws Exception {
		return ui(() -> {
			// The holding time field is the first Text directly inside the dialog.
			for (Control c : dialog.getChildren()) if (c instanceof Text) return (Text) c;
			return null;
		});
	}

	@Test
	public void cacheHoldingTimeIsReadAndWrittenInCoreSystem() throws Exception {
		openCache();
		Shell dialog = openCacheTime();
		Text field = timeField(dialog);
		// Read from PurgeCacheDays under [Core.System], not the 7 under [Other].
		assertEquals("30", ui(() -> field.getText()));
		ui(() -> {
			field.setText("14");
			return null;
		});
		press(dialog, "&Save");
		done();
		assertTrue(ui(() -> dialog.isDisposed()));
		// Only that one value changes; the other sections and the line order stay.
		assertEquals("[Engine.Engine]\nRenderDevice=X\n[Core.System]\nPurgeCacheDays=14\nSavePath=../Save\n[Other]\nPurgeCacheDays=7\n",
			read(new File(game, "System/UT2004.ini")));
		assertEquals(Arrays.asList("UT2004.ini"), files(new File(game, "System")));
	}

	@Test
	public void cacheHoldingTimeInputAndIniErrors() throws Exception {
		openCache();
		Shell dialog = openCacheTime();
		Text field = timeField(dialog);
		// Each entry is refused on Enter: a blank, a leading zero and a decimal.
		for (String[] c : new String[][] {{"", "Please enter a number here."},
				{"014", "Please enter only digits without trailing zeros here."}, {"1.5", "Please enter only digits here."}}) {
			act(() -> {
				field.setText(c[0]);
				field.notifyListeners(SWT.DefaultSelection, new Event());
			});
			box(OK, c[1]);
			done();
		}
		act(() -> {
			field.setText("0");
			field.notifyListeners(SWT.DefaultSelection, new Event());
		});
		done();
		press(dialog, "&Cancel");
		done();
		// Cancel leaves the file at 30 despite the accepted 0.
		assertTrue(read(new File(game, "System/UT2004.ini")).contains("[Core.System]\nPurgeCacheDays=30\n"));
		// The two unreadable cases: the key is missing from [Core.System], or its value is not a
		// number.
		for (String ini : new String[] {"[Core.System]\nSavePath=../Save\n[Other]\nPurgeCacheDays=7\n", "[Core.System]\nPurgeCacheDays=never\n"}) {
			write(new File(game, "System/UT2004.ini"), ini);
			press("settingsMenuCacheTime");
			box(OK, "The current cache holding time setting could not be read from the file UT2004.ini!");
			done();
		}
		// an ini that can't be read while saving is kept, and no temporary file is left
		write(new File(game, "System/UT2004.ini"), "[Core.System]\nPurgeCacheDays=30\n");
		Shell again = openCacheTime();
		new File(game, "System/UT2004.ini").delete();
		// A directory in the file's place makes the save fail while writing.
		new File(game, "System/UT2004.ini").mkdir();
		press(again, "&Save");
		box(OK, "While writing the temporary 'UT2004.ini' file");
		done();
		assertTrue(new File(game, "System/UT2004.ini").isDirectory());
		// The directory stays, and no temporary file is left beside it.
		assertEquals(Arrays.asList("UT2004.ini"), Arrays.asList(new File(game, "System").list()));
		new File(game, "System/UT2004.ini").delete();
		press("settingsMenuCacheTime");
		box(OK, "UT2004.ini' doesn't exist or is a directory!");
		done();
		// With no file there, the menu reports it and opens no dialog.
		assertNull(dialog(TIME_TITLE));
	}

	/** Enabled states of: subdirs, archives, delete source, remove archived, zombies, archiver, destination. */
	static String enabled() throws Exception {
		return ui(() -> {
			String s = "";
			// One digit per control, in this order; "0010100" means only delete source and zombies
			// are enabled.
			for (String n : new String[] {"optButDir", "optButArch", "optButDelSrc", "optButNoFiles", "optButDelZombies", "optCmbPack", "mainTxtDest"})
				s += ((Control) w(n)).getEnabled() ? "1" : "0";
			return s;
		});
	}

	static boolean selected(String button) throws Exception {
		return ui(() -> ((Button) w(button)).getSelection());
	}

	@Test
	public void modesSetTheirOptions() throws Exception {
		openCache();
		mode(2);
		options(true, false, false, false, false);
		assertEquals("1111111", enabled());
		mode(1);
		assertEquals("0010100", enabled());
		mode(4);
		assertEquals("0010100", enabled());
		assertTrue(selected("optButDelSrc"));
		toggle("optButDelSrc", false);
		done();
		// Mode 4 keeps delete source checked, and unchecking it is undone.
		assertTrue(selected("optButDelSrc"));
		assertTrue(tree().startsWith("(files that don't belong to a map)"));
		mode(3);
		assertEquals("1111111", enabled());
		// Mode 3 unchecks it again, and the group of loose files is gone from the tree.
		assertFalse(selected("optButDelSrc"));
		assertTrue(tree().startsWith("DM-Alpha"));
		toggle("optButNoFiles", true);
		done();
		// Checking remove archived also checks archives, and unchecking archives then clears
		// remove archived.
		assertTrue(selected("optButArch"));
		toggle("optButArch", false);
		done();
		assertFalse(selected("optButNoFiles"));
		// a game folder without Speech can't be installed to: back to mode 2
		new File(game, "Speech").delete();
		// Reopening the cache rechecks the game folder, which now lacks Speech, and this gives a
		// third box.
		type("mainTxtSrc", cache.getPath());
		box(OK, ZOMBIE_NOTE);
		box(OK, BAD_FILES);
		box(OK, "The configured UT 2004 does not seem to corrent.");
		done();
		assertTrue(selected("modeBut2"));
		assertFalse(ui(() -> ((Button) w("modeBut1")).getEnabled() || ((Button) w("modeBut3")).getEnabled()));
	}

	@Test
	public void harmlessMistakesAreReported() throws Exception {
		type("mainTxtSrc", new File(root, "nowhere").getPath());
		box(OK, "Error: The selected cache directory doesn't exist.");
		done();
		assertEquals("", tree());
		press("fileMenuStart");
		box(OK, "Please specify the UT 2004 Cache directory!");
		done();
		press("settingsMenuCacheTime");
		box(OK, "Information: This function can only be used after the UT 2004 Cache directory has been selected.");
		done();
		type("mainTxtSrc", game.getPath());
		box(OK, "The selected cache directory contains no file called 'cache.ini'.");
		done();
		openCache();
		openDest();
		press("mainButStart");
		box(OK, "No files selected!");
		done();
		assertNull(get("progressShell"));
		// Start with nothing checked opens no progress window and copies nothing.
		assertEquals(0, dest.list().length);
	}
}
