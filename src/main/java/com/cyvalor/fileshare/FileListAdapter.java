/*
 * Renders FileItems as list rows with a name, a second info line, a type icon, an optional red
 * badge and, for images, audio, video and APKs, a thumbnail request to a PhotoLoader. Each getView
 * resets the recycled row, then picks one text layout from the first matching case: APK file,
 * filtered regular file, non-zero type, media, image, other regular file, then folder. Icons are
 * chosen separately: types 1 to 6 get fixed pictures, others go by their File. currentItem and
 * filter, set by the caller, switch between path, name and highlighted forms.
 */
package com.cyvalor.fileshare;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

public class FileListAdapter extends BaseAdapter
{
    private static final String TAG = FileListAdapter.class.getName();

    /**
     * Used as given, not copied; null makes the adapter report no rows.
     */
    private List<FileItem> items;

    /**
     * Null when built with the one-argument constructor; getView then requests no thumbnails.
     */
    private PhotoLoader thumbnailLoader;

    /**
     * Held in lower case by setFilter, since all matching runs on lowercased text.
     */
    private String filter;

    /**
     * Type 6 rows show the red point only while this is true.
     */
    private boolean showBadge = false;

    /**
     * The entry whose contents are listed; its type decides whether rows show a full path or just
     * a name.
     */
    private FileItem currentItem;

    public FileListAdapter(List<FileItem> items)
    {
        this.items = items;
    }

    public FileListAdapter(Context context, List<FileItem> items)
    {
        this.items = items;
        thumbnailLoader = new PhotoLoader(context, R.drawable.filetype_image);
    }

    /**
     * Named extensions are tested before the audio, video and image checks, so for example a .pdf
     * always gets the pdf icon. Anything that is not a file, including a missing path, gets the
     * folder icon.
     */
    private Drawable getFileIcon(Context context, File file)
    {
        Drawable drawable;
        if (file.isFile())
        {
            String ext = FileUtils2.getExtension(file.getName());
            if (ext.equalsIgnoreCase("apk"))
            {
                drawable = context.getResources().getDrawable(R.drawable.filetype_apk);
            }
            else if (ext.equalsIgnoreCase("zip"))
            {
                drawable = context.getResources().getDrawable(R.drawable.filetype_zip);
            }
            else if (ext.equalsIgnoreCase("pdf"))
            {
                drawable = context.getResources().getDrawable(R.drawable.pdf);
            }
            else if (ext.equalsIgnoreCase("doc") || ext.equalsIgnoreCase("docx"))
            {
                drawable = context.getResources().getDrawable(R.drawable.word);
            }
            else if (ext.equalsIgnoreCase("xls") || ext.equalsIgnoreCase("xlsx"))
            {
                drawable = context.getResources().getDrawable(R.drawable.excel);
            }
            else if (ext.equalsIgnoreCase("ppt") || ext.equalsIgnoreCase("pptx"))
            {
                drawable = context.getResources().getDrawable(R.drawable.ppt);
            }
            else if (FileUtils2.isAudio(file))
            {
                drawable = context.getResources().getDrawable(R.drawable.filetype_music);
            }
            else if (FileUtils2.isVideo(file))
            {
                drawable = context.getResources().getDrawable(R.drawable.filetype_video);
            }
            else if (FileUtils2.isImage(file))
            {
                drawable = context.getResources().getDrawable(R.drawable.filetype_image);
            }
            else
            {
                drawable = context.getResources().getDrawable(R.drawable.filetype_generic);
            }
        }
        else
        {
            drawable = context.getResources().getDrawable(R.drawable.filetype_dir);
        }
        return drawable;
    }

    /**
     * A null File is not regular, while a path that does not exist counts as regular because it is
     * not a directory.
     */
    private boolean isRegularFile(File file)
    {
        return file != null && !file.isDirectory();
    }

    /**
     * Needs the loader from the two-argument constructor.
     */
    public void clearThumbnails()
    {
        thumbnailLoader.clearAll();
    }

    public void shutdownThumbnails()
    {
        thumbnailLoader.shutdown();
    }

    /**
     * Cached in each row's tag; highlightText carries the filter to the loader for APK rows.
     */
    public static class FileViewHolder
    {
        TextView nameView;
        ImageView iconView;
        ImageView videoIcon;
        ImageView redPoint;
        TextView extraInfo1;
        TextView extraInfo2;
        TextView extraInfo3;
        String highlightText;
    }

