package syviDor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A class that is used to set a cache holding time
 * in days in the UT2004.ini file.
 * 
 * Public Functions:
 * -----------------
 * public CacheTimeConfigurer(Shell, String)
 * 
 */

public class CacheTimeConfigurer
{
	/**
	 * Dialog that reads PurgeCacheDays from the [Core.System] section of UT2004.ini and writes a
	 * new value back. The path is fixed in the constructor and used for both reading and writing.
	 */
	private Shell chtShell;
	private Label chtLabExp, chtLabCapt;
	private Text chtTxtValue;
	private Button chtButSave, chtButCancel;
	private int currentTime;
	private String iniName;
	private Shell shell;

	/**
	 * The constructor for the CacheTimeConfigurer class.
	 * 
	 * @param mainShell the parent shell of this object
	 * @param cacheDir the UT2004 cache directory
	 */
	public CacheTimeConfigurer(Shell mainShell, String cacheDir)
	{
		shell = mainShell;
		// the UT2004.ini file is in the System directory next to the cache directory
		iniName = cacheDir.substring(0, cacheDir.lastIndexOf(SyviDor.pSep) + 1);
		// The path is built from everything up to and including the last separator of cacheDir.
		// For example "C:\UT2004\Cache" gives "C:\UT2004\System\UT2004.ini". Without any separator
		// the prefix is empty and the path becomes relative.
		iniName += "System" + SyviDor.pSep + "UT2004.ini";		
		
		// -2 means getCacheTime has already shown its own error box, so nothing more is shown
		// here. -1 means the file was readable but held no PurgeCacheDays key inside
		// [Core.System].
		currentTime = getCacheTime();		
		// if an error occured, show an error box
		if (currentTime == -1)
		{
			SyviDor.errorBox("The current cache holding time setting could not be read from the file UT2004.ini!");
			// if serious errors occured while reading preferences, do not open the shell
		}
		else if (currentTime != -2)
		{
			// No event loop runs here, so the constructor returns while the dialog is still open.
			createShell();
		}
		
	} // constructor

	/**
	 * Creates the shell of this class (inner method for the constructor).
	 */
	private void createShell()
	{
		chtShell = new Shell(shell, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		chtShell.setText("Set the cache holding time for UT 2004");
		GridLayout gl = new GridLayout(2, false);
		gl.horizontalSpacing = 20;
		gl.verticalSpacing = 15;
		gl.marginHeight = 8;
		gl.marginWidth = 8;
		chtShell.setLayout(gl);
		chtLabExp = new Label(chtShell, SWT.NONE);
		chtLabExp.setText("Here, you can configure, how long files that were downloaded while playing on the internet,\n" +
		                    "shall reside in the local UT 2004 Cache directory of your harddrive.\n\n" +
										"The value to be entered here is meant in days. So if you enter a value of 14, the game itself\n" +
										"will delete the cached files two weeks after they have been downloaded.\n\n" +
										"Entering 0 here will cause that cached files won't be deleted automatically at all. Be careful\n" +
										"with this setting as your free HD space will shrink with the time when you play on the internet.\n" +
										"You can, of course, use this setting and delete the downloaded maps with this program after\n" +
										"extraction. But keep in mind that it only deals with maps and their related files. Downloaded\n" +
										"mutators, expansions and tools (e.g. for voting) may still remain there.\n\n" +
										"The default setting from the game is 30 days.");
		GridData gd = new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1);
		chtLabExp.setLayoutData(gd);
		chtLabCapt = new Label(chtShell, SWT.LEFT);
		chtLabCapt.setText("Enter the new cache holding time:");
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		chtLabCapt.setLayoutData(gd);
		chtTxtValue = new Text(chtShell, SWT.SINGLE | SWT.RIGHT | SWT.BORDER);
		// The current value is preselected so that typing replaces it.
		chtTxtValue.setText(new StringBuffer().append(currentTime).toString());
		chtTxtValue.setToolTipText("Enter a positive number here, specifying the cache holding time in days.");
		chtTxtValue.selectAll();
		gd = new GridData(SWT.LEFT, SWT.TOP, false, false);
		gd.widthHint = 75;
		chtTxtValue.setLayoutData(gd);
		// verify the input when Enter is pressed in this text field
		chtTxtValue.addListener(SWT.DefaultSelection, new Listener()
			{
				public void handleEvent(Event e)
				{
					// Enter only checks the value and never saves. On valid input, focus moves to
					// the Save button.
					verifyInput();
				}
			});
		chtButSave = new Button(chtShell, SWT.PUSH);
		chtButSave.setText("&Save");
		chtButSave.setToolTipText("Save your setting to the UT2004.ini file.");
		gd = new GridData(SWT.LEFT, SWT.TOP, false, false);
		gd.widthHint = 65;
		gd.heightHint = 28;
		chtButSave.setLayoutData(gd);
		// implement action on pressing the save button
		chtButSave.addListener(SWT.Selection, new Listener()
			{
				public void handleEvent(Event e)
				{
					if (verifyInput())
					{
						// setCacheTime reads the new value from chtTxtValue itself, so the shell
						// may only be disposed after it returns.
						setCacheTime(chtTxtValue.getText());
						chtShell.dispose();
					}
				}
			});
		chtButCancel = new Button(chtShell, SWT.PUSH);
		chtButCancel.setText("&Cancel");
		chtButCancel.setToolTipText("Exit from here without changing anything.");
		gd = new GridData(SWT.RIGHT, SWT.TOP, false, false);
		gd.widthHint = 65;
		gd.heightHint = 28;
		chtButCancel.setLayoutData(gd);
		// implement action on pressing the cancel button
		chtButCancel.addListener(SWT.Selection, new Listener()
			{
				public void handleEvent(Event e)
				{ 
					chtShell.dispose();
				}
			});
		// The shell is packed before its bounds are read, so centering uses the final size.
		chtShell.pack();
		chtShell.setLocation(SyviDor.centerShell(chtShell.getBounds()));
		chtShell.open();
		chtShell.setActive();
		chtTxtValue.setFocus();
		
	} // createShell
		
