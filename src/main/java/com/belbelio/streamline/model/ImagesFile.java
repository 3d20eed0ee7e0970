/*
 * Reads the profile's images XML for an editor input into an ordered list of directory paths and a
 * list of SourceFile entries, and lays per-index directory and file-name overrides from a separate
 * XML file on top. The constructor loads the overrides first, then reads the main file, descending
 * from image_data into its dirs and files sections while a counted stream drives the progress
 * tracker. getDirectory checks the override map before the loaded list. The longest name from
 * SourceFile.getName is tracked as files load and is recomputed whenever a file-name override is
 * set. saveOverrides writes both maps back, or deletes the overrides file when both are empty.
 */
package com.belbelio.streamline.model;

import com.belbelio.eclipse.toolkit.utility.io.CountedInputStream;
import com.belbelio.eclipse.toolkit.utility.io.EditorInputUtils;
import com.belbelio.eclipse.toolkit.utility.io.FilePath;
import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.streamline.utility.io.ProgressTracker;
import com.belbelio.eclipse.toolkit.utility.io.XMLGenerator;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;
import com.belbelio.streamline.application.StreamlinePlugin;

import gnu.trove.TIntObjectHashMap;
import gnu.trove.TIntObjectIterator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.ui.IEditorInput;

/**
 * Loads image data, together with any directory and file name overrides
 */
public class ImagesFile
{
	/**
	 * Resolved against the editor input by Analysis.getFile; the folder two levels above the
	 * resolved file becomes mParentPath.
	 */
	public static final String STATIC_FILENAME = "profile/images.xml";
	/**
	 * Looked up directly inside the directory named by the editor input's URI, not under the
	 * profile folder.
	 */
	private static final String OVERRIDES_FILENAME = "path_overrides.xml";

	/**
	 * The indentation mirrors the nesting: image_data holds dirs/dir and files/file. In images.xml
	 * a dir carries name; in the overrides file both dir and file carry id and name.
	 */
	private static final String TAG_IMAGE_DATA = "image_data";
		private static final String TAG_DIRS = "dirs";
			private static final String TAG_DIR = "dir";
				private static final String ATTR_NAME = "name";
		private static final String TAG_FILES = "files";
			private static final String TAG_FILE = "file";
				private static final String ATTR_ID = "id";

	/**
	 * Default for a dir entry with no name, and base for relative dir names.
	 */
	private String mParentPath;
	private ArrayList<String> mDirectories;
	/**
	 * Keyed by position in mDirectories; an entry here wins over the loaded directory in
	 * getDirectory.
	 */
	private TIntObjectHashMap<String> mDirectoryOverrides;
	private TIntObjectHashMap<String> mFileNameOverrides;
	private ArrayList<SourceFile> mFiles;
	/**
	 * Starts as "" so the length comparisons never see null.
	 */
	private String mLargestFileName;

	/**
	 * Gives the byte size of images.xml, the same file the constructor streams, so progress can be
	 * sized against it.
	 */
	public static long computeLoadSize(IEditorInput baseInput)
	{
		return getFile(baseInput).length();
	}

	private static File getFile(IEditorInput baseInput)
	{
		return Analysis.getFile(baseInput, STATIC_FILENAME);
	}

	/**
	 * The collections are created before loadOverrides runs because it clears and fills them.
	 * Override file names can set mLargestFileName before any SourceFile is read.
	 */
	public ImagesFile(Analysis analysis, IEditorInput baseInput, ProgressTracker tracker)
			throws IOException, InterruptedException
	{
		mDirectories = new ArrayList<String>();
		mDirectoryOverrides = new TIntObjectHashMap<String>();
		mFileNameOverrides = new TIntObjectHashMap<String>();
		mFiles = new ArrayList<SourceFile>();
		mLargestFileName = "";

		XMLParser in = null;
		try
		{
			String tag;
			tracker.setSubTaskTitle(ImagesFile_LS.PROGRESS_TASK);
			loadOverrides(baseInput);
			File file = getFile(baseInput);
			// The first step goes from images.xml up to its containing folder, and the second goes
			// to the folder above that.
			mParentPath = file.getParentFile().getParentFile().getAbsolutePath();
			// The tracker reads the bytes consumed from this stream, so progress follows the parse
			// position in the file.
			CountedInputStream cin = new CountedInputStream(FileUtils.openFile(file));
			tracker.setProgressProvider(cin);
			in = XMLParser.create(cin);
			while ((tag = in.nextTag()) != null)
			{
				if (TAG_IMAGE_DATA.equals(tag))
				{
					loadImageData(in, tracker, analysis);
				}
				else
				{
					in.skip();
				}
				tracker.update();
			}

			// When no file elements exist, a placeholder SourceFile is built from the analysis
			// alone. The directory list also gets at least one entry.
			if (mFiles.isEmpty())
			{
				// No files were listed, so create a place holder file
				if (mDirectories.isEmpty())
				{
					mDirectories.add(mParentPath);
				}
				SourceFile file2 = new SourceFile(analysis);
				mFiles.add(file2);
				mLargestFileName = file2.getName(this);
			}

			tracker.update();
			// Detaches the stream from the tracker before the finally block closes it.
			tracker.setProgressProvider(null);
		}
		finally
		{
			// in is still null if the failure came before the parser was created.
			FileUtils.ignoredClose(in);
		}
	}

