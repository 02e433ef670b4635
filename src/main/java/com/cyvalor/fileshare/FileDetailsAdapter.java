/*
 * Builds, once in the constructor, a flat list of text lines describing the given FileItems and
 * shows each line as one plain TextView row. A folder gives three lines (type, path, modified) and
 * a file four (type with extension, path, size, modified), with an empty line between one item and
 * the next.
 */
package com.cyvalor.fileshare;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileDetailsAdapter extends BaseAdapter
{
    private final ArrayList<String> details = new ArrayList<String>();

    public FileDetailsAdapter(Context context, List<FileItem> items)
    {
        buildDetails(context, items);
    }

    /**
     * For example two files followed by a folder give 4 + 1 + 4 + 1 + 3 = 13 rows, since no blank
     * line follows the last item.
     */
    private void buildDetails(Context context, List<FileItem> items)
    {
        for (int i = 0; i < items.size(); i++)
        {
            File file = items.get(i).getFile();
            if (file.isDirectory())
            {
                details.add(context.getString(R.string.type_folder));
                // Paths go through replaceSdcardPath and dates use the locale format of
                // Date.toLocaleString.
                details.add(context.getString(R.string.path, FileUtils2.replaceSdcardPath(file.getAbsolutePath())));
                details.add(context.getString(R.string.modified, items.get(i).getModified().toLocaleString()));
                if (i != items.size() - 1)
                {
                    details.add("");
                }
            }
            else
            {
                details.add(context.getString(R.string.type_file, FileUtils2.getExtension(file.getName())));
                details.add(context.getString(R.string.path, FileUtils2.replaceSdcardPath(file.getAbsolutePath())));
                details.add(context.getString(R.string.size, FileUtils2.formatFileSize(items.get(i).getSize())));
                details.add(context.getString(R.string.modified, items.get(i).getModified().toLocaleString()));
                if (i != items.size() - 1)
                {
                    details.add("");
                }
            }
        }
    }

    @Override
    public int getCount()
    {
        return details.size();
    }

    @Override
    public Object getItem(int position)
    {
        return details.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TextView tv;
        if (convertView == null)
        {
            // The layout's root must be a TextView, since the inflated view is cast to one and
            // reused as is.
            tv = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.details, parent, false);
        }
        else
        {
            tv = (TextView) convertView;
        }

        tv.setText(details.get(position));
        return tv;
    }

}
