/*
 * Checks that leaving by button, menu item or window close writes the settings to .syvidor in the
 * home folder. It also checks that unchecking Save on exit writes the file at once and then keeps
 * it unchanged. Each test starts the program itself, and again() restarts on the saved lines, so a
 * mode change must survive the round trip.
 */
package syviDor;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/** Exit saves the settings, unless "Save settings on exit" is unchecked (jobs 19 and 21). */
public class ExitTest extends Gui {
	static List<String> config() throws Exception {
		return Arrays.asList(read(new File(home, ".syvidor")).split("\n"));
	}

	/** Starts again on the saved settings, sets the mode, leaves by the given action. */
	static void again(int mode, Action leave) throws Exception {
		start(config().toArray(new String[0]));
		// The saved CacheDir reopens the fake cache, so its two notes appear again.
		box(OK, ZOMBIE_NOTE);
		box(OK, BAD_FILES);
		mode(mode);
		act(leave);
		program.join(20000);
		assertFalse(program.isAlive());
	}

	@Test
	public void exitByButtonMenuOrWindowSavesTheSettings() throws Exception {
		fake();
		start();
		openCache();
		openDest();
		mode(3);
		stop();
		List<String> lines = config();
		// GameDir=.. stands for the cache's parent folder.
		assertEquals(Arrays.asList("[SyviDor]", "Version=1.0 beta", "CacheDir=" + cache, "GameDir=..", "DestinationDir=" + dest,
			"Mode=3", "CreateSubdirs=true", "CreateArchives=false", "DeleteSourceFiles=false", "RemoveArchivedFiles=false",
			"DeleteZombieEntries=false", "SelectedArchiver=ZIP (internal)"), lines.subList(0, 12));
		// Window position and size depend on the desktop, so only their keys are checked.
		assertTrue(lines.get(12).startsWith("WindowPosition=") && lines.get(13).startsWith("WindowSize="));
		assertEquals("SaveOnExit=true", lines.get(14));
		again(1, () -> w("fileMenuExit").notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event()));
		assertTrue(config().contains("Mode=1"));
		again(4, () -> ((Shell) w("shell")).close());
		assertTrue(config().contains("Mode=4"));
	}

	@Test
	public void uncheckingSaveOnExitWritesItAtOnceAndExitSavesNothing() throws Exception {
		fake();
		start("[SyviDor]", "CacheDir=" + cache, "Mode=2", "SaveOnExit=true", "Archivers=1", "Archiver=Zip\tzip -r %t *");
		box(OK, ZOMBIE_NOTE);
		box(OK, BAD_FILES);
		toggle("settingsMenuConfigSave", false);
		done();
		// The file keeps the given lines with only SaveOnExit changed, and no Version line is
		// added.
		List<String> expected = Arrays.asList("[SyviDor]", "CacheDir=" + cache, "Mode=2", "SaveOnExit=false", "Archivers=1", "Archiver=Zip\tzip -r %t *");
		assertEquals(expected, config());
		mode(3);
		stop();
		assertEquals(expected, config());
	}
}