	/**
	 * Returns an integer value that is the cache holding time of the current UT2004 setting.
	 * If an error occurs, -1 is returned, if serious errors occur, -2 is returned.
	 * 
	 */
	private int getCacheTime()
	{
		// -2 is kept when the file is missing or unreadable, because an error box has already been
		// shown.
		int time = -2;
		
		File iniFile = new File(iniName);
		
		// check if the UT2004.ini file exists and can be read
		if (!iniFile.isFile())
		{
			SyviDor.errorBox(new StringBuffer("The file '").append(iniFile.getPath()).append("' doesn't exist or is a directory!").toString());
		}
		else if (!iniFile.canRead())
		{
			SyviDor.errorBox(new StringBuffer("The file '").append(iniFile.getPath()).append("' is protected from reading!").toString());
		}
		else
		{
			// Stays -1 if the file holds no matching key.
			time = -1;
			
			try (BufferedReader iniRdr = new BufferedReader(new FileReader(iniFile)))
			{
				boolean catReached = false;
				String line;
				do
				{
					line = iniRdr.readLine();
					// if within Core.System category
					if (line != null  &&  line.length() > 0)
					{
						if (catReached)
						{
							// a new category started
							if (line.charAt(0) == '[')
							{
								catReached = false;
							}
							else if (line.length() > 15  &&  line.substring(0, 15).compareTo("PurgeCacheDays=") == 0)
							{ 
								time = new Integer(line.substring(15)).intValue();
								// A null line ends the loop, so the first match wins.
								line = null;
							}
						}
						else if (line != null  &&  line.compareTo("[Core.System]") == 0)
						{
							catReached = true;
						}
					}
				} while (line != null);
			}
			// catch an IOException and show a proper error message
			catch (IOException e)
			{
				SyviDor.errorBox(new StringBuffer("While reading the 'UT2004.ini' file, the following error occured:\n").append(e.getMessage()).toString());
				// -2 rather than -1, so the constructor shows no second error box.
				time = -2;
			}
			// a value that is no number stays -1, so the constructor reports it
			catch (NumberFormatException e)
			{
				time = -1;
			}
		}
		
		return time;
		
	} // getCacheTime

