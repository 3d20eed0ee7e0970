package com.belbelio.streamline.views.documents;

import com.belbelio.eclipse.toolkit.utility.io.FilePath;
import com.belbelio.streamline.application.preferences.StreamlinePreferences;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;

public class PathChoice {
    /**
     * Prefix for automatic capture name
     */
    public static final char CAPTURE_PREFIX  = 'C';
	
    /**
     * Prefix for automatic analysis name
     */
    public static final char ANALYSIS_PREFIX = 'A';
    
    /**
     * Same as the four-argument form with no prefix, so names come out like "base_01.ext".
     */
    public static final String chooseSavePath(String file, String extension, String message) {
        return chooseSavePath(file, '\0', extension, message);
    }
    
    /**
     * Choose a save path.
     *
     * @param file The file (without extension) to save
     * @param prefix A prefix to insert before the number in the name, or '\0' for none
     * @param extension The file extension
     * @return the resulting path, or null if cancelled.
     */
    public static final String chooseSavePath(String file, char prefix, String extension, String message) {
        
        FileDialog p = new FileDialog(Display.getCurrent().getActiveShell(), SWT.SAVE);
        
        // The extension may be given with or without its dot. It is normalised so the filter reads
        // "*.apc" and generated names end in ".apc".
        if (!extension.startsWith(".")) {
            extension = "." + extension;
        }
        
        p.setFilterExtensions(new String[] { "*" + extension, "*.*" });
        p.setFilterNames(new String[] { message, PathChoice_LS.ALL_DESCRIPTION });
        p.setOverwrite(true);
        
        String projectRoot = StreamlinePreferences.getLastSavePath();
        // For example, createName("run", 'C', 1, ".apc") gives "run_C01.apc".
        String fileName = createName(file, prefix, 1, extension);
        
        p.setFilterPath(projectRoot);
        
        File dir = new File(projectRoot);
        // listFiles returns null when the folder does not exist or cannot be read. The number 1
        // name is then offered without checking.
        File[] subs = dir.listFiles();
        
        // Check to see if the file exists; if so, increment the number until
        // we find one that doesn't
        if (subs != null) {
            // Number 1 is already taken, so the next try is 2. Each new candidate is checked
            // against the whole listing again, ignoring case.
            int num = 2;
            boolean check;
            
            do {
                check = false;
                
                for (File sub : subs) {
                    if (fileName.equalsIgnoreCase(sub.getName())) {
                        check = true;
                        break;
                    }
                }
                
                if (check) {
                    fileName = createName(file, prefix, num++, extension);
                }
            }
            while (check);
        }
        
        p.setFileName(fileName);
        
        String path = p.open();
        
        if (path != null) {
            // Only a confirmed choice moves the remembered folder. Cancelling leaves it as it was.
            StreamlinePreferences.setLastSavePath(FilePath.getParent(path));
        }
        
        return path;
    }
    
    public static final String createName(String base, char c, int num, String extension) {
        if (c != '\0') {
            // %02d pads to at least two digits, so 7 gives "run_C07.apc" and 100 gives
            // "run_C100.apc".
            return String.format("%s_%c%02d%s", base, c, num, extension);
        }
        else {
            return String.format("%s_%02d%s", base, num, extension);
        }
    }
    
    /**
     * Choose a save path for capture files (apc extension)
     *
     * @return the apc path chosen, else null
     */
    public static final String chooseCaptureSavePath() {
        String path = chooseSavePath(StreamlinePreferences.getLastCaptureName(), CAPTURE_PREFIX,
            ".apc", PathChoice_LS.APC_DESCRIPTION);
        
        if (path != null) {
            // The user may type a name without the extension.
            path = FilePath.enforceExtension(path, ".apc");
            
            String fileName = FilePath.getLeafName(path, false);
            // A trailing "_C" plus a number is removed, so the next default starts from the same
            // base. For example, "run_C03" stores "run". If the text after "_C" does not parse as
            // an int, including when it is empty, the whole name is stored.
            int index = fileName.lastIndexOf("_C");
            
            if (index != -1) {
                try {
                    Integer.parseInt(fileName.substring(index + 2));
                    fileName = fileName.substring(0, index);
                }
                catch (NumberFormatException nfe) {}
            }
            
            StreamlinePreferences.setLastCaptureName(fileName);
        }
        
        return path;
    }
    
    /**
     * Choose a save path for analysis files (apd extension)
     *
     * @param name The default name with no extension
     * @return the apd path chosen, else null
     */
    public static final String chooseAnalysisSavePath(String name) {
        String path = chooseSavePath(name, ANALYSIS_PREFIX, ".apd",
            PathChoice_LS.APD_DESCRIPTION);
        
        if (path != null) {
            path = FilePath.enforceExtension(path, ".apd");
        }
        
        return path;
    }
    
}
