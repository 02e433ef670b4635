/*
 * Exports the contacts whose ids are passed to execute() as one vCard file, contact.vcf, then
 * hands that file to FileListActivity.shareFile. onPreExecute shows a cancellable progress dialog
 * when count is at least 4, and doInBackground writes one vCard entry per contact through
 * VCardComposer. While it runs, it posts progress and errors back to the UI thread. The cancel
 * button sets a flag that the background work checks before it starts and before each entry, so an
 * export stops between entries rather than mid-write. onPostExecute dismisses the dialog and
 * shares the file only when one was produced.
 */
package com.cyvalor.fileshare;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.vcard.VCardComposer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

public class VCardExportTask extends AsyncTask<List<Long>, Void, File>
{
	/**
	 * Set on the UI thread by the dialog's cancel button and polled by the background loop.
	 */
	private boolean cancelled = false;
	private FileListActivity activity;
	private boolean isShare;
	/**
	 * Null when no dialog was shown or after it was cancelled, so later dismiss calls are skipped.
	 */
	private AlertDialog progressDialog;
	private ProgressBar progressBar;
	/**
	 * Expected number of contacts. It decides whether the dialog appears and sets the progress bar
	 * maximum.
	 */
	private int count;
	
	public VCardExportTask(FileListActivity activity, int count, boolean isShare) {
		this.activity = activity;
		this.isShare = isShare;
		this.count = count;
	}
	
	/**
	 * Called from the background thread, so the dismiss and toast are posted to the UI thread.
	 */
	private void showError()
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {			
				if(progressDialog != null) {
					progressDialog.dismiss();
				}
				Toast.makeText(activity, 
						activity.getString(R.string.create_vcard_error), Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * progressBar exists only if the dialog was shown, so small exports post no UI updates.
	 */
	private void updateProgress(final int progress)
	{
		if (progressBar != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setProgress(progress);	
				}
			});
		}
	}
	
	private void showProgressDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		if (isShare) {
			builder.setTitle(activity.getString(R.string.share));
		} else {
			builder.setTitle(activity.getString(R.string.bump));
		}
		
		LayoutInflater inflater = LayoutInflater.from(activity);
		View promptsView = inflater.inflate(R.layout.alert_dialog_vcard_create, null);
		progressBar = (ProgressBar) promptsView.findViewById(R.id.pb_value);
		progressBar.setMax(count);
		builder.setView(promptsView);
		// Cancelling only sets the flag. The background work notices it at its next check and
		// returns null.
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancelled = true;
				progressDialog = null;
			}
		});
		
		progressDialog = builder.show();
	}
	
	/**
	 * Returns the written file, or null after cancellation or any error, in which case an error
	 * toast has already been posted.
	 */
	protected File createVCard(List<Long>... params) {

		List<Long> contactIds = params[0];
		
		ContentResolver resolver = activity.getContentResolver();
		VCardComposer composer = null;
		Writer writer = null;
		try {
			// Lets a cancel that happened before the work started skip all file and database work.
			if (cancelled) {
				return null;
			}
			
			File cacheDir = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				cacheDir = activity.getExternalCacheDir();
			} else {
				cacheDir = Environment.getExternalStorageDirectory();
			}
			// The same file name is reused on every export.
			final File file = new File(cacheDir, "contact.vcf");
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					showError();
					return null;
				}
			}
			
			OutputStream outputStream = null;
			try {
				Uri uri = Uri.fromFile(file);
				outputStream = resolver.openOutputStream(uri);
			} catch (FileNotFoundException e) {
				showError();
				return null;
			}
			
			// Joins the ids with commas for the SQL IN clause. For example, ids 3, 7 and 9 build
			// "3,7,9," and the trailing comma is then cut off.
			String ids = "";
			for (int i = 0; i < contactIds.size(); i++) {
				ids += contactIds.get(i) + ",";
			}
			
			if (ids.length() > 0) {
				ids = ids.substring(0, ids.length() - 1);
			}
			composer = new VCardComposer(activity, -1073741824, true);
			writer = new BufferedWriter(new OutputStreamWriter(outputStream));
			
			// Builds the raw contacts entity Uri with "for_export_only" set to "1", which
			// VCardComposer uses to read each contact's data.
			final Uri rawContactsUri = ContactsContract.RawContactsEntity.CONTENT_URI.buildUpon()
			.appendQueryParameter("for_export_only", "1").build();
			
			// init selects only the contacts whose _ID is in the joined list. A false result
			// aborts with the error toast.
			if (!composer.init(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts._ID }, ContactsContract.Contacts._ID+" in (" + ids + ")", null,null,rawContactsUri)) {
				composer.getErrorReason();
				showError();
				return null;
			}
	
			// None of the given ids matched a contact, so there is nothing to write.
			if (composer.getCount() == 0)
			{
				showError();
				return null;
			}
	
			
			// Starts at 1 so the bar reads 1 after the first entry and reaches count after the
			// last.
			int index = 1;
			while (!composer.isAfterLast())
			{
				// Checked before each entry, so the entries already written stay in the file.
				if (cancelled) {
					return null;
				}
				
				try
				{
					writer.write(composer.createOneEntry());
					
					updateProgress(index++);
					
				} catch (final IOException e)
				{
					composer.getErrorReason();
					showError();
					return null;
				}
			}
			
			return file;
		} finally {
			// Runs on every exit. Closing the writer flushes the buffered text, so the file is
			// complete before onPostExecute receives it.
			if (composer != null) {
				composer.terminate();
			}
			
			if (writer != null) {
				try {
					writer.close();
				} catch (final IOException e) {
					Log.w("VCardCreateAction", "IOException is thrown during close(). Ignored. " + e);
				}
			}
		}
		
	}
	
	/**
	 * A null file means the export failed or was cancelled, so only the dialog is dismissed.
	 */
	protected void onVCardCreated(File file) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		
		if (file != null) {
			activity.shareFile(isShare, file);
		}
	}

	@Override
	protected File doInBackground(List<Long>... params) {
		return createVCard(params);
	}
	
	@Override
    protected void onPostExecute(File result) {
		onVCardCreated(result);
    }
	
	@Override
    protected void onPreExecute() {
		// Exports of fewer than 4 contacts run without a progress dialog.
		if (count >= 4) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {			
					showProgressDialog();
				}
			});
		}
	}
	
}