	private void loadImageData(XMLParser in, ProgressTracker tracker, Analysis analysis)
			throws IOException, InterruptedException
	{
		String tag;
		// The marker records the current nesting, so nextTag(marker) returns null once the end of
		// image_data is reached. The same pattern bounds each nested loop.
		String marker = in.getMarker();
		while ((tag = in.nextTag(marker)) != null)
		{
			if (TAG_DIRS.equals(tag))
			{
				loadDirectories(in, tracker);
			}
			else if (TAG_FILES.equals(tag))
			{
				loadFiles(in, tracker, analysis);
			}
			else
			{
				in.skip();
			}
			tracker.update();
		}
	}

	/**
	 * Directory indices follow document order. Several dirs sections append to the same list.
	 */
	private void loadDirectories(XMLParser in, ProgressTracker tracker)
			throws IOException, InterruptedException
	{
		String tag;
		String marker = in.getMarker();
		while ((tag = in.nextTag(marker)) != null)
		{
			if (TAG_DIR.equals(tag))
			{
				// If name is absent, the entry is mParentPath. A relative name is joined to
				// mParentPath, and an absolute name is kept as it is.
				String dir = in.getAttribute(ATTR_NAME);
				if (dir == null)
				{
					dir = mParentPath;
				}
				else if (!FilePath.isFullPath(dir))
				{
					dir = FilePath.getFullPath(mParentPath, dir);
				}
				mDirectories.add(dir);
			}
			// Runs for every child, including dir, to move past its body once its attribute has
			// been read.
			in.skip();
			tracker.update();
		}

		// Ensures that index 0 exists after a dirs section with no dir children.
		if (mDirectories.isEmpty())
		{
			mDirectories.add(mParentPath);
		}
	}

	private void loadFiles(XMLParser in, ProgressTracker tracker, Analysis analysis)
			throws IOException, InterruptedException
	{
		String tag;
		String marker = in.getMarker();
		// Gives each file element a sequential index from 0 in document order. Skipped elements
		// don't advance it, and each files section restarts at 0.
		int count = 0;
		while ((tag = in.nextTag(marker)) != null)
		{
			if (TAG_FILE.equals(tag))
			{
				SourceFile file = new SourceFile(in, analysis, count++);
				String fileName = file.getName(this);
				// Only a strictly longer name replaces the current one, so among equal lengths the
				// first one seen is kept.
				if (fileName.length() > mLargestFileName.length())
				{
					mLargestFileName = fileName;
				}
				mFiles.add(file);
			}
			else
			{
				in.skip();
			}
			tracker.update();
		}
	}

	public String getParentPath()
	{
		return mParentPath;
	}

	public ArrayList<String> getDirectories()
	{
		// Returns the list itself, not a copy, so changes made by callers affect this object.
		return mDirectories;
	}

	/**
	 * Falls back to the loaded list when there is no override. An index past the list with no
	 * override throws IndexOutOfBoundsException.
	 */
	public String getDirectory(int index)
	{
		String dir = mDirectoryOverrides.get(index);
		if (dir == null)
		{
			dir = mDirectories.get(index);
		}
		return dir;
	}

	public void setDirectoryOverride(int index, String path)
	{
		// Storing null makes getDirectory fall back to the loaded directory, because Trove's get
		// returns null for that entry.
		mDirectoryOverrides.put(index, path);
	}

	public String getFileNameOverride(int index)
	{
		// Returns null when no override exists for that index.
		return mFileNameOverrides.get(index);
	}

	public void setFileNameOverride(int index, String name)
	{
		// The longest name is then recomputed from scratch through getName(this), since the change
		// may shorten the previous longest. With no files, it stays "".
		mFileNameOverrides.put(index, name);

		mLargestFileName = "";
		int largest = 0;
		for (SourceFile one : mFiles)
		{
			name = one.getName(this);
			int length = name.length();
			if (length > largest)
			{
				mLargestFileName = name;
				largest = length;
			}
		}
	}

