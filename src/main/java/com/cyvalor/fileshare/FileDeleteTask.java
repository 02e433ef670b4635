/*
 * Deletes a list of FileItems on a background thread behind a spinner dialog the user cannot
 * dismiss, then refreshes the activity's list and shows a toast with the outcome. execute must get
 * the list as its first argument; onPreExecute creates the dialog that onDeleted dismisses on the
 * UI thread.
 */
package com.cyvalor.fileshare;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class FileDeleteTask extends AsyncTask
{
    private static final String TAG = FileDeleteTask.class.getName();

    private ProgressDialog progressDialog;

    private FileListActivity activity;

    public FileDeleteTask(FileListActivity activity)
    {
        this.activity = activity;
    }

    /**
     * For each file, the media entry is removed before the file itself is force-deleted. A failing
     * file is skipped so the rest still go, and the result is then false.
     */
    protected Boolean deleteFiles(List<FileItem>... params)
    {

        boolean deleted = true;
        List<FileItem> files = params[0];
        for (int i = 0; i < files.size(); i++)
        {
            try
            {
                File file = files.get(i).getFile();
                FileUtils2.deleteMedia(activity, file);
                // forceDelete also removes a directory with its contents and throws if the file
                // cannot be deleted or does not exist.
                FileUtils.forceDelete(file);
            }
            catch (Exception e)
            {
                deleted = false;
            }
        }
        return deleted;
    }

    protected void onDeleted(Boolean result)
    {
        progressDialog.dismiss();

        activity.refreshList();

        // A single failed file turns the whole toast into the failure message.
        Toast.makeText(activity, activity.getString(result ? R.string.delete_toast : R.string.operation_failed),
                       Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onPreExecute()
    {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(activity.getString(R.string.delete));
        progressDialog.setMessage(activity.getString(R.string.deleting_file));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
        // Only the first execute argument is used, cast unchecked to a list.
        return deleteFiles((List<FileItem>) params[0]);
    }

    @Override
    protected void onPostExecute(Object result)
    {
        onDeleted((Boolean) result);
    }
}
