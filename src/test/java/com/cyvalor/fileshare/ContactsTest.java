/*
 * Exercises the Contacts entry against FakeContacts. It covers the permission prompt, the sorted
 * list, avatars loaded on a background thread, highlighted name filtering, vCard export for
 * sharing and for Beam, and the error when the chosen contacts have vanished. Each test installs
 * the fake provider before openContacts, so the list loads from it once permission is granted.
 */
package com.cyvalor.fileshare;

import static com.cyvalor.fileshare.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test runs on Robolectric with a fresh emulated storage and provider.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest
{
    /**
     * The contact list is a separate view from the file list.
     */
    private static ListView contacts(FileListActivity activity)
    {
        return (ListView) activity.findViewById(R.id.contact_list);
    }

    /**
     * The names are read back in adapter order, so the assertions also check the sort.
     */
    private static List<String> names(FileListActivity activity)
    {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < contacts(activity).getCount(); i++)
        {
            names.add(((Contact) contacts(activity).getItemAtPosition(i)).getName());
        }
        return names;
    }

    /**
     * Taps Contacts at the root and grants the contacts permission that it asks for.
     */
    private static FileListActivity openContacts() throws Exception
    {
        // Leaves the storage holding one file before the app is launched.
        file("a.txt", "a");
        FileListActivity activity = launch();
        click(list(activity), "Contacts");
        // Tapping Contacts must ask for exactly READ_CONTACTS.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS), Arrays.asList(asked.requestedPermissions));
        // Drains the pending started activity, so later getNextStartedActivity checks see only
        // what the test's own actions start.
        shadowOf(activity).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The result is delivered by hand after the grant, as the system would after the user
        // allows access.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        idle();
        return activity;
    }

    @Test
    public void contactsAreListedWithAvatarsAndFilteredByName() throws Exception
    {
        FakeContacts provider = FakeContacts.install();
        // Bob has no family name, so his display name is just "Bob"; Alice and Walter have photos.
        provider.add("Bob", null, "555 0101", null, false);
        provider.add("Alice", "Smith", "555 0102", null, true);
        provider.add("Walter", "Ball", "555 0103", null, true);

        FileListActivity activity = openContacts();

        assertEquals("Contacts", activity.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, contacts(activity).getVisibility());
        // The fake sorts by sort_key, ignoring case, which puts the names in alphabetical order.
        assertEquals(Arrays.asList("Alice Smith", "Bob", "Walter Ball"), names(activity));
        View alice = contacts(activity).getAdapter().getView(0, null, contacts(activity));
        ImageView avatar = (ImageView) alice.findViewById(R.id.icon);
        Drawable placeholder = avatar.getDrawable();
        // Waits up to 100 × 50 ms for the loader thread to replace the placeholder with the photo.
        for (int i = 0; i < 100 && avatar.getDrawable() == placeholder; i++)
        {
            Thread.sleep(50);
            idle();
        }
        Bitmap photo = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        // The provider's photo decodes to a bitmap one pixel wide.
        assertEquals(1, photo.getWidth());

        // From here on photo reads return nothing, so any later avatar must come from somewhere
        // other than a new photo.
        provider.losePhotos();
        SearchTest.type(activity, "al");
        // "al" matches inside "Walter" and "Ball", not only at a name's start; Bob has no "al".
        assertEquals(Arrays.asList("Alice Smith", "Walter Ball"), names(activity));
        // Recycles Alice's row view for Walter at position 1, so the recycled avatar must not keep
        // Alice's bitmap.
        contacts(activity).getAdapter().getView(1, alice, contacts(activity));
        assertNotSame(photo, ((BitmapDrawable) avatar.getDrawable()).getBitmap());
        // Walter's row text is a Spanned carrying the highlight spans.
        Spanned walter = (Spanned) text(contacts(activity).getAdapter().getView(1, null, contacts(activity)), R.id.name);
        ForegroundColorSpan[] spans = walter.getSpans(0, walter.length(), ForegroundColorSpan.class);
        assertEquals(2, spans.length);
        assertEquals(1, walter.getSpanStart(spans[0]));
        // In "Walter Ball", "al" starts at index 1 (W-a) and at index 8 (B-a), so one span starts
        // at each.
        assertEquals(8, walter.getSpanStart(spans[1]));

        // Reflection goes from contactAdapter to photoLoader to its thread.
        Thread loader = field(field(field(activity, "contactAdapter"), "photoLoader"), "loader");
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
        // Destroying the activity must stop the loader within 2 seconds.
        loader.join(2000);
        assertFalse(loader.isAlive());
    }

    @Test
    public void sharingSelectedContactsOffersOneVCardFile() throws Exception
    {
        FakeContacts provider = FakeContacts.install();
        provider.add("Alice", "Smith", "555 0102", "alice@example.com", false);
        provider.add("Bob", "Jones", "555 0101", null, false);
        provider.add("Carol", "White", "555 0104", null, false);
        FileListActivity activity = openContacts();

        // Each tap selects a contact into the action mode instead of opening it.
        click(contacts(activity), "Alice Smith");
        click(contacts(activity), "Bob Jones");
        android.support.v7.view.ActionMode mode = field(activity, "contactActionMode");
        assertEquals("2 selected", mode.getTitle().toString());
        // Beam is hidden because this device reports no NFC.
        assertFalse(mode.getMenu().findItem(R.id.action_bump).isVisible());
        action(activity, "contactActionMode", R.id.action_bluetooth);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/x-vcard", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The vCard is written to the external cache and shared through the app's FileProvider.
        assertEquals("content://com.cyvalor.fileshare.fileprovider/external_cache/contact.vcf", uri.toString());
        String vcard = FileUtils.readFileToString(new File(activity.getExternalCacheDir(), "contact.vcf"), StandardCharsets.UTF_8);
        // Splitting on the marker gives one more piece than there are cards, so 3 pieces mean 2
        // cards.
        assertEquals(2, vcard.split("BEGIN:VCARD").length - 1);
        assertTrue(vcard.contains("FN:Alice Smith"));
        // N is family name, then given name.
        assertTrue(vcard.contains("N:Smith;Alice"));
        assertTrue(vcard.contains("TEL;TYPE=cell:555 0102"));
        assertTrue(vcard.contains("EMAIL;TYPE=work:alice@example.com"));
        assertTrue(vcard.contains("FN:Bob Jones"));
        // Carol was not selected, so her card is left out.
        assertFalse(vcard.contains("Carol"));
    }

    @Test
    public void askedContactsThatAreGoneGiveTheErrorToast() throws Exception
    {
        FakeContacts provider = FakeContacts.install();
        provider.add("Alice", "Smith", "555 0102", null, false);
        FileListActivity activity = openContacts();

        click(contacts(activity), "Alice Smith");
        // Deleting the rows after selection leaves the selected ids with nothing to read.
        provider.removeAll();
        action(activity, "contactActionMode", R.id.action_bluetooth);

        assertEquals("The contacts could not be exported", ShadowToast.getTextOfLatestToast());
        // A failed export starts no share chooser.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void beamPushesTheVCardWhereTheDeviceHasNfc() throws Exception
    {
        // Turning on the NFC feature makes the Beam item show.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        FakeContacts provider = FakeContacts.install();
        provider.add("Alice", "Smith", "555 0102", null, false);
        provider.add("Bob", "Jones", "555 0101", null, false);
        FileListActivity activity = openContacts();

        click(contacts(activity), "Alice Smith");
        // Select all adds Bob to the one contact already picked.
        action(activity, "contactActionMode", R.id.action_select_all);
        android.support.v7.view.ActionMode mode = field(activity, "contactActionMode");
        assertEquals("2 selected", mode.getTitle().toString());
        assertEquals(2, contacts(activity).getCheckedItemCount());
        assertTrue(mode.getMenu().findItem(R.id.action_bump).isVisible());
        action(activity, "contactActionMode", R.id.action_bump);

        assertEquals("Beam", shadowOf(dialog()).getTitle().toString());
        // Beam writes the same cache file before showing its dialog.
        assertTrue(new File(activity.getExternalCacheDir(), "contact.vcf").length() > 0);
    }
}
