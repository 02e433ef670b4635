/*
 * Lets the user pick a destination folder in a dialog and then copies, moves, zips or unzips a
 * list of selected items into it. showFolderPicker builds the picker, and each row tap starts a
 * DirectoryLoadTask that lists subfolders off the UI thread and hands them to refreshList, which
 * updates currentDir, the path label and the rows behind the adapter. Pressing OK routes zip
 * through showZipDialog, move through showConflictDialog and the rest straight to a
 * FileOperationTask that targets currentDir. The operation value selects the work: 2 copy, 1 move,
 * 3 zip and any other value unzip. zipName must hold a name or an archive path before zip or unzip
 * runs.
 */
package com.cyvalor.fileshare;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Holds the picker state shared by the dialogs and both tasks: the selection, the operation code,
 * the folder being browsed and the archive name. The button handlers read these fields when they
 * are clicked, so the last loaded folder and the last typed name are what a new task receives.
 */
public class FileListDialog {
    private FileListActivity activity;
    /**
     * Rows shown in the picker. refreshList clears and refills this one list object and then
     * notifies the adapter built on it.
     */
    private List<FileItem> items = new ArrayList<FileItem>();
    private FileListAdapter adapter;
    private ListView listView;
    /**
     * The caller's list is kept as given, not copied, and the skip choice in showConflictDialog
     * removes entries from it.
     */
    private List<FileItem> selectedItems;
    private TextView pathView;
    /**
     * Read at each dialog step and passed to every FileOperationTask, which keeps its own copy of
     * the value.
     */
    private int operation;
    /**
     * Folder being browsed and the target of the operation. It is null until setCurrentDir or
     * showFolderPicker sets it, and after that each finished DirectoryLoadTask replaces it through
     * refreshList.
     */
    private File currentDir;
    /**
     * For zip, the archive name without ".zip" typed in showZipDialog. For unzip, the path handed
     * straight to extractZip as the archive to open. The task reads it when it runs, not when it
     * is built.
     */
    private String zipName;

    /**
     * Asks for the archive name. The selectedItems parameter only fills the suggestion, and the OK
     * handler executes with the field of the same name. A single item suggests its own name passed
     * through FileUtils2.stripExtension. Several items suggest the first item's parent folder
     * name. An empty list would throw at get(0).
     */
    private void showZipDialog(final List<FileItem> selectedItems) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(activity.getString(R.string.zip));

        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(
                R.layout.alert_dialog_text_entry, null);
        alertDialog.setView(dialogView);

        final EditText input = (EditText) dialogView
                .findViewById(R.id.et_input);

        if (selectedItems.size() == 1) {
            input.setText(FileUtils2.stripExtension(selectedItems.get(0)
                    .getFile().getName()));
        } else {
            input.setText(selectedItems.get(0).getFile().getParentFile()
                    .getName());
        }

        // Selects the whole suggestion so that typing replaces it instead of appending to it.
        input.setSelection(0, input.getText().length());

        TextView tvHint = (TextView) dialogView.findViewById(R.id.tv_hint);
        tvHint.setText(activity.getString(R.string.enter_zip_name));

        alertDialog.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        CharSequence zipName = input.getText();

