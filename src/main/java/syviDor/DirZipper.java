package syviDor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.swt.SWT;

/**
 * This class is used to create ZIP archives from the content of directories.
 * 
 * Public Functions:
 * -----------------
 * public DirZipper(String, String)
 * public int archiveDir()
 * 
 */

public class DirZipper
{
	// constants
	private final int zipBufferSize = 100 * 1024;
	
	// private variables and constants
	private String archive, directory, map;
	
	/**
	 * Constructor which takes the file paths of the ZIP archive and
	 * the extracted directory of the map.
	 * 
	 * @param zipArchive path and name of the archive to be created
	 * @param dirName path and name of the map's directory
	 */
	public DirZipper(String zipArchive, String dirName)
	{
		// map is the last path component of dirName and is only used in error messages. For
		// example "C:\Maps\X" gives "X".
		archive = zipArchive;
		directory = dirName;
		map = dirName.substring(dirName.lastIndexOf(SyviDor.pSep) + 1);
		
	} // constructor
	
	/**
	 * Creates a ZIP archive from a map directory's contents.
	 * 
	 * As this code uses the java.util.zip package, compressed content
	 * is stored with the Deflater() compression method.
	 * 
	 * @see java.util.zip
	 * 
	 * @return 0 for success, 1 if canceled, -1 in case of an error
	 */
	public int archiveDir()
	{
		int result = -1;
		long total = 0;
		
		// determine how many files have to be archived
		File dir = new File(directory);
		// Only one level of subdirectories is read. Their entries are counted as files without
		// descending further.
		File[] files = dir.listFiles();
		int fileEntries = 0;
		for (int i = 0; i < files.length; i++)
		{
			if (files[i].isDirectory())
			{
				fileEntries += files[i].list().length;
			}
			else
			{
				fileEntries++;
			}
		}
		
		// if we have at least one file to be archived
		if (fileEntries > 0)
		{
			// The array size comes from the counting pass, so the collecting pass below must visit
			// exactly the same entries.
			String[] allFiles = new String[fileEntries];
			
			// now collect all files from the directories and the base directory
			int t = 0;
			for (int i = 0; i < files.length; i++)
			{
				if (files[i].isDirectory())
				{
					String[] dirFiles = files[i].list();
					if (dirFiles.length > 0)
					{
						for (int j = 0; j < dirFiles.length; j++)
						{
							// Names are relative to the base directory, for example "Maps" + pSep
							// + "X.ut2".
							allFiles[t++] = new StringBuffer(files[i].getName()).append(SyviDor.pSep)
							                  .append(dirFiles[j]).toString();
							// also count the total number of bytes that are archived
							total += new File(files[i], dirFiles[j]).length();
						}
					}
				}
				else
				{
					allFiles[t++] = files[i].getName();
					total += files[i].length();
				}
			} // for collecting the file names
			
			// let all files archived
			result = archive(dir, allFiles, total);
			
		} // if more than Zero files are in the directories
		
		// An empty directory, or one holding only empty subdirectories, creates no archive and
		// returns -1.
		return result;
		
	} // archiveDir
	