	/**
	 * Writes the passed value into the UT2004.ini file.
	 * 
	 */
	private void setCacheTime(String time)
	{
		File iniFile = new File(iniName);
		// The temporary file sits next to the ini file. For example "...\System\UT2004.ini"
		// becomes "...\System\UT2004_ut2k4cetmp.ini".
		File iniTmpFile = new File(new StringBuffer(iniName.substring(0, iniName.lastIndexOf("."))).append("_ut2k4cetmp.ini").toString());
		
		// remove an older temporary file if necessary
		boolean canCreate = true;
		// A leftover temporary file must go first, or createNewFile would return false for it.
		if (iniTmpFile.exists()  &&  !iniTmpFile.delete())
		{
			SyviDor.errorBox(new StringBuffer("Old temporary file for writing could not be deleted. Please delete the file '")
			                     .append(iniTmpFile.getPath()).append("' manually and try again.").toString());
			canCreate = false;
		}
		
		if (canCreate)
		{
			boolean createState = false;
			try
			{
				createState = iniTmpFile.createNewFile();
				if (!createState)
				{
					SyviDor.errorBox(new StringBuffer("New temporary file '").append(iniTmpFile.getPath())
					                     .append("' could not be created. Maybe you have no rights to write to that directory?").toString());
				}
			} // try
			catch (IOException e)
			{
				SyviDor.errorBox(new StringBuffer("While creating the temporary file '").append(iniTmpFile.getPath())
				                     .append("', following error occured:\n").append(e.getMessage()).toString());
			} // catch
				
			if (createState)
			{
				try (BufferedReader iniRdr = new BufferedReader(new FileReader(iniFile));
				     BufferedWriter iniWrt = new BufferedWriter(new FileWriter(iniTmpFile)))
				{
					boolean catReached = false;
					String line;
					// Every line is copied in order, so other sections and blank lines survive.
					// Line endings are rewritten by newLine(). Every PurgeCacheDays line inside
					// [Core.System] is replaced, not only the first. If the key is absent, no line
					// is added.
					do
					{
						line = iniRdr.readLine();
						if (catReached)
						{
							// if within Core.System category
							if (line != null  &&  line.length() > 0)
							{
								// a new category started
								if (line.charAt(0) == '[')
								{
									catReached = false;
								}
								else if (line.length() > 15  &&  line.substring(0, 15).compareTo("PurgeCacheDays=") == 0)
								{ 
									line = new StringBuffer(line.substring(0, 15)).append(chtTxtValue.getText()).toString();
								}
							} 
						}
						else if (line != null  &&  line.compareTo("[Core.System]") == 0)
						{
							catReached = true;
						}
						if (line != null)
						{
							iniWrt.write(line);
							iniWrt.newLine();
						}
					} while (line != null); 
					
					// The writer is closed at the end of this block, before the delete and rename, so
					// all buffered lines are on disk by then.
				} // try
				// catch an IOException and show a proper error message
				catch (IOException e)
				{
					SyviDor.errorBox(new StringBuffer("While writing the temporary 'UT2004.ini' file, the following error occured:\n").append(e.getMessage()).toString());
					// The original file is kept, and the incomplete temporary file is removed.
					iniTmpFile.delete();
					return;
				} // catch
				
				// rename the temporary .ini file
				if (!iniFile.delete())
				{
					SyviDor.errorBox(new StringBuffer("Old 'UT2004.ini' file could not be deleted. If you want the changes to take effect, ")
					                     .append("you have to delete the file '").append(iniFile.getPath()).append("' manually and rename the file '")
					                     .append(iniTmpFile.getName()).append("' in the same directory to 'UT2004.ini'.").toString());
				}
				else
				{
					if (!iniTmpFile.renameTo(iniFile))
					{
						SyviDor.errorBox(new StringBuffer("The file '").append(iniTmpFile.getPath()).append("' could not be renamed to 'UT2004.ini'.")
						                     .append(" You should do this manually, because the original 'UT2004.ini' file has already been deleted and ")
						                     .append("important settings will be missing when the game is started without doing this.").toString());
					}
				}
				
			} // if state of creation was OK
		
		} // if allowed to create
	
	} // setCacheTime

	/**
	 * Verifies the input value.
	 * 
	 */
	private boolean verifyInput()
	{
		boolean result = false;
		String val = chtTxtValue.getText();
		
		// Accepted forms are "0" or digits without a leading zero. For example "14" passes, while
		// "014", "-5" and "1.5" are rejected.
		if (val.compareTo("") != 0)
		{
			if (val.compareTo("0") == 0)
			{
				result = true;
			}
			else if (val.charAt(0) != '0')
			{
				result = true;
				
				for (int i = 0; i < val.length(); i++)
				{
					if (val.charAt(i) < '0'  ||  val.charAt(i) > '9')
					{
						result = false;
						SyviDor.errorBox("Please enter only digits here.");
						break;
					}
					
				} // for
			
			}
			else
			{
				SyviDor.errorBox("Please enter only digits without trailing zeros here.");
			}
		}
		else
		{
			SyviDor.errorBox("Please enter a number here.");
		}
		
		// set focus to the proper control
		if (result)
		{
			chtButSave.setFocus();
		}
		else
		{
			chtTxtValue.setFocus();
		}

		return result;
		
	} // verifyInput
	
} // CacheTimeConfigurer
