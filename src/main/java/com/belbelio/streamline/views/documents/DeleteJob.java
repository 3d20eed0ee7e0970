/*
 * Runs a user-visible Eclipse job that removes the files of the given analysis documents. run
 * walks each document's file into flat lists of files and directories, with children before their
 * parent, deletes all files and then all directories, and returns an error status at the first
 * failure. Progress counts one unit per item plus five at the end; the finally block always runs a
 * garbage collection and closes the monitor. Only a run without failures asks DocumentScanner to
 * update.
 */
package com.belbelio.streamline.views.documents;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Deletes a set of captures in the background.
 */
class DeleteJob extends Job {
    /**
     * Own copy of the list, so later changes to the caller's list do not affect the job.
     */
    private ArrayList<AnalysisDocument> mDocuments;
    
    DeleteJob(List<AnalysisDocument> documents) {
        super(DeleteJob_LS.TITLE);
        
        // Makes it a user job whose progress is shown, not a hidden system job.
        setUser(true);
        setSystem(false);
        
        mDocuments = new ArrayList<AnalysisDocument>(documents);
    }
    
    @Override
    protected IStatus run(IProgressMonitor monitor) {
        ArrayList<File> files = new ArrayList<File>();
        ArrayList<File> directories = new ArrayList<File>();
        
        for (AnalysisDocument document : mDocuments) {
            // Example: a document directory d holding a and sub/b gives files a and b, and
            // directories sub then d, so 2 + 2 + 5 = 9 work units.
            listAllFiles(document.getFile(), files, directories);
        }
     
        try {
            monitor.beginTask(MessageFormat.format(DeleteJob_LS.DELETING_X_STREAMLINE_FILES, 
                                                   String.valueOf(mDocuments.size())), 
                              files.size() + directories.size() + 5);
            
            monitor.subTask(MessageFormat.format(DeleteJob_LS.DELETING_X_FILES, 
                                                 String.valueOf(files.size())));
            for (File file : files) {
                try {
                    delete(file);
                } catch (IOException e) {
                    String msg = MessageFormat.format(DeleteJob_LS.UNABLE_TO_DELETE_FILE, 
                                                      file.getPath());
                    // The exception's own message, when it has one, replaces the generic text.
                    if (e.getMessage() != null && e.getMessage().length() > 0) {
                        msg = e.getMessage();
                    }
                    return new Status(IStatus.ERROR, "com.belbelio.streamline", msg, e);
                }
                monitor.worked(1);
            }
            
            monitor.subTask(MessageFormat.format(DeleteJob_LS.DELETING_X_DIRECTORIES, 
                                                 String.valueOf(directories.size())));
            for (File directory : directories) {
                try {
                    // Directories come after every file and each child before its parent, so most
                    // are empty by now; delete still recurses into anything left.
                    delete(directory);
                } catch (IOException e) {
                    String msg = MessageFormat.format(DeleteJob_LS.UNABLE_TO_REMOVE_DIRECTORY, 
                                                      directory.getPath());
                    if (e.getMessage() != null && e.getMessage().length() > 0) {
                        msg = e.getMessage();
                    }
                    return new Status(IStatus.ERROR, "com.belbelio.streamline", msg, e);
                }
                monitor.worked(1);
            }
        } finally {
            // Drop the file lists before forcing a garbage collection.
            files = null;
            directories = null;
            // Runs on error returns too, so the last five units and done are always reported.
            Runtime.getRuntime().gc();

            monitor.worked(5);
            monitor.done();
        }
        

        // Skipped when an error status was returned above.
        DocumentScanner.INSTANCE.update();
        return Status.OK_STATUS;
    }
    
    private void listAllFiles(File file, ArrayList<File> files, ArrayList<File> directories) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // listFiles can return null, for example on an I/O error; the directory is then still
            // listed for deletion.
            if (children != null) {
                for (File childFile : children) {
                    listAllFiles(childFile, files, directories);
                }
            }
            
            directories.add(file);
        } else {
            files.add(file);
        }
    }
    
    private void delete(File file) throws IOException {
        // A path that no longer exists counts as deleted, so items already removed through
        // recursion do not fail.
        if (!file.exists()) {
            return;
        }

        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File childFile : children) {
                    delete(childFile);
                }
            }
        }
        
        if (!file.delete()) {
            throw new IOException(MessageFormat.format(DeleteJob_LS.UNABLE_TO_DELETE_FILE, 
                                                       file));
        }
    }

}