    @Override
    public int getCount()
    {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    public void setCurrentItem(FileItem current)
    {
        currentItem = current;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        FileViewHolder holder = null;

        if (convertView == null)
        {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_list_item, parent, false);

            holder = new FileViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.file_name);
            holder.iconView = (ImageView) convertView.findViewById(R.id.file_icon);
            holder.videoIcon = (ImageView) convertView.findViewById(R.id.video_icon);
            holder.redPoint = (ImageView) convertView.findViewById(R.id.red_point);
            holder.extraInfo1 = (TextView) convertView.findViewById(R.id.extra_info1);
            holder.extraInfo2 = (TextView) convertView.findViewById(R.id.extra_info2);
            holder.extraInfo3 = (TextView) convertView.findViewById(R.id.extra_info3);
            convertView.setTag(holder);
        }
        else
        {
            holder = (FileViewHolder) convertView.getTag();
        }

        final FileItem item = items.get(position);
        // The badge is turned off explicitly for every other row, since a recycled view may still
        // show it.
        if (item.getType() == 6 && showBadge)
        {
            holder.redPoint.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.redPoint.setVisibility(View.GONE);
        }

        // Rows are recycled, so text and the video icon left by an earlier item are cleared before
        // this one is filled in.
        holder.extraInfo1.setText("");
        holder.extraInfo2.setText("");
        holder.extraInfo3.setText("");
        holder.videoIcon.setVisibility(View.GONE);

