package syviDor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * This tool allows copying and archiving of maps from the UT 2004 Cache.
 */
public class SyviDor {

	public final static String appName = "UT2004CacheExtractor";
	public final static String version = "1.0 beta";

	/**
	 * Separates archiver name and call on Archiver lines of the config.
	 */
	private static final char tab = '\t';
	private static final String winCfgPath = "APPDATA";
	private static final String winCfgName = "SyviDor.ini";
	private static final String xCfgPath = "HOME";
	private static final String xCfgName = ".syvidor";
 
	private static final String cfgVersion = "Version=";
	private static final String cfgSource = "CacheDir=";
	private static final String cfgGame = "GameDir=";
	private static final String cfgDest = "DestinationDir=";
	private static final String cfgMode = "Mode=";
	private static final String cfgDirs = "CreateSubdirs=";
	private static final String cfgArchives = "CreateArchives=";
	private static final String cfgNoFiles = "RemoveArchivedFiles=";
	private static final String cfgMove = "DeleteSourceFiles=";
	private static final String cfgZombies = "DeleteZombieEntries=";
	private static final String cfgSelectedArchiver = "SelectedArchiver=";
	private static final String cfgWindowPos = "WindowPosition=";
	private static final String cfgWindowSize = "WindowSize=";
	private static final String cfgWindowMax = "WindowMaximized=";
	private static final String cfgSave = "SaveOnExit=";
	
	private static final String cfgArchivers = "Archivers=";
	private static final String cfgArchiver = "Archiver=";
	
	private static final String intZipName = "ZIP (internal)";
	private static final String noMapEntry = "(files that don't belong to a map)";
	private static final String errorNote = "\n\n"+"This message should never appear. Please report this error to the author!";
	/**
	 * Indices into optButEnabledStates, in the order setupOptions uses them. The first five also
	 * index optButSelectionStates.
	 */
	private static final int subDirs = 0;
	private static final int archives = 1;
	private static final int delSource = 2;
	private static final int delArchived = 3;
	private static final int delZombies = 4;
	private static final int archiver = 5;
	private static final int destination = 6;
	
	/**
	 * 512,000 bytes, used both as the copy buffer and as the progress unit.
	 */
	private static final int copyBuffer = 500 * 1024;
	
	// File separator
	public static String pSep = File.separator;
	
	// New line separator
	public static String nl = System.getProperty("line.separator");
	
	// Directories
	private static String cfgPath;
	private static String cfgName;
	private static String sourceDir;
	private static String destDir;
	private static String utDir;
	/**
	 * Each of these holds the cache directory a warning was last shown for. A warning repeats only
	 * for a different directory, and choosing a new cache directory resets them.
	 */
	private static String zombieWarnDir;
	private static String badFilesWarnDir;
	private static String noMapsWarnDir;
	private static String ciROWarnDir;
	private static String utDirROWarnDir;
	
	// Shells, etc.
	public static Display display;
	private static Rectangle dispBounds;
	private static Shell shell;
	private static Shell cfgShell;
	private static Shell progressShell;
	private static Shell aboutShell;
	private static Shell gameDirShell;
	
	// Main window controls
	private static Group mainGrpMode;
	private static Group mainGrpOptions;
	private static Button mainButSelectSrc;
	private static Button mainButSelectDest;
	private static Button mainButStart;
	private static Button mainButExit;
	private static Button mainButSelectAll;
	private static Button mainButSelectNone;
	private static Button mainButSelectToggle;
	private static Button mainButReselect;
	private static Label mainLabSrc;
	private static Label mainLabFiles;
	private static Label mainLabDest;
	private static Text mainTxtSrc;
	private static Text mainTxtDest;
	private static Tree mainTreFiles;
	
	// Mode selection controls
	private static Button modeBut1;
	private static Button modeBut2;
	private static Button modeBut3;
	private static Button modeBut4;

	// Options controls
	private static Button optButArch;
	private static Button optButDir;
	private static Button optButDelSrc;
	private static Button optButDelZombies;
	private static Button optButNoFiles;
	private static Label optLabPack;
	private static Combo optCmbPack;
	
	// Game Dir configuration controls
	private static Button gameDirButSelect;
	private static Button gameDirButParent;
	private static Text gameDirTxtPath;

	// Main window menu controls
	private static Menu mainMenu;
	private static Menu fileMenu;
	private static Menu editMenu;
	private static Menu settingsMenu;
	private static Menu helpMenu;
	private static MenuItem menuFile;
	private static MenuItem fileMenuSelectSrc;
	private static MenuItem fileMenuSelectDest;
	private static MenuItem fileMenuStart;
	private static MenuItem fileMenuRefresh;
	private static MenuItem fileMenuExit;
	private static MenuItem menuEdit;
	private static MenuItem editMenuExpandAll;
	private static MenuItem editMenuCollapseAll;
	private static MenuItem editMenuToggleExpansion;
	private static MenuItem editMenuSelectAll;
	private static MenuItem editMenuSelectNone;
	private static MenuItem editMenuToggleSelection;
	private static MenuItem editMenuReselect;
	private static MenuItem menuSettings;
	private static MenuItem settingsMenuGameDir;
	private static MenuItem settingsMenuConfigArch;
	private static MenuItem settingsMenuCacheTime;
	private static MenuItem settingsMenuConfigSave;
	private static MenuItem menuHelp;
	private static MenuItem helpMenuAbout;
	private static MenuItem helpMenuCenter;
	
	// Archiver configuration controls
	private static Label cfgLabArchs;
	private static Label cfgLabText;
 	private static Table cfgTable;
	private static TableColumn cfgTableColName;
	private static TableColumn cfgTableColCall;
	private static Text cfgTxtNameEdit;
	private static Text cfgTxtCallEdit;
	private static Button cfgButAdd;
	private static Button cfgButDel;
	private static Button cfgButSave;
	private static Button cfgButCancel;
	private static Group cfgGroup;
	
	// Progress dialog controls
	private static Label progressLabMsg;
	private static Label progressLabLogHead;
	public static Label progressLabLog;
	private static Button progressButClose;
	private static Button progressButSaveLog;
	public static ProgressBar progressBar;
	private static ScrolledComposite progressSCLog;

	// Other Files
	private static File srcFile;
	private static File cacheFile;
	private static File destFile;

	// State variables
	private static boolean srcDirInvalid;
	private static boolean destDirInvalid;
	private static boolean utDirInvalid;
	private static boolean parentOfCache;
	public static boolean aborted;
	private static boolean cacheIniWritingDisabled;
	private static boolean cfgResized;
	private static boolean windowMax;
	private static boolean noMapFiles;
	
	// Cache file
	private static String[][] cache;
	
	// Archivers
	private static String[][] archivers;
	
	// Last processed files tree items (for reselect function)
	private static String[] oldTreFiles;
	
	// Colors
	private static Color red;
	private static Color white;
	private static Color grey;
	
	// Window position, size and icon
	private static Point windowPos;
	private static Point windowSize;
	private static Point shellSize;
	private static Image symbol;
	
	// Variables
	private static int txtAdditionalWidth;
	/**
	 * 1 install, 2 copy to destination, 3 both, 4 clear from cache.
	 */
	private static int activeMode;
	/**
	 * 0 internal ZIP, i+1 archivers[i], -1 none selected.
	 */
	private static int useArchiver;
	private static int oldTopIndex;
	
	/**
	 * Stores the current state of the optBut buttons to restore them when
	 * user changes mode
	 */
	private static boolean[] optButEnabledStates = {true, true, true, true, true, true, true};
	private static boolean[] optButSelectionStates = {true, false, false, false, false};

	/**
	 * Copies a file while updating the progress bar. The user may abort
	 * the operation, in which case an incomplete target file is deleted.
	 * 
	 * @param sourceFile  The file to be copied
	 * @param targetFile  The destination file or directory
	 */
	private static void copyFile(File sourceFile, File targetFile) throws IOException {
		if (!sourceFile.exists()) {
			throw new IOException("The file to be copied does not exist!");
		}
		if (sourceFile.isDirectory()) {
			throw new IOException("Sourcefile is a directory!");
		}
		if (targetFile.exists()) {
			if (targetFile.isFile()) {
				if (!targetFile.canWrite()) {
					throw new IOException("Destination file exists and is writeprotected!");
				}
			} else {
				// Target is a directory - copy into it with the same name
				String fileName = sourceFile.getName();
				// A directory target receives the file under its own name. Copying Foo.utx into a
				// directory "out" writes out/Foo.utx.
				targetFile = new File(targetFile.getAbsolutePath()+File.separator+fileName);
				if (targetFile.exists() && !targetFile.canWrite()) {
					throw new IOException("A writeprotected file with the same name exists already in the destination directory!");
				}
			}
		}
		byte[] buffer = new byte[copyBuffer];
		int bytes = 0;
		// The streams are closed at the end of this block, also when reading or writing fails.
		try (InputStream in = new FileInputStream(sourceFile);
		     OutputStream out = new FileOutputStream(targetFile)) {
			long written = 0;
			// The loop ends at end of file, where read returns -1, or once aborted is set and
			// confirmed.
			while ((bytes = in.read(buffer)) > 0 && !aborted) {
				out.write(buffer, 0, bytes);
				written += bytes;
				// Progress is counted in blocks of copyBuffer bytes (500 * 1024 = 512,000), the same
				// unit callers pass to setProgress as the bar maximum. A 1,200,000-byte file gets a
				// maximum of 2 and reports 1, 2 and 2 after its three reads. Events are dispatched
				// after every block, and this is the only place where the Abort button can set aborted
				// during a copy.
				updateProgress(written/copyBuffer);
				// Keep the GUI responsive
				while (display.readAndDispatch()) {
					try {Thread.sleep(20);} catch (InterruptedException e) {}
				}
				// If the user answers no, confirmAbort clears aborted and copying resumes with the
				// next block.
				if (aborted) aborted = confirmAbort();
			}
			// A last read shorter than a full buffer, including the -1 at end of file, counts as a
			// finished copy, so the bar is filled.
			if (!aborted || bytes < copyBuffer) updateProgress(progressBar.getMaximum());
		}
		// Under abort, the target is deleted only when the last read filled the whole buffer. A
		// shorter last read was treated as complete above.
		if (aborted && bytes == copyBuffer) targetFile.delete();
	}

