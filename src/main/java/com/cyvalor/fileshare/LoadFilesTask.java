/*
 * Lists one directory on a background thread. Each visible entry becomes a FileItem with name,
 * file, modified date and either size or child count; the items are sorted with FileComparator and
 * handed to the activity's showFolder. Folders with over 50 entries get a cancelable spinner
 * posted to the UI thread. Cancelling it, or calling cancel, sets a flag that the loop checks per
 * entry, so the task returns null and showFolder is skipped.
 */
package com.cyvalor.fileshare;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;

public class LoadFilesTask extends AsyncTask
{
    private ProgressDialog progressDialog;

    private FileListActivity activity;

    /**
     * volatile because cancel runs on the UI thread while loadFiles reads the flag on the worker
     * thread.
     */
    private volatile boolean cancelled = false;

    private FileItem currentDir;

    public LoadFilesTask(FileListActivity activity)
    {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute()
    {

    }

    private void showLoadingDialog()
    {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(activity.getString(R.string.infor_title));
        progressDialog.setMessage(activity.getString(R.string.enteting_folder));
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                cancel();
            }
        });
        progressDialog.show();
    }

    /**
     * currentDir is kept for showFiles; list() gives null when the path is not a directory or
     * cannot be read, and then an empty list is returned.
     */
    protected LinkedList<FileItem> loadFiles(FileItem... params)
    {
        currentDir = params[0];
        String[] names = currentDir.getFile().list();

        LinkedList<FileItem> results = new LinkedList<FileItem>();
        if (names != null)
        {
            // For example 51 entries bring up the dialog and 50 do not; it is posted because this
            // runs off the UI thread.
            if (names.length > 50)
            {
                activity.runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        // the progress dialog is only shown for large folders
                        showLoadingDialog();
                    }
                });

            }
            boolean showHiddenFile = FileUtils2.getBooleanPref(activity, "show_hidden_file");
            for (String name : names)
            {
                if (cancelled)
                {
                    return null;
                }

                File file = new File(currentDir.getFile().getAbsolutePath() + File.separator + name);
                // Hidden entries are kept only when the preference is on, and entries gone since
                // the listing are dropped.
                if ((showHiddenFile || !file.isHidden()) && file.exists())
                {
                    name = file.getName();
                    FileItem item = new FileItem();
                    item.setName(name);
                    item.setFile(file);
                    item.setModified(new Date(file.lastModified()));
                    if ( !file.isDirectory())
                    {
                        item.setSize(file.length());
                    }
                    else
                    {
                        // A directory that cannot be listed keeps whatever child count FileItem
                        // starts with.
                        String[] children = file.list();
                        if (children != null)
                        {
                            item.setChildCount(children.length);
                        }
                    }
                    results.add(item);
                }
            }

            // Checked again after the loop, so a cancel during the last entry still skips sorting.
            if (cancelled)
            {
                return null;
            }
            Collections.sort(results, new FileComparator());
        }

        return results;
    }

    public void cancel()
    {
        cancelled = true;
    }

    protected void showFiles(LinkedList<FileItem> results)
    {
        // The dialog exists only for large folders, hence both checks before dismissing it.
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
        if ( !cancelled)
        {
            activity.showFolder(currentDir, results);
        }
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
        return loadFiles((FileItem) params[0]);
    }

    @Override
    protected void onPostExecute(Object results)
    {
        showFiles((LinkedList<FileItem>) results);
    }
}
