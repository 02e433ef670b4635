/*
 * Supplies one list row per Contact, showing its name and an avatar. Names are tinted green
 * wherever the lowercased filter occurs. Avatars come from a ContactAvatarLoader that the adapter
 * creates and owns: setContacts clears that loader before taking a new list, and shutdown ends it.
 */
package com.cyvalor.fileshare;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ContactAdapter extends BaseAdapter
{
    private static final String TAG = ContactAdapter.class.getName();
    private List<Contact> contacts;
    private ContactAvatarLoader photoLoader;
    /**
     * Held in lower case by setFilter; null or empty turns highlighting off.
     */
    private String filter;

    public ContactAdapter(Context context)
    {
        this.photoLoader = new ContactAvatarLoader(context, R.drawable.ic_contacts);
    }

    public void setFilter(String filter)
    {
        this.filter = filter;
        if (this.filter != null)
        {
            this.filter = this.filter.toLowerCase();
        }
    }

    /**
     * Ends the avatar loader's worker thread when the screen is destroyed.
     */
    public void shutdown()
    {
        photoLoader.shutdown();
    }

    public void setContacts(List<Contact> contacts)
    {
        // The loader is cleared first, on every call; a null list is allowed and makes the adapter
        // report no rows.
        this.photoLoader.clearAll();
        this.contacts = contacts;
    }

    @Override
    public int getCount()
    {
        return contacts == null ? 0 : contacts.size();
    }

    @Override
    public Object getItem(int i)
    {
        return contacts == null ? null : contacts.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // The position doubles as the row id, so ids are not stable when the list changes.
        return i;
    }

    /**
     * Caches a row's two child views in its tag so recycled rows skip findViewById.
     */
    public static class ContactViewHolder
    {
        TextView nameView;
        ImageView iconView;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup)
    {
        ContactViewHolder holder = null;
        // A new row is inflated only when there is no recycled view to reuse.
        if (view == null)
        {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.contact_list_item, viewGroup, false);

            holder = new ContactViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.name);
            holder.iconView = (ImageView) view.findViewById(R.id.icon);
            view.setTag(holder);
        }
        else
        {
            holder = (ContactViewHolder) view.getTag();
        }

        Contact contact = contacts.get(position);
        if (filter != null && filter.length() > 0)
        {
            String name = contact.getName();
            SpannableStringBuilder builder = new SpannableStringBuilder(name);
            String toLowerCaseName = name.toLowerCase();
            int index = 0;
            // Matching runs on the lowercased name while spans go on the original text, so case is
            // ignored. Stepping index by one also marks overlapping hits, e.g. filter "aa" in
            // "Aaa" gets spans 0-2 and 1-3.
            while ((index = toLowerCaseName.indexOf(filter, index)) != -1)
            {
                builder.setSpan(new ForegroundColorSpan(Color.GREEN), index, index + filter.length(),
                                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                index++;
            }
            holder.nameView.setText(builder);
        }
        else
            holder.nameView.setText(contact.getName());

        // Only a photoId above zero loads an avatar, keyed by the contact id as text. Every row
        // gets the default icon first, so a recycled row never keeps an earlier avatar while its
        // own loads or when it cannot be read.
        holder.iconView.setImageDrawable(viewGroup.getContext().getResources()
                                            .getDrawable(R.drawable.ic_contacts));
        if (contact.getPhotoId() > 0)
        {
            photoLoader.display(holder.iconView, contact.getId() + "");
        }
        return view;
    }
}
