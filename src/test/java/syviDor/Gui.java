package syviDor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.internal.C;
import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.GDK;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.junit.AfterClass;

/**
 * Test helper: runs the real SyviDor.main, drives its window as a user does (see shared
 * TESTING.md) and lays out a fake game install with its cache.
 */
public class Gui {
	/** The fake cache: Loose.utx lies before the first map, AlphaGone.utx is missing on disk. */
	static final String[] FILES = {"Loose.utx", "DM-Alpha.ut2", "AlphaTex.utx", "AlphaMesh.usx",
		"AlphaCode.u", "AlphaSnd.uax", "AlphaAnim.ukx", "AlphaSong.ogg", "AlphaGone.utx",
		"DM-Beta.ut2", "BetaTex.utx"};
	static final String ZOMBIE_NOTE = "Note: The file 'cache.ini' contains zombie entries";
	static final String BAD_FILES = "At least one file that seems to belong to a map";
	static final String YES = "Tab Return", OK = "Return", NO = "Return";
	static final File home = new File(System.getenv("HOME"));
	static File root, game, cache, dest;
	static Thread program;
	static final AtomicInteger pending = new AtomicInteger();
	static final AtomicReference<Throwable> failure = new AtomicReference<>();

	/** Starts the program, with the given lines as its config file (none: no config file). */
	static void start(String... config) throws Exception {
		// main resets only part of the program's state: a second run needs these too
		SyviDor.display = null;
		set("activeMode", 0);
		home.mkdirs();
		File cfg = new File(home, ".syvidor");
		cfg.delete();
		if (config.length > 0) Files.write(cfg.toPath(), Arrays.asList(config));
		program = new Thread(() -> SyviDor.main(new String[0]));
		program.start();
		waitFor(() -> SyviDor.display != null && get("shell") != null && ui(() -> ((Shell) w("shell")).isVisible()));
	}

	/** Leaves by the Exit button; main returns. */
	@AfterClass
	public static void stop() throws Exception {
		if (program == null || !program.isAlive()) return;
		click("mainButExit");
		program.join(20000);
		assertEquals(false, program.isAlive());
	}

	/** A new fake game folder with its cache and an empty destination. */
	static void fake() throws Exception {
		root = Files.createTempDirectory("syvidor").toFile();
		game = gameFolder(new File(root, "UT2004"));
		write(new File(game, "System/UT2004.ini"), "[Engine.Engine]\nRenderDevice=X\n[Core.System]\nPurgeCacheDays=30\nSavePath=../Save\n[Other]\nPurgeCacheDays=7\n");
		cache = new File(game, "Cache");
		cache.mkdir();
		dest = new File(root, "Dest");
		dest.mkdir();
		StringBuilder ini = new StringBuilder("[Cache]\n");
		for (int i = 0; i < FILES.length; i++) {
			ini.append(id(i)).append('=').append(FILES[i]).append('\n');
			if (!FILES[i].equals("AlphaGone.utx")) write(new File(cache, id(i) + ".uxx"), content(FILES[i]));
		}
		write(new File(cache, "cache.ini"), ini.toString());
	}

	/** A folder with the game's subfolders. */
	static File gameFolder(File dir) {
		for (String d : new String[] {"Maps", "Textures", "StaticMeshes", "System", "Animations", "Music", "Sounds", "Speech"})
			new File(dir, d).mkdirs();
		return dir;
	}

	static String id(int i) {
		return String.format("%034d", i);
	}

	static String content(String name) {
		return "bytes of " + name;
	}

