package com.belbelio.streamline.analysis.elfdwarf.dwarf;

import com.belbelio.streamline.analysis.fileio.OffsetFileReader;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Container of filename info.
 */
class FileEntry {

	private String mName;	///< ASCIIZ filename
	private int mDirIdx;	///< directory
	long mTime;				///< mtime
	long mSize;				///< length

	/**
	 * Invalid file entry constructor.
	 */
	public FileEntry() {
		mName = "<invalid source file>";
		mDirIdx = -1;
		mTime = 0;
		mSize = 0;
	}

	/**
	 * Constructor.
	 * 
	 * @param debugLine dwarf file reader
	 * @throws IOException for any file access error
	 */
	FileEntry(OffsetFileReader debugLine) throws IOException {

		// if filename is an empty string we have reached the end of the
		// FILENAME list so just return.
		mName = debugLine.readString();
		// An empty name ends the file name list; the other fields then keep their defaults
		// (directory index 0), and isEmpty() reports the entry as empty.
		if (mName.isEmpty()) {
			return;
		}

		mDirIdx = (int) debugLine.readULEB128();
		mTime = debugLine.readULEB128();
		mSize = debugLine.readULEB128();
	}

	/**
	 * Are object's contents not yet initialized?
	 * 
	 * @return true if empty
	 */
	boolean isEmpty() {
		return mName.isEmpty();
	}

	/**
	 * Return filename for DebugLineInfo.file
	 * 
	 * Relative filenames are prefixed with their include directory, then
	 * '.' and '..' components are resolved as far as possible.
	 * 
	 * @param includeDirectories file include directories
	 * @return file including path, if possible
	 * @throws IOException for any file access error
	 */
	String getFullFilename(ArrayList<String> includeDirectories) throws IOException {
		String filename = mName;

		// prepend the include directory to relative filenames
		if (filename.charAt(0) != '/' && filename.charAt(0) != '\\'
				&& (filename.length() < 2 || filename.charAt(1) != ':')) {
			// A directory index outside the list abandons the whole entry with an IOException.
			if (mDirIdx >= includeDirectories.size()) {
				// bad file - abandon
				throw new IOException(DwarfNodeTagCompileUnit_LS.DEBUG_INFO);
			}
			String dir = includeDirectories.get(mDirIdx);
			if (!dir.isEmpty()) {
				char endChar = dir.charAt(dir.length() - 1);
				// This avoids a doubled separator: "src" + "a.c" and "src/" + "a.c" both give
				// "src/a.c".
				if (endChar != '/' && endChar != '\\') {
					filename = dir + '/' + filename;
				} else {
					filename = dir + filename;
				}
			}
		}

		String currentPath = "";
		boolean isAbsolute = false;

		// Try to create a clean absolute path from the filename (make a proper
		// filesystem path out of an UNIX/DWARF path)
		if (filename.charAt(0) == '/') {
			isAbsolute = true;
			filename = filename.substring(1);
		}

		// Drop './' sequences and resolve '../' as much as possible
		while (true) {
			int idx = filename.indexOf('/');
			String part;
			if (idx < 0) {
				part = filename;
			} else {
				part = filename.substring(0, idx);
			}
			if (!part.isEmpty() && !part.contentEquals(".")) {
				if (part.contentEquals("..")) {
					// We have a '../' sequence, so assuming our path is not
					// exclusively
					// composed of '../' check if there is a current trailing
					// path component that can
					// be discarded, instead of using '../'

					if (currentPath.isEmpty()) {
						currentPath = "..";
					} else if (currentPath.length() > 1
							&& currentPath.substring(currentPath.length() - 2).contentEquals("..")) {
						currentPath = currentPath + "/..";
					} else {
						// Popping the only component leaves an empty path.
						int lastSlash = currentPath.lastIndexOf('/');
						if (lastSlash < 0) {
							currentPath = "";
						} else {
							currentPath = currentPath.substring(0, lastSlash);
						}
					}
				} else {
					if (!currentPath.isEmpty()) {
						currentPath += '/';
					}
					currentPath += part;
				}
			}
			// Skip past current '/'
			if (idx < 0) {
				break;
			}
			filename = filename.substring(idx + 1);
		}
		if (isAbsolute) {
			currentPath = '/' + currentPath;
		}
		return currentPath;
	}
}