                        // An empty name starts nothing, and the AlertDialog button still closes
                        // the dialog, so the user has to start over.
                        if (zipName.length() > 0) {
                            // Stored before the existence check because both the overwrite path
                            // and the task read this field later. A name of photos typed while
                            // currentDir is /sdcard/Download targets /sdcard/Download/photos.zip.
                            FileListDialog.this.zipName = zipName.toString();
                            File toFile = new File(currentDir
                                    .getAbsolutePath()
                                    + File.separator
                                    + FileListDialog.this.zipName + ".zip");

                            // An existing archive leads to the overwrite question instead.
                            // Cancelling that question comes back here with a fresh suggestion.
                            if (toFile.exists()) {
                                showOverwriteDialog();
                            } else {
                                new FileOperationTask(activity, operation,
                                        currentDir).execute(FileListDialog.this.selectedItems);
                            }
                        }
                    }
                });

        alertDialog.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        dialog.dismiss();
                    }
                });

        alertDialog.show();

    }

    /**
     * Sets the folder the picker opens on. Without it, showFolderPicker falls back to
     * FileUtils2.getSdcardDir.
     */
    public void setCurrentDir(File currentDir) {
        this.currentDir = currentDir;
    }

    /**
     * Stores the list reference as it is. For unzip, setZipName must also be called before the
     * task runs, because extractZip opens zipName.
     */
    public FileListDialog(FileListActivity activity,
                          List<FileItem> selectedItems, int operation) {
        this.activity = activity;
        this.selectedItems = selectedItems;
        this.operation = operation;
    }

    /**
     * Loads the parent folder unless the current folder is already the sdcard root, so browsing
     * never climbs above it. The back row that calls this is only added away from the root.
     */
    private void navigateUp() {
        if (!FileUtils2.isSdcardRoot(currentDir)) {
            File parentDir = currentDir.getParentFile();
            loadDirectory(parentDir);
        }
    }

    /**
     * Anything that is not a directory is ignored. Loading is asynchronous, so currentDir and the
     * rows change only once the task's onPostExecute reaches refreshList.
     */
    private void loadDirectory(File directory) {
        if (directory.isDirectory()) {
            new DirectoryLoadTask(FileListDialog.this)
                    .execute(directory);
        }
    }

    /**
     * Lists the subfolders of one directory on a background thread and passes them to the owning
     * FileListDialog on the UI thread. Files are never listed; only folders appear as rows.
     */
    private class DirectoryLoadTask extends AsyncTask<File, Void, List<FileItem>> {
        private File directory;
        private FileListDialog owner;

        public DirectoryLoadTask(FileListDialog owner) {
            this.owner = owner;
        }

        @Override
        protected void onPreExecute() {

        }

        /**
         * Keeps only directories, skips hidden ones unless the show_hidden_file preference is on,
         * and sorts them with FileComparator. list() gives null for an unreadable folder; the
         * result is then empty and the picker shows only the back row. It also records directory,
         * because publishFolders must report the folder that was actually listed.
         */
        protected List<FileItem> loadFolders(File... params) {
            directory = params[0];
            String[] files = directory.list();
            List<FileItem> folders = new ArrayList<FileItem>();

            if (files != null) {
                // Read on every load, so a change to the preference shows up at the next
                // navigation.
                boolean showHiddenFile = FileUtils2.getBooleanPref(
                        activity, "show_hidden_file");

                for (String aFile : files) {
                    // The full path is built from the listed name because isDirectory and isHidden
                    // need the real file, not the bare name.
                    File file = new File(directory.getAbsolutePath()
                            + File.separator
                            + aFile);
                    if (file.isDirectory()
                            && (showHiddenFile || !file.isHidden())) {
                        String name = file.getName();

                        FileItem folder = new FileItem();
                        folder.setName(name);
                        folder.setFile(file);
                        folders.add(folder);
                    }
                }
                Collections.sort(folders, new FileComparator());
            }
            return folders;
        }

        /**
         * Runs on the UI thread from onPostExecute and passes the directory recorded by
         * loadFolders, which becomes the new currentDir.
         */
        protected void publishFolders(List<FileItem> result) {
            owner.refreshList(directory, result);
        }

        @Override
        protected List<FileItem> doInBackground(File... params) {
            return loadFolders(params);
        }

        @Override
        protected void onPostExecute(List<FileItem> result) {
            publishFolders(result);
        }


    }

    /**
     * Runs one copy, move, zip or unzip of the selected items into targetDir behind a spinner
     * dialog with a cancel button. doInBackground does the file work and returns false at the
     * first failure. A cancel is noticed only between steps; the partial output is then deleted
     * and true is still normally returned. onPostExecute tells failure, cancel and success apart
     * using both the result and the cancelled flag.
     */
    private class FileOperationTask extends AsyncTask<List<FileItem>, Void, Boolean> {
        private File targetDir;
        /**
         * Folder made by the unzip branch. It is set in doInBackground and read in onPostExecute
         * for the result message.
         */
        private File outputFile;
        /**
         * Copy of the outer operation code, taken when the task is constructed.
         */
        private int operation;
        private ProgressDialog progressDialog;
        private FileListActivity activity;
        /**
         * Set on the UI thread by the progress dialog's cancel button and polled by the background
         * loops before each item, entry or child file. Work that has already begun finishes before
         * the cancel takes effect.
         */
        private boolean cancelled = false;

        public FileOperationTask(FileListActivity activity, int operation,
                                 File targetDir) {
            this.activity = activity;
            this.operation = operation;
            this.targetDir = targetDir;
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute already runs on the UI thread, where runOnUiThread runs the block at
            // once, so the dialog is showing before doInBackground starts.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String title = "";
                    String message = "";

                    // Each operation gets its own title and message, and each message names the
                    // target folder as shortened by FileUtils2.replaceSdcardPath.
                    if (operation == 2) {
                        title = activity.getString(R.string.copy);
                        message = activity.getString(R.string.copying_file,
                                FileUtils2.replaceSdcardPath(targetDir.getAbsolutePath()));
                    } else if (operation == 1) {
                        title = activity.getString(R.string.cut);
                        message = activity.getString(R.string.cutting_file,
                                FileUtils2.replaceSdcardPath(targetDir.getAbsolutePath()));
                    } else if (operation == 3) {
                        title = activity.getString(R.string.zip);
                        message = activity.getString(R.string.zipping_file,
                                FileUtils2.replaceSdcardPath(targetDir.getAbsolutePath()));
                    } else {
                        title = activity.getString(R.string.unzip);
                        message = activity.getString(R.string.unzipping_file,
                                FileUtils2.replaceSdcardPath(targetDir.getAbsolutePath()));
                    }

                    // Kept in the field so that onPostExecute can dismiss it.
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setTitle(title);
                    progressDialog.setMessage(message);
                    // Back presses and outside taps cannot close it, so the cancel button is the
                    // only way out, and that button always sets the flag.
                    progressDialog.setCancelable(false);
                    progressDialog.setButton(activity.getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Only raises the flag. The background work keeps running
                                    // until its next check.
                                    cancelled = true;
                                    dialog.dismiss();
                                }
                            });

                    progressDialog.show();
                }
            });
        }

        /**
         * Copies one file into targetDir and returns the file actually written. With overwrite
         * false a taken name is never replaced, and a free name is probed as described below: if
         * report.pdf and its counter-1 name both exist, counter 2 is tried next. With overwrite
         * true an existing file of that name is replaced. The third argument to FileUtils.copyFile
         * keeps the source's modification date.
         */
        private File copyFileTo(File source, File targetDir, boolean overwrite) throws IOException {

            // A targetDir that does not exist yet passes this check, and FileUtils.copyFile
            // creates the missing parent folders.
            if (targetDir == null) {
                throw new NullPointerException("Destination must not be null");
            } else if (targetDir.exists() && !targetDir.isDirectory()) {
                throw new IllegalArgumentException("Destination '" + targetDir + "' is not a directory");
            } else {

                File outputFile = new File(targetDir, source.getName());
                int counter = 1;

                if (!overwrite) {
                    while (outputFile.exists()) {
                        // Existing names are probed in order, counter 1, 2, .... Each candidate is
                        // the base name, " (", the counter with FileUtils2.getOrdinalSuffix, "
                        // copy)", then a dot and the extension if there is one. The original name
                        // is kept when it is free.
                        String ext = FileUtils2.getExtension(source.getAbsolutePath());
                        outputFile = new File(targetDir, FileUtils2.getBaseName(source.getAbsolutePath())
                                + " (" + counter + FileUtils2.getOrdinalSuffix(counter) + " copy)"
                                + (ext.length() > 0 ? "." + ext : ""));
                        counter++;
                    }
                }
                FileUtils.copyFile(source, outputFile, true);

                // Images go to FileUtils2.insertImage, and videos and audio go to
                // FileUtils2.scanMediaFile. At most one branch runs, and other file types are
                // passed to neither.
                if (FileUtils2.isImage(outputFile)) {
                    FileUtils2.insertImage(activity.getContentResolver(), outputFile.getAbsolutePath(), outputFile.length());
                } else if (FileUtils2.isVideo(outputFile)){
                    FileUtils2.scanMediaFile(activity, outputFile.getAbsolutePath());
                } else if (FileUtils2.isAudio(outputFile)){
                    FileUtils2.scanMediaFile(activity, outputFile.getAbsolutePath());
                }

                return outputFile;
            }
        }

        /**
         * Extracts the archive at zipFileName into a new folder under outputDir and returns that
         * folder. The folder is named with FileUtils2.getBaseName of the archive path and never
         * reuses an existing folder, so extraction never merges into earlier content.
         */
        private File extractZip(String zipFileName, String outputDir) {
            File extractedFolder = new File(outputDir + File.separator + FileUtils2.getBaseName(zipFileName));
            // Starts at 2, so the first alternative is the base name plus " (2)", then " (3)" and
            // so on; the bare name counts as the first.
            int counter = 2;

            while (extractedFolder.exists()) {
                extractedFolder = new File(outputDir + File.separator + FileUtils2.getBaseName(zipFileName) + " (" + counter + ")");
                counter++;
            }

            if (!extractedFolder.exists()) {
                extractedFolder.mkdirs();
            }

            // Declared outside the try so that the finally block can close the stream even when
            // opening or reading an entry fails.
            ZipInputStream zis = null;
            try {
                // One buffer is reused for every entry.
                byte[] buffer = new byte[1024];
                zis = new ZipInputStream(new FileInputStream(zipFileName));
                ZipEntry ze = zis.getNextEntry();

                // Cancel is checked only between entries, so the current entry is written in full.
                // extractZip never throws: errors are printed and give null, and the partly filled
                // folder stays on disk.
                while (ze != null && !cancelled) {

                    String fileName = ze.getName();
                    // Each entry's path is resolved against the folder before anything is written.
                    // A name such as ../notes.txt resolves outside the folder and is skipped;
                    // closeEntry and getNextEntry then move past its data.
                    if (!isInsideFolder(extractedFolder, new File(extractedFolder.getAbsolutePath() + "/" + fileName))) {
                        zis.closeEntry();
                        ze = zis.getNextEntry();
                        continue;
                    }
                    // Creates each folder part before the last name, because an archive may list a
                    // file before any entry for its folders. For a/b/c.txt this makes a, then a/b,
                    // and c.txt is the file. Each part is checked again so that no folder is made
                    // outside the extraction folder.
                    String[] folders = fileName.split("/");
                    String folderName = extractedFolder.getAbsolutePath();

                    for (int i = 0; i < folders.length - 1; i++) {
                        folderName += ("/" + folders[i]);
                        File folder = new File(folderName);
                        if (!folder.exists() && isInsideFolder(extractedFolder, folder)) {
                            folder.mkdirs();
                        }
                    }

                    // A name ending in / is a folder entry and writes no file. Only its parts
                    // before the last name were made by the loop above.
                    if (!fileName.endsWith("/")) {
                        File outputFile = new File(extractedFolder.getAbsolutePath() + "/" + fileName);
                        if (!outputFile.exists()) {
                            outputFile.createNewFile();
                        }

                        // The stream truncates any existing file. It is closed in the finally
                        // block even if a read fails partway through.
                        FileOutputStream fos = new FileOutputStream(outputFile);
                        int len;

                        try {
                            // read returns -1 at the end of the current entry, so this loop copies
                            // exactly one entry's data.
                            while ((len = zis.read(buffer, 0, buffer.length)) > -1) {
                                fos.write(buffer, 0, len);
                            }
                        } finally {
                            fos.close();
                        }

                        // Same media hand-off as in copyFileTo, done for each extracted file.
                        if (FileUtils2.isImage(outputFile)) {
                            FileUtils2.insertImage(activity.getContentResolver(), outputFile.getAbsolutePath(), outputFile.length());
                        } else if (FileUtils2.isVideo(outputFile)) {
                            FileUtils2.scanMediaFile(activity, outputFile.getAbsolutePath());
                        } else if (FileUtils2.isAudio(outputFile)) {
                            FileUtils2.scanMediaFile(activity, outputFile.getAbsolutePath());
                        }
                    }
                    zis.closeEntry();
                    ze = zis.getNextEntry();
                }
                zis.close();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                IOUtils.closeQuietly(zis);
            }

            return extractedFolder;
        }

        /**
         * Compares canonical paths, so "..", "." and symbolic links are resolved before the test.
         * Equal paths count as inside. Appending the separator stops a sibling such as
         * /sdcard/photos2 from matching a base of /sdcard/photos. Canonicalizing can throw
         * IOException, and the callers turn that into a failed operation.
         */
        private boolean isInsideFolder(File base, File target) throws IOException {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        }

        /**
         * Deletes a file or a whole folder tree and then calls FileUtils2.deleteMedia on it. A
         * missing path is skipped and any failure is swallowed, so rollback after a cancel does
         * what it can and never fails the task.
         */
        private void deleteFile(File file) {
            if (file.exists()) {
                try {
                    FileUtils.forceDelete(file);
                    FileUtils2.deleteMedia(activity, file);
                } catch (Exception e) {

                }
            }
        }

        /**
         * Recursively copies everything inside srcDir into destDir and creates destDir when
         * needed. The flag named overwrite is passed to FileUtils.copyFile as its preserveFileDate
         * argument, and it also decides whether folder dates are copied. Files already in destDir
         * are replaced either way. Sources whose canonical path is in exclusionList are skipped
         * along with their subtree. A cancel stops at the next child and leaves a partial copy for
         * the caller to remove.
         */
        private void copyDirectoryContents(File srcDir, File destDir, boolean overwrite, List<String> exclusionList) throws IOException {
            if(cancelled) {
                return;
            }else {
                File[] srcFiles = srcDir.listFiles();
                if (srcFiles == null) {  // null if abstract pathname does not denote a directory, or if an I/O error occurs
                    throw new IOException("Failed to list contents of " + srcDir);
                } else {
                    // An existing non-folder at destDir fails. mkdirs can return false when the
                    // folder appeared in the meantime, so that case is accepted if the folder
                    // exists now.
                    if (destDir.exists()) {
                        if (destDir.isDirectory() == false) {
                            throw new IOException("Destination '" + destDir + "' exists but is not a directory");
                        }
                    } else {
                        if (destDir.mkdirs() == false && destDir.isDirectory() == false) {
                            throw new IOException("Destination '" + destDir + "' directory cannot be created");
                        }
                    }

                    if (destDir.canWrite() == false) {
                        throw new IOException("Destination '" + destDir + "' cannot be written to");
                    } else {
                        for (File srcFile : srcFiles) {

                            if (cancelled) {
                                break;
                            }

                            File dstFile = new File(destDir, srcFile.getName());
                            if (exclusionList == null || !exclusionList.contains(srcFile.getCanonicalPath())) {
                                if (srcFile.isDirectory()) {
                                    copyDirectoryContents(srcFile, dstFile, overwrite, exclusionList);
                                } else {
                                    FileUtils.copyFile(srcFile, dstFile, overwrite);

                                    if (FileUtils2.isImage(dstFile)) {
                                        FileUtils2.insertImage(activity.getContentResolver(), dstFile.getAbsolutePath(), dstFile.length());
                                    } else if (FileUtils2.isVideo(dstFile)) {
                                        FileUtils2.scanMediaFile(activity, dstFile.getAbsolutePath());
                                    } else if (FileUtils2.isAudio(dstFile)) {
                                        FileUtils2.scanMediaFile(activity, dstFile.getAbsolutePath());
                                    }
                                }
                            }
                        }

                        // Set after the children are written, because writing them would update
                        // the folder's date again.
                        if (overwrite) {
                            destDir.setLastModified(srcDir.lastModified());
                        }
                    }
                }
            }
        }

        /**
         * Offers to open newLocation. OK opens it in the activity through a new FileItem, and
         * cancel only refreshes the activity's list. It is called on the UI thread from
         * onPostExecute.
         */
        private void showResultDialog(String message, final File newLocation) {
            // Nothing is shown unless the activity shows a folder with no search open.
            if (activity.isShowingFolder()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                        activity);
                alertDialog.setTitle(activity.getString(R.string.infor_title));

                LayoutInflater inflater = LayoutInflater.from(activity);
                View dialogView = inflater.inflate(
                        R.layout.alert_dialog_warning_info, null);
                alertDialog.setView(dialogView);
                TextView msg = (TextView) dialogView
                        .findViewById(R.id.tv_message);
                msg.setText(message);

                alertDialog.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                FileItem fileItem = new FileItem();
                                fileItem.setFile(newLocation);
                                fileItem.setName(newLocation.getName());
                                activity.openFolder(fileItem);
                            }
                        });

                alertDialog.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                activity.refreshList();
                                dialog.dismiss();
                            }
                        });

                alertDialog.show();
            }
        }

        /**
         * Adds a file as an entry named path, a separator and its name, or recurses for a folder.
         * path holds the folders above the file inside the archive, so zipping folder pics that
         * holds a.jpg gives the entry pics/a.jpg. Folders get no entry of their own, so an empty
         * folder is left out of the archive.
         */
        private void addFileToZip(String path, File srcFile, ZipOutputStream zip) throws IOException {
            if(cancelled) {
                return;
            }else {
                if (srcFile.isDirectory()) {
                    addDirectoryToZip(path, srcFile, zip);
                } else {
                    byte[] buf = new byte[1024];
                    int len;
                    FileInputStream in = new FileInputStream(srcFile);

                    // A top-level file selected directly has an empty path and is stored under its
                    // bare name.
                    if (!path.equals("")) {
                        zip.putNextEntry(new ZipEntry(path + File.separator + srcFile.getName()));
                    } else {
                        zip.putNextEntry(new ZipEntry(srcFile.getName()));
                    }

                    try {
                        while ((len = in.read(buf)) > 0) {
                            zip.write(buf, 0, len);
                        }
                    } finally {
                        in.close();
                    }
                }
            }
        }

        /**
         * Adds each child of srcFolder with the prefix extended by srcFolder's name. At the top
         * level, pics passes the prefix pics, and its subfolder raw passes pics/raw to its own
         * children. A folder that cannot be listed is skipped silently, and a cancel stops before
         * the next child.
         */
        private void addDirectoryToZip(String path, File srcFolder, ZipOutputStream zip) throws IOException {
            String[] files = srcFolder.list();

            if (files != null) {
                for (String file : files) {
                    if (cancelled) {
                        return;
                    }
                    if (path.equals("")) {
                        addFileToZip(srcFolder.getName(), new File(srcFolder.getAbsolutePath() + File.separator + file), zip);
                    } else {
                        addFileToZip(path + File.separator + srcFolder.getName(), new File(srcFolder.getAbsolutePath() + File.separator + file), zip);
                    }
                }
            }
        }

        /**
         * Writes every selected item at the archive root into zipFileName, creating or truncating
         * that file. A cancel stops before the next item. Any IOException propagates to
         * doInBackground, which returns false.
         */
        private void zipFiles(List<FileItem> files, String zipFileName) throws IOException {
            ZipOutputStream out = null;

            try {
                out = new ZipOutputStream(new FileOutputStream(zipFileName));
                for (int i = 0; i < files.size(); i++) {
                    if (cancelled) {
                        break;
                    }
                    File src = files.get(i).getFile();
                    if (src.isDirectory()) {
                        addDirectoryToZip("", src, out);
                    } else {
                        addFileToZip("", src, out);
                    }
                }
            } finally {
                // Flushes and closes even while an exception is propagating, so the file handle is
                // released. out stays null only when the output file could not be opened.
                if (out != null) {
                    out.flush();
                    out.close();
                }
            }
        }

        /**
         * Copies srcDir as a child of destDir and returns the folder actually written. With
         * overwrite false a taken name becomes srcDir's name plus " (", the counter,
         * FileUtils2.getOrdinalSuffix and " copy)", trying counter 1, 2 and so on; unlike
         * copyFileTo, no extension is split off. With overwrite true an existing folder of that
         * name is merged into: its same-named files are replaced and the others are kept. File
         * dates are always kept.
         */
        private File copyDirectoryAs(File srcDir, File destDir, boolean overwrite) throws IOException {

            if (srcDir == null) {
                throw new NullPointerException("Source must not be null");
            } else if (srcDir.exists() && !srcDir.isDirectory()) {
                throw new IllegalArgumentException("Source '" + destDir
                        + "' is not a directory");
            } else if (destDir == null) {
                throw new NullPointerException("Destination must not be null");
            } else if (destDir.exists() && !destDir.isDirectory()) {
                throw new IllegalArgumentException("Destination '" + destDir
                        + "' is not a directory");
            }

            File outputDir = new File(destDir, srcDir.getName());
            int counter = 1;

            if (!overwrite) {
                while (outputDir.exists()) {
                    outputDir = new File(destDir, srcDir.getName() + " (" + counter + FileUtils2.getOrdinalSuffix(counter) + " copy)");
                    counter++;
                }
            }

            copyDirectory(srcDir, outputDir, true);
            return outputDir;
        }

        /**
         * Validates the pair and then copies the contents of srcDir into destDir. The source must
         * exist and be a folder, and a destination whose canonical path equals the source's is
         * refused.
         */
        private void copyDirectory(File srcDir, File destDir, boolean preserveFileDate) throws IOException {

            if (srcDir == null) {
                throw new NullPointerException("Source must not be null");
            } else if (destDir == null) {
                throw new NullPointerException("Destination must not be null");
            } else if (!srcDir.exists()) {
                throw new FileNotFoundException("Source '" + srcDir
                        + "' does not exist");
            } else if (!srcDir.isDirectory()) {
                throw new IOException("Source '" + srcDir
                        + "' exists but is not a directory");
            } else if (srcDir.getCanonicalPath().equals(
                    destDir.getCanonicalPath())) {
                throw new IOException("Source '" + srcDir + "' and destination '"
                        + destDir + "' are the same");
            } else {
                List<String> exclusionList = null;
                // When the destination lies under the source, the canonical paths that the
                // destination's top-level children will get are collected first.
                // copyDirectoryContents then skips any source entry found among them.
                if (destDir.getCanonicalPath().startsWith(
                        srcDir.getCanonicalPath())) {
                    File[] srcFiles = srcDir.listFiles();
                    if (srcFiles != null && srcFiles.length > 0) {
                        exclusionList = new ArrayList<String>(srcFiles.length);

                        for (File srcFile : srcFiles) {
                            File copiedFile = new File(destDir, srcFile.getName());
                            exclusionList.add(copiedFile.getCanonicalPath());
                        }
                    }
                }

                copyDirectoryContents(srcDir, destDir, preserveFileDate,
                        exclusionList);
            }
        }

        /**
         * Runs on the background thread, and params[0] is the selection passed to execute. It
         * returns false at the first exception without undoing finished items, and true otherwise,
         * including after a cancel.
         */
        @Override
        protected Boolean doInBackground(List<FileItem>... params) {
            List<FileItem> selectedFiles = params[0];

            // Copies never replace anything, because copyFileTo and copyDirectoryAs run with
            // overwrite false here. A cancel can therefore remove every copy made so far without
            // touching files that already existed.
            if (operation == 2) {
                // Holds the output paths actually written, which may be renamed copies, not the
                // sources.
                ArrayList<File> copiedFiles = new ArrayList<File>();
                for (int i = 0; i < selectedFiles.size(); i++) {

                    if (cancelled) {
                        break;
                    }

                    File sourceFile = selectedFiles.get(i).getFile();

                    try {
                        if (sourceFile.isDirectory()) {
                            File file = copyDirectoryAs(sourceFile, targetDir, false);
                            copiedFiles.add(file);
                        } else {
                            File file = copyFileTo(sourceFile, targetDir, false);
                            copiedFiles.add(file);
                        }
                    } catch (Exception e) {
                        return false;
                    }
                }

                if (cancelled) {
                    for (int i = 0; i < copiedFiles.size(); i++) {
                        File fileToDelete = copiedFiles.get(i);
                        deleteFile(fileToDelete);
                    }
                }

            } else if (operation == 1) {
                // Only the first item's parent is compared. When it equals the target, the move
                // does nothing and returns true.
                if (selectedFiles.size() > 0
                        && targetDir.getAbsolutePath().equals(
                        selectedFiles.get(0).getFile().getParent())) {
                    // already in the target folder, nothing to move
                } else {
                    ArrayList<File> copiedFiles = new ArrayList<File>();
                    for (int i = 0; i < selectedFiles.size(); i++) {

                        if (cancelled) {
                            break;
                        }

                        File sourceFile = selectedFiles.get(i).getFile();
                        // A name already in the target is merged into or replaced, so a cancel
                        // must not delete it.
                        boolean existed = new File(targetDir, sourceFile.getName()).exists();
                        try {
                            if (sourceFile.isDirectory()) {
                                // A folder cannot move into itself: deleting the source would
                                // delete the copy too.
                                if (isInsideFolder(sourceFile, targetDir)) {
                                    return false;
                                }
                                // With overwrite true the result is simply the same-named path in
                                // the target, because nothing is renamed.
                                File file = copyDirectoryAs(sourceFile, targetDir, true);
                                if (!existed) {
                                    copiedFiles.add(file);
                                }
                            } else {
                                File file = copyFileTo(sourceFile, targetDir, true);
                                if (!existed) {
                                    copiedFiles.add(file);
                                }
                            }
                        } catch (Exception e) {
                            return false;
                        }
                    }

                    // Sources are deleted only after every copy succeeded without a cancel. After
                    // a cancel, the copies made so far under new names are deleted instead and the
                    // sources stay.
                    if (!cancelled) {
                        // Media entries are removed before each source is deleted. A failure here
                        // returns false; sources deleted before it stay deleted and their copies
                        // remain.
                        for (int i = 0; i < selectedFiles.size(); i++) {
                            File fileToDelete = selectedFiles.get(i).getFile();
                            try {
                                FileUtils2.deleteMedia(activity, fileToDelete);
                                FileUtils.forceDelete(fileToDelete);
                            } catch (Exception e) {
                                return false;
                            }
                        }

                    } else {
                        for (int i = 0; i < copiedFiles.size(); i++) {
                            File fileToDelete = copiedFiles.get(i);
                            deleteFile(fileToDelete);
                        }
                    }

                }

            } else if (operation == 3) {
                try {
                    // The same path that showZipDialog checked for an existing archive: targetDir,
                    // a separator, zipName and ".zip".
                    zipFiles(selectedFiles, targetDir.getAbsolutePath()
                            + File.separator + zipName + ".zip");
                    // The archive is closed by zipFiles before this delete, so a cancelled zip
                    // leaves no partial file. An exception ends the task with false.
                    if (cancelled) {
                        File zipFile = new File(targetDir.getAbsolutePath()
                                + File.separator + zipName + ".zip");
                        if (zipFile.exists()) {
                            FileUtils.forceDelete(zipFile);
                        }
                    }
                } catch (Exception e) {
                    return false;
                }
            } else {
                // Here zipName is the archive's path, not a bare name. Extraction goes into a new
                // folder under targetDir.
                outputFile = extractZip(FileListDialog.this.zipName,
                        targetDir.getAbsolutePath());
                if (outputFile == null) {
                    return false;
                }
                // The whole extracted folder is removed, including entries that finished before
                // the cancel.
                if (cancelled) {
                    deleteFile(outputFile);
                }
            }

            // Also reached after a cancel, and onPostExecute reads cancelled to tell the two cases
            // apart.
            return true;
        }

        /**
         * Runs on the UI thread after doInBackground. A false result means a failure, not a
         * cancel.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog may already be gone if cancel was pressed.
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    // A failed run refreshes the list and says so. A cancelled run shows nothing
                    // and does not refresh the list.
                    if (!result) {
                        activity.refreshList();
                        Toast.makeText(activity, R.string.operation_failed, Toast.LENGTH_LONG).show();
                    } else if (!cancelled) {
                        // In a search or a virtual folder the list is just refreshed. In a shown
                        // folder, a target other than that folder gets a dialog offering to open
                        // it; otherwise a toast is shown.
                        if (!activity.isShowingFolder()) {
                            activity.refreshList();
                        } else if (!activity.getCurrentDir().getAbsolutePath()
                                .equals(targetDir.getAbsolutePath())) {
                            // Reached when the activity shows a folder other than the target,
                            // compared by absolute path.
                            if (operation == 2) {
                                String message = activity.getString(
                                        R.string.copy_complete, FileUtils2.replaceSdcardPath(targetDir.getAbsolutePath()));
                                showResultDialog(message, targetDir);
                            } else if (operation == 1) {
                                String message = activity.getString(
                                        R.string.cut_complete, FileUtils2.replaceSdcardPath(targetDir.getAbsolutePath()));
                                showResultDialog(message, targetDir);
                            } else if (operation == 3) {
                                String message = activity.getString(
                                        R.string.zip_complete, FileListDialog.this.zipName + ".zip",
                                        FileUtils2.replaceSdcardPath(targetDir.getAbsolutePath()));
                                showResultDialog(message, targetDir);
                            } else {
                                // Unzip points to outputFile, the new extracted folder, instead of
                                // targetDir, because that is where the files went.
                                String message = activity.getString(
                                        R.string.unzip_complete, FileUtils2.replaceSdcardPath(outputFile.getAbsolutePath()));
                                showResultDialog(message, outputFile);
                            }
                        } else {
                            // The shown folder is the target, so the refreshed list already holds
                            // the result and a toast is enough.
                            activity.refreshList();
                            if (operation == 2) {
                                Toast.makeText(activity, activity.getString(R.string.copy_toast,
                                        FileUtils2.replaceSdcardPath(targetDir.getAbsolutePath())),
                                        Toast.LENGTH_LONG).show();
                            } else if (operation == 1) {
                                Toast.makeText(activity, activity.getString(R.string.cut_toast,
                                        FileUtils2.replaceSdcardPath(targetDir.getAbsolutePath())),
                                        Toast.LENGTH_LONG).show();
                            } else if (operation == 3) {
                                Toast.makeText(activity, activity.getString(R.string.zip_toast,
                                        FileListDialog.this.zipName + ".zip",
                                        FileUtils2.replaceSdcardPath(targetDir.getAbsolutePath())),
                                        Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(activity, activity.getString(R.string.unzip_toast,
                                        FileUtils2.replaceSdcardPath(outputFile.getAbsolutePath())),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Checks the move's selection against currentDir, and starts the task at once if no name
     * clashes. Otherwise the clashing names are joined with commas, so "a.txt,b.txt," is trimmed
     * to "a.txt,b.txt", and the user picks replace, skip or cancel. Replace runs the whole
     * selection with overwrite. Skip first drops the clashing items from the shared list.
     */
    private void showConflictDialog() {
        final List<FileItem> duplicatedFiles = new ArrayList<FileItem>();
        String duplicatedFileNames = "";

        for (int i = 0; i < selectedItems.size(); i++) {
            File srcFile = selectedItems.get(i).getFile();
            File toFile = new File(currentDir, srcFile.getName());

            if (toFile.exists()) {
                duplicatedFiles.add(selectedItems.get(i));
                duplicatedFileNames += (srcFile.getName() + ",");
            }
        }

        if (duplicatedFiles.size() == 0) {
            new FileOperationTask(activity, operation, currentDir).execute(selectedItems);
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setIcon(R.drawable.ic_dialog_alert_holo_dark);
            alertDialog.setTitle(activity.getString(R.string.error));

            LayoutInflater inflater = LayoutInflater.from(activity);
            View dialogView = inflater.inflate(R.layout.alert_dialog_warning_info, null);
            TextView tvMessage = (TextView) dialogView.findViewById(R.id.tv_message);

            // At least one name was added, so the string ends in a comma that substring drops.
            tvMessage.setText(activity.getString(R.string.skip_or_replace_file,
                    duplicatedFileNames.substring(0, duplicatedFileNames.length() - 1),
                    FileUtils2.replaceSdcardPath(currentDir.getAbsolutePath())));

            alertDialog.setView(dialogView);

            alertDialog.setPositiveButton(R.string.replace,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            new FileOperationTask(activity, operation, currentDir)
                                    .execute(selectedItems);
                        }
                    });

            alertDialog.setNeutralButton(R.string.skip,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            for (int i = 0; i < duplicatedFiles.size(); i++) {
                                // Removes items from the same list the caller passed in, so the
                                // skip is visible to the caller.
                                selectedItems.remove(duplicatedFiles.get(i));
                            }

                            // When every item clashed, nothing is left and no task starts.
                            if (selectedItems.size() > 0) {
                                new FileOperationTask(activity, operation,
                                        currentDir).execute(selectedItems);
                            }
                        }
                    });

            alertDialog.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });

            alertDialog.show();
        }

    }

    /**
     * Asks whether to replace the existing archive. Overwrite starts the zip task, which truncates
     * the old file when it opens it. Cancel reopens showZipDialog with a fresh suggestion instead
     * of the name just typed.
     */
    private void showOverwriteDialog() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setIcon(R.drawable.ic_dialog_alert_holo_dark);
        alertDialog.setTitle(activity.getString(R.string.error));

        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(
                R.layout.alert_dialog_warning_info, null);
        TextView tvMessage = (TextView) dialogView
                .findViewById(R.id.tv_message);

        tvMessage.setText(activity
                .getString(R.string.overwrite_file));

        alertDialog.setView(dialogView);

        alertDialog.setPositiveButton(R.string.overwrite,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new FileOperationTask(activity, operation,
                                currentDir).execute(selectedItems);
                    }
                });

        alertDialog.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showZipDialog(selectedItems);
                    }
                });

        alertDialog.show();
    }

    /**
     * Builds and shows the destination picker, then loads the starting folder. The dialog appears
     * first with no rows, and the rows fill in when the DirectoryLoadTask finishes. listView,
     * pathView and adapter are set here and refreshList relies on them, so this must run before
     * any folder load.
     */
    public void showFolderPicker() {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

        if (operation == 2) {
            alertDialog.setTitle(activity.getString(R.string.select_folder_to_copy));
        } else if (operation == 1) {
            alertDialog.setTitle(activity.getString(R.string.select_folder_to_cut));
        } else if (operation == 3) {
            alertDialog.setTitle(activity.getString(R.string.select_folder_to_zip));
        } else {
            alertDialog.setTitle(activity.getString(R.string.select_folder_to_unzip));
        }

        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.file_list2, null);

        listView = (ListView) dialogView.findViewById(R.id.file_list);
        pathView = (TextView) dialogView.findViewById(R.id.file_path);

        adapter = new FileListAdapter(this.items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                FileItem fileItem = (FileItem) listView.getAdapter().getItem(position);

                // The back row is the only row built without a file, in refreshList.
                if (fileItem.getFile() != null) {
                    loadDirectory(fileItem.getFile());
                } else {
                    navigateUp();
                }

            }
        });

        alertDialog.setView(dialogView);

        alertDialog.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Copy and unzip skip the clash check: copy renames colliding names, and
                        // unzip picks a numbered folder.
                        if (operation == 3) {
                            showZipDialog(selectedItems);
                        } else if (operation == 1) {
                            showConflictDialog();
                        } else {
                            // currentDir is read at click time, so the target is the folder loaded
                            // last.
                            new FileOperationTask(activity, operation, currentDir).execute(selectedItems);
                        }
                    }
                });

        alertDialog.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

        alertDialog.show();

        // Falls back to the sdcard folder when setCurrentDir was not called.
        if (currentDir == null) {
            currentDir = FileUtils2.getSdcardDir();
        }

        loadDirectory(currentDir);
    }

    /**
     * Called on the UI thread from DirectoryLoadTask. Makes directory the current folder, shows
     * its path and rebuilds the rows: first a back row without a file unless at the sdcard root,
     * then the sorted folders. Requires showFolderPicker to have set pathView and adapter.
     */
    public synchronized void refreshList(File directory, List<FileItem> result) {
        this.currentDir = directory;
        items.clear();
        pathView.setText(FileUtils2.replaceSdcardPath(currentDir.getAbsolutePath()));

        if (!FileUtils2.isSdcardRoot(currentDir)) {
            FileItem parent = new FileItem();
            parent.setName(activity.getString(R.string.back));
            items.add(parent);
        }

        items.addAll(result);

        adapter.notifyDataSetChanged();
    }

    /**
     * For zip, this value is overwritten by the name typed in showZipDialog. For unzip, it must be
     * the archive's path, because extractZip opens it directly.
     */
    public void setZipName(String zipName) {
        this.zipName = zipName;
    }

}