	/**
	 * Creates the main window menu
	 */
	private static void createMainControls() {
		// Set up the main window
		GridLayout mainGrid = new GridLayout(4, true);
		shell.setLayout(mainGrid);
		// The close event is vetoed and leave() disposes the shell itself, so settings are saved
		// first.
		shell.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event e) {
				shellClosed(e);	
			}
		});
    
		// Source dir selection row
		mainLabSrc = new Label(shell, SWT.NONE);
		mainLabSrc.setText("UT 2004 Cache directory:");
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1);
		mainLabSrc.setLayoutData(gd);
		mainButSelectSrc = new Button(shell, SWT.PUSH);
		mainButSelectSrc.setText("Sele&ct");
		mainButSelectSrc.setToolTipText("Select your UT 2004 Cache directory.");
		gd = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		mainButSelectSrc.setLayoutData(gd);
		mainButSelectSrc.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				butSelectSrc();
			}
		});
		mainTxtSrc = new Text(shell, SWT.BORDER);
		mainTxtSrc.setToolTipText("Type the path to your UT 2004 Cache directory here "+
			"or use the 'Select' button.\nNote: If you type it manually, you MUST press Enter"+
			" when done or your input will not be used.");
		gd = new GridData(SWT.FILL, SWT.TOP, true, false, 4, 1);
		mainTxtSrc.setLayoutData(gd);
		// A typed path takes effect only on Enter (DefaultSelection), not on every keystroke.
		mainTxtSrc.addListener(SWT.DefaultSelection, new Listener() {
			public void handleEvent(Event e) {
				txtSrc();
			}
		});
    
		// Destination dir selection row
		mainLabDest = new Label(shell, SWT.NONE);
		mainLabDest.setText("Destination directory:");
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1);
		mainLabDest.setLayoutData(gd);
		mainButSelectDest = new Button(shell, SWT.PUSH);
		mainButSelectDest.setText("Selec&t");
		mainButSelectDest.setToolTipText("Select the destination directory for file copying "+
			"and archive creation.");
		gd = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		mainButSelectDest.setLayoutData(gd);
		mainButSelectDest.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				butSelectDest();
			}
		});
		mainTxtDest = new Text(shell, SWT.BORDER);
		mainTxtDest.setToolTipText("Type the destination path for file copying "+
			"and archive creation here or use the 'Select' button.\nNote: If you type it "+
			"manually, you MUST press Enter when done or your input will not be used.");
		gd = new GridData(SWT.FILL, SWT.TOP, true, false, 4, 1);
		mainTxtDest.setLayoutData(gd);
		mainTxtDest.addListener(SWT.DefaultSelection, new Listener() {
			public void handleEvent(Event e) {
				txtDest();
			}
		});
    
		// Cached files extraction row
		mainLabFiles = new Label(shell, SWT.NONE);
		mainLabFiles.setText("Mar&k the files to be processed:");
		gd = new GridData(SWT.LEFT, SWT.TOP, false, false, 4, 1);
		gd.verticalIndent = 5;
		mainLabFiles.setLayoutData(gd);
		mainTreFiles = new Tree(shell, SWT.BORDER | SWT.CHECK);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1);
		// The tree starts about seven rows high.
		gd.heightHint = mainTreFiles.getItemHeight()*7;
		mainTreFiles.setLayoutData(gd);
		mainTreFiles.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				treeSelect(e);
			}
		});
		// All four selection buttons share the width of the "Select none" label plus 14 pixels of
		// padding.
		int butWidth = getTextWidth("Select none") + 14;
		mainButSelectAll = new Button(shell, SWT.PUSH);
		mainButSelectAll.setText("Select &all");
		mainButSelectAll.setToolTipText("Select all files.");
		gd = new GridData(SWT.CENTER, SWT.TOP, false, false);
		gd.widthHint = butWidth;
		mainButSelectAll.setLayoutData(gd);
		mainButSelectAll.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				butSelectAll();
			}
		});
		mainButSelectNone = new Button(shell, SWT.PUSH);
		mainButSelectNone.setText("Select &none");
		mainButSelectNone.setToolTipText("Select no files.");
		gd = new GridData(SWT.CENTER, SWT.TOP, false, false);
		gd.widthHint = butWidth;
		mainButSelectNone.setLayoutData(gd);
		mainButSelectNone.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				butSelectNone();
			}
		});
		mainButSelectToggle = new Button(shell, SWT.PUSH);
		mainButSelectToggle.setText("T&oggle");
		mainButSelectToggle.setToolTipText("Invert the current file selection.");
		gd = new GridData(SWT.CENTER, SWT.TOP, false, false);
		gd.widthHint = butWidth;
		mainButSelectToggle.setLayoutData(gd);
		mainButSelectToggle.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				butToggle();
			}
		});
		mainButReselect = new Button(shell, SWT.PUSH);
		mainButReselect.setText("&Reselect");
		mainButReselect.setToolTipText("Reselect the files that were selected before starting "+
			"the last operation.");
		// Reselect stays disabled until a run has stored a selection; sourceDirUpdate enables it
		// afterwards.
		mainButReselect.setEnabled(false);
		gd = new GridData(SWT.CENTER, SWT.TOP, false, false);
		gd.widthHint = butWidth;
		mainButReselect.setLayoutData(gd);
		mainButReselect.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				butReselect();
			}
		});
     
		// Mode selection row
		mainGrpMode = new Group(shell, SWT.NONE);
		mainGrpMode.setText("Select mode of operation");
		gd = new GridData(SWT.FILL, SWT.TOP, true, false, 4, 1);
		mainGrpMode.setLayoutData(gd);
		RowLayout modeRow = new RowLayout(SWT.VERTICAL);
		mainGrpMode.setLayout(modeRow);
		modeBut1 = new Button(mainGrpMode, SWT.RADIO);
		modeBut1.setText("Copy selected files to &game directory");
		modeBut1.setToolTipText("This will copy the selected files directly to your UT 2004 "+
			"game directory for local playing.");
		modeBut1.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				selectMode(1);
			}
		});
		modeBut2 = new Button(mainGrpMode, SWT.RADIO);
		modeBut2.setText("Copy selected files to &destination directory");
		modeBut2.setToolTipText("This will copy the selected files to the destination directory "+
			"selected above (and create archives, if you select the appropriate option).");
		modeBut2.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				selectMode(2);
			}
		});
		modeBut3 = new Button(mainGrpMode, SWT.RADIO);
		modeBut3.setText("Cop&y selected files to game directory and destination directory");
		modeBut3.setToolTipText("This will copy the selected files to the destination "+
			"directory selected above and install them to\nyour UT 2004 game directory as well "+
			"(and create archives, if you select the appropriate option).");
		modeBut3.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				selectMode(3);
			}
		});
		modeBut4 = new Button(mainGrpMode, SWT.RADIO);
		modeBut4.setText("C&lear selected files from cache without copying");
		modeBut4.setToolTipText("This will delete the selected files from your UT 2004 Cache "+
   		"directory and remove any references to them in the cache.ini file.");
		modeBut4.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				selectMode(4);
			}
		});

		// Configuration options row
		mainGrpOptions = new Group(shell, SWT.NONE);
		mainGrpOptions.setText("Options");
		gd = new GridData(SWT.FILL, SWT.TOP, true, false, 4, 1);
		mainGrpOptions.setLayoutData(gd);
		GridLayout optGrid = new GridLayout(2, true);
		optGrid.horizontalSpacing = 18;
		mainGrpOptions.setLayout(optGrid);
		optButDir = new Button(mainGrpOptions, SWT.CHECK);
		optButDir.setText("Create appropriate su&bdirs");
		optButDir.setToolTipText("This will create subdirectories for all files to be copied, "+
   		"associated with their type (e.g. 'Textures' for texture files, etc.).\nThis affects "+
   		"files in the destination directory, as well as files in archives.\nAfterwards, you "+
   		"can install the map manually by simply copying the files or extracting the archives "+
   		"to the UT 2004 main directory.");
		optButDir.setSelection(true);
		gd = new GridData(SWT.LEFT, SWT.TOP, true, false);
		optButDir.setLayoutData(gd);
		optButArch = new Button(mainGrpOptions, SWT.CHECK);
		optButArch.setText("Create archi&ves");
		optButArch.setToolTipText("Select this option if you want an archive for each single map "+
			"to be created that will contain all files belonging to this map, ready for easy "+
			"distribution.");
		gd = new GridData(SWT.LEFT, SWT.TOP, true, false);
		optButArch.setLayoutData(gd);
		optButArch.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				optArch();
			}
		});
		optButDelSrc = new Button(mainGrpOptions, SWT.CHECK);
		optButDelSrc.setText("Delete so&urce files");
		optButDelSrc.setToolTipText("If this option is checked, the files copied from the UT 2004 "+
			"Cache directory will be deleted after copying and their references in the "+
			"cache.ini will be removed.");
		gd = new GridData(SWT.LEFT, SWT.TOP, true, false);
		optButDelSrc.setLayoutData(gd);
		optButDelSrc.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				optDelSrc();
			}
		});
		optButNoFiles = new Button(mainGrpOptions, SWT.CHECK);
		optButNoFiles.setText("Re&move archived files");
		optButNoFiles.setToolTipText("Select this option if you want just archives, but not the "+
			"single files that they contain, in the destination directory.");
		gd = new GridData(SWT.LEFT, SWT.TOP, true, false);
		optButNoFiles.setLayoutData(gd);
		optButNoFiles.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				optNoFiles();
			}
		});
    optButDelZombies = new Button(mainGrpOptions, SWT.CHECK);
		optButDelZombies.setText("Remove &zombie entries");
		optButDelZombies.setToolTipText("When checked, references to already deleted files in the "+
			"cache will be removed from the cache.ini file.");
		gd = new GridData(SWT.LEFT, SWT.TOP, true, false, 2, 1);
		optButDelZombies.setLayoutData(gd);
		
		// Archiver selection row
		optLabPack = new Label(mainGrpOptions, SWT.NONE);
		optLabPack.setText("Use the follo&wing archiver:");
		gd = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		optLabPack.setLayoutData(gd);
		optCmbPack = new Combo(mainGrpOptions, SWT.DROP_DOWN | SWT.READ_ONLY);
		optCmbPack.setToolTipText("Select the archiver to be used when 'Create archives' is checked."+
			" You can configure additional external archivers in the 'Settings/Configure archivers' menu.");
		gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		optCmbPack.setLayoutData(gd);
		optCmbPack.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				cmbPack();			
			}
		});
     
		// Start button
		mainButStart = new Button(shell, SWT.PUSH);
		mainButStart.setText("&Start");
		mainButStart.setToolTipText("Start the selected operation.");
		gd = new GridData(SWT.LEFT, SWT.TOP, false, false);
		gd.widthHint = 75;
		gd.heightHint = 30;
		mainButStart.setLayoutData(gd);
		mainButStart.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				butStart();			
			}
		});
     
		// Exit button
		mainButExit = new Button(shell, SWT.PUSH);
		mainButExit.setText("E&xit");
		mainButExit.setToolTipText("Close SyviDor.");
		gd = new GridData(SWT.RIGHT, SWT.TOP, false, false, 3, 1);
		gd.widthHint = 75;
		gd.heightHint = 30;
		mainButExit.setLayoutData(gd);
		mainButExit.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				butExit();
			}
		});
		
		// Create the main menu bar
		mainMenu = new Menu(shell, SWT.BAR);
		shell.setMenuBar(mainMenu);
		
		// Create the file menu
		menuFile = new MenuItem(mainMenu, SWT.CASCADE);
		menuFile.setText("&File");
		fileMenu = new Menu(shell, SWT.DROP_DOWN);
		menuFile.setMenu(fileMenu);
		fileMenuSelectSrc = new MenuItem(fileMenu, SWT.PUSH);
		fileMenuSelectSrc.setText("Select &UT 2004 Cache directory\tCTRL+U");
		fileMenuSelectSrc.setAccelerator(SWT.CTRL + 'u');
		fileMenuSelectSrc.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				butSelectSrc();
			}
		});
		fileMenuSelectDest = new MenuItem(fileMenu, SWT.PUSH);
		fileMenuSelectDest.setText("Select &destination directory\tCTRL+D");
		fileMenuSelectDest.setAccelerator(SWT.CTRL + 'd');
		fileMenuSelectDest.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				butSelectDest();
			}
		});
		fileMenuRefresh = new MenuItem(fileMenu, SWT.PUSH);
		fileMenuRefresh.setText("&Refresh UT 2004 Cache directory\tF5");
		fileMenuRefresh.setAccelerator(SWT.F5);
		fileMenuRefresh.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				sourceDirUpdate();
			}
		});
		fileMenuStart = new MenuItem(fileMenu, SWT.PUSH);
		fileMenuStart.setText("&Start\tCTRL+S");
		fileMenuStart.setAccelerator(SWT.CTRL + 's');
		fileMenuStart.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				butStart();
			}
		});
		fileMenuExit = new MenuItem(fileMenu, SWT.PUSH);
		fileMenuExit.setText("&Exit\tCTRL+Q");
		fileMenuExit.setAccelerator(SWT.CTRL + 'q');
		fileMenuExit.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				menuFileExit();
			}
		});
		
		// Create the edit menu
		menuEdit = new MenuItem(mainMenu, SWT.CASCADE);
		menuEdit.setText("&Edit");
		editMenu = new Menu(shell, SWT.DROP_DOWN);
		menuEdit.setMenu(editMenu);
		editMenuExpandAll = new MenuItem(editMenu, SWT.PUSH);
		editMenuExpandAll.setText("&Expand all\tCTRL+E");
		editMenuExpandAll.setAccelerator(SWT.CTRL + 'e');
		editMenuExpandAll.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				menuEditExpandAll();		
			}
		});
		editMenuCollapseAll = new MenuItem(editMenu, SWT.PUSH);
		editMenuCollapseAll.setText("&Collapse all\tCTRL+O");
		editMenuCollapseAll.setAccelerator(SWT.CTRL + 'o');
		editMenuCollapseAll.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				menuEditCollapseAll();		
			}
		});
		editMenuToggleExpansion = new MenuItem(editMenu, SWT.PUSH);
		editMenuToggleExpansion.setText("To&ggle expansion\tCTRL+G");
		editMenuToggleExpansion.setAccelerator(SWT.CTRL + 'g');
		editMenuToggleExpansion.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				menuEditToggleExpansion();		
			}
		});
		editMenuSelectAll = new MenuItem(editMenu, SWT.PUSH);
		editMenuSelectAll.setText("Select &all\tCTRL+A");
		editMenuSelectAll.setAccelerator(SWT.CTRL + 'a');
		editMenuSelectAll.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				butSelectAll();		
			}
		});
		editMenuSelectNone = new MenuItem(editMenu, SWT.PUSH);
		editMenuSelectNone.setText("Select &none\tCTRL+N");
		editMenuSelectNone.setAccelerator(SWT.CTRL + 'n');
		editMenuSelectNone.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				butSelectNone();		
			}
		});
		editMenuToggleSelection = new MenuItem(editMenu, SWT.PUSH);
		editMenuToggleSelection.setText("&Toggle selection\tCTRL+T");
		editMenuToggleSelection.setAccelerator(SWT.CTRL + 't');
		editMenuToggleSelection.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				butToggle();		
			}
		});
		editMenuReselect = new MenuItem(editMenu, SWT.PUSH);
		editMenuReselect.setText("&Reselect\tCTRL+L");
		editMenuReselect.setAccelerator(SWT.CTRL + 'l');
		editMenuReselect.setEnabled(false);
		editMenuReselect.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				butReselect();		
			}
		});
		
		// Create the settings menu
		menuSettings = new MenuItem(mainMenu, SWT.CASCADE);
		menuSettings.setText("Sett&ings");
		settingsMenu = new Menu(shell, SWT.DROP_DOWN);
		menuSettings.setMenu(settingsMenu);
		settingsMenuGameDir = new MenuItem(settingsMenu, SWT.PUSH);
		settingsMenuGameDir.setText("Configure UT 2004 &game directory\tCTRL+M");
		settingsMenuGameDir.setAccelerator(SWT.CTRL + 'm');
		settingsMenuGameDir.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				menuSettingsGameDir();		
			}
		});
		settingsMenuConfigArch = new MenuItem(settingsMenu, SWT.PUSH);
		settingsMenuConfigArch.setText("Configure &archivers\tCTRL+R");
		settingsMenuConfigArch.setAccelerator(SWT.CTRL + 'r');
		settingsMenuConfigArch.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				menuSettingsConfigArch();		
			}
		});
		settingsMenuCacheTime = new MenuItem(settingsMenu, SWT.PUSH);
		settingsMenuCacheTime.setText("Set &cache holding time\tCTRL+H");
		settingsMenuCacheTime.setAccelerator(SWT.CTRL + 'h');
		settingsMenuCacheTime.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				menuSettingsCacheTime();		
			}
		});
		settingsMenuConfigSave = new MenuItem(settingsMenu, SWT.CHECK);
		settingsMenuConfigSave.setText("&Save settings on exit\tCTRL+I");
		settingsMenuConfigSave.setAccelerator(SWT.CTRL + 'i');
		settingsMenuConfigSave.setSelection(true);
		settingsMenuConfigSave.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				menuSettingsConfigSave();		
			}
		});
		
		// Create the help menu
		menuHelp = new MenuItem(mainMenu, SWT.CASCADE);
		menuHelp.setText("&Help");
		helpMenu = new Menu(shell, SWT.DROP_DOWN);
		menuHelp.setMenu(helpMenu);
		helpMenuCenter = new MenuItem(helpMenu, SWT.PUSH);
		helpMenuCenter.setText("&Center window on screen\tCTRL+W");
		helpMenuCenter.setAccelerator(SWT.CTRL + 'w');
		helpMenuCenter.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				if (!shell.getMaximized())
					shell.setLocation(centerShell(shell.getBounds()));
			}
		});
		helpMenuAbout = new MenuItem(helpMenu, SWT.PUSH);
		helpMenuAbout.setText("&About\tF1");
		helpMenuAbout.setAccelerator(SWT.F1);
		helpMenuAbout.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				menuHelpAbout();		
			}
		});
	}
	
	/**
	 * Creates the cfgShell's controls
	 */
	private static void createCfgControls() {
		// Set up the config window
		GridLayout cfgGrid = new GridLayout(2, true);
		cfgShell.setLayout(cfgGrid);
		cfgShell.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event e) {
				cfgShellClosed(e);
			}
		});
		cfgShell.addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event e) {
				// Realignment is left to the main loop, which checks this flag when idle.
				cfgResized = true;
			}
		});
		
		// Label for available archivers list
		cfgLabArchs = new Label(cfgShell, SWT.NONE);
		cfgLabArchs.setText("List of currently configured a&rchivers:");
		GridData gd = new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1);
		cfgLabArchs.setLayoutData(gd);
		
		// Table that lists all available archivers
		cfgTable = new Table(cfgShell, SWT.FULL_SELECTION);
		cfgTable.setHeaderVisible(true);
		cfgTable.setLinesVisible(true);
		cfgTableColName = new TableColumn(cfgTable, SWT.LEFT);
		cfgTableColName.setText("Name");
		cfgTableColCall = new TableColumn(cfgTable, SWT.LEFT);
		cfgTableColCall.setText("Console command");
		gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gd.widthHint = 500;
		gd.heightHint = cfgTable.getItemHeight()*6+3;
		cfgTable.setLayoutData(gd);
		cfgTable.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				cfgTable();		
			}
		});

		// Edit fields
		cfgTxtNameEdit = new Text(cfgShell, SWT.BORDER);
		cfgTxtNameEdit.setToolTipText("Enter the name of the archiver here. It is used in the "+
			"selection box of the main window.");
		gd = new GridData(SWT.LEFT, SWT.TOP, false, false);
		// The real width is set by cfgTableAlignColumns, so the field lines up with the name
		// column.
		gd.widthHint = 0;
		cfgTxtNameEdit.setLayoutData(gd);
		cfgTxtNameEdit.addSelectionListener(new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent e) {
				cfgTxtNameEditCR(e);
			}
		});
		cfgTxtNameEdit.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				if (e.detail == SWT.TRAVERSE_TAB_NEXT || e.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
					cfgTxtNameEditTab(e);
				}
			}
		});
		cfgTxtCallEdit = new Text(cfgShell, SWT.BORDER);
		cfgTxtCallEdit.setToolTipText("Enter the command shell call for your archiver here. Provide"+
   		" the full path and use the variables listed below.");
		gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		cfgTxtCallEdit.setLayoutData(gd);
		cfgTxtCallEdit.addSelectionListener(new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent e) {
				cfgTxtCallEditCR(e);
			}
		});
		cfgTxtCallEdit.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				if (e.detail == SWT.TRAVERSE_TAB_NEXT || e.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
					cfgTxtCallEditTab(e);
				}
			}
		});
		
		// Buttons to add or delete an entry in the table
		cfgButAdd = new Button(cfgShell, SWT.PUSH);
		cfgButAdd.setToolTipText("Use this button to add an entry for a new archiver in the table.");
		cfgButAdd.setText("&Add");
    	gd = new GridData(SWT.RIGHT, SWT.TOP, false, false);
    	gd.widthHint = 55;
		cfgButAdd.setLayoutData(gd);
		cfgButAdd.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				cfgButtonAdd();
			}
		});
		cfgButDel = new Button(cfgShell, SWT.PUSH);
		cfgButDel.setToolTipText("Use this button to remove the currently selected archiver from the table.");
		cfgButDel.setText("&Delete");
    	gd = new GridData(SWT.LEFT, SWT.TOP, false, false);
    	gd.widthHint = 55;
		cfgButDel.setLayoutData(gd);
		cfgButDel.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				cfgButtonDel();
			}
		});

		// Hints
    	cfgGroup = new Group(cfgShell, SWT.NONE);
    	cfgGroup.setText("Hints");
		gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		cfgGroup.setLayoutData(gd);
		GridLayout cfgGrpGrid = new GridLayout();
		cfgGroup.setLayout(cfgGrpGrid);
		cfgLabText = new Label(cfgGroup, SWT.WRAP);
		cfgLabText.setText("You should use the following variables in the console command field:\n"+
			"%t - target file (will be converted into the archive name without extension, including"+
			" the full path)\n"+
			"%d - destination path (in case you need to specify the output directory seperately)\n"+
			"%a - archive name without extension (in case you must provide the archive name without"+
   		" any path)\n"+
   		"%s - source path (this is the current directory when the archiver is called, so you "+
   		"don't need it in general)\n"+
   		"%f - filename of single file to be compressed (just for single file compression like "+
   		"UZ2, use a wildcard else)\n\n"+
   		"- The first blank seperates the archiver from its parameters. So if you must provide "+
   		"a path to the archiver that contains a blank character, you have to enclose the path/"+
   		"archiver statement into quotation marks!\n"+
   		"- No check for existance of the archiver is being done until it's actually being "+
   		"called. The reason is that it might be somewhere in the searchpath or an extension "+
   		"(.exe, .com., .bat, etc.) may have been omitted. So be sure to provide the correct "+
   		"path and name or you might get a CreateProcess error while archiving!\n"+
   		"- The archiver should be configured to archive subdirectories recursively.\n"+
   		"- If possible, you should deactivate any progress indicator for proper logging results.");
		gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		// The label's width hint comes from the wider of two fixed character ranges of the hint
		// text. The offsets refer to the exact text above and must follow any change to it.
		int max = getTextWidth(cfgLabText.getText().substring(352, 461));
		int max2 = getTextWidth(cfgLabText.getText().substring(462, 572));
		if (max2 > max) max = max2;
		gd.widthHint = max;
		cfgLabText.setLayoutData(gd);
		
		// Buttons to save or cancel the config
		cfgButSave = new Button(cfgShell, SWT.PUSH | SWT.CHECK);
		cfgButSave.setToolTipText("Save the current configuration and return to the main window.");
		cfgButSave.setSize(75, 30);
		cfgButSave.setText("&Save");
     	gd = new GridData(SWT.LEFT, SWT.TOP, false, false);
     	gd.widthHint = 65;
     	gd.heightHint = 28;
		cfgButSave.setLayoutData(gd);
		cfgButSave.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				cfgButtonSave();
			}
		});
		cfgButCancel = new Button(cfgShell, SWT.PUSH | SWT.CANCEL);
		cfgButCancel.setToolTipText("Cancel all changes an return to the main window.");
		cfgButCancel.setSize(75, 30);
		cfgButCancel.setText("&Cancel");
     	gd = new GridData(SWT.RIGHT, SWT.TOP, false, false);
     	gd.widthHint = 65;
     	gd.heightHint = 28;
		cfgButCancel.setLayoutData(gd);
		cfgButCancel.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				cfgButtonCancel();
			}
		});
	}
	
	/**
	 * Handles menu item File/Exit
	 */
	private static void menuFileExit() {
		leave();
	}
	
	/**
	 * Handles menu item Edit/Expand all
	 */
	private static void menuEditExpandAll () {
		expandTree(0);
		mainTreFiles.setFocus();
	}
	
	/**
	 * Handles menu item Edit/Collapse all
	 */
	private static void menuEditCollapseAll () {
		expandTree(1);
		mainTreFiles.setFocus();
	}
	
	/**
	 * Handles menu item Edit/Toggle expansion
	 */
	private static void menuEditToggleExpansion () {
		expandTree(2);
		mainTreFiles.setFocus();
	}
	
	/**
	 * Handles menu item Settings/Game Dir
	 */
	private static void menuSettingsGameDir() {
		gameDirShell = new Shell(shell, SWT.DIALOG_TRIM);
		gameDirShell.setText("Configure the UT 2004 game directory");
		GridLayout gl = new GridLayout(2, false);
		gl.marginWidth = 10;
		gl.marginHeight = 10;
		gameDirShell.setLayout(gl);
		
		// The parent directory checkbox
		gameDirButParent = new Button(gameDirShell, SWT.CHECK);
		gameDirButParent.setText("  The UT 2004 game directory is the &parent of the Cache directory");
		gameDirButParent.setToolTipText("Selects wether the UT 2004 game directory is supposed to be the parent"+
			" directory of the Cache directory (the one that you select in the main window).");
		gameDirButParent.setSelection(parentOfCache);
		GridData gd = new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1);
		gameDirButParent.setLayoutData(gd);
		gameDirButParent.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				gameDirButSelect.setEnabled(!gameDirButParent.getSelection());
				gameDirTxtPath.setEnabled(!gameDirButParent.getSelection());
			}
		});
		
		// The path label and text
		Label gameDirLabPath = new Label(gameDirShell, SWT.HORIZONTAL | SWT.LEFT);
		gameDirLabPath.setText("&UT 2004 is installed in this directory:");
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gameDirLabPath.setLayoutData(gd);
		gameDirButSelect = new Button(gameDirShell, SWT.PUSH);
		gameDirButSelect.setText("S&elect");
		gameDirButSelect.setToolTipText("Use this button to select the UT 2004 game directory from a directory selection dialog.");
		gameDirButSelect.setEnabled(!parentOfCache);
		gd = new GridData(SWT.RIGHT, SWT.TOP, false, false);
		gd.verticalIndent = 8;
		gameDirButSelect.setLayoutData(gd);
		gameDirButSelect.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				DirectoryDialog directoryDialog = new DirectoryDialog(gameDirShell);
				directoryDialog.setText("Select the UT2004 game directory");
				if (mainTxtSrc.getText().compareTo("") != 0) {
					directoryDialog.setFilterPath(gameDirTxtPath.getText());
				}
				String result = directoryDialog.open();
				// Save takes the path from the text, so Cancel leaves utDir as it was
				if (result != null) {
					gameDirTxtPath.setText(result);
				}
			}
		});
		gameDirTxtPath = new Text(gameDirShell, SWT.SINGLE | SWT.BORDER | SWT.LEFT | SWT.H_SCROLL);
		gameDirTxtPath.setText(utDir);
		gameDirTxtPath.setToolTipText("Enter the path of the UT 2004 game directory here.");
		gameDirTxtPath.setEnabled(!parentOfCache);
		gd = new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1);
		gameDirTxtPath.setLayoutData(gd);
		
		// The save/cancel buttons
		Button gameDirButSave = new Button(gameDirShell, SWT.PUSH);
		gameDirButSave.setText("&Save");
		gameDirButSave.setToolTipText("Save and use the current setting.");
		gd = new GridData(SWT.LEFT, SWT.TOP, false, false);
		gd.widthHint = 65;
		gd.heightHint = 28;
		gd.verticalIndent = 10;
		gameDirButSave.setLayoutData(gd);
		gameDirButSave.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				// The new values take effect before the check. If the check fails, the window
				// stays open and nothing is saved.
				parentOfCache = gameDirButParent.getSelection();
				if (!parentOfCache)	utDir = gameDirTxtPath.getText();
				if (checkGameDir()) {
					// saveConfig(3) rewrites only the GameDir entry of the config.
					saveConfig(3);
					gameDirShell.dispose();
				}
			}
		});
		Button gameDirButCancel = new Button(gameDirShell, SWT.PUSH);
		gameDirButCancel.setText("&Cancel");
		gameDirButCancel.setToolTipText("Cancel all changes made in this window.");
		gd = new GridData(SWT.RIGHT, SWT.TOP, false, false);
		gd.widthHint = 65;
		gd.heightHint = 28;
		gd.verticalIndent = 10;
		gameDirButCancel.setLayoutData(gd);
		gameDirButCancel.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				gameDirShell.dispose();
			}
		});
		gameDirShell.pack();
		gameDirShell.setLocation(centerShell(gameDirShell.getBounds()));
		gameDirShell.open();
		gameDirShell.setActive();
	}
	
	/**
	 * Handles menu item Settings/Configure Archivers
	 */
	private static void menuSettingsConfigArch() {
		cfgShell = new Shell(shell, SWT.SHELL_TRIM | SWT.APPLICATION_MODAL);
		createCfgControls();
		if (archivers != null) {
			for (int i=0; i<archivers.length; i++) {
				TableItem item = new TableItem(cfgTable, SWT.NONE);
				item.setText(0, archivers[i][0]);
				item.setText(1, archivers[i][1]);
			}
		}
		if (symbol != null) {
			cfgShell.setImage(symbol);
		}
		cfgShell.pack();
		cfgShell.setMinimumSize(cfgShell.getSize());
		cfgShell.setText("Archivers configuration");
		cfgShell.setLocation(centerShell(cfgShell.getBounds()));
		// The name field's initial width is kept as the extra width compared in
		// cfgTableAlignColumns.
		txtAdditionalWidth = cfgTxtNameEdit.getSize().x;
		cfgTableAlignColumns(true);
		cfgShell.open();
		cfgShell.setActive();
		cfgTable.setFocus();
	}
	
	/**
	 * Handles menu item Settings/Set cache holding time
	 */
	private static void menuSettingsCacheTime() {
		// The dialog needs a valid cache directory.
		if (srcDirInvalid) {
			infoBox("This function can only be used after the UT 2004 Cache directory has been selected.");
		} else {
			new CacheTimeConfigurer(shell, sourceDir);
		}
	}
	
	/**
	 * Handles menu item Settings/Save settings on exit
	 */
	private static void menuSettingsConfigSave() {
		// Unchecking writes SaveOnExit=false into an existing config at once, since no save
		// happens on exit.
		if (!settingsMenuConfigSave.getSelection()) {
			saveConfig(1);
		}
	}
	
	/**
	 * Handles menu item Help/About. This opens an info window and provides
	 * OS and Java versions.
	 */
	private static void menuHelpAbout() {
		aboutShell = new Shell(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.BORDER);
		aboutShell.setText("About SyviDor V"+version);
		GridLayout gl = new GridLayout(1, true);
		gl.verticalSpacing = 12;
		gl.marginWidth = 10;
		gl.marginHeight = 10;
		aboutShell.setLayout(gl);
		Label labText = new Label(aboutShell, SWT.HORIZONTAL | SWT.CENTER);
		String text = appName+"\nThe tool for map extraction from the UT 2004 cache directory."+
			"\nWritten by Kestrel, 2006.\n\nThis program is system-indepentant and will hopefully run under"+
			"\nany OS that supports Java and SWT.\n\nSyviDor is Freeware and may be spread freely,"+
			" as long\nas no profit is made with it and all files are distributed together!\n\n"+
   		"For updates, information or feedback (very welcome!), see:\n"+
   		"http://www.kestrel.example/ut2k4ce/";
		labText.setText(text);
		GridData gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		labText.setLayoutData(gd);
		Label labVersions = new Label(aboutShell, SWT.HORIZONTAL | SWT.LEFT);
		text = "Program version:\t"+version+"\n"+
			   	"Operating System:\t"+System.getProperty("os.name")+
			   	" ("+System.getProperty("os.arch")+") V"+
			   	System.getProperty("os.version")+"\n"+
		   		"JRE version:\t\t"+System.getProperty("java.vendor")+
			   	", V"+System.getProperty("java.version")+"\n"+
			   	"SWT version:\t\t"+SWT.getVersion()+" ("+SWT.getPlatform()+")";
		labVersions.setText(text);
		gd = new GridData();
		gd.horizontalAlignment = SWT.CENTER;
		labVersions.setLayoutData(gd);
		Button butOK = new Button(aboutShell, SWT.PUSH | SWT.CHECK);
		butOK.setText("&OK");
		butOK.setToolTipText("Close this dialog.");
		butOK.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				aboutShell.dispose();
			}
		});
		gd = new GridData();
		gd.horizontalAlignment = SWT.RIGHT;
		gd.widthHint = 60;
		gd.heightHint = 28;
		butOK.setLayoutData(gd);
		aboutShell.pack();
		aboutShell.setLocation(centerShell(aboutShell.getBounds()));
		aboutShell.open();
		aboutShell.setActive();
	}
	
	/**
	 * Handles closing the main window past normal way
	 */
	private static void shellClosed(Event e) {
		e.doit = false;
		leave();
	}
	
	/**
	 * Handles closing the cfg window past normal way
	 */
	private static void cfgShellClosed(Event e) {
		// Closing the window by its frame discards changes, like Cancel.
		e.doit = false;
		cfgButtonCancel();
	}
	
	/**
	 * Handles closing the progress window past normal way
	 */
	private static void progressShellClosed(Event e) {
		// Closing the window (e.g. by Escape) does what its button does: Abort or Close.
		e.doit = false;
		if (progressButClose.getEnabled()) progressButClose.notifyListeners(SWT.Selection, new Event());
	}
	
	/** 
	 * A directory selection menu is opened when the 'Select' button in the
	 * Source dir selection row is pressed. When a directory is selected, the
	 * text field in the same row gets updated and the 
	 * 'Files in Cache Extraction' list is filled with items that represent
	 * the cached files.
	 */
	private static void butSelectSrc() {
		// Open dialog to select source dir
		DirectoryDialog directoryDialog = new DirectoryDialog(shell);
		directoryDialog.setText("Select the UT2004 cache directory");
		if (mainTxtSrc.getText().compareTo("") != 0) {
			directoryDialog.setFilterPath(mainTxtSrc.getText());
		}
		String result = directoryDialog.open();
		if (result != null) {
			sourceDir = result;
			mainTxtSrc.setText(result);
			// Enable directory re-warning for a new one
			zombieWarnDir = "";
			badFilesWarnDir = "";
			noMapsWarnDir = "";
			ciROWarnDir = "";
			utDirROWarnDir = "";
			sourceDirUpdate();
		}
		mainTreFiles.setFocus();
	}
	
	/**
	 * Updates source directory when a valid path was typed in or ready for
	 * further operation if valid.
	 */
	private static void txtSrc() {
		sourceDir = mainTxtSrc.getText();
		// Enable directory re-warning for a new one
		zombieWarnDir = "";
		badFilesWarnDir = "";
		noMapsWarnDir = "";
		ciROWarnDir = "";
		utDirROWarnDir = "";
		sourceDirUpdate();
		mainTreFiles.setFocus();
	}
	
	/**
	 * A directory selection menu is opened when the 'Select' button in the
	 * Destination dir selection row is pressed. When a directory is selected, 
	 * the text field in this row gets updated.
	 */
	private static void butSelectDest() {
		// Open dialog to select dest dir
		DirectoryDialog directoryDialog = new DirectoryDialog(shell);
		directoryDialog.setText("Select destination directory");
		if (mainTxtDest.getText().compareTo("") != 0) {
			directoryDialog.setFilterPath(mainTxtDest.getText());
		}
		String result = directoryDialog.open();
		if (result != null) {
			destDir = result;
			mainTxtDest.setText(result);
			destDirUpdate();
		}
		mainTreFiles.setFocus();
	}
	
	/**
	 * Updates destination directory when a valid path was typed in or ready 
	 * for further operation if valid.
	 */
	private static void txtDest() {
		destDir = mainTxtDest.getText();
		destDirUpdate();
		mainTreFiles.setFocus();
	}
	
	/**
	 * Handles checking and unchecking of an item in the 'Files to Cache
	 * extraction' list and keeps the check states of maps and their files
	 * consistent. Missing or unreadable files cannot be checked.
	 */
	private static void treeSelect(SelectionEvent e) {
		// Only check box clicks matter; plain row selection is ignored.
		if (e.detail == SWT.CHECK) {
			TreeItem item = (TreeItem)e.item;
			TreeItem parent = item.getParentItem();
			if (parent == null) {
				// Top item
				TreeItem[] children = item.getItems();
				// commonState stays true when no child is selectable. In that case the map cannot
				// stay checked.
				boolean commonState = true; // All children caught?
				for (int c = 0; c < children.length; c++) {
					// The foreground colour is the state marker: red means unreadable, grey means
					// missing. Such files can never be checked.
					if (!children[c].getForeground().equals(red) &&
					    !children[c].getForeground().equals(grey)) {
						children[c].setChecked(item.getChecked());
						commonState = false;
					}
				}
				// If only missing or unreadable files exist, uncheck
				if (commonState && item.getChecked()) item.setChecked(false);
			} else {
				// File item
				if (!item.getForeground().equals(red) &&
					  !item.getForeground().equals(grey)) {
					boolean fileState = item.getChecked();
					if (!fileState) {
						boolean commonState = true; // All children caught?
						TreeItem[] children = parent.getItems();
						for (int c = 0; c < children.length; c++) {
							// The map is unchecked only when none of its files is checked any
							// more. Checking any file checks its map.
							if (children[c].getChecked() != fileState) commonState = false;
						}
						if (commonState && parent.getChecked()) parent.setChecked(false);
					} else {
						if (!parent.getChecked()) parent.setChecked(true);
					}
				} else if (item.getChecked()) {
					item.setChecked(false);
				}
			}
		}
	}
	
	/**
	 * This selectes all entries in the file selection tree.
	 */
	private static void butSelectAll() {
		tagTree(1);
		mainTreFiles.setFocus();
	}
	
	/**
	 * This selectes no entries in the file selection tree.
	 */
	private static void butSelectNone() {
		tagTree(0);
		mainTreFiles.setFocus();
	}
	
	/**
	 * This inverts the selection for all entries in the file selection tree.
	 */
	private static void butToggle() {
		tagTree(2);
		mainTreFiles.setFocus();
	}
	
	/**
	 * This reselects the entries that were selected before the last opertion
	 * was processed.
	 */
	private static void butReselect() {
		if (mainTreFiles.getItemCount() > 0) {
			TreeItem topItem = null;
			TreeItem topView = null;
			boolean childrenSelected = false;
			// Entries are matched by text, not by position, because the tree was rebuilt. Maps and
			// files that are gone are skipped.
			for (int i=0; i<oldTreFiles.length; i++) {
				if (oldTreFiles[i].substring(0, 1).compareTo(pSep) == 0) {
					// If old topItem exists and childrensSelected
					String topName = oldTreFiles[i].substring(1);
					// A map is checked and expanded only if at least one of its files was checked
					// again. topView keeps the first such map to scroll to.
					if (topItem != null && childrenSelected) {
						topItem.setChecked(true);
						topItem.setExpanded(true);
						if (topView == null) topView = topItem;
					}
					// Prepare for next topItem
					topItem = null;
					childrenSelected = false;
					// Search for same map in mainTreeFiles
					for (int j=0; j<mainTreFiles.getItemCount(); j++) {
						if (mainTreFiles.getItem(j).getText().compareTo(topName) == 0) {
							topItem = mainTreFiles.getItem(j);
							break;
						}
					}
				} else {
					// Search for same file in mainTreFiles
					if (topItem != null) {
						for (int j=0; j<topItem.getItemCount(); j++) {
							// Missing or unreadable files, shown in grey or red, are never checked
							// again.
							if (topItem.getItem(j).getText().compareTo(oldTreFiles[i]) == 0 &&
							    !topItem.getItem(j).getForeground().equals(red) &&
							    !topItem.getItem(j).getForeground().equals(grey)) {
								topItem.getItem(j).setChecked(true);
								childrenSelected = true;
								break;
							}
						}
					}
				}
			}
			if (topView != null) {
				mainTreFiles.setTopItem(topView);
			} else {
				infoBox("None of the files that were previously selected does exist any more.");
			}
			mainTreFiles.setFocus();
		}
	}
	
	/**
	 * Updates options when selected mode of operation includes source file
	 * removal.
	 */
	private static void optDelSrc() {
		// In mode 4 deleting is the operation itself, so this option cannot be unchecked.
		if (activeMode == 4) {
			optButDelSrc.setSelection(true);
		}
	}
	
	/**
	 * Updates options when selected mode of operation is switched to
	 * "no archive".
	 */
	private static void optArch() {
		// "Remove archived files" needs archives, so it is cleared together with them.
		if (!optButArch.getSelection() && optButNoFiles.getSelection())
			optButNoFiles.setSelection(false);
	}
	
	/**
	 * Updates options when selected mode of operation includes file
	 * removal.
	 */
	private static void optNoFiles() {
		if (optButNoFiles.getSelection())
			optButArch.setSelection(true);
	}
	
	/**
	 * Determines wich archiver has been selected.
	 */
	private static void cmbPack() {
		// useArchiver: 0 = internal ZIP, i+1 = archivers[i], -1 = none. With archivers A and B the
		// combo reads [ZIP (internal), A, B], so choosing B gives 2 and archivers[1].
		int calc = optCmbPack.getSelectionIndex();
		String selected = optCmbPack.getItem(calc);
		calc = -1;
		if (selected.compareTo(intZipName) == 0) {
			calc = 0;
		} else {
			if (archivers != null && selected.compareTo("") != 0) {
				for (int i=0; i < archivers.length; i++) {
					if (selected.compareTo(archivers[i][0]) == 0) calc = i+1;
				}
			}
		}
		useArchiver = calc;
	}

	/**
	 * Opens progress shell
	 */
	private static void createProgressShell() {
		progressShell = new Shell(shell, SWT.APPLICATION_MODAL | SWT.BORDER);
		progressShell.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event e) {
				progressShellClosed(e);
			}
		});
		GridLayout progressGrid = new GridLayout(2, true);
		progressGrid.verticalSpacing = 10;
		progressShell.setLayout(progressGrid);

		progressLabMsg = new Label(progressShell, SWT.WRAP);
		progressLabMsg.setText(" \n ");
		GridData gd = new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1);
		gd.widthHint = 500;
		progressLabMsg.setLayoutData(gd);
		progressBar = new ProgressBar(progressShell, SWT.HORIZONTAL | SWT.SMOOTH);
		gd = new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1);
		progressBar.setLayoutData(gd);
		
		int hSpan = 2;
		// The log area and the Save log button exist only when archiving is on. hSpan lets the
		// Abort/Close button share a row with Save log; otherwise it spans both columns.
		if (optButArch.getSelection() && optButArch.getEnabled()) {
			hSpan = 1;
			progressLabLogHead = new Label(progressShell, SWT.NONE);
			progressLabLogHead.setText("Archiving log: "+
   			"  [If the archiver has same or higher priority, output will likely be displayed "+
   			"with delay]\n");
			gd = new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1);
			gd.verticalIndent = 5;
			progressLabLogHead.setLayoutData(gd);
			progressSCLog = new ScrolledComposite(progressShell,
	   			SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
			progressSCLog.setBackground(white);
			gd = new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1);
			gd.heightHint = 100;
			progressSCLog.setLayoutData(gd);
			progressLabLog = new Label(progressSCLog, SWT.HORIZONTAL | SWT.LEFT);
			progressLabLog.setBackground(white);
			progressSCLog.setContent(progressLabLog);
			progressLabLog.pack();
	
			progressButSaveLog = new Button(progressShell, SWT.PUSH);
			progressButSaveLog.setText("&Save log");
			progressButSaveLog.setEnabled(false);
			gd = new GridData(SWT.LEFT, SWT.TOP, false, false);
			gd.widthHint = 65;
			progressButSaveLog.setLayoutData(gd);
			progressButSaveLog.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					progressSaveLog();
				}
			});
		}
	
		progressButClose = new Button(progressShell, SWT.PUSH | SWT.CANCEL);
		progressButClose.setText("&Abort");
   	progressButClose.setToolTipText("Use this button to abort the current operation.");
		gd = new GridData(SWT.RIGHT, SWT.TOP, false, false, hSpan, 1);
		gd.widthHint = 65;
		progressButClose.setLayoutData(gd);
		progressButClose.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				if (progressButClose.getText().compareTo("&Close") == 0) {
					progressClose();
				} else {
					aborted = true;
				}
			}
		});
		
		progressShell.pack();
		progressShell.setLocation(centerShell(progressShell.getBounds()));
		progressShell.open();
		if (optButArch.getSelection() && optButArch.getEnabled()) {
			ScrollBar sb = progressSCLog.getVerticalBar();
			// One scroll step moves the log by one line of its font.
			if (sb != null) 
				sb.setIncrement(progressLabLog.getFont().getFontData()[0].getHeight());
		}	
		progressShell.setActive();
		display.update();
	}
	
	/**
	 * Closes progress shell
	 */
	private static void progressClose() {
		if (progressShell != null) {
			progressShell.dispose();
			progressShell = null;
		}
		// Store old tree selection for reselect function
		TreeItem item = mainTreFiles.getTopItem();
		// oldTopIndex counts map rows only. A file row at the top is replaced by its map before
		// the index is taken.
		if (item.getParentItem() != null) item = item.getParentItem();
		oldTopIndex = mainTreFiles.indexOf(item);
		int itemCount = 0;
		for (int i = 0; i < mainTreFiles.getItemCount(); i++) {
			if (mainTreFiles.getItem(i).getChecked()) itemCount++;
			for (int j = 0; j < mainTreFiles.getItem(i).getItemCount(); j++) {
				if (mainTreFiles.getItem(i).getItem(j).getChecked()) itemCount++;
			}
		}
		// One extra slot holds the end marker.
		oldTreFiles = new String[itemCount+1];
		itemCount = 0;
		// Map names get the file separator as a prefix so butReselect can tell them from file
		// names. On '/' systems, map DM-Foo with files DM-Foo.ut2 and Foo.utx gives "/DM-Foo",
		// "DM-Foo.ut2", "Foo.utx".
		for (int i = 0; i < mainTreFiles.getItemCount(); i++) {
			if (mainTreFiles.getItem(i).getChecked())
				oldTreFiles[itemCount++] = (pSep + mainTreFiles.getItem(i).getText());
			for (int j = 0; j < mainTreFiles.getItem(i).getItemCount(); j++) {
				if (mainTreFiles.getItem(i).getItem(j).getChecked())
					oldTreFiles[itemCount++] = mainTreFiles.getItem(i).getItem(j).getText();
			}
		}
		// The end marker also starts with the separator. butReselect therefore treats it as a new
		// map, which finishes the last real map through the same code path.
		oldTreFiles[itemCount] = (pSep+pSep);
		// The tree is rebuilt from the possibly rewritten cache.ini, so deleted files disappear
		// and all checks are cleared.
		sourceDirUpdate();
	}
	
	/**
	 * Saves archivers log.
	 */
	private static void progressSaveLog () {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("ddMMMyyyy-HHmmss");

		FileDialog saveBox = new FileDialog(progressShell, SWT.SAVE);
		saveBox.setText("Enter location and filename to save the logfile");
		saveBox.setFilterExtensions(new String[]{"*.txt"});
		saveBox.setFileName("ArchiveLog_"+df.format(cal.getTime())+".txt");
		saveBox.setFilterPath(destDir);
		String fileName = saveBox.open();
		if (fileName == null) return; // Dialog cancelled
		File file = new File(fileName);
		try {
			// An existing file with the chosen name is not overwritten; an error is shown instead.
			if (!file.createNewFile()) {
				errorBox("File could not be created!");
			} else {
				try (FileWriter log = new FileWriter(file)) {
					log.write(progressLabLog.getText());
				}
			}
		} catch (IOException e) {
			errorBox("While writing the logfile, the following error occured:\n"+e.getCause());
		}
	}
	
	/**
	 * Opens progess shell to show copy/archive progress.
	 */
	private static void setProgress(String msg, long max) {
		if (progressShell == null) createProgressShell();
		progressLabMsg.setText(msg);
		progressBar.setSelection(0);
		progressBar.setMinimum(0);
		int maximum;
		// The bar maximum is clamped to the int range.
		if (max > Integer.MAX_VALUE) maximum = Integer.MAX_VALUE;
		else maximum = (int)max;
		if (maximum == 0) maximum = 1;
		progressBar.setMaximum(maximum);
		display.update();
	}
	
	/**
	 * Updates progress during copying (or compression, when using Java zip).
	 */
	public static void updateProgress(long current) {
		int progMax = progressBar.getMaximum();
		// Values above the maximum are shown as a full bar.
		if (current <= progMax) {
			progressBar.setSelection((int)current);
		} else {
			progressBar.setSelection(progMax);
		}
	}
	
	/**
	 * Updates archiving log window.
	 */
	public static void updateProgressLog(String text) {
		progressLabLog.setText(text);
		progressLabLog.pack();
		// The view scrolls so the end of the log is visible.
		progressSCLog.setOrigin(0, progressLabLog.getSize().y-progressSCLog.getClientArea().y);
		display.update();
	}
	
	/** 
	 * This starts the extraction of the files, creation of directories, 
	 * copying of files and creation of archives (if appropriate).
	 */
	private static void butStart() {
		processFiles();
	}
	
	/** 
	 * Here is where the actual work is done with the cached files.
	 * Here's a sequence of steps for each process:
	 * 
	 * 1. Check all required paths for validity and writability.
	 * 2. Offer the internal ZIP archiver when archiving is selected but no archiver is.
	 * 3. Start with the first map (or the first group of files "not belonging to a map")
	 * 4. Skip group if checkbox of the group header is not checked.
	 * 5. Start with the first file in the group.
	 * 6. Skip file if not selected in its checkbox.
	 * 7. Determine destination name for the file.
	 * 8. Copy file to destination name and create subdirs if needed (only for mode 2 and 3).
	 * 9. Create an archive per map if selected (only for mode 2 and 3).
	 * 9a) If single file archiving is wanted, archive the new file.
	 * 10. Install file to UT directory (only for modes 1 and 3).
	 * 11. Clear file from Cache if wanted (only for modes 2 and 3).
	 * 
	 * In other modes of operation, the process stops where irrelevant.
	 * 
	 * ...and so on to the next.
	 */
	private static void processFiles() {
		if (srcDirInvalid) {
			errorBox("Please specify the UT 2004 Cache directory!");
		} else {
			// Get options (this would slow down the copying...)
			boolean doCreateSubdirs = optButDir.getSelection();
			boolean doCreateArchives = optButArch.getSelection();
			boolean doDeleteSource = optButDelSrc.getSelection();
			boolean doDeleteArchived = optButNoFiles.getSelection();
			boolean doRemoveZombies = optButDelZombies.getSelection();
			
			// Determine mode of operation
			int mode = activeMode;
			if (mode == -1) {
				errorBox("No operation mode selected! Program error!"+errorNote);
			} else {			
				// Varify paths
				if ((mode == 1 || mode == 3) && utDirInvalid) {
					errorBox("The UT 2004 game directory is not valid or could not be determined. Can't install game files.");
				} else {
					if ((mode == 2 || mode == 3) && destDirInvalid) {
						errorBox("No valid destination directory specified. Can't copy files.");
					} else {
						if ((mode == 4) && cacheIniWritingDisabled) {
							errorBox("Writing to the file cache.ini is not possible! Can't clear files from cache."+errorNote);
						} else {
							// Both options rewrite cache.ini, so they are refused while it is
							// read-only.
							if (((doDeleteSource || doRemoveZombies) && cacheIniWritingDisabled)) {
								errorBox("Writing to the file cache.ini is not possible! Options \""+optButDelSrc.getText()+"\" and \""+optButDelZombies.getText()+"\" are not allowed."+errorNote);
							} else {
								boolean noneSelected = true;
								// Only map rows are checked here. A checked map always has a
								// checked readable file, because treeSelect and tagTree keep both
								// in step.
								for (int i=0; i<mainTreFiles.getItemCount(); i++) {
									if (mainTreFiles.getItem(i).getChecked()) {
										noneSelected = false;
										break;
									}
								}
								if (noneSelected) {
									errorBox("No files selected!");
								} else {
									// useArchiver is -1 when the combo holds no known archiver.
									// The user either takes the internal ZIP (combo index 0), or
									// archiving is switched off together with "Remove archived
									// files", which needs archives.
									if (doCreateArchives && useArchiver == -1) {
										int choice = yesNoBox("The option 'Create archives' is set, but no archiver "+
											"has been selected. Do you want to use the internal ZIP archiver? If you "+
											"select 'no', archiving will be disabled.");
										if (choice == SWT.YES) {
											useArchiver = 0;
											optCmbPack.select(0);
										} else {
											optButArch.setSelection(false);
											doCreateArchives = false;
											optButNoFiles.setSelection(false);
											doDeleteArchived = false;
										}
									}
									
									// Some initial variables
									boolean singleFileMode = false;
									aborted = false;
									// Single-file mode applies only to external archivers whose
									// call contains %f. The internal ZIP always archives a whole
									// map.
									if (doCreateArchives && useArchiver > 0) {
										String[] parsedArch = parseCall("","","");
										if (parsedArch[0].compareTo("s") == 0) singleFileMode = true;
									}
									boolean cacheIniAltered = false;
									String delErrNames = "";
									// delConfirm: 0 = not asked yet, 1 = delete, 2 = keep. The
									// question is asked at most once per run, and the answer
									// applies to every later file in all modes.
									int delConfirm = 0; // none asked yet (0)
									for (int map = 0; map < mainTreFiles.getItemCount(); map++) {
										if (!aborted) {
											TreeItem mapItem = mainTreFiles.getItem(map);
											if (mapItem.getChecked()) {
												String currentMap = mapItem.getText();
												File mapDir = null;
												boolean dirCreationFailed = true;
												File animsDir = null;
												File mapsDir = null;
												File meshDir = null;
												File musicDir = null;
												File soundsDir = null;
												File systemDir = null;
												File texDir = null;
												// mapFiles records each destination file of this map
												// in copy order, for moving or deleting after
												// archiving. nextSlot is the number of entries used.
												File[] mapFiles = new File[mapItem.getItemCount()];
												int nextSlot = 0;
												// Clean-out array
												for (int i=0; i<mapFiles.length; i++) mapFiles[i] = null;
												
												for (int file = 0; file < mapItem.getItemCount(); file++) {
													TreeItem fileItem = mapItem.getItem(file);
													
													// Process next checked file
													if (fileItem.getChecked()) {
														String currentItem = fileItem.getText();
														// Each file item carries its row in cache as data,
														// set when getCacheFile built the tree.
														int cacheIndex = ((Integer)fileItem.getData()).intValue();
														String currentMark = cache[cacheIndex][1];
														
														// Mode 2 or 3 - copy files and create archives
														if ((mode == 2 || mode == 3) && currentMark.compareTo("+") == 0) {
															// Create directory
															if (mapDir == null) {
																// Without subdirs and without archives, files go
																// straight into the destination directory. Otherwise
																// a per-map directory destDir/<map> is used, which
																// archiving reads from later. The directory is set
																// up once per map, on the first copied file.
																if (!doCreateSubdirs && !doCreateArchives) {
																	// Map dir is existing destination dir
																	dirCreationFailed = false;
																	mapDir = destFile;
																} else {
																	// Else, create new dir $(DestDir)\Map
																	mapDir = new File(destDir+pSep+currentMap);
																	boolean dirDeleted = true;
																	if (mapDir.exists()) {
																		// But if exists already
																		int choice = yesNoBox("The directory "+
																			mapDir.getAbsolutePath()+" already "+
																			"exists.\nDo you want to delete it "+
																			"with all its contents so the "+
																			"program can proceed?\nIf you select "+
																			"'no', operation on the map "+
																			currentMap+" will be skipped.");
																		if (choice == SWT.YES) {
																			// An existing map directory is deleted only with
																			// consent. Refusing, or a failed delete, leaves
																			// dirCreationFailed true, so every file of this map
																			// is skipped in modes 2 and 3.
																			if (!delDirRecursively(mapDir)) {
																				dirDeleted = false;
																				errorBox("The directory "+
																					mapDir.getPath()+" could not be "+
																					"deleted.\nOperation on the map "+
																					currentMap+" will be skipped.");
																			}
																		} else {
																			dirDeleted = false;
																		}
																	}
																	if (dirDeleted) {
																		if (!mapDir.mkdir()) {
																			errorBox("The directory "+
																				mapDir.getPath()+" could not be "+
																				"created.\nOperation on the map "+
																				currentMap+" will be skipped.");
																		} else {
																			dirCreationFailed = false;
																		}
																	}
																}
															}
															
															// Only if necessary, proceed with mode 2 or 3
															if (!dirCreationFailed) {
																String subDir = "";
																// The extension is everything from the last dot,
																// such as ".utx", and is compared ignoring case.
																String extension = currentItem.substring(currentItem.lastIndexOf("."));
	
																// Create subdirectories
																if (doCreateSubdirs) {
																	// Each subdirectory is created at most once per map,
																	// when the first file of its type arrives. Unknown
																	// extensions get no subdirectory and are skipped by
																	// the check below.
																	if (extension.compareToIgnoreCase(".ut2") == 0) {
																		subDir = "Maps";
																		if (mapsDir == null) {
																			mapsDir = new File(mapDir.getPath()+pSep+subDir);
																			mapsDir.mkdir();
																		}
																	} else if (extension.compareToIgnoreCase(".utx") == 0) {
																		subDir = "Textures";
																		if (texDir == null) {
																			texDir = new File(mapDir.getPath()+pSep+subDir);
																			texDir.mkdir();
																		}
																	} else if (extension.compareToIgnoreCase(".usx") == 0) {
																		subDir = "StaticMeshes";
																		if (meshDir == null) {
																			meshDir = new File(mapDir.getPath()+pSep+subDir);
																			meshDir.mkdir();
																		}
																	} else if (extension.compareToIgnoreCase(".u") == 0) {
																		subDir = "System";
																		if (systemDir == null) {
																			systemDir = new File(mapDir.getPath()+pSep+subDir);
																			systemDir.mkdir();
																		}
																	} else if (extension.compareToIgnoreCase(".uax") == 0) {
																		subDir = "Sounds";
																		if (soundsDir == null) {
																			soundsDir = new File(mapDir.getPath()+pSep+subDir);
																			soundsDir.mkdir();
																		}
																	} else if (extension.compareToIgnoreCase(".ukx") == 0) {
																		subDir = "Animations";
																		if (animsDir == null) {
																			animsDir = new File(mapDir.getPath()+pSep+subDir);
																			animsDir.mkdir();
																		}
																	} else if (extension.compareToIgnoreCase(".ogg") == 0) {
																		subDir = "Music";
																		if (musicDir == null) {
																			musicDir = new File(mapDir.getPath()+pSep+subDir);
																			musicDir.mkdir();
																		}
																	}
																}
																
																// Proceed here only if not empty
																if (!doCreateSubdirs || subDir.compareTo("") != 0) {
																	
																	// Write file to destination directory
																	// Determine new filename
																	String destName;
																	// With subdirs on, files of unknown type were
																	// already skipped, so an empty subDir here means
																	// subdirs are off.
																	if (subDir.compareTo("") == 0) {
																		destName = mapDir + pSep + currentItem;
																	} else {
																		destName = mapDir + pSep + subDir + pSep + currentItem;
																	}
																	
																	// Copy file to new location
																	if (!aborted) {
																		// The first 34 characters of a cache entry name the
																		// stored file, which lies in the cache directory
																		// with extension .uxx. The displayed name starts at
																		// index 35.
																		File cpSource = new File(sourceDir+pSep+cache[cacheIndex][0].substring(0, 34)+".uxx");
																		File cpDest = new File(destName);
																		// The destination is recorded before copying. A copy
																		// that failed or was aborted is therefore still
																		// moved or deleted with the others afterwards.
																		mapFiles[nextSlot++] = cpDest;
																		setProgress("Copying "+currentItem+" (from map "+
  																			currentMap+")\nto destination directory...", 
  																			cpSource.length()/copyBuffer);
																		try {
																			copyFile(cpSource, cpDest);
																			if (!aborted) {
																				// Archive single file if selected
																				if (doCreateArchives && singleFileMode) {
																					setProgress("Compressing file "+
  																						cpDest.getName()+" from map "+
  																						currentMap+" with "+
  																						archivers[useArchiver-1][0]+"...", 195);
   																updateProgress(0);
																					archiveFiles(currentMap, currentItem, subDir);
																					if (!aborted) {
																						updateProgress(progressBar.getMaximum());
																					}
																				}
																				// Delete source file from cache if wanted
																				if (!aborted) {
																					// Only mode 2 deletes here. In mode 3 the same cache
																					// file is still needed for the installation step
																					// below, and it is deleted there.
																					if (mode == 2 && doDeleteSource) {
																						if (delConfirm == 0) {
																							// Ask for confirmation
																							int choice = yesNoBox("Do you really want to delete all "+
																								"processed files from the UT 2004 Cache directory?");
																							if (choice == SWT.YES) {
																								delConfirm = 1;
																							} else {
																								delConfirm = 2;
																							}
																						}
																						if (delConfirm == 1) {
																							setProgress("Deleting file "+
  																								cpSource.getName()+
  																								"\nfrom UT 2004 Cache directory...", 
  																								cpSource.length()/copyBuffer);
																							updateProgress(0);
																							if (cpSource.delete()) {
																								// "*" marks a row whose file was deleted in this
																								// run. Such rows are left out when cache.ini is
																								// rewritten.
																								cache[cacheIndex][1] = "*";
																								cacheIniAltered = true;
																							} else {
																								delErrNames += (cpSource.getName()+"\n");
																							}
																							updateProgress(progressBar.getMaximum());
																						}
																					}
																				}
																			}
																		} catch (IOException e) {
																			errorBox("An error occured while copying the file '"+currentItem+"'."+
   																				"\nReason: "+e.getMessage());
																		}
																	}
																}
															}
														}
														
														// Mode 1 or 3 - install files
														if ((mode == 1 || mode == 3) && currentMark.equals("+")) {
															// Use directory for installation
															String extension = currentItem.substring(currentItem.lastIndexOf("."));
															String subDir = "";
															
															// Installation needs a known game subdirectory, so
															// files of other types are not installed.
															if (extension.compareToIgnoreCase(".ut2") == 0) {
																subDir = "Maps";
															} else if (extension.compareToIgnoreCase(".utx") == 0) {
																subDir = "Textures";
															} else if (extension.compareToIgnoreCase(".usx") == 0) {
																subDir = "StaticMeshes";
															} else if (extension.compareToIgnoreCase(".u") == 0) {
																subDir = "System";
															} else if (extension.compareToIgnoreCase(".uax") == 0) {
																subDir = "Sounds";
															} else if (extension.compareToIgnoreCase(".ukx") == 0) {
																subDir = "Animations";
															} else if (extension.compareToIgnoreCase(".ogg") == 0) {
																subDir = "Music";
															}
															
															// Proceed here only if not empty
															if (subDir.compareTo("") != 0) {
																
																// Copy file from the Cache
																if (!aborted) {
																	File cpSource = new File(sourceDir+pSep+cache[cacheIndex][0].substring(0, 34)+".uxx");
																	File cpDest = new File(utDir+pSep+subDir+pSep+currentItem);
																	
																	// Ask for permission to overwrite existing file
																	boolean skipCopying = false;
																	// An existing game file is overwritten only after
																	// the user agrees. The prompt shows both lengths to
																	// help the decision.
																	if (cpDest.exists()) {
																		int choice = yesNoBox("File '"+subDir+pSep+currentItem+"' already exists in UT 2004 game directory!"+
																			"\nLength of old file: "+cpDest.length()+
																			"\nLength of new file: "+cpSource.length()+
																			"\nDo you want to overwrite the old file?");
																		if (choice == SWT.NO) {
																			skipCopying = true;
																		}
																	}
																	
																	// Finally copy it
																	if (!skipCopying) {
																		setProgress("Copying "+currentItem+" (from map "+
   																		currentMap+")\nto UT 2004 game directory...", 
																			cpSource.length()/copyBuffer);
																		try {
																			copyFile(cpSource, cpDest);
                                      if (!aborted) {
																				// Delete source file from cache if wanted
																				if (!aborted && doDeleteSource) {
																					if (delConfirm == 0) {
																						// Ask for confirmation
																						int choice = yesNoBox("Do you really want to delete all "+
																							"processed files from the UT 2004 Cache directory?");
																						if (choice == SWT.YES) {
																							delConfirm = 1;
																						} else {
																							delConfirm = 2;
																						}
																					}
																					if (delConfirm == 1) {
																						setProgress("Deleting file "+cpSource.getName()+
   																						"\nfrom UT 2004 Cache directory...", cpSource.length()/copyBuffer);
	  																				updateProgress(0);
  																					if (cpSource.delete()) {
  																						cache[cacheIndex][1] = "*";
    																					cacheIniAltered = true;
  																					} else {
  																						delErrNames += (cpSource.getName()+"\n");
  																					}
  																					updateProgress(progressBar.getMaximum());
  																				}
  																			}
  																		}
																		} catch (IOException e) {
																			errorBox("An error occured while copying the file '"+currentItem+"'"+
   																			" to UT 2004 game directory.\nReason: "+e.getMessage());
																		} 
																	}
																}
															}
														}
														
														// Mode 4 - delete files from Cache without copying
														if (mode == 4 && !aborted) {
															// Mode 4 copies nothing. Confirmed files are deleted
															// and marked "*", just as with source deletion.
															if (delConfirm == 0) {
																// Ask for confirmation
																int choice = yesNoBox("Do you really want to delete the selected files from the UT 2004 Cache directory?");
																if (choice == SWT.YES) {
																	delConfirm = 1;
																} else {
																	delConfirm = 2;
																}
															}
															if (delConfirm == 1) {
																File cpSource = new File(sourceDir+pSep+cache[cacheIndex][0].substring(0, 34)+".uxx");
																setProgress("Deleting file "+
  																	cpSource.getName()+
   																"\nfrom UT 2004 Cache directory...", 
   																cpSource.length()/copyBuffer);
																updateProgress(0);
																if (cpSource.delete()) {
  																cache[cacheIndex][1] = "*";
  																cacheIniAltered = true;
  															} else {
  																delErrNames += (cpSource.getName()+"\n");
  															}
 																updateProgress(progressBar.getMaximum());
															}
														}
													}
												}
												
												// If map completed, create archive, if not aborted, and move files
												if (doCreateArchives && !dirCreationFailed) {
													// In single-file mode each file was archived right
													// after its copy, so no map archive is made here.
													if (!singleFileMode) {
														// Create archive of all copied files, unless aborted
														if (!aborted) {
															setProgress("Archiving files of map "+currentMap+" with "+optCmbPack.getText()+"...", 195);
															updateProgress(0);
															archiveFiles(currentMap, "", "");
															if (!aborted) updateProgress(progressBar.getMaximum());
														}
														
														// Move copied files to destination dir when creation of subdirs was not selected and they are not removed, or the program was aborted
														if ((!doCreateSubdirs && !doDeleteArchived) || (!doCreateSubdirs && aborted)) {
															// Without subdirs the map directory only held the
															// copies for archiving. They are moved up into
															// destDir and the map directory is removed. This
															// also happens after an abort, so copies made so far
															// do not stay in the temporary directory. An aborted
															// copy that was deleted is not there to be moved.
															if (nextSlot > 0) {
																for (int i=0; i<nextSlot; i++) {
																	String newName = destDir+pSep+mapFiles[i].getName();
																	if (mapFiles[i].exists() && !mapFiles[i].renameTo(new File(newName))) {
																		errorBox("File "+mapFiles[i].getName()+" could not be moved to destination directory.\n"+
  																		"Most likely, a file with the same name exists there already.");
  																}
  															}
  															if(!mapDir.delete())
  																errorBox("Temporary directory '"+mapDir.getName()+"' could not be deleted!");
  														}
  													}
  												}							
													
													// Clear (temporary) files when selected
													if (doDeleteArchived && !aborted && nextSlot > 0) {
														// For "Remove archived files" the copies are deleted
														// first. Whatever else the subdirectories and the
														// map directory still hold, such as single-file
														// archives, is then moved into destDir, and each
														// emptied directory is removed. Subdirectories are
														// emptied before the map directory, so the map
														// directory can be deleted last.
														for (int i=0; i<nextSlot; i++) {
															if (mapFiles[i] != null) {
																if (!mapFiles[i].delete())
																	errorBox("Temporary file '"+mapFiles[i].getName()+"' could not be deleted!");
															}
														}
														// Move files out of subdirs if wanted
														if (doCreateSubdirs) {
															if (mapsDir != null) {
																moveCreatedFiles(mapsDir);
																if (!mapsDir.delete())
																	errorBox("Temporary directory '"+mapsDir.getName()+"' could not be deleted!");
															}
															if (texDir != null) {
																moveCreatedFiles(texDir);
																if (!texDir.delete())
																	errorBox("Temporary directory '"+texDir.getName()+"' could not be deleted!");
															}
															if (meshDir != null) {
																moveCreatedFiles(meshDir);
																if (!meshDir.delete())
																	errorBox("Temporary directory '"+meshDir.getName()+"' could not be deleted!");
															}
															if (systemDir != null) {
																moveCreatedFiles(systemDir);
																if (!systemDir.delete())
																	errorBox("Temporary directory '"+systemDir.getName()+"' could not be deleted!");
															}
															if (soundsDir != null) {
																moveCreatedFiles(soundsDir);
																if (!soundsDir.delete())
																	errorBox("Temporary directory '"+soundsDir.getName()+"' could not be deleted!");
															}
															if (animsDir != null) {
																moveCreatedFiles(animsDir);
																if (!animsDir.delete())
																	errorBox("Temporary directory '"+animsDir.getName()+"' could not be deleted!");
															}
															if (musicDir != null) {
																moveCreatedFiles(musicDir);
																if (!musicDir.delete())
																	errorBox("Temporary directory '"+musicDir.getName()+"' could not be deleted!");
															}
														}
														moveCreatedFiles(mapDir);
														if (!mapDir.delete())
															errorBox("Temporary directory '"+mapDir.getName()+"' could not be deleted!");
													}
												}									
											}
										}
									}
									
									// Names of failed deletions are collected during the run and
									// reported in one message.
									if (doDeleteSource && delErrNames.compareTo("") != 0) {
										errorBox("The following files could not be deleted from the UT 2004 Cache directory:\n\n"+delErrNames);
									}
									// After an abort, zombie entries are kept. Rows deleted before
									// the abort still force a rewrite through cacheIniAltered.
									if (aborted) doRemoveZombies = false;
									if (doRemoveZombies || cacheIniAltered) { // Clean-up zombies if wanted
										boolean zombiesExist = false;
										if (!cacheIniAltered) {
											// Row 0 is the [Cache] header, so the scan for "-"
											// starts at 1.
											for (int i = 1; i < cache.length; i++) {
												if (cache[i][1].compareTo("-") == 0) zombiesExist = true;
											}
										}
										// Proceed here only if altered files or zombies exist
										if (zombiesExist || cacheIniAltered) {
											File cpSource = new File(sourceDir+pSep+"cache.ini");
											File cpDest = new File(sourceDir+pSep+"cache.bak");
											// The old backup is removed first so the rename below
											// has a free target name.
											cpDest.delete();
											int choice = SWT.YES;
											// cache.ini is renamed to cache.bak as the backup. If
											// that fails, the user may still write over the
											// original, and no backup is left.
											if (!cpSource.renameTo(cpDest)) {
												choice = yesNoBox("Error: Backup file 'cache.bak' could not be created!"+
												"\n\nIf you abort here, possible changes in the UT 2004 Cache directory won't be reflected "+
												"by the 'cache.ini' file (this may produce zombie entries if files were copied and "+
												"their sources removed afterwards).\n\nDo you want to create the new 'cache.ini' file over the old one?");
												if (choice == SWT.YES) {
													cpSource.delete();
												}
											}
											if (choice == SWT.YES) {
												// choice is reused as a success flag. It stays NO
												// unless the empty cache.ini could be created.
												choice = SWT.NO; // First set error
												try {
													if (!cpSource.createNewFile()) {
														errorBox("New file 'cache.ini' could not be created! Please exit the program "+
														"and rename the created backup file ('cache.bak') to 'cache.ini' and try again!"+
														"\n\nNote: There may exist zombie entries in the 'cache.bak' file if files were "+
														"removed from the UT 2004 Cache directory since the backup file was created.");
													} else {
														choice = SWT.YES;
													}
												}	catch (Exception e) {
													errorBox("When creating the new 'cache.ini' file, the following error occured:\n"+
														e.getMessage()+
														"\n\nPlease exit the program and rename the created backup file ('cache.bak') to 'cache.ini' and try again!"+
														"\n\nNote: There may exist zombie entries in the 'cache.bak' file if files were removed from the "+
														"UT 2004 Cache directory since the backup file was created.");
												}
												if (choice == SWT.YES) {
													// Finally, create the new file
													// The try closes the writer also when writing fails.
													try (BufferedWriter cacheIni = new BufferedWriter(new FileWriter(cpSource))) {
														for (int i = 0; i < cache.length; i++) {
															String currentMark = cache[i][1];
															// Kept rows are the header, files marked "+" or "!",
															// and missing files "-" unless zombie removal is on.
															// Rows marked "*" are dropped. Marks [+, +, -, *]
															// with zombie removal off write the first three
															// lines.
															if (currentMark.equals("+") || currentMark.equals("!") || (currentMark.equals("-")  && !doRemoveZombies)) {
																cacheIni.write(cache[i][0]);
																cacheIni.newLine();
															}
														}
														cacheIni.close();
														// The backup is removed only after the new file was
														// written and closed. On an error it stays for
														// manual recovery, as the messages tell the user.
														cpDest.delete();
													} catch (IOException e) {
														errorBox("When writing the file 'cache.ini', the following error occured:\n"+e.getMessage()+
															"\n\nPlease exit the program and rename the created backup file ('cache.bak') to 'cache.ini' and try again!"+
															"\n\nNote: There may exist zombie entries in the 'cache.bak' file if files were removed "+
															"from the UT 2004 Cache directory since the backup file was created.");
													}
												}
											}
										}
									}
									if (progressShell != null) {
										if (aborted) {
											progressLabMsg.setText("\n     Operation aborted. Select Close to continue.");
										} else {
											progressLabMsg.setText("\n     Finished. Select Close to continue.");
										}
										progressBar.setVisible(false);
										// The button's text doubles as its state: its handler
										// closes the dialog only when the text is "&Close".
										progressButClose.setText("&Close");
										progressButClose.setToolTipText("Use this button to return to the main window.");
										if (doCreateArchives && optButArch.getEnabled()) 
											progressButSaveLog.setEnabled(true);
									} else {
										// Without a progress shell nothing was copied or deleted.
										// The selection snapshot and the refresh happen at once.
										progressClose();
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * This recursively deletes temporary directories
	 * 
	 * @param dir  The directory to be deleted
	 * @return true if successful, false if errors
	 */
	private static boolean delDirRecursively(File dir) {
		File[] contents;
		boolean result = true;
		contents = dir.listFiles();
	 	if (contents.length > 0) {
	 	  for (int i = 0; i < contents.length; i++) {
	 	    if (contents[i].isDirectory()) {
	 	      // A failure inside a subdirectory leaves it non-empty. Deleting this directory then
	 	      // fails below, and the result is still false.
	 	      delDirRecursively(contents[i]);
	 	  	} else {
	 	  		if (!contents[i].delete()) {
	 	  			result = false;	
	 	  		}
	 	  	}
	 	  }
	 	}
	 	if (!dir.delete()) {
	 		result = false;
	 	}
	 	return result;
	}
	
	/**
	 * This moves all files out of a (temp) directory when "remove archived files"
	 * is selected.
	 * 
	 * @param dir  The directory containing files to be moved
	 */
	private static void moveCreatedFiles(File dir) {
		boolean ready = false;
		File dest;
		if (dir.isDirectory()) {
			File[] files = dir.listFiles();
			if (files.length > 0) {
				for (int i=0; i<files.length; i++) {
					dest = new File(destDir+pSep+files[i].getName());
					ready = false;
					do {
						// Each file is retried until it moves or the user cancels. A directory
						// entry is moved as a whole by renaming.
						if (!files[i].renameTo(dest)) { // If move operation failed...
							int choice = retryBox("File "+files[i].getName()+" could not be moved to "+
       				"destination directory.\nMost likely, a file with the same name exists there "+
       				"already.");
							if (choice == SWT.CANCEL) {
								// Give up on this file
								ready = true;
							}
						} else {
							// Successfully moved				
							ready = true;
						}
					} while (!ready);
				}
			}
		}
	}

	/**
	 * This method creates archives.
	 * 
	 * @param map     The name of the map
	 * @param file    The file to be archived for filewise archiving
	 * @param subDir  Used when filewise archiving of UT files
	 * @return        The return value of the archiver
	 */
	private static int archiveFiles(String map, String file, String subDir) {
		// -1 is returned whenever the archiver's exit value was never read, for example after an
		// exception.
		int result = -1;
		String log;
		
		if (useArchiver == 0) { // Java zip
			// useArchiver 0 selects the internal ZIP. The archive goes to destDir/<map>.zip,
			// outside the directory being archived.
			DirZipper dz = new DirZipper(destDir+pSep+map+".zip", destDir+pSep+map);
			result = dz.archiveDir();
		} else {
			// Get archiver to use
			String[] parsed = parseCall(map, file, subDir);
			
			// CDir must exist now. It is the source path %s, the file's subdirectory for a single file
			File cd = new File(destDir+pSep+map);
			if (subDir.compareTo("") != 0) cd = new File(cd, subDir);
			
			// Print command line to progress log
			if (progressLabLog.getText().length() > 0)
				log = progressLabLog.getText()+nl;
			else
				log = "";
			// The command line is logged before the archiver starts, with the working directory in
			// front, like a shell prompt.
			log += cd.getAbsolutePath()+"> "+parsed[1]+" "+parsed[2]+nl;
			updateProgressLog(log);
			
			// Now, use shell to process the command
			Runtime rt = Runtime.getRuntime();
			// Abort is disabled while an external archiver runs, because the polling loop below
			// never checks aborted.
			progressButClose.setEnabled(false);
			Process p = null;
			try {
				// The working directory is the source path, inside destDir/<map>, which processFiles
				// creates whenever archives are requested. Relative names and wildcards in the call
				// therefore refer to the copied files. On '/' systems /bin/sh runs the call as typed,
				// so quotes, escapes and wildcards work.
				if (pSep.compareTo("/") == 0) p = rt.exec(new String[] {"/bin/sh", "-c", parsed[1]+" "+parsed[2]}, null, cd);
				else p = rt.exec(parsed[1]+" "+parsed[2], null, cd);
				InputStream	is = p.getInputStream();
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader ibr = new BufferedReader(isr);
				InputStream es = p.getErrorStream();
				InputStreamReader esr = new InputStreamReader(es);
				BufferedReader ebr = new BufferedReader(esr);
				boolean terminated = false;
				boolean news = false;
				while (true) {
					// The process is polled only when no UI events are waiting, so the window
					// keeps repainting while the archiver runs.
					if (!display.readAndDispatch()) {
						try {
							// exitValue throws IllegalThreadStateException while the process is
							// still running. That exception is the "not finished yet" branch.
							result = p.exitValue();
							terminated = true;
						} catch (IllegalThreadStateException e) {
							// ready() is checked before every readLine, so only output that is
							// already available is appended and the loop returns to event handling
							// without blocking.
							Thread.sleep(100); // Take some load off the process
							// Log standard output, if existing
							while (ibr.ready()) {
								log += (ibr.readLine()+nl);
								news = true;
							}
							// Log standard errors, if existing
							while (ebr.ready()) {
								log += (ebr.readLine()+nl);
								news = true;
							}
						  if (news) {
							  updateProgressLog(log);
							  news = false;
							}
						}
						if (terminated) {
							// Log standard output, if existing
							while (ibr.ready()) log += (ibr.readLine()+nl);
							// Log standard errors, if existing
							while (ebr.ready()) log += (ebr.readLine()+nl);
							// Only now, as destroy() closes the streams
							p.destroy();
							updateProgressLog(log);
							ebr.close();
							esr.close();
							es.close();
							ibr.close();
							isr.close();
							is.close();
							break;
						}
					} else { // If there are OS events, assure not wait forever
						try {Thread.sleep(20);} catch(InterruptedException ie) {}
					}
				}
			} catch (Exception e) {
				// destroy() also closes the process's streams
				if (p != null) p.destroy();
				errorBox("While archiving the files of the map "+map+", the following error occured:\n"+e.getMessage());
			}
			progressButClose.setEnabled(true);
		}
		return result;
	}
	
	/**
	 * This method parses the call of the selected archiver to provide the
	 * correct input for the shell
	 * 
	 * @param map     The name of the map
	 * @param file    The single file to be compressed
	 * @param subDir  Used when filewise archiving of UT files
	 * @return        String array with mode, command and parameters
	 */
	private static String[] parseCall(String map, String file, String subDir) {

		// Strip calling routine from parameters
		String temp = archivers[useArchiver-1][1];
		// Precondition: useArchiver is at least 1, so row useArchiver-1 of archivers is the
		// selected external archiver. Value 0 means the internal ZIP, which archiveFiles handles
		// without calling this method.
		String mode = "m";

		int searchPos = 0;
		// A leading quote lets the command path contain blanks. The blank search then starts at
		// the closing quote, and the quotes stay part of cmd.
		if (temp.substring(0, 1).compareTo("\"") == 0) {
			// Search for final quotation mark if necessary
			searchPos = temp.indexOf("\"", 1);
		}
		// Seperate blank
		searchPos = temp.indexOf(" ", searchPos);
		// checkCall accepts only calls with a blank after the command. cmd is everything before
		// that blank, and temp is the parameter text after it.
		String cmd = temp.substring(0, searchPos);
		temp = temp.substring(searchPos+1);
		
		// Now prepare the replacements
		String tSubst = shellReplace(destDir+pSep+map);
		String dSubst = shellReplace(destDir);
		String aSubst = shellReplace(map);
		// Only %s gets the subdirectory appended, so single-file archiving uses the file's own
		// subdirectory as the source path.
		String sSubst = destDir+pSep+map;
		if (subDir.compareTo("") != 0) sSubst += (pSep+subDir);
		sSubst = shellReplace(sSubst);
		String fSubst = shellReplace(file);
		
		searchPos = 0;
		String par = "";
		
		// Replace variables with real stuff, %f switches to single file mode
		do {
			// Worked example: the call zip -r %t * with destDir /out and map DM-Foo gives cmd
			// "zip". The loop turns "-r %t *" into "-r /out/DM-Foo", and the rest " *" is
			// appended, giving "-r /out/DM-Foo *".
			searchPos = temp.indexOf("%", searchPos);
			if (searchPos != -1) {
				// A '%' as the last character has no variable letter. The loop ends there and the
				// '%' stays in the appended rest.
				if (temp.length() > searchPos+1) {
					String subst = "<";
	        if (temp.substring(searchPos+1, searchPos+2).compareTo("t") == 0) {
	        	subst = tSubst;
	        }
	        if (temp.substring(searchPos+1, searchPos+2).compareTo("d") == 0) {
	        	subst = dSubst;
	        }
	        if (temp.substring(searchPos+1, searchPos+2).compareTo("a") == 0) {
	        	subst = aSubst;
	        }
	      	if (temp.substring(searchPos+1, searchPos+2).compareTo("s") == 0) {
	      		subst = sSubst;
	      	}
	      	if (temp.substring(searchPos+1, searchPos+2).compareTo("f") == 0) {
	      		subst = fSubst;
	      		// Any %f switches the result to mode "s". processFiles calls this method with
	      		// empty arguments just to read that flag, and then archives file by file.
	      		mode = "s";
	      	}
	      	// An unknown sequence such as %x is not replaced. The search moves on one character
	      	// and the text reaches par unchanged with the rest.
	      	if (subst.compareTo("<") != 0) {
	      		// Known variable found
	      		if (searchPos > 0) {
	      			par += (temp.substring(0, searchPos) + subst);
	      		} else {
	      			par += subst;
	      		}
	        	// After a replacement, the copied prefix and the two-character variable are cut
	        	// from temp, so the search restarts at 0 in the shorter rest.
	        	temp = temp.substring(searchPos+2);
	        	searchPos = 0;
	        } else {
	        	// else set pos to read next % sign
	        	searchPos++;
	        }
	      } else {
	      	// No next character - finish loop
	      	searchPos = -1;
	      }
	    }			
		} while (searchPos != -1);
		
		// The rest (if existing)
		if (temp.compareTo("") != 0) par += temp;
		
		// Now, return modified stuff
		return new String[] {mode, cmd, par};
	}
	
	/**
	 * This replaces critical shell characters by escape sequence
	 * 
	 * @param raw   The unparsed string
	 * @return      The parsed (eliminated shell-critical chars) string
	 */
	private static String shellReplace(String raw) {
		// Replace Unix shell specific characters
		if (pSep.compareTo("/") == 0) {
			// On '/' systems each parenthesis, bracket and brace gets a backslash in front, so
			// "DM-Foo(v2)" becomes "DM-Foo\(v2\)". replaceAll works with regular expressions,
			// which is why pattern and replacement are escaped twice. Paths on '\' systems are
			// returned unchanged.
			raw = raw.replaceAll("\\(", "\\\\(");
			raw = raw.replaceAll("\\)", "\\\\)");
			raw = raw.replaceAll("\\[", "\\\\[");
			raw = raw.replaceAll("\\]", "\\\\]");
			raw = raw.replaceAll("\\{", "\\\\{");
			raw = raw.replaceAll("\\}", "\\\\}");
		}
		return raw;
	}
 
	/**
	 * This boolean method determines, if the user really confirms that he
	 * wants to abort the current operation.
	 */
	public static boolean confirmAbort () {
		int answer = yesNoBox("Are you sure you want to abort? If you select yes, "+
   		"incomplete files will be deleted!");
		boolean result;
		if (answer == SWT.YES) {
			result = true;
		} else {
			// Answering no clears the flag, so the interrupted operation goes on.
			aborted = false;
			result = false;
		}
		return result;
	}
	
	/** 
	 * This closes the program.
	 */
	private static void butExit() {
		leave();
	}
	
	/* 
	 * A couple of non-button relevant methods
	 */

	/**
	 * This checks the source directory (cache dir) and generates the
	 * file tree.
	 */
	private static void sourceDirUpdate() {
		// Check if directory exists
		srcDirInvalid = true;
		noMapFiles = false;
		// The tree is cleared before any check, so an invalid directory leaves an empty list.
		mainTreFiles.removeAll();
		srcFile = new File(sourceDir);
		if (!srcFile.isDirectory()) {
			errorBox("The selected cache directory doesn't exist.");
		} else {
			// Check for cache.ini
			cacheFile = new File(sourceDir+pSep+"cache.ini");
			if (!cacheFile.exists()) {
				errorBox("The selected cache directory contains no file called 'cache.ini'.");
			} else {
				// Try to read cache.ini
				if (!cacheFile.canRead()) {
					errorBox("Can't read the file 'cache.ini'.");
				} else {
					// Try to open cache.ini for writing
					if (!cacheFile.canWrite()) {
						// Add warning if not already warned about this folder
						if (sourceDir.compareTo(ciROWarnDir) != 0) {
							infoBox("The file 'cache.ini' is not writable.\n"+
  							"Any options that include altering this file will be disabled.");
 							ciROWarnDir = sourceDir;
						}
						// The options are touched only when the writable state changes, so the
						// user's selections survive a refresh.
						if (!cacheIniWritingDisabled) setCacheIniWriting(false);
					} else {
						// Enable writing-related options if previously disabled
						// because of read-only status
						if (cacheIniWritingDisabled) setCacheIniWriting(true);
					}
					// Cache.ini exists, can be read, so proceed.
					getCacheFile(cacheFile);
					// When the game directory is derived from the cache directory, it must be
					// checked again whenever the cache directory changes.
					if (!srcDirInvalid && parentOfCache) checkGameDir();
					if (srcDirInvalid) {
						// Seems that something went wrong, so abort
						mainButStart.setEnabled(false);
					} else {
						mainButStart.setEnabled(true);
						if (oldTreFiles != null) { // Test for valid list about to reselect
							if (mainTreFiles.getItemCount() != 0) { // Test for valid list
								// The scroll position saved by progressClose is restored. It is
								// clamped to the last map if the list got shorter.
								if (mainTreFiles.getItemCount() > oldTopIndex) {
									mainTreFiles.setTopItem(mainTreFiles.getItem(oldTopIndex));
								} else {
									// Set topIndex to last available item
									mainTreFiles.setTopItem(mainTreFiles.getItem(mainTreFiles.getItemCount()-1));
								}
								mainButReselect.setEnabled(true);
								editMenuReselect.setEnabled(true);
							}
						}
					}
					mainTreFiles.setFocus();
				}
			}
		}
	}
	
	/**
	 * This checks the destination directory for validity.
	 */
	private static void destDirUpdate() {
		// Check directory existance and writability
		destDirInvalid = true;
		destFile = new File(destDir);
		if (!destFile.isDirectory()) {
			errorBox("The selected destination directory doesn't exist.");
		} else {
			try {
				// testWriting either returns true or throws, so the directory stays invalid only
				// together with an error message.
				destDirInvalid = !testWriting(destDir);
			} catch (IOException e) {
				errorBox("Writing to selected destination directory is not possible!\nReason: "+e.getMessage());
			}
		}
	}
	
	/**
	 * Verifies the determined UT 2004 game directory. It is verified that
	 * the directories Maps, Textures, StaticMeshes, System, Animations,
	 * Music, Sounds and Speech exist, otherwise the configuration is
	 * assumed to be not valid.
	 */
	private static boolean checkGameDir() {
		String checkNotice = "Please check the related setting in the settings menu.";
		String disableNotice = "\n\nAll options that include writing to the UT 2004 game directory will be disabled.";

		// If cache dir is parent of maps dir, set utDir up to the parent directory
		boolean valid = false;
		if (parentOfCache && !srcDirInvalid) {
			// The game directory is the cache directory without its last path part, so
			// /games/UT2004/Cache gives /games/UT2004.
			utDir = sourceDir.substring(0, sourceDir.lastIndexOf(pSep));
		}
		// Now do the check
		File utFile = new File(utDir);
		utDirInvalid = true;

		if (!utFile.isDirectory()) {
			errorBox("The configured UT 2004 game directory does not exist. "+disableNotice);
		} else {
			File testFile;
			// All eight standard subdirectories must exist. The returned value reflects only this
			// check, not whether the directory is writable.
			testFile = new File(utFile,"Maps");
			valid = testFile.isDirectory();
			testFile = new File(utFile,"Textures");
			valid &= testFile.isDirectory();
			testFile = new File(utFile,"StaticMeshes");
			valid &= testFile.isDirectory();
			// Test for other main directories
			testFile = new File(utFile,"System");
			valid &= testFile.isDirectory();
			testFile = new File(utFile,"Animations");
			valid &= testFile.isDirectory();
			testFile = new File(utFile,"Music");
			valid &= testFile.isDirectory();
			testFile = new File(utFile,"Sounds");
			valid &= testFile.isDirectory();
			testFile = new File(utFile,"Speech");
			valid &= testFile.isDirectory();
			if (!valid) {
				errorBox("The configured UT 2004 does not seem to corrent. "+checkNotice+disableNotice);
			}	else {
				try {
					utDirInvalid = !testWriting(utDir);
				} catch (IOException e) {
					// Like the other warnings, this one is shown once per cache directory and
					// keyed on sourceDir.
					if (sourceDir.compareTo(utDirROWarnDir) != 0) {
						infoBox("Writing to UT 2004 game directory is not possible!\nReason: "+e.getMessage()+disableNotice);
						// Toggle warning for this UT dir
						utDirROWarnDir = sourceDir;
					}
				}
			}
		}
		// The install modes need a usable game directory. An active mode 1 or 3 falls back to mode
		// 2, and both modes are disabled.
		if (utDirInvalid && (modeBut1.getSelection() || modeBut3.getSelection())) {
			selectMode(2);
		}
		modeBut1.setEnabled(!utDirInvalid);
		modeBut3.setEnabled(!utDirInvalid);
		settingsMenuCacheTime.setEnabled(!utDirInvalid);
		return valid;
	}
	
	/**
	 * Test a directory for writability.
	 * 
	 * @param dir  The directory that shall be checked
	 * @return     True if written successfully
	 */
	private static boolean testWriting(String dir) throws IOException {
		boolean ready = false;
		File test = null;
		String testName = dir+pSep+"dummy";
		// Search for a file that doesn't exist in temp name
		do {
			test = new File(testName);
			if (test.exists()) {
				// A free probe name is found by appending '!': dummy, dummy!, dummy!!, and so on,
				// so no existing file is touched.
				testName = testName+"!";
			} else {
				ready = true;
			}
		} while (!ready);
		// Then try to write
		if (!test.createNewFile()) {
			throw new IOException("Creation of a file failed.");
		}
		if (!test.delete()) {
			throw new IOException("Deletion of a file failed.");
		}
		// This line is reached only if creating and deleting the probe both worked; every failure
		// throws instead.
		return true;
	}
	
	/* Archiver Configuration Controller functions */
	
	/**
	 * This function is called when an archiver in the table is selected.
	 */
	private static void cfgTable() {
		int index = cfgTable.getSelectionIndex();
		cfgTxtNameEdit.setText(cfgTable.getItem(index).getText(0));
		cfgTxtCallEdit.setText(cfgTable.getItem(index).getText(1));
	}
	
	/**
	 * This function is called when a name is entered in the cfgTxtNameEdit
	 * field and enter is pressed. It is also used by the Add button, which
	 * is just a pseudo-Enter.
	 * 
	 * If an item is selected, it only takes the content of the text
	 * field and writes it in the name column. If no items are selected
	 * (and no items are available) or the current selected item is the
	 * empty entry at the bottom, it means that a new item has to be 
	 * created and directed to the call edit field.
	 */
	private static boolean cfgTxtNameEditCR(SelectionEvent e) {
		// Returns true when no row is selected and no event was given, so the Add button can go
		// on. A selected row with a blank name returns false.
		boolean result = true;
		int index = cfgTable.getSelectionIndex();
		if (index != -1) {
			// There is an item currently selected
			result = false;
			String text = cfgTxtNameEdit.getText().trim();
			cfgTxtNameEdit.setText(text);
			if (text.compareTo("") == 0) {
				errorBox("The archiver name may not be left blank.\nPlease provide a unique name for each archiver in the list.");
				cfgTxtNameEdit.setFocus();
			} else {
				result = true;
				// Write name (only if edited)
				if (text.compareTo(cfgTable.getItem(index).getText(0)) != 0) {
					cfgTable.getItem(index).setText(0, text);
					cfgTableAlignColumns(false);
				}
				cfgTxtNameEdit.setSelection(0);
				cfgTxtCallEdit.setFocus();
			}
		} else if (e != null) {
			// No item existing or empty item selected
			display.beep();
			cfgTxtNameEdit.setText("");
		}
		return result;
	}
	
	/**
	 * This function is called when a name is entered in the cfgTxtNameEdit
	 * field and Tab (in either direction) is pressed.
	 * 
	 * If an item is selected, it only takes the content of the text
	 * field and writes it in the name column. If no items are selected,
	 * the field is cleared.
	 */
	private static void cfgTxtNameEditTab(TraverseEvent e) {
		int index = cfgTable.getSelectionIndex();
		if (index != -1) {
			// There is an item currently selected
			String text = cfgTxtNameEdit.getText().trim();
			cfgTxtNameEdit.setText(text);
			if (text.compareTo("") == 0) {
				errorBox("The archiver name may not be left blank.\nPlease provide a unique name for each archiver in the list.");
				cfgTxtNameEdit.setFocus();
				e.doit = false;
			} else {
				// Write name (only if edited)
				if (text.compareTo(cfgTable.getItem(index).getText(0)) != 0) {
					cfgTable.getItem(index).setText(0, text);
					cfgTableAlignColumns(false);
				}
				cfgTxtNameEdit.setSelection(0);
			}
		} else {
			// No item existing or empty item selected
			if (cfgTxtNameEdit.getText().compareTo("") != 0) {
				display.beep();
				cfgTxtNameEdit.setText("");
			}
		}
	}
	
	/**
	 * This subroutine is called when a call is entered in the cfgTxtCallEdit
	 * field and Enter is pressed. It is also used by the Add button.
	 * 
	 * If an item is selected, it only takes the content of the text
	 * field and writes it in the call column. If no items are selected
	 * (and no items are available) or the current selected item is the
	 * empty entry at the bottom, it means that a new item has to be created.
	 */
	private static boolean cfgTxtCallEditCR(SelectionEvent e) {
		boolean result = true;
		int index = cfgTable.getSelectionIndex();
		if (index != -1) {
			// There is an item selected
			result = false;
			String text = cfgTxtCallEdit.getText();
			if (!checkCall(text)) {
				cfgTxtCallEdit.setFocus();
			} else {
				// Write call (only when edited)
				if (text.compareTo(cfgTable.getItem(index).getText(1)) != 0) {
					cfgTable.getItem(index).setText(1, text);
					cfgTableColCall.pack();
					// The call column fills at least the table width left over by the name column.
					int w = cfgTable.getClientArea().width - cfgTableColName.getWidth();
					if (cfgTableColCall.getWidth() < w) cfgTableColCall.setWidth(w);
				}
				cfgTxtCallEdit.setSelection(0);
				cfgTable.setFocus();
				result = true;
			}
		} else if (e != null)	{
			// No item existing or empty item selected
			display.beep();
			cfgTxtCallEdit.setText("");
		}
		return result;
	}

	/**
	 * This subroutine is called when a call is entered in the cfgTxtCallEdit
	 * field and Tab (in either direction) is pressed.
	 * 
	 * If an item is selected, it only takes the content of the text
	 * field and writes it in the call column. If no items are selected,
	 * the field is cleared.
	 */
	private static void cfgTxtCallEditTab(TraverseEvent e) {
		int index = cfgTable.getSelectionIndex();
		if (index != -1) {
			// There is an item selected
			String text = cfgTxtCallEdit.getText();
			if (!checkCall(text)) {
				cfgTxtCallEdit.setFocus();
				e.doit = false;
			} else {
				// Write call (only when edited)
				if (text.compareTo(cfgTable.getItem(index).getText(1)) != 0) {
					cfgTable.getItem(index).setText(1, text);
					cfgTableColCall.pack();
					int w = cfgTable.getClientArea().width - cfgTableColName.getWidth();
					if (cfgTableColCall.getWidth() < w) cfgTableColCall.setWidth(w);
				}
				cfgTxtCallEdit.setSelection(0);
			}
		} else {
			// No item existing or empty item selected
			if (cfgTxtCallEdit.getText().compareTo("") != 0) {
				display.beep();
				cfgTxtCallEdit.setText("");
			}
		}
	}
	
	/**
	 * This function checks the content of the cfgTxtCallEdit field.
	 */
	private static boolean checkCall(String call) {		
		boolean ret = false;
		// result codes: 0 valid, 1 empty, 2 opening quote without a closing quote, 3 no blank
		// after the command. "zip -r %t *" is valid, and a quoted path with nothing after the
		// closing quote gives 3.
		int result = 0;
		int startFrom = 0;
		
		if (call.compareTo("") == 0) {
			result = 1;
		} else {
			// Check for quotations marks at beginning of call line
			if (call.substring(0, 1).compareTo("\"") == 0) {
				startFrom = call.indexOf("\"", 1); // search for final "
				// indexOf returns -1 when the closing quote is missing, which becomes 0 after the
				// increment.
				startFrom++;
				if (startFrom == 0) result = 2;
			}
			if (result == 0) {
				if (startFrom < call.length()) {
					int blank = call.indexOf(" ", startFrom); // search for next blank
					if (blank == -1) result = 3;
				} else {
					result = 3;
				}
			}
		}
		
		switch(result) {
			case 1:
				errorBox("The selected archiver call may not be left blank!");
				break;
			case 2:
				errorBox("Closing quotation mark is missing in selected archiver call!");
				break;
			case 3:
				errorBox("No parameters specified in selected archiver call!");
				break;
			default:
				ret = true;
		}
		return ret;
	}

	/**
	 * This method is called by pressing the "Add" button to create or update
	 * an entry.
	 */
	private static void cfgButtonAdd() {
		// Both fields are committed to the selected row before a new empty row is appended and
		// selected. If the name is rejected, the call is not committed and no row is added. The
		// empty row must be filled before Save accepts the table.
		if (cfgTxtNameEditCR(null) && cfgTxtCallEditCR(null)) {
			TableItem item = new TableItem(cfgTable, SWT.NONE);
			cfgTable.setSelection(item);
			cfgTxtNameEdit.setText("");
			cfgTxtCallEdit.setText("");
			cfgTxtNameEdit.setFocus();
		}
	}
	
	/**
	 * This method is called by pressing the "Del" button to delete the
	 * currently selected entry.
	 */
	private static void cfgButtonDel() {
		int index = cfgTable.getSelectionIndex();
		if (index != -1) {
			cfgTable.remove(index);
			cfgTxtNameEdit.setText("");
			cfgTxtCallEdit.setText("");
			cfgTableAlignColumns(false);
		}
	}
	
	/**
	 * This method is called by the Save button, which commits changes
	 * to the table, validates it and stores the archivers list.
	 */
	private static void cfgButtonSave() {
		boolean blank = false;
		boolean internal = false;
		boolean callErr = false;
		boolean doubles = false;
		int item = cfgTable.getSelectionIndex();
		// Pending edits of the selected row are written without the checks of the edit fields. The
		// validation below covers them.
		if (item != -1) {
			// Check for unsaved selection
			String temp = cfgTxtNameEdit.getText();
			if (temp.compareTo(cfgTable.getItem(item).getText(0)) != 0) {
				cfgTable.getItem(item).setText(0, temp);
			}
			temp = cfgTxtCallEdit.getText();
			if (temp.compareTo(cfgTable.getItem(item).getText(1)) != 0) {
				cfgTable.getItem(item).setText(1, temp);
			}
		}
		int items = cfgTable.getItemCount();
		if (items != 0) {
			for (int i=0; i < items; i++) {
				// Check table for errors (only if any entries exist) from top to bottom
				String name = cfgTable.getItem(i).getText(0);
				// Each row is tested in this order: blank name, reserved internal name, bad call,
				// later duplicate. A row that fails an earlier test is not tested further.
				// checkCall shows its own message, so call errors get none below.
				if (name.compareTo("") == 0) {
					blank = true;
				} else if (name.compareTo(intZipName) == 0) {
					internal = true;
				} else if (!checkCall(cfgTable.getItem(i).getText(1))) {
					callErr = true;
				} else {
					if (i < items-1) {
						for (int j = i+1; j < items; j++) {
							if (name.compareTo(cfgTable.getItem(j).getText(0)) == 0) doubles = true;
						}
					}
				}
			}
			// archivers is replaced only by a fully valid table.
			if (!blank && !internal && !callErr && !doubles) {
				// Write valid table to string array archivers
				archivers = new String[items][2];
				for (int row=0; row < items; row++) {
					archivers[row][0] = cfgTable.getItem(row).getText(0);
					archivers[row][1] = cfgTable.getItem(row).getText(1);
				}
			}
		} else {
			// No items in table
			archivers = null;
		}
		if (!blank && !internal && !callErr && !doubles) {
			// Yes, table is valid and archivers[] is set. Return to main window.
			saveConfig(2); // Update config
			// The combo is refilled and the current choice kept by name. A renamed or deleted
			// archiver leaves useArchiver at -1.
			setSelectedArchiver(optCmbPack.getText()); // Re-fill with saved data
			cfgButtonCancel();
		} else {
			// Errors found. Display msgs and stay in window.
			if (blank) errorBox("Archiver names may not be left blank.\nPlease provide a unique name for each archiver in the list.");
			if (internal) errorBox("The name '"+intZipName+"' is reserved. Please choose another.");
			if (doubles) errorBox("Identical names are not allowed. Please enter different names.");
		}
	}

	/**
	 * This method is called by the Cancel button and closes
	 * the config shell, unlike the save button, without any
	 * retrictions.
	 */
	private static void cfgButtonCancel() {
		cfgShell.dispose();
		shell.setActive();
	}

	/* Support routines */
	/**
	 * This creates an error message box
	 * 
	 * @param error   Error text to be displayed
	 */
	public static void errorBox(String error) {
		MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
		box.setText("Error");
		box.setMessage(error);
		box.open();
		display.update();
		// The progress window gets the focus back so it stays in front during a run.
		if (progressShell != null) progressShell.setFocus();
	}

	/**
	 * This creates an info message box
	 * 
	 * @param info   Info text to be displayed
	 */
	public static void infoBox(String info) {
		MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
		box.setText("Information");
		box.setMessage(info);
		box.open();
		display.update();
		if (progressShell != null) progressShell.setFocus();
	}

	/**
	 * This creates a Yes / No message box
	 * 
	 * @param info   Infotext to be displayed
	 * @return       Return value
	 */
	public static int yesNoBox(String info) {
		MessageBox box = new MessageBox(shell, SWT.YES | SWT.NO | SWT.ICON_QUESTION);
		box.setText("Please make a choice");
		box.setMessage(info);
		int response = box.open();
		display.update();
		if (progressShell != null) progressShell.setFocus();
		return response;
	}

	/**
	 * This creates a Retry / Cancel message box
	 * 
	 * @param info   Infotext to be displayed
	 * @return       Return value
	 */
	private static int retryBox(String info) {
		MessageBox box = new MessageBox(shell, SWT.RETRY | SWT.CANCEL | SWT.ICON_QUESTION);
		box.setText("Please make a choice");
		box.setMessage(info);
		return box.open();
	}
	
	/**
	 * This void method sets the state of cache.ini-altering options.
	 * 
	 * @param state   If true sets writing access allowed and vice versa
	 */
	private static void setCacheIniWriting(boolean state) {
		// Without write access to cache.ini, mode 4 and the delete-source and zombie options are
		// disabled. An active mode 4 switches to mode 2.
		cacheIniWritingDisabled = !state;
		// Deactivate Clear Cache mode if previously selected
		if (!state && activeMode == 4) selectMode(2);
		// Store states of the button
		optButEnabledStates[delSource] = state;
		optButEnabledStates[delZombies] = state;
		// Set buttons
		modeBut4.setEnabled(state);
		// Set options according to state
		setupOptions();
	}
	
	/**
	 * This void method reads the file cache.ini into memory and fills the
	 * file tree. If reading fails or the file is invalid, an error is
	 * displayed and srcDirInvalid stays true.
	 */
	private static void getCacheFile (File cf) {
		String currentMap = "";
		TreeItem ti = null, sti;
		boolean zombies = false;
		cache = readCacheFile(cf);
		
		// Generate the tree structure (if the cache.ini has been read)
		if (cache != null) {
			// Check the cache.ini for invalidity
			if (cache[0][0].compareTo("[Cache]") != 0) {
				errorBox("The file 'cache.ini' is invalid.");
			} else {
				// The first non-blank line must be "[Cache]". It is marked "+" so the rewrite in
				// processFiles keeps it.
				cache[0][1] = "+";
				// A file holding only the header leaves srcDirInvalid true, so Start stays
				// disabled.
				if (cache.length < 2) {
					infoBox("The file 'cache.ini' doesn't contain any information about cached files!");
				} else {
					srcDirInvalid = false;
					boolean badFiles = false;
					for (int i=1; i<cache.length; i++) {
						
						// Check cached file accessibility
						int status = canReadFile(sourceDir+pSep+cache[i][0].substring(0, 34)+".uxx");
						// Marks: "+" readable, "-" missing (a zombie entry), "!" present but
						// unreadable.
						switch (status) {
							case 0:
								cache[i][1] = "+";
								break;
							case 1:
								cache[i][1] = "-";
								zombies = true;
								break;
							case 2:
								cache[i][1] = "!";
								break;
						}
						
						// Generate tree structure
						if (cache[i][0].substring(cache[i][0].length()-4).compareToIgnoreCase(".ut2") == 0) {
							// If a map file is found
							currentMap = cache[i][0].substring(35, cache[i][0].length()-4);
							// A missing map file starts no group. The entries after it count as
							// files outside any map.
							if (status == 1) currentMap = "";
							else {
								ti = new TreeItem(mainTreFiles, SWT.NONE);
								ti.setText(currentMap);
							}
						}
						if (currentMap.compareTo("") != 0) {
							// File belongs to the current map
							sti = new TreeItem(ti, SWT.NONE);
							sti.setText(cache[i][0].substring(35));
							sti.setData(new Integer(i)); // Store row for later reference
							if (status != 0) {
								if (status == 1) {
									sti.setForeground(grey);
								} else {
									sti.setForeground(red);
								}
								// Groups that contain missing or unreadable files are expanded so
								// the marked files can be seen.
								ti.setExpanded(true); // Show marked files
								badFiles = true;
							}
						} else {
							// Missing files outside maps are not offered, so on their own they do
							// not make that group appear.
							if (status != 1) noMapFiles = true;
						}
					}
					// When the tree is rebuilt in mode 4, the group of files outside maps is added
					// again.
					if (activeMode == 4) setNoMapFiles(true);
					if (mainTreFiles.getItemCount() == 0) {
						// Empty map list - just inform once
						if (sourceDir.compareTo(noMapsWarnDir) != 0) {
							noMapsWarnDir = sourceDir;
							infoBox("No map files were found in the cache. Because of this, "+
       				"the list will remain empty.");
     				}
					} else {
						if (zombies && !cacheIniWritingDisabled) {
							// Add zombie note if not already done
							if (sourceDir.compareTo(zombieWarnDir) != 0) {
								zombieWarnDir = sourceDir; // we've warned about this now
								infoBox("Note: The file 'cache.ini' contains zombie entries "+
  							"(that means references to files that were already deleted from the "+
  							"Cache directory). You can check 'Remove zombie entries' to remove "+
  							"these references.");
   						}
						}
						// Add warning if not already warned about this folder
						if (badFiles && sourceDir.compareTo(badFilesWarnDir) != 0) {
							badFilesWarnDir = sourceDir; // we've warned about this now
							infoBox("At least one file that seems to belong to a map present in the cache "+
        			"is missing or unreadable.\nThese files are unselectable and marked in red "+
        			"(when unreadable) or grey (when not existant).");
						}
					}
				}
			}
		}
	}
	
	/**
	 * Determine the number of lines in cache.ini and return an array (if
	 * the file could be found and read) containing the corresponding items.
	 * 
	 * @param cf  The cache.ini file to be read
	 * @return    The created array (unchecked for correctness) if reading
	 * 					  was successful, null if not
	 */
	private static String[][] readCacheFile (File cf) {
 		// Read cache.ini to get the number of lines
		String[][] lines;
		try (BufferedReader cacheReader = new BufferedReader(new FileReader(cf))) {
			// The read-ahead limit covers the whole file, so reset() can return to the start after
			// the counting pass.
			cacheReader.mark((int) cf.length()+1);
			int c = 0;
			String line;
			do {
				// Read cache.ini's (non-blank) rows
				line = cacheReader.readLine();
				// Blank lines are neither counted nor stored. Array rows correspond to non-blank
				// lines, and a rewrite of cache.ini drops the blank lines.
				if (line != null && line.compareTo("") != 0) c++;					
			} while (line != null);
			if (c > 0) {
				lines = new String[c][2];
				cacheReader.reset();
				int i = 0;
				while (i<c) {
					line = cacheReader.readLine();
					if (line.compareTo("") != 0) {
						lines[i][0] = line;
						lines[i++][1] = "-"; // Fill with default values "not in Cache dir"
					}
				}
			} else {
				// A file with only blank lines yields null. getCacheFile then builds nothing, and
				// the directory stays invalid without a message.
				lines = null;
			}
		} catch (IOException e) {
			errorBox("The following error occured when reading the file 'cache.ini':\n"+e.getMessage());
			lines = null;
		}
		return lines;
	}
	
	/**
	 * This checks if a cached file does exist and can be read.
	 * 
	 * @param name     The cached file <filecode.uxx> to be checked
	 * @return         1 when no file, 2 when file not readable, else 0
	 */
	 private static int canReadFile (String name) {
		int result = 0;
		File tester = new File(name);
		if (!tester.isFile()) {
			result = 1;
		} else {
			if (!tester.canRead()) result = 2;
		}
		return result;
	 }
	
	/**
	 * This function collapses and expands the file tree structure
	 */
	private static void expandTree (int mode) {
		if (mainTreFiles.getItemCount() > 0) {
			boolean data;
			// mode 0 expands all maps, 1 collapses all, and 2 inverts each map.
			if (mode == 0) data = true;
			else data = false;
			TreeItem top = mainTreFiles.getTopItem();
			TreeItem parent = top.getParentItem();
			for (int i = 0; i < mainTreFiles.getItemCount(); i++) {
				if (mode == 2) mainTreFiles.getItem(i).setExpanded(!mainTreFiles.getItem(i).getExpanded());
				else mainTreFiles.getItem(i).setExpanded(data);
			}
			// If the top row was a file whose map is now collapsed, the view moves to that map, so
			// the list keeps its place.
			if (parent != null) {
				if (parent.getExpanded()) {
					mainTreFiles.setTopItem(top);
				} else {
					mainTreFiles.setTopItem(parent);
				}
			} else {
				mainTreFiles.setTopItem(top);
			}
		}
	}
	
	/** 
	 * This function tags or detags all items in the file tree structure.
	 * 
	 * @param mode 0 = deselect, 1 = select, 2 = toggle selection state
	 */
	private static void tagTree (int mode) {
		boolean data;
		switch (mode) {
			case 0:
				data = false;
				break;
			case 1:
				data = true;
				break;
			default:
				// Dummy - just for setting data
				data = true;
				break;
		}
		for (int i = 0; i < mainTreFiles.getItemCount(); i++) {
			TreeItem topNode = mainTreFiles.getItem(i);
			boolean elementsSelected = false;
			for (int j = 0; j < topNode.getItemCount(); j++) {
				if (!topNode.getItem(j).getForeground().equals(red) &&
					  !topNode.getItem(j).getForeground().equals(grey)) {
					// In toggle mode each selectable file is inverted on its own.
					if (mode == 2) data = !topNode.getItem(j).getChecked();
					topNode.getItem(j).setChecked(data);
					if (data) elementsSelected = true;
				}
			}
			// A map ends up checked exactly when one of its selectable files is. Maps without
			// selectable files are always unchecked.
			topNode.setChecked(elementsSelected);
		}
	}
	
	/**
	 * This method aligns the widths of the columns in the cfg table.
	 * @param force  If true, operation is done anyway
	 */
	private static void cfgTableAlignColumns(boolean force) {
		int necWidth = 0;
		// Determine width
		if (!force) {
			int x;
			for (int i = 0; i < cfgTable.getItemCount(); i++) {
				x = getTextWidth(cfgTable.getItem(i).getText());
				if (x > necWidth) necWidth = x;
			}
		}
		// Determine if cfgTable.setWidth (necWidth) are necessary
		int x = cfgTableColName.getWidth();
		if (x != necWidth+txtAdditionalWidth || force) {
			cfgTableColName.pack();
			x = cfgTableColName.getWidth()+cfgTxtNameEdit.getBorderWidth()*2;
			// The name column gets at most half of the table's client width. A 500-pixel client
			// area caps it at 250, and the call column fills at least the other 250.
			if (x > cfgTable.getClientArea().width/2) x = cfgTable.getClientArea().width/2;
			cfgTableColName.setWidth(x);
			cfgTableColCall.pack();
			int w = cfgTable.getClientArea().width - x;
			if (w > cfgTableColCall.getWidth()) cfgTableColCall.setWidth(w);
			
			// The edit fields are resized and moved so they sit under their columns.
			Point size = cfgTxtNameEdit.getSize();
			size.x = x;
			cfgTxtNameEdit.setSize(size);
			Point pos = cfgTxtCallEdit.getLocation();
			size = cfgTxtCallEdit.getSize();
			size.x = cfgTable.getSize().x-x;
			pos.x = cfgTxtNameEdit.getLocation().x+x;
				
			cfgTxtCallEdit.setLocation(pos);
			cfgTxtCallEdit.setSize(size);
		}
	}
	
	/**
	 * This function determine the text width to set the column width better.
	 * 
	 * @param  text  The text whose width shall be determined
	 * @return       The width in pixels.
	 */
	private static int getTextWidth(String text) {
    TextLayout tl = new TextLayout(display);
    tl.setText(text);
    int width = tl.getBounds().width;
    tl.dispose();
    return(width);
	}
	
	/**
	 * Fill combo field with available archivers and select a certain one
	 * 
	 * @param selArch  The archiver to be selected
	 */
	private static void setSelectedArchiver(String selArch) {
		optCmbPack.deselectAll();
		optCmbPack.removeAll();
		// The internal ZIP is always entry 0, so combo indices line up with useArchiver.
		optCmbPack.add(intZipName);
		int calc = -1;
		if (selArch.compareTo(intZipName) == 0) {
			calc = 0;
			optCmbPack.select(calc);
		}
		if (archivers != null) {
			for (int i=0; i < archivers.length; i++) {
				String temp = archivers[i][0];
				optCmbPack.add(temp);
				// Matching is by name. A saved name that no longer exists leaves nothing selected
				// and useArchiver at -1.
				if (selArch.compareTo(temp) == 0) calc = i+1;
			}
			if (calc != -1) {
				optCmbPack.select(calc);
			}
		}
		useArchiver = calc;
	}
	
	/**
	 * This function handles mode selection, in conjunction with the
	 * method selectMode()
	 * 
	 * @param mode  Selected mode of operation
	 * @param selection True if selected, false if not
	 */
	private static void modeSelected(int mode, boolean selection) {
		// Modes 1 and 4 disable subdirs, archives, remove archived, the archiver combo and the
		// destination. Modes 2 and 3 have no restrictions. Mode 4 also checks "Delete source files"
		// while active and unchecks it when left.
		switch (mode) {
			case 1: // Install
				optButEnabledStates[subDirs] = !selection;
				optButEnabledStates[archives] = !selection;
				optButEnabledStates[delArchived] = !selection;
				optButEnabledStates[archiver] = !selection;
				optButEnabledStates[destination] = !selection;
				break;
			case 4: // Erase
				optButEnabledStates[subDirs] = !selection;
				optButEnabledStates[archives] = !selection;
				optButEnabledStates[delArchived] = !selection;
				optButEnabledStates[archiver] = !selection;
				optButEnabledStates[destination] = !selection;
				optButSelectionStates[delSource] = selection;
				break;
		}
	}
	
	/**
	 * This method is called by checking a mode of operation in the main
	 * window. It prepares the options for the selected mode.
	 */
	private static void selectMode(int mode) {
		// newMode stays the active mode for an unknown number, or for mode 4 while cache.ini is
		// read-only.
		int newMode = activeMode;
		boolean mode1 = false;
		boolean mode2 = false;
		boolean mode3 = false;
		boolean mode4 = false;

		// First, save states of the buttons to restore them
		optButSelectionStates[subDirs] = optButDir.getSelection();
		optButSelectionStates[archives] = optButArch.getSelection();
		optButSelectionStates[delSource] = optButDelSrc.getSelection();
		optButSelectionStates[delArchived] = optButNoFiles.getSelection();
		optButSelectionStates[delZombies] = optButDelZombies.getSelection();

		// Set new mode of operation
		switch (mode) {
			case 1:
				mode1 = true;
				newMode = 1;
				break;
			case 2:
				mode2 = true;
				newMode = 2;
				break;
			case 3:
				mode3 = true;
				newMode = 3;
				break;
			case 4:
				// Silently ignore the call when cache.ini writing is disabled
				if (!cacheIniWritingDisabled) {
					mode4 = true;
					newMode = 4;
				}
				break;
			default:
				break;
		}
		// A repeated or refused selection changes nothing, not even the radio buttons.
		if (newMode != activeMode) {
			// First save states of options for old mode
			switch (activeMode) {
				case 1: // Install mode
					// The old mode's restrictions are released before the new mode's are applied.
					modeSelected(activeMode, false);
					break;
				case 2: // Standard mode
					modeSelected(activeMode, false);
					break;
				case 3: // Dual mode
					modeSelected(activeMode, false);
					break;
				case 4: // Erase mode
					modeSelected(activeMode, false);
					setNoMapFiles(false); // Remove 'Other Files'
					break;
			}
			// Then set new mode options
			modeSelected(newMode, true);
			// Then actual selection
			modeBut1.setSelection(mode1);
			modeBut2.setSelection(mode2);
			modeBut3.setSelection(mode3);
			modeBut4.setSelection(mode4);
			// Now restore options
			setupOptions();
			if (newMode == 4) {
				setNoMapFiles(true);
			}
			// At end set activeMode
			activeMode = newMode;
		}
	}
	
	/**
	 * This method sets the status of the option buttons according to states
	 * (enabled, selected) saved before.
	 */
	private static void setupOptions () {
		optButDir.setEnabled(optButEnabledStates[subDirs]);
		optButArch.setEnabled(optButEnabledStates[archives]);
		optButDelSrc.setEnabled(optButEnabledStates[delSource]);
		optButNoFiles.setEnabled(optButEnabledStates[delArchived]);
		optButDelZombies.setEnabled(optButEnabledStates[delZombies]);
		optCmbPack.setEnabled(optButEnabledStates[archiver]);
		mainTxtDest.setEnabled(optButEnabledStates[destination]);
		mainButSelectDest.setEnabled(optButEnabledStates[destination]);
		
		optButDir.setSelection(optButSelectionStates[subDirs]);
		optButArch.setSelection(optButSelectionStates[archives]);
		optButDelSrc.setSelection(optButSelectionStates[delSource]);
		optButNoFiles.setSelection(optButSelectionStates[delArchived]);
		optButDelZombies.setSelection(optButSelectionStates[delZombies]);
	}

	/**
	 * This function removes or adds the NoMap group in the treFiles tree.
	 * 
	 * @param mode  "true" for adding and vice versa
	 */
	private static void setNoMapFiles(boolean mode) {
		// Nothing happens when the cache has no readable file outside a map. Removal relies on the
		// group being item 0, where it is inserted.
		if (noMapFiles) {
			if (mode) {
				// If Clear mode active add top item with files that are not part of a map
				TreeItem ti = new TreeItem(mainTreFiles, SWT.NONE, 0);
				ti.setText(noMapEntry);
				TreeItem sti;
				boolean dontCare = false;
				for (int i=1; i<cache.length; i++) {
					// The cache is walked in the same order as getCacheFile. After an existing map
					// file, the following entries belong to that map's group and are skipped;
					// after a missing map file, they are collected here.
					if (cache[i][0].substring(cache[i][0].length()-4).compareToIgnoreCase(".ut2") != 0) {
						// Skip files of an existing map
						if (!dontCare) {
							// Add only if the file exists
							if (cache[i][1].compareTo("-") != 0) {
								sti = new TreeItem(ti, SWT.NONE);
								sti.setText(cache[i][0].substring(35));
								sti.setData(new Integer(i));
							}
						}
					} else {
						// Set dontCare flag if current map already exists
						if (cache[i][1].compareTo("-") == 0) {
							dontCare = false;
						} else {
							dontCare = true;
						}
					}
				}
			} else {
				mainTreFiles.getItem(0).dispose();
			}
		}
	}

	/**
	 * This void method stores configuration items in the local
	 * user's application data directory.
	 * 
	 * @param saveMode 0 = silently, 1 = turn off auto-save, 2 = save the archivers list,
	 * 3 = save game directory entry
	 */
	private static void saveConfig (int saveMode) {
		// Mode 0 writes only while "Save settings on exit" is checked; the other modes always
		// write.
		if (settingsMenuConfigSave.getSelection() || saveMode != 0) {
			boolean canWrite = true;
			// Determine system
			File cfg;
			if (pSep.compareTo("\\") == 0) {
				// Windows: take the %APPDATA% dir
				cfgPath = System.getenv(winCfgPath);
				cfgName = winCfgName;
			} else {
				// Else take the home directory
				cfgPath = System.getenv(xCfgPath);
				cfgName = xCfgName;
			}
			cfg = new File(cfgPath);
			// If the APPDATA or HOME directory does not exist, the user may write to the current
			// directory instead, which getConfig also searches.
			if (!cfg.exists()) {
				// Take current working directory
				int answer = yesNoBox("Directory doesn't exist: "+cfg.getPath()+"\n"+
					"Write config to current directory instead?");
				if (answer == SWT.YES) {
					cfgPath = ".";
					cfg = new File(cfgPath);
				} else {
					canWrite = false;
				}
			}
			if (canWrite) {
				cfg = new File(cfgPath+pSep+cfgName);
				switch (saveMode) {
					case 0: // Creates new config file here!!!
						try {
							// The file is deleted and written from scratch: a header line, then
							// Key=Value lines in the order below.
							boolean noCfgFileExists = true;
							if (cfg.exists()) {
								if (!cfg.delete()) {
									noCfgFileExists = false;
									errorBox("Old config file could not be deleted:\n"+cfg.getPath()+pSep+cfg.getName());
								}
							}
							if (noCfgFileExists) {
								if (cfg.createNewFile()) {
									BufferedWriter cfgWriter = new BufferedWriter(new FileWriter(cfg));
									cfgWriter.write("[SyviDor]");
									cfgWriter.newLine();
									cfgWriter.write(cfgVersion+version);
									cfgWriter.newLine();
									cfgWriter.write(cfgSource+sourceDir);
									cfgWriter.newLine();
									if (parentOfCache) {
										// "GameDir=.." stores that the game directory is the
										// parent of the cache directory.
										cfgWriter.write(cfgGame+"..");
									} else {
										cfgWriter.write(cfgGame+utDir);
									}
									cfgWriter.newLine();
									cfgWriter.write(cfgDest+destDir);
									cfgWriter.newLine();
									cfgWriter.write(cfgMode+activeMode);
									cfgWriter.newLine();
									cfgWriter.write(cfgDirs+optButDir.getSelection());
									cfgWriter.newLine();
									cfgWriter.write(cfgArchives+optButArch.getSelection());
									cfgWriter.newLine();
									cfgWriter.write(cfgMove+optButDelSrc.getSelection());
									cfgWriter.newLine();
									cfgWriter.write(cfgNoFiles+optButNoFiles.getSelection());
									cfgWriter.newLine();
									cfgWriter.write(cfgZombies+optButDelZombies.getSelection());
									cfgWriter.newLine();
									cfgWriter.write(cfgSelectedArchiver+optCmbPack.getText());
									cfgWriter.newLine();
									windowMax = shell.getMaximized();
									// A maximized window stores only WindowMaximized=true.
									// Position and size are written only for a normal window.
									if (windowMax) {
										// Store informartion about maximized window
										cfgWriter.write(cfgWindowMax+windowMax);
										cfgWriter.newLine();
									} else {
										// Store informartion about normal size window
										cfgWriter.write(cfgWindowPos+shell.getLocation().x+","+shell.getLocation().y);
										cfgWriter.newLine();
										cfgWriter.write(cfgWindowSize+shell.getSize().x+"*"+shell.getSize().y);
										cfgWriter.newLine();
									}
									cfgWriter.write(cfgSave+settingsMenuConfigSave.getSelection());
									cfgWriter.newLine();
									if (archivers != null) {
										cfgWriter.write(cfgArchivers+archivers.length);
										cfgWriter.newLine();
										for(int i = 0; i<archivers.length; i++) {
											// The count line Archivers=N comes first. Each
											// following line holds name and call separated by a
											// tab, as in Archiver=Zip<tab>zip -r %t *.
											cfgWriter.write(cfgArchiver+archivers[i][0]+tab+archivers[i][1]);
											cfgWriter.newLine();
										}
									}
									cfgWriter.close();
								} else {
									errorBox("New config file could not be created:\n"+cfg.getPath()+pSep+cfg.getName());
								}
							}
						} catch (IOException e) {
							errorBox("When writing the config file, the following error occured:\n"+e.getMessage());
						}
						break;
					case 1: // Switch auto-save off, leave old archivers list intact
						if (cfg.exists()) {
							try {
								// The edited copy goes to a _tmp file. The original is then
								// deleted and the copy renamed to the original name.
								File cfgBak = new File(cfgPath+pSep+cfgName+"_tmp");
								boolean noCfgFileExists = true;
								if (cfgBak.exists()) {
									if (!cfgBak.delete()) {
										noCfgFileExists = false;
										errorBox("Old temporary config file could not be deleted:\n"+cfgBak.getPath()+pSep+cfgBak.getName());
									}
								}
								if (noCfgFileExists) {
									if (cfgBak.createNewFile()) {
										BufferedReader cfgReader = new BufferedReader(new FileReader(cfg));
										BufferedWriter cfgWriter = new BufferedWriter(new FileWriter(cfgBak));
										String line;
										do {
											line = cfgReader.readLine();
											if (line != null) {
												int sep = line.indexOf("=");
												// A line without '=' gives an empty key and is
												// copied unchanged, as is the header line.
												if (line.substring(0, sep+1).compareTo(cfgSave) == 0) {
													line = cfgSave+"false";
												}
												cfgWriter.write(line);
												cfgWriter.newLine();
											}
										} while (line != null);
										cfgReader.close();
										cfgWriter.close();
										if (cfg.delete()) {
											if (!cfgBak.renameTo(cfg)) errorBox("Temporary config file could not be renamed to\n"+cfg.getPath()+pSep+cfg.getName());
										} else {
											errorBox("Old config file could not be deleted:\n"+cfg.getPath()+pSep+cfg.getName());
										}
									} else {
										errorBox("New temporary config file could not be created:\n"+cfgBak.getPath()+pSep+cfgBak.getName());
									}
								}
							} catch (IOException e) {
								errorBox("When altering the configuration, the following error occured:\n"+e.getMessage());
							}
						}
						break;
					case 2: // Archivers changed, update config or write new empty config
						try {
							boolean creationMode = false;
							File cfgBak;
							// With no existing config, the content is written straight to the
							// final file instead of a temporary one.
							if (!cfg.exists()) {
								cfgBak = cfg;
								creationMode = true;
							} else {
								cfgBak = new File(cfgPath+pSep+cfgName+"_tmp");
							}
							boolean noCfgFileExists = true;		
							if (cfgBak.exists()) {
								if (!cfgBak.delete()) {
									noCfgFileExists = false;
									errorBox("Old temporary config file could not be deleted.");
								}
							}
							if (noCfgFileExists) {
								if (cfgBak.createNewFile()) {
									BufferedWriter cfgWriter = new BufferedWriter(new FileWriter(cfgBak));
									if (!creationMode) {
										BufferedReader cfgReader = new BufferedReader(new FileReader(cfg));
										String line;
										do {
											line = cfgReader.readLine();
											if (line != null) {
												int sep = line.indexOf("=");
												// Copy all but archivers list and individual archivers to temp file
												if (line.substring(0, sep+1).compareTo(cfgArchivers) != 0) {
													if (line.substring(0, sep+1).compareTo(cfgArchiver) !=0) {
														cfgWriter.write(line);
														cfgWriter.newLine();
													}
												}
											}
										} while (line != null);
										cfgReader.close();
									}
									// Write current archivers list into temp file
									if (archivers != null) {
										// The current list is appended after all other copied
										// lines, replacing every old archiver line.
										int archCount = archivers.length;
										if (archCount != 0) {
											if (creationMode) {
												cfgWriter.write("[SyviDor]");
												cfgWriter.newLine();
											}
											cfgWriter.write(cfgArchivers+archCount);
											cfgWriter.newLine();
											for(int i=0; i<archCount; i++) {
												String temp = archivers[i][0];
												temp.replace("\\", "\\\\");
												String temp2 = archivers[i][1];
												temp2.replace("\\", "\\\\");
												cfgWriter.write(cfgArchiver+temp+tab+temp2);
												cfgWriter.newLine();
											}
										}
									}
									cfgWriter.close();
									if (!creationMode) {
										// If old cfg existed, rename temp file
										if (cfg.delete()) {
											if (!cfgBak.renameTo(cfg)) errorBox("Temporary config file could not be renamed to\n"+cfg.getPath()+pSep+cfg.getName());
										} else {
											errorBox("Old config file could not be deleted:\n"+cfg.getPath()+pSep+cfg.getName());
										}
									} 
								} else {
									errorBox("New temporary config file could not be created:\n"+cfgBak.getPath()+pSep+cfgBak.getName());
								}
							}						
						} catch (IOException e) {
							errorBox("When altering the configuration, the following error occured:\n"+e.getMessage());
						}
						break;
					case 3: // Game dir changed, update config or write new empty config
						try {
							boolean creationMode = false;
							File cfgBak;
							if (!cfg.exists()) {
								cfgBak = cfg;
								creationMode = true;
							} else {
								cfgBak = new File(cfgPath+pSep+cfgName+"_tmp");
							}
							boolean noCfgFileExists = true;
							if (cfgBak.exists()) {
								if (!cfgBak.delete()) {
									noCfgFileExists = false;
									errorBox("Old temporary config file could not be deleted.");
								}
							}
							if (noCfgFileExists) {
								if (cfgBak.createNewFile()) {
									BufferedWriter cfgWriter = new BufferedWriter(new FileWriter(cfgBak));
									if (!creationMode) {										
										BufferedReader cfgReader = new BufferedReader(new FileReader(cfg));
										boolean gameWritten = false;
										String line;
										do {
											line = cfgReader.readLine();
											if (line != null) {
												int sep = line.indexOf("=");
												// An existing GameDir line is replaced in place.
												// Without one, the entry is inserted before the
												// Archivers line.
												if (line.substring(0, sep+1).compareTo(cfgGame) == 0) {
													if (parentOfCache) {
														cfgWriter.write(cfgGame+"..");
													} else {
														cfgWriter.write(cfgGame+utDir);
													}
													cfgWriter.newLine();
													gameWritten = true;
												} else {
													// No game dir entry yet - write it before the archivers list
													if (line.substring(0, sep+1).compareTo(cfgArchivers) == 0) {
														if (!gameWritten) {
															if (parentOfCache) {
																cfgWriter.write(cfgGame+"..");
															} else {
																cfgWriter.write(cfgGame+utDir);
															}
															cfgWriter.newLine();
															gameWritten = true;
														}
													}
													cfgWriter.write(line);
													cfgWriter.newLine();
												}
											}
										} while (line != null);
										cfgReader.close();
									} else {
										// Write new empty config file
										cfgWriter.write("[SyviDor]");
										cfgWriter.newLine();
										if (parentOfCache) {
											cfgWriter.write(cfgGame+"..");
										} else {
											cfgWriter.write(cfgGame+utDir);
										}
										cfgWriter.newLine();
									}
									cfgWriter.close();
									if (!creationMode) {
										// If old cfg existed, rename temp file
										if (cfg.delete()) {
											if (!cfgBak.renameTo(cfg)) errorBox("Temporary config file could not be renamed to\n"+cfg.getPath()+pSep+cfg.getName());
										} else {
											errorBox("Old config file could not be deleted:\n"+cfg.getPath()+pSep+cfg.getName());
										}
									}
								} else {
									errorBox("New temporary config file could not be created:\n"+cfgBak.getPath()+pSep+cfgBak.getName());
								}
							}						
						} catch (IOException e) {
							errorBox("When altering the configuration, the following error occured:\n"+e.getMessage());
						}
						break;
				}
			} else {
				infoBox("Configuration has not been saved.");
			}
		}
	}

	/**
	 * This void method loads the configuration from the application data directory.
	 */
	private static void getConfig (Point p, Point s) {
		// windowPos and windowSize are the defaults passed by main. The window lines below change
		// them in place.
		windowPos = p;
		windowSize = s;
    // Load config file from current dir or local app data
    // Determine system
    boolean cfgExists = true;

		File config;
		if (pSep.compareTo("\\") == 0) {
			// Windows: take the %APPDATA% dir
			cfgPath = System.getenv(winCfgPath);
			cfgName = winCfgName;
		} else {
			// Else take the home directory
			cfgPath = System.getenv(xCfgPath);
			cfgName = xCfgName;
		}
		config = new File(cfgPath+pSep+cfgName);
		// The user directory is tried first, then the current directory, matching where saveConfig
		// writes.
		if (!config.exists()) {
			// Take current working directory
			cfgPath = ".";
			config = new File(cfgPath+pSep+cfgName);
			if (!config.exists()) {
				// No config file found
				cfgExists = false;
			}
		}
		
		String selectedArchiver = intZipName;
		archivers = null;
		int archs = 0;
		int mode = 2;
		if (cfgExists) {
			try (BufferedReader cfgReader = new BufferedReader(new FileReader(config))) {
				String line = cfgReader.readLine();
				if (line != null) {
					if (line.compareTo("[SyviDor]") == 0) {
						do {
							line = cfgReader.readLine();
							if (line != null) {
								int sep = line.indexOf("=");
								// Keys include the '=', as in the cfg constants. Unknown keys are
								// ignored.
								String option = line.substring(0, sep+1);
								if (option.compareTo(cfgSource) == 0) {
									sourceDir = line.substring(sep+1, line.length());
									mainTxtSrc.setText(sourceDir);
								} else if (option.compareTo(cfgGame) == 0) {
									String temp = line.substring(sep+1, line.length());
									// ".." means the game directory is derived from the cache
									// directory. It is checked later, in sourceDirUpdate.
									if (temp.compareTo("..") == 0) {
										parentOfCache = true;
									} else {
										parentOfCache = false;
										utDir = temp;
										checkGameDir();
									}
								} else if (option.compareTo(cfgDest) == 0) {
									destDir = line.substring(sep+1, line.length());
									mainTxtDest.setText(destDir);
								} else if (option.compareTo(cfgMode) == 0) {
									mode = new Integer(line.substring(sep+1, line.length())).intValue();
								} else if (option.compareTo(cfgArchives) == 0) {
									optButArch.setSelection(new Boolean(line.substring(sep+1, line.length())).booleanValue());
								} else if (option.compareTo(cfgDirs) == 0) {
									optButDir.setSelection(new Boolean(line.substring(sep+1, line.length())).booleanValue());
								} else if (option.compareTo(cfgMove) == 0) {
									optButDelSrc.setSelection(new Boolean(line.substring(sep+1, line.length())).booleanValue());
								} else if (option.compareTo(cfgZombies) == 0) {
									optButDelZombies.setSelection(new Boolean(line.substring(sep+1, line.length())).booleanValue());
								} else if (option.compareTo(cfgSelectedArchiver) == 0) {
									selectedArchiver = line.substring(sep+1, line.length());
								} else if (option.compareTo(cfgWindowMax) == 0) {
									windowMax = new Boolean(line.substring(sep+1, line.length())).booleanValue();
								} else if (option.compareTo(cfgWindowPos) == 0) {
									// Position and size are skipped once WindowMaximized=true has
									// been read. saveConfig never writes both.
									if (!windowMax) { // If maximized do not read info
										int sep2 = line.indexOf(",", sep+1);
										windowPos.x = new Integer(line.substring(sep+1, sep2)).intValue();
										windowPos.y = new Integer(line.substring(sep2+1, line.length())).intValue();
									}
								} else if (option.compareTo(cfgWindowSize) == 0) {
									if (!windowMax) { // If maximized do not read info
										int sep2 = line.indexOf("*", sep+1);
										windowSize.x = new Integer(line.substring(sep+1, sep2)).intValue();
										windowSize.y = new Integer(line.substring(sep2+1, line.length())).intValue();
									}
								} else if (option.compareTo(cfgSave) == 0) {
									settingsMenuConfigSave.setSelection(new Boolean(line.substring(sep+1, line.length())).booleanValue());
								} else if (option.compareTo(cfgArchivers) == 0) {
									String temp = line.substring(sep+1, line.length());
									int calc = new Integer(temp).intValue();
									// The count creates the array. Archiver lines before the
									// count, or beyond it, are ignored.
									if (calc > 0) archivers = new String[calc][2];
								} else if (option.compareTo(cfgArchiver) == 0) {
									if (archivers != null && archs < archivers.length) {
										// Split by tab
										int sep2 = line.indexOf(tab, sep+1);
										archivers[archs][0] = line.substring(sep+1, sep2);
										archivers[archs++][1] = line.substring(sep2+1, line.length());
									}
								} else if (option.compareTo(cfgNoFiles) == 0) {
									optButNoFiles.setSelection(new Boolean(line.substring(sep+1, line.length())).booleanValue());
								}
							}
						} while (line != null);
					} else {
						errorBox("Configuration is invalid!");
					}
				}
			} catch (IOException e) {
				errorBox("The following error occured when reading the configuration:\n"+e.getMessage());
			}
		}
		// Same rule as optNoFiles: removing archived files requires archiving.
		if (optButNoFiles.getSelection() && !optButArch.getSelection()) {
			optButArch.setSelection(true);
		}
		// Fill the archiver selection box and select the configured archiver
		setSelectedArchiver(selectedArchiver);
		// Set the configured mode of operation
		selectMode(mode);
	}
	
	/**
	 * This method is called at shell creation. It auto-centers the
	 * location of newly opened windows.
	 * 
	 * @param b   The bounding rectangle that shall be centered
	 * @return    The new Point location of the topleft corner
	 */
	public static Point centerShell(Rectangle b) {
		// The window is centered in the primary monitor's client area and clamped to 0 when it is
		// larger. A 600-pixel-wide window on a 1024-pixel area gets x = 212.
		int yPos = (dispBounds.height-b.height)/2;
		if (yPos < 0) yPos = 0;
		int xPos = (dispBounds.width-b.width)/2;
		if (xPos < 0) xPos = 0;
		return new Point(xPos, yPos);
	}

  /**
   * This void method disposes the shell and exits the program.
   */
	private static void leave () {
		// Save config if selected
		saveConfig(0);
		// And leave
		shell.dispose();
	}
	
	public static void main(String[] args) {
		sourceDir = "";
		destDir = "";
		utDir = "";
		zombieWarnDir = "";
		badFilesWarnDir = "";
		noMapsWarnDir = "";
		ciROWarnDir = "";
		utDirROWarnDir = "";
		srcDirInvalid = true;
		destDirInvalid = true;
		utDirInvalid = true;
		// parentOfCache starts true, so without a config the game directory is derived from the
		// cache directory.
		parentOfCache = true;
		cacheIniWritingDisabled = false;
		noMapFiles = false;
		cfgResized = false;
		progressShell = null;
		oldTreFiles = null;

		// Set the default application name
		Display.setAppName(SyviDor.appName);
		// Initialize the display
		display = new Display();
		red = new Color(display, 255, 0, 0);
		white = new Color(display, 255, 255, 255);
		grey = new Color(display, 176, 176, 176);
		Monitor primMon = display.getPrimaryMonitor();
		dispBounds = primMon.getClientArea();
		
		shell = new Shell(display, SWT.SHELL_TRIM);
		createMainControls();
		shell.setText(SyviDor.appName+" V"+SyviDor.version+" by Kestrel");
		shell.pack();
		// The packed size becomes the minimum size, so the window cannot shrink below what its
		// controls need.
		shellSize = new Point(shell.getSize().x, shell.getSize().y);
		shell.setMinimumSize(shellSize.x, shellSize.y);
		windowMax = false;
		
		// The config is loaded after all controls exist, because it sets their states directly.
		// The defaults are the centered position and the packed size.
		getConfig(centerShell(shell.getBounds()), shell.getSize());
		shell.setLocation(windowPos);
		shell.setSize(windowSize);
		shell.setMaximized(windowMax);

		// Load the icon
    // No icon is set if the resource is absent.
    URL icon = SyviDor.class.getResource("/Unreal.ico");
    Object iconContent = null;
    if (icon != null) try {iconContent = icon.getContent();} catch (IOException e) {infoBox("Exception!");}
    symbol = null;
    if (iconContent != null) symbol = new Image(display, (InputStream)iconContent);
    if (symbol != null) shell.setImage(symbol);

		// Now show the shell
    shell.open();
    // The window is open before the directory checks below, so their message boxes appear over it.
    mainTreFiles.setFocus();
    
    // Fill the input fields with configuration values
    if (mainTxtSrc.getText().compareTo("") != 0) sourceDirUpdate();
		if (mainTxtDest.getText().compareTo("") != 0) destDirUpdate();

    // Event handling loop
		while (!shell.isDisposed()) {
			// Column realignment after a resize of the config window waits for idle time and runs
			// once per burst of resize events.
			if (!display.readAndDispatch()) {
				// Realign the config table columns after the config window was resized
				if (cfgShell != null) {
					if (!cfgShell.isDisposed()) {
						// Only when shell exists and was resized
						if (cfgResized) {
							cfgTableAlignColumns(true);
							cfgResized = false;
						}
					}
				}
				display.sleep();
			}
   	}
   	
  	/* Color clean-up */
   	grey.dispose();
   	// Colours created by the program are disposed before the display.
   	white.dispose();
   	red.dispose();
   	display.dispose();
	}
}
