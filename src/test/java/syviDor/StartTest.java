/*
 * Checks that starting with a full settings file puts those settings into the widgets and window,
 * and that the help menu centres the window and shows the About dialog. begin runs once for the
 * class, so both tests share one window, and the help test may move it.
 */
package syviDor;

import static org.junit.Assert.*;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.Test;

/** Start with saved settings, and the help menu (jobs 1 and 20). */
public class StartTest extends Gui {
	@BeforeClass
	public static void begin() throws Exception {
		fake();
		start("[SyviDor]", "Version=1.0 beta", "CacheDir=" + cache, "GameDir=..", "DestinationDir=" + dest, "Mode=3",
			"CreateSubdirs=false", "CreateArchives=true", "DeleteSourceFiles=false", "RemoveArchivedFiles=true",
			"DeleteZombieEntries=true", "SelectedArchiver=Zip", "WindowPosition=30,40", "WindowSize=900*1000",
			"SaveOnExit=true", "Archivers=1", "Archiver=Zip\tzip -r %t *");
		// Startup is expected to raise these two message boxes, each answered with OK.
		box(OK, ZOMBIE_NOTE);
		box(OK, BAD_FILES);
	}

	@Test
	public void startRestoresTheSavedSettingsAndLoadsTheIcon() throws Exception {
		assertEquals(cache.getPath(), ui(() -> ((Text) w("mainTxtSrc")).getText()));
		assertEquals(dest.getPath(), ui(() -> ((Text) w("mainTxtDest")).getText()));
		assertEquals(false, get("destDirInvalid"));
		assertTrue(tree().startsWith("DM-Alpha("));
		String states = "";
		for (String b : new String[] {"modeBut1", "modeBut2", "modeBut3", "modeBut4", "optButDir", "optButArch", "optButDelSrc", "optButNoFiles", "optButDelZombies"})
			states += ui(() -> ((Button) w(b)).getSelection()) ? "1" : "0";
		// In button order, Mode=3 marks only the third mode button, then CreateSubdirs,
		// CreateArchives, DeleteSourceFiles, RemoveArchivedFiles and DeleteZombieEntries give 0,
		// 1, 0, 1, 1.
		assertEquals("001001011", states);
		assertEquals("Zip", ui(() -> ((Combo) w("optCmbPack")).getText()));
		assertEquals(1, (int) get("useArchiver"));
		// the help test may have moved the window since
		assertEquals(new Point(30, 40), get("windowPos"));
		assertEquals(new Point(900, 1000), ui(() -> ((Shell) w("shell")).getSize()));
		assertNotNull(ui(() -> ((Shell) w("shell")).getImage()));
	}

	@Test
	public void helpCentersTheWindowAndShowsAbout() throws Exception {
		// Moving to the origin first means the shell really has to move for the centring check
		// below to pass.
		ui(() -> {
			((Shell) w("shell")).setLocation(0, 0);
			return null;
		});
		click("helpMenuCenter");
		assertEquals(ui(() -> SyviDor.centerShell(((Shell) w("shell")).getBounds())), ui(() -> ((Shell) w("shell")).getLocation()));
		assertNotEquals(new Point(0, 0), ui(() -> ((Shell) w("shell")).getLocation()));
		click("helpMenuAbout");
		Shell about = dialog("About SyviDor V1.0 beta");
		// The About text is read from the shell's second child, cast to a label.
		String text = ui(() -> ((Label) about.getChildren()[1]).getText());
		assertTrue(text, text.startsWith("Program version:\t1.0 beta\n") && text.contains("SWT version:"));
		press(about, "&OK");
		done();
		assertTrue(ui(() -> about.isDisposed()));
	}
}