        // Taken from the item name rather than the File, and used again below for the APK
        // thumbnail case.
        final String ext = FileUtils2.getExtension(item.getName());
        // APK files are caught first, so they never reach the filter or media branches below.
        if (isRegularFile(item.getFile()) && ext.equalsIgnoreCase("apk"))
        {
            holder.nameView.setText(item.getName());
            if (filter != null && filter.length() > 0)
            {
                String path = Formatter.formatFileSize(parent.getContext(), item.getSize()) + " | "
                              + FileUtils2.replaceSdcardPath(item.getFile().getAbsolutePath());
                SpannableStringBuilder builder = new SpannableStringBuilder(path);
                // Search starts where the file name sits in the line, so the size and folders are
                // not highlighted; if the name is absent, -1 makes indexOf search from the start.
                // Example: in a line like "8 KB | x/a.apk" with filter "a", only the two a's of
                // "a.apk" are marked.
                int index = path.lastIndexOf(item.getName());
                String toLowerCasePath = path.toLowerCase();
                while ((index = toLowerCasePath.indexOf(filter, index)) != -1)
                {
                    builder.setSpan(new ForegroundColorSpan(Color.GREEN), index, index + filter.length(),
                                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    // Stepping by one also marks overlapping matches.
                    index++;
                }
                holder.extraInfo2.setText(builder);
            }
            else
            {
                // Without a filter the APK line is the size plus either the full path or the bare
                // name.
                String path = Formatter.formatFileSize(parent.getContext(), item.getSize());
                // A type 1 current entry shows the full path; any other, or none, shows only the
                // file name.
                if (currentItem != null && currentItem.getType() == 1)
                {
                    path += " | " + FileUtils2.replaceSdcardPath(item.getFile().getAbsolutePath());
                }
                else
                {
                    path += " | " + (item.getFile().getName());
                }
                holder.extraInfo2.setText(path);
            }
        }
        else if (isRegularFile(item.getFile()) && filter != null && filter.length() > 0)
        {
            // Media rows highlight within the path line, the same way as APKs, and keep the plain
            // name.
            if (FileUtils2.isVideo(item.getFile()) || FileUtils2.isAudio(item.getFile()))
            {
                String path = Formatter.formatFileSize(parent.getContext(), item.getSize()) + " | "
                              + FileUtils2.replaceSdcardPath(item.getFile().getAbsolutePath());
                SpannableStringBuilder builder = new SpannableStringBuilder(path);
                int index = path.lastIndexOf(item.getName());
                String toLowerCasePath = path.toLowerCase();
                while ((index = toLowerCasePath.indexOf(filter, index)) != -1)
                {
                    builder.setSpan(new ForegroundColorSpan(Color.GREEN), index, index + filter.length(),
                                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    index++;
                }
                holder.extraInfo2.setText(builder);

                holder.nameView.setText(item.getName());
            }
            else
            {
                // Other files highlight the name itself and show size plus parent folder.
                String name = item.getName();
                SpannableStringBuilder builder = new SpannableStringBuilder(name);
                int index = 0;
                String toLowerCaseName = name.toLowerCase();
                while ((index = toLowerCaseName.indexOf(filter, index)) != -1)
                {
                    builder.setSpan(new ForegroundColorSpan(Color.GREEN), index, index + filter.length(),
                                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    index++;
                }
                holder.nameView.setText(builder);

                String sizeStr = Formatter.formatFileSize(parent.getContext(), item.getSize());
                // The parent comes from the File, not the item name, and is passed through
                // replaceSdcardPath like the full paths.
                String realPath = FileUtils2.replaceSdcardPath(item.getFile().getParent());
                holder.extraInfo2.setText(sizeStr + " | " + realPath);
            }
        }
        else if (item.getType() != 0)
        {
            holder.nameView.setText(item.getName());
        }
        else if (isRegularFile(item.getFile())
                 && (FileUtils2.isVideo(item.getFile()) || FileUtils2.isAudio(item.getFile())))
        {
            holder.nameView.setText(item.getName());
            String sizeStr = Formatter.formatFileSize(parent.getContext(), item.getSize());
            // Inside a type 0 current entry only the file name follows the size; elsewhere the
            // full path does.
            if (currentItem != null && currentItem.getType() == 0)
            {
                holder.extraInfo2.setText(sizeStr + " | " + item.getFile().getName());
            }
            else
            {

                holder.extraInfo2.setText(sizeStr + " | "
                                          + FileUtils2.replaceSdcardPath(item.getFile().getAbsolutePath()));
            }
        }
        else if (isRegularFile(item.getFile()) && FileUtils2.isImage(item.getFile()))
        {
            holder.nameView.setText(item.getName());

            String sizeStr = Formatter.formatFileSize(parent.getContext(), item.getSize());
            // The parent folder is shown only when the current entry exists and has a non-zero
            // type.
            if (currentItem != null && currentItem.getType() != 0)
            {
                holder.extraInfo2.setText(sizeStr + " | "
                                          + FileUtils2.replaceSdcardPath(item.getFile().getParent()));
            }
            else
            {
                holder.extraInfo2.setText(sizeStr);
            }

        }
        else if (isRegularFile(item.getFile()))
        {
            // Remaining regular files show size only, whatever the current entry.
            holder.nameView.setText(item.getName());
            String sizeStr = Formatter.formatFileSize(parent.getContext(), item.getSize());

            holder.extraInfo2.setText(sizeStr);
        }
        else
        {

            // Directories and type 0 items with a null File land here. A count above 1 uses the
            // plural string, 0 or 1 the singular one, and a negative count leaves the line empty.
            holder.nameView.setText(item.getName());

            if (item.getChildCount() > 1)
            {
                String childCount = parent.getContext().getString(R.string.folder_desc, item.getChildCount());
                holder.extraInfo2.setText(childCount);
            }
            else if (item.getChildCount() >= 0)
            {
                String childCount = parent.getContext().getString(R.string.folder_desc_single, item.getChildCount());
                holder.extraInfo2.setText(childCount);
            }
        }

        // special entries (type 1-6) get fixed icons
        if (item.getType() == 1)
        {
            holder.iconView.setImageDrawable(parent.getContext().getResources().getDrawable(R.drawable.abc));
        }
        else if (item.getType() == 2)
        {
            holder.iconView.setImageDrawable(parent.getContext().getResources().getDrawable(R.drawable.recommend));
        }
        else if (item.getType() == 3)
        {
            holder.iconView.setImageDrawable(parent.getContext().getResources().getDrawable(R.drawable.ic_contacts_holo_dark));
        }
        else if (item.getType() == 4)
        {
            holder.iconView.setImageDrawable(parent.getContext().getResources().getDrawable(R.drawable.favorite));
        }
        else if (item.getType() == 5)
        {
            holder.iconView.setImageDrawable(parent.getContext().getResources().getDrawable(R.drawable.create_favorite));
        }
        else if (item.getType() == 6)
        {
            holder.iconView.setImageDrawable(parent.getContext().getResources().getDrawable(R.drawable.ad));
        }
        else if (item.getFile() != null)
        {
            // The type icon is set before any thumbnail request, and only regular files with a
            // loader ask for one.
            holder.iconView.setImageDrawable(getFileIcon(parent.getContext(), item.getFile()));

            if (isRegularFile(item.getFile()) && thumbnailLoader != null)
            {
                if (FileUtils2.isImage(item.getFile()))
                {

                    thumbnailLoader.request(holder, item.getFile().getAbsolutePath());
                }
                else if (FileUtils2.isVideo(item.getFile()) || FileUtils2.isAudio(item.getFile()))
                {

                    thumbnailLoader.request(holder, item.getFile().getAbsolutePath());
                }
                else if (ext.equalsIgnoreCase("apk"))
                {
                    // Only APK requests set highlightText, to the current filter.
                    holder.highlightText = filter;
                    thumbnailLoader.request(holder, item.getFile().getAbsolutePath());
                }
            }
        }
        else
        {
            // Any item outside types 1 to 6 with no File gets the back icon.
            holder.iconView.setImageDrawable(parent.getContext().getResources().getDrawable(R.drawable.back));
        }

        return convertView;
    }

    /**
     * Lowercased once here; null or empty turns highlighting off and restores the normal layouts.
     */
    public void setFilter(String filter)
    {
        this.filter = filter;
        if (this.filter != null)
        {
            this.filter = this.filter.toLowerCase();
        }
    }
}
