package com.cyvalor.fileshare;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.format.DateUtils;

import java.io.InputStream;

/**
 * Media store helpers for the audio rows of PhotoLoader.
 */
public class MediaUtils
{
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    /**
     * For example, 65 seconds gives "01:05" and 3725 gives "1:02:05".
     */
    public static String formatDuration(Context context, long seconds)
    {
        return DateUtils.formatElapsedTime(seconds);
    }

    /**
     * The album art that the media store keeps for the album, or null when there is none. A song
     * without an album is looked up by its own id.
     */
    public static Bitmap getAlbumArt(Context context, long songId, long albumId)
    {
        Uri uri = albumId < 0 ? Uri.parse("content://media/external/audio/media/" + songId + "/albumart")
                : ContentUris.withAppendedId(ALBUM_ART_URI, albumId);
        try
        {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null)
            {
                return null;
            }
            try
            {
                return BitmapFactory.decodeStream(in);
            }
            finally
            {
                in.close();
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