	/**
	 * Archives all files that are in the passed directories.
	 * WARNING: this method may take some time ...
	 * 
	 * @param baseDir a File object representing the directory the files are archived in
	 * @param files an array with all files contained in the directory's subdirectories and in the basedir itself
	 * @param total the total number of bytes to be archived
	 * @return 0 for success, 1 if canceled, -1 in case of an error
	 */
	private int archive(File baseDir, String[] files, long total)
	{
		int result = -1;
		String log = SyviDor.progressLabLog.getText();
		byte[] buffer = new byte[zipBufferSize];
		File arch = new File(archive);
    boolean skip = false;

		if (arch.exists())
		{
			int response = SyviDor.yesNoBox(new StringBuffer("The archive ").append(arch.getAbsoluteFile().getParent())
			                             .append(SyviDor.pSep).append(arch.getName())
			                             .append(" exists already.\nDo you want to overwrite that file?").toString());
			// Declining to overwrite leaves result at -1, the same value as an error.
			if (response == SWT.YES)
			{
				arch.delete();
			}
			else
			{
      	skip = true;
      }
		}

		if (!skip)
		{
			if (log.length() != 0)
			{
				log = new StringBuffer(log).append(SyviDor.nl).append(SyviDor.nl).toString();
			}
			log = new StringBuffer(log).append("Creating ZIP archive ").append(arch.getName()).append(" ...").toString();
			SyviDor.updateProgressLog(log);
			
			// declared here, so that the streams can be closed after an error
			ZipOutputStream out = null;
			FileInputStream in = null;
			try
			{
				// Returns false if the file still exists, for example when the earlier delete
				// failed. That case is logged and returns -1.
				if (arch.createNewFile()) 
				{
					// set progress bar's maximum
					if ((total / zipBufferSize) > Integer.MAX_VALUE)
					{
						SyviDor.progressBar.setMaximum(Integer.MAX_VALUE);
					}
					else
					{
						SyviDor.progressBar.setMaximum((int) (total / zipBufferSize));
					}
					// this is used for updating the progress bar
					long archived = 0;

          // now it's time for some real archiving
					out = new ZipOutputStream(new FileOutputStream(arch));
					// With DEFLATED, no CRC has to be set before writing an entry, unlike STORED.
					out.setMethod(ZipOutputStream.DEFLATED);
					out.setLevel(Deflater.BEST_COMPRESSION);
					out.setComment("Created with SyviDor V1.0 beta");

					int read;
					long uSize, cSize;
					boolean noMore = false;
					// now archive all files ... this may be realy time consuming!
					for (int i = 0; i < files.length; i++)
					{
						log = new StringBuffer(log).append(SyviDor.nl).append("Adding file ").append(files[i]).append(" ...").toString();
						SyviDor.updateProgressLog(log);
						
						// create the new ZIP entry, based on the file to be stored in the archive
						File file = new File(baseDir, files[i]);
						uSize = file.length();
						in = new FileInputStream(file);
						// ZIP entry names use '/' as separator, so Windows separators are
						// converted.
						ZipEntry entry = new ZipEntry(files[i].replace('\\', '/'));
						entry.setTime(file.lastModified());
						entry.setSize(uSize);
						out.putNextEntry(entry);
						
						// and put the data to the archive
						do
						{
							read = in.read(buffer);
							if (read != -1)
							{
								out.write(buffer, 0, read);
								// we need this to update the progress bar
								archived += read;
								// Uses the same unit as the maximum set above.
								SyviDor.updateProgress(archived / zipBufferSize);
								// this will let the GUI be updated, so that the Abort button is live
								while (SyviDor.display.readAndDispatch())
								{
									try
									{
										Thread.sleep(20);
									}
									catch (InterruptedException e)
									{
										/* do nothing */
									}
								}
								if (SyviDor.aborted)
								{
									// Aborting only takes effect after the current buffer, so the
									// entry is closed with partial data before the loop breaks.
									noMore = SyviDor.confirmAbort();
								}
							}
						} while (read != -1  &&  !noMore);
						
						out.closeEntry();
						in.close();
						
						if (noMore)
						{
							log = new StringBuffer(log).append(" aborted!").toString();
							SyviDor.updateProgressLog(log);
							break;
						}
						else
						{
							// The compressed size is only known after closeEntry.
							cSize = entry.getCompressedSize();
							log = new StringBuffer(log).append(" done.     [").append(number(uSize)).append(" -> ")
							          .append(number(cSize)).append(" (").append(calcPercent(uSize, cSize))
							          .append(")]").toString();
							SyviDor.updateProgressLog(log);
						}
						
					} // for adding all files to the ZIP archive
					
					// The stream is closed before arch.length() is read, so the size below is
					// final.
					out.close();
					
					// inform about the final success (or abort) of the operation
					if (noMore)
					{
						// An aborted run deletes the partial archive and returns 1.
						arch.delete();
						result = 1;
						log = new StringBuffer(log).append(SyviDor.nl)
						        .append("Archive creation aborted. The incomplete archive has been deleted.").toString();
					}
					else
					{
						result = 0;
						log = new StringBuffer(log).append(SyviDor.nl)
						         .append("The Archive was created successfully (archive size is ")
						         .append(calcPercent(total, arch.length())).append(" of all archived data).").toString();
					}
					SyviDor.updateProgressLog(log);
					
				} // if we could create the archive
				else
				{
					log = new StringBuffer(log).append(" file creation failed!").append(SyviDor.nl).toString();
					SyviDor.updateProgressLog(log);
				} // else
				
			} // try
			
			catch (IOException e)
			{
				// close the streams that are still open and remove the partial archive
				try
				{
					if (in != null) in.close();
					if (out != null) out.close();
				}
				catch (IOException x)
				{
					/* do nothing */
				}
				arch.delete();
				SyviDor.errorBox(new StringBuffer("While archiving the files of the map ").append(map)
				                 .append(" with the internal ZIP archiver, the following error occured:\n").append(e.getMessage()).toString());
				log = new StringBuffer(log).append(SyviDor.nl).append("Archive creation aborted due to an error.")
				         .append(SyviDor.nl).toString();
				SyviDor.updateProgressLog(log);
			} // catch
			
		} // if we have to create the archive
		
		return result;
		
	} // archive
	
	/**
	 * Converts a long number to a string, using the locale's group separators.
	 * This is to have simple means of determining how much a compressed file
	 * is smaller than an uncompressed one.
	 * 
	 * @param num the long number to be formatted as string
	 * @return the number, formatted as a string with group separators
	 */
	private String number(long num)
	{
		// Uses the default locale, so 1234567 prints as "1,234,567" in English.
		NumberFormat nf = NumberFormat.getIntegerInstance();
		nf.setGroupingUsed(true);
		return nf.format(num);
		
	} // number
	
	/**
	 * Converts two long numbers into a string, representing the percentage the smaller number
	 * is of the bigger one.
	 * 
	 * @param big the big number
	 * @param small the small number
	 * @return a String representation of the calculation, using a % sign
	 */
	private String calcPercent(long big, long small)
	{
		// A zero big value gives NaN or Infinity, not an exception. An empty file therefore prints
		// the format's NaN symbol.
		double factor = (double) small / big;
		
		NumberFormat nf = NumberFormat.getPercentInstance();
		nf.setMinimumIntegerDigits(1);
		// For example 1/3 prints as "33.33%", using the locale's decimal separator.
		nf.setMaximumFractionDigits(2);
		
		return nf.format(factor);
		
	} // calcPercent
	
} // DirZipper