	public ArrayList<SourceFile> getFiles()
	{
		return mFiles;
	}

	public String getLargestFileName()
	{
		return mLargestFileName;
	}

	/**
	 * Any exception, including a missing file, stops the load silently and keeps the entries read
	 * so far. A dir or file without an id is stored under -1.
	 */
	private void loadOverrides(IEditorInput baseInput)
	{
		mDirectoryOverrides.clear();
		mFileNameOverrides.clear();

		XMLParser in = null;
		try
		{
			File file = new File(EditorInputUtils.getURI(baseInput));
			file = new File(file, OVERRIDES_FILENAME);
			in = XMLParser.create(file);
			String tag;
			while ((tag = in.nextTag()) != null)
			{
				if (TAG_IMAGE_DATA.equals(tag))
				{
					String marker = in.getMarker();
					while ((tag = in.nextTag(marker)) != null)
					{
						if (TAG_DIRS.equals(tag))
						{
							String dir;
							String dirsMarker = in.getMarker();
							while ((tag = in.nextTag(dirsMarker)) != null)
							{
								if (TAG_DIR.equals(tag))
								{
									int id = in.getIntegerAttribute(ATTR_ID, -1);
									dir = in.getAttribute(ATTR_NAME);
									mDirectoryOverrides.put(id, dir);
								}

								in.skip();
							}
						}
						else if (TAG_FILES.equals(tag))
						{
							String filesMarker = in.getMarker();
							while ((tag = in.nextTag(filesMarker)) != null)
							{
								if (TAG_FILE.equals(tag))
								{
									int id = in.getIntegerAttribute(ATTR_ID, -1);
									String fileName = in.getAttribute(ATTR_NAME);
									mFileNameOverrides.put(id, fileName);

									// Override names also compete for the longest name, ahead of
									// any file loaded afterwards.
									if (fileName.length() > mLargestFileName.length())
									{
										mLargestFileName = fileName;
									}
								}

								in.skip();
							}
						}
						else
						{
							in.skip();
						}
					}
				}
				else
				{
					in.skip();
				}
			}
		}
		catch (Exception e)
		{
			// A missing or unreadable overrides file is ignored
		}
		finally
		{
			FileUtils.ignoredClose(in);
		}
	}

	/**
	 * Errors are reported through StreamlinePlugin.error instead of being thrown. Each section is
	 * written only when its map is non-empty.
	 */
	public void saveOverrides(IEditorInput baseInput)
	{
		try
		{
			File file = new File(EditorInputUtils.getURI(baseInput));
			file = new File(file, OVERRIDES_FILENAME);
			if (mFileNameOverrides.isEmpty() && mDirectoryOverrides.isEmpty())
			{
				// No overrides to save, so delete any old file
				file.delete();
			}
			else
			{
				XMLGenerator xml = null;
				try
				{
					xml = XMLGenerator.create(file);
					xml.startDocument();
					xml.startTag(TAG_IMAGE_DATA);

					if (!mDirectoryOverrides.isEmpty())
					{
						xml.startTag(TAG_DIRS);
						TIntObjectIterator<String> iterator = mDirectoryOverrides.iterator();
						// Counts down by size and advances the Trove iterator before each read of
						// key and value.
						int i = mDirectoryOverrides.size();
						while (i-- > 0)
						{
							iterator.advance();
							// Each entry is opened with startEmptyTag and given id and name. Only
							// the section tags and image_data are closed with endTag.
							xml.startEmptyTag(TAG_DIR);
							xml.addAttribute(ATTR_ID, iterator.key());
							xml.addAttribute(ATTR_NAME, iterator.value());
						}
						xml.endTag();
					}

					if (!mFileNameOverrides.isEmpty())
					{
						xml.startTag(TAG_FILES);
						TIntObjectIterator<String> iterator = mFileNameOverrides.iterator();
						int i = mFileNameOverrides.size();
						while (i-- > 0)
						{
							iterator.advance();
							xml.startEmptyTag(TAG_FILE);
							xml.addAttribute(ATTR_ID, iterator.key());
							xml.addAttribute(ATTR_NAME, iterator.value());
						}
						xml.endTag();
					}

					xml.endTag();
					xml.endDocument();
				}
				finally
				{
					// xml is null when XMLGenerator.create failed.
					if (xml != null)
					{
						xml.close();
					}
				}
			}
		}
		catch (Exception exception)
		{
			StreamlinePlugin.error(exception);
		}
	}
}
