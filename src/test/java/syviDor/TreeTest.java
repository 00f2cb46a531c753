/*
 * Drives the tree of maps and files built from the fake cache: listing and refresh, destination
 * checks, check marks and expansion. tree() writes each map as its name followed by its files in
 * parentheses, with * after a checked entry and ~ after AlphaGone.utx. fake runs before every
 * test, while the program starts once for the class.
 */
package syviDor;

import static org.junit.Assert.*;

import java.io.File;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The cache and destination folders, marking files and expanding the tree (jobs 2 to 5). */
public class TreeTest extends Gui {
	static final String ALPHA = "DM-Alpha(DM-Alpha.ut2 AlphaTex.utx AlphaMesh.usx AlphaCode.u AlphaSnd.uax AlphaAnim.ukx AlphaSong.ogg AlphaGone.utx~)";

	@BeforeClass
	public static void begin() throws Exception {
		start();
	}

	@Before
	public void fresh() throws Exception {
		fake();
	}

	@Test
	public void cacheDirectoryListsMapsAndFilesAndRefreshes() throws Exception {
		openCache();
		assertEquals(ALPHA + " DM-Beta(DM-Beta.ut2 BetaTex.utx)", tree());
		assertEquals(Boolean.TRUE, ui(() -> ((Button) w("mainButStart")).getEnabled()));
		// Appending an id line to cache.ini and writing the matching .uxx file adds a third map,
		// which appears after the refresh.
		write(new File(cache, "cache.ini"), read(new File(cache, "cache.ini")) + id(11) + "=DM-Gamma.ut2\n");
		write(new File(cache, id(11) + ".uxx"), content("DM-Gamma.ut2"));
		click("fileMenuRefresh");
		assertEquals(ALPHA + " DM-Beta(DM-Beta.ut2 BetaTex.utx) DM-Gamma(DM-Gamma.ut2)", tree());
	}

	@Test
	public void destinationMustExistAndBeWritable() throws Exception {
		type("mainTxtDest", new File(root, "nowhere").getPath());
		box(OK, "Error: The selected destination directory doesn't exist.");
		done();
		assertEquals(true, get("destDirInvalid"));
		// /proc exists but cannot be written, so it raises the second error rather than the first.
		type("mainTxtDest", "/proc");
		box(OK, "Writing to selected destination directory is not possible!");
		done();
		assertEquals(true, get("destDirInvalid"));
		openDest();
		assertEquals(false, get("destDirInvalid"));
		assertEquals(0, dest.list().length);
	}

	@Test
	public void mapAndFileChecksFollowEachOther() throws Exception {
		openCache();
		check("DM-Alpha", true);
		assertEquals("DM-Alpha*(DM-Alpha.ut2* AlphaTex.utx* AlphaMesh.usx* AlphaCode.u* AlphaSnd.uax* AlphaAnim.ukx* AlphaSong.ogg* AlphaGone.utx~)", tree().substring(0, tree().indexOf(" DM-Beta")));
		// Checking the ~ file leaves it unmarked.
		check("DM-Alpha/AlphaGone.utx", true);
		assertFalse(tree().contains("AlphaGone.utx*"));
		// With six of seven files cleared the map stays checked; it clears once AlphaSong.ogg, the
		// last checked file, is cleared too.
		for (String f : new String[] {"DM-Alpha.ut2", "AlphaTex.utx", "AlphaMesh.usx", "AlphaCode.u", "AlphaSnd.uax", "AlphaAnim.ukx"})
			check("DM-Alpha/" + f, false);
		assertTrue(tree().startsWith("DM-Alpha*("));
		check("DM-Alpha/AlphaSong.ogg", false);
		assertTrue(tree().startsWith("DM-Alpha("));
		check("DM-Beta/BetaTex.utx", true);
		assertTrue(tree().endsWith("DM-Beta*(DM-Beta.ut2 BetaTex.utx*)"));
		// Toggle flips each file: all of Alpha becomes checked, DM-Beta.ut2 gains the mark and
		// BetaTex.utx loses it, and DM-Beta stays checked.
		click("mainButSelectToggle");
		assertEquals("DM-Alpha*(DM-Alpha.ut2* AlphaTex.utx* AlphaMesh.usx* AlphaCode.u* AlphaSnd.uax* AlphaAnim.ukx* AlphaSong.ogg* AlphaGone.utx~) DM-Beta*(DM-Beta.ut2* BetaTex.utx)", tree());
		click("editMenuSelectNone");
		assertFalse(tree().contains("*"));
		click("mainButSelectAll");
		// Eleven marks: DM-Alpha and its seven unmarked-by-~ files, plus DM-Beta and its two.
		assertEquals(11, tree().split("\\*", -1).length - 1);
		click("mainButSelectNone");
		click("editMenuToggleSelection");
		click("editMenuSelectAll");
		// Toggling after Select None already checks everything, so Select All from there must
		// still give eleven.
		assertEquals(11, tree().split("\\*", -1).length - 1);
	}

	/**
	 * One character per top-level map in tree order, + when expanded and - when collapsed.
	 */
	static String expanded() throws Exception {
		return ui(() -> {
			String s = "";
			for (TreeItem map : ((Tree) w("mainTreFiles")).getItems()) s += map.getExpanded() ? "+" : "-";
			return s;
		});
	}

	@Test
	public void expandCollapseAndToggleExpansion() throws Exception {
		openCache();
		// a map with a missing file opens by itself
		assertEquals("+-", expanded());
		click("editMenuToggleExpansion");
		// Toggle flips each map on its own rather than setting all alike.
		assertEquals("-+", expanded());
		click("editMenuExpandAll");
		assertEquals("++", expanded());
		click("editMenuCollapseAll");
		assertEquals("--", expanded());
	}
}