	static void write(File f, String s) throws Exception {
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** Relative paths of all files below dir, sorted. */
	static List<String> files(File dir) {
		List<String> out = new ArrayList<>();
		collect(dir, "", out);
		out.sort(null);
		return out;
	}

	private static void collect(File dir, String prefix, List<String> out) {
		File[] list = dir.listFiles();
		if (list == null) return;
		for (File f : list) {
			if (f.isDirectory()) collect(f, prefix + f.getName() + "/", out);
			else out.add(prefix + f.getName());
		}
	}

	/** Presses Start, answers the expected boxes (keys, then text) in order, waits for the end. */
	static void run(String... answers) throws Exception {
		press("mainButStart");
		for (int i = 0; i < answers.length; i += 2) box(answers[i], answers[i + 1]);
		done();
	}

	/** Starts a run and aborts it at the first pause of the copy, inside its first file. */
	static void startAndAbort() throws Exception {
		press("mainButStart");
		press("progressButClose");
		box(YES, "Are you sure you want to abort?");
		done();
	}

	static String text(String label) throws Exception {
		return ui(() -> ((Label) w(label)).getText());
	}

	/** A button below the composite with the given text. */
	static Button button(Composite parent, String text) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Button && ((Button) c).getText().equals(text)) return (Button) c;
			Button inside = c instanceof Composite ? button((Composite) c, text) : null;
			if (inside != null) return inside;
		}
		return null;
	}

	/** The open dialog window of the main window with the given title. */
	static Shell dialog(String title) throws Exception {
		return ui(() -> {
			for (Shell s : ((Shell) w("shell")).getShells()) if (s.isVisible() && s.getText().equals(title)) return s;
			return null;
		});
	}

	/** Types the fake cache path with Enter and answers the zombie and missing file notes. */
	static void openCache() throws Exception {
		type("mainTxtSrc", cache.getPath());
		box(OK, ZOMBIE_NOTE);
		box(OK, BAD_FILES);
		done();
	}

	/** Sets the destination path as typed with Enter. */
	static void openDest() throws Exception {
		type("mainTxtDest", dest.getPath());
		done();
	}

	@SuppressWarnings("unchecked")
	static <T> T get(String name) throws Exception {
		Field f = SyviDor.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(null);
	}

	static void set(String name, Object value) throws Exception {
		Field f = SyviDor.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	static Widget w(String name) throws Exception {
		return get(name);
	}

	/** Runs c on the window's thread and returns its result. */
	static <T> T ui(Callable<T> c) throws Exception {
		AtomicReference<Object> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		CountDownLatch ran = new CountDownLatch(1);
		SyviDor.display.asyncExec(() -> {
			try {
				result.set(c.call());
			} catch (Exception e) {
				error.set(e);
			}
			ran.countDown();
		});
		// Inside a message box SWT runs posted code from an idle source that can miss a post
		// made while it ends: an empty post adds it again.
		while (!ran.await(100, TimeUnit.MILLISECONDS)) SyviDor.display.asyncExec(null);
		if (error.get() != null) throw error.get();
		@SuppressWarnings("unchecked") T t = (T) result.get();
		return t;
	}

	interface Action {
		void run() throws Exception;
	}

	/** Posts a user action; it may open message boxes, so it is not waited for (see done). */
	static void act(Action a) {
		pending.incrementAndGet();
		SyviDor.display.asyncExec(() -> {
			try {
				a.run();
			} catch (Throwable t) {
				failure.compareAndSet(null, t);
			} finally {
				pending.decrementAndGet();
			}
		});
	}

	/** Waits for the posted actions to end; a message box meanwhile is answered and fails. */
	static void done() throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (pending.get() > 0) {
			String text = ui(Gui::boxText);
			if (text != null) {
				answer(OK);
				fail("unexpected message box: " + text);
			}
			if (System.currentTimeMillis() > end) fail("the window did not answer");
			Thread.sleep(50);
		}
		Throwable t = failure.getAndSet(null);
		if (t != null) throw new AssertionError("the action threw", t);
	}

	/** Fires a button's or menu item's selection; press does not wait for the action. */
	static void press(String name) {
		act(() -> w(name).notifyListeners(SWT.Selection, new Event()));
	}

	/** Fires the selection of the button with this text in a dialog window. */
	static void press(Shell dialog, String text) {
		act(() -> button(dialog, text).notifyListeners(SWT.Selection, new Event()));
	}

	static void click(String name) throws Exception {
		press(name);
		done();
	}

	/** Sets a check box or check menu item as a click does, and fires its selection. */
	static void toggle(String name, boolean on) throws Exception {
		act(() -> {
			Widget w = w(name);
			if (w instanceof Button) ((Button) w).setSelection(on);
			else ((MenuItem) w).setSelection(on);
			w.notifyListeners(SWT.Selection, new Event());
		});
	}

	static void type(String name, String text) {
		act(() -> {
			Text t = (Text) w(name);
			t.setText(text);
			t.notifyListeners(SWT.DefaultSelection, new Event());
		});
	}

	static void mode(int n) throws Exception {
		toggle("modeBut" + n, true);
		done();
	}

	/** Sets the options without firing: subdirs, archives, delete source, remove archived, zombies. */
	static void options(boolean... on) throws Exception {
		String[] names = {"optButDir", "optButArch", "optButDelSrc", "optButNoFiles", "optButDelZombies"};
		ui(() -> {
			for (int i = 0; i < names.length; i++) ((Button) w(names[i])).setSelection(on[i]);
			return null;
		});
	}

	static TreeItem item(String path) throws Exception {
		return ui(() -> {
			TreeItem found = null;
			for (TreeItem map : ((Tree) w("mainTreFiles")).getItems()) {
				if (map.getText().equals(path)) found = map;
				for (TreeItem f : map.getItems()) if ((map.getText() + "/" + f.getText()).equals(path)) found = f;
			}
			return found;
		});
	}

	/** Checks or unchecks a tree item's box as a click on it does. */
	static void check(String path, boolean on) throws Exception {
		TreeItem item = item(path);
		act(() -> {
			item.setChecked(on);
			Event e = new Event();
			e.detail = SWT.CHECK;
			e.item = item;
			w("mainTreFiles").notifyListeners(SWT.Selection, e);
		});
		done();
	}

	/** The tree as text: maps and their files, '*' when checked, '~' when grey (missing). */
	static String tree() throws Exception {
		return ui(() -> {
			StringBuilder s = new StringBuilder();
			for (TreeItem map : ((Tree) w("mainTreFiles")).getItems()) {
				s.append(map.getText()).append(map.getChecked() ? "*" : "").append("(");
				for (TreeItem f : map.getItems())
					s.append(f.getText()).append(f.getChecked() ? "*" : "")
					 .append(f.getForeground().getRGB().equals(new RGB(176, 176, 176)) ? "~" : "").append(" ");
				s.append(") ");
			}
			return s.toString().replace(" )", ")").trim();
		});
	}

	/** The visible message box's title and text, "" for a file dialog, null for none. */
	static String boxText() {
		long dialog = nativeDialog();
		if (dialog == 0) return null;
		if (!Converter.cCharPtrToJavaString(OS.G_OBJECT_TYPE_NAME(dialog), false).equals("GtkMessageDialog")) return "";
		return property(dialog, "text") + ": " + property(dialog, "secondary-text");
	}

	private static String property(long object, String name) {
		long[] ptr = new long[1];
		OS.g_object_get(object, Converter.javaStringToCString(name), ptr, 0);
		byte[] b = new byte[C.strlen(ptr[0])];
		C.memmove(b, ptr[0], b.length);
		return new String(b, StandardCharsets.UTF_8);
	}

	/** The visible native dialog (message box or file dialog), or 0. */
	private static long nativeDialog() {
		long list = GTK.gtk_window_list_toplevels(), found = 0;
		for (long l = list; l != 0; l = OS.g_list_next(l)) {
			long win = OS.g_list_data(l);
			String type = Converter.cCharPtrToJavaString(OS.G_OBJECT_TYPE_NAME(win), false);
			if ((type.equals("GtkMessageDialog") || type.equals("GtkFileChooserDialog")) && GTK.gtk_widget_get_visible(win)) found = win;
		}
		OS.g_list_free(list);
		return found;
	}

	/** The X window of the visible native dialog, or 0. */
	private static long xid() {
		long dialog = nativeDialog();
		return dialog == 0 ? 0 : GDK.gdk_x11_window_get_xid(GTK3.gtk_widget_get_window(dialog));
	}

	/** Waits for a message box, checks that its text holds expected, answers it; returns its text. */
	static String box(String keys, String expected) throws Exception {
		waitFor(() -> ui(Gui::boxText) != null);
		String text = ui(Gui::boxText);
		answer(keys);
		if (expected != null && !text.contains(expected)) fail("message box: expected \"" + expected + "\" but was \"" + text + "\"");
		return text;
	}

	/** Gives the native dialog the focus and types the keys, then waits until it has gone. */
	static void answer(String keys) throws Exception {
		long xid = ui(Gui::xid);
		List<String> cmd = new ArrayList<>(Arrays.asList("xdotool", "windowfocus", "--sync", "" + xid, "key", "--delay", "200"));
		cmd.addAll(Arrays.asList(keys.split(" ")));
		new ProcessBuilder(cmd).inheritIO().start().waitFor();
		waitFor(() -> ui(Gui::xid) != xid);
	}

	static void waitFor(Callable<Boolean> c) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!c.call()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting");
			Thread.sleep(50);
		}
	}
}
