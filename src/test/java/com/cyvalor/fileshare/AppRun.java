package com.cyvalor.fileshare;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app under Robolectric as Android's launcher does, and drives it as its user would:
 * taps on rows, menu items, dialog buttons, typed text, and the activities that the app starts.
 */
final class AppRun
{
    private AppRun()
    {
    }

    static File storage()
    {
        return Environment.getExternalStorageDirectory();
    }

    static File file(String path, String text) throws IOException
    {
        File file = new File(storage(), path);
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
        return file;
    }

    /**
     * Mounts the storage and grants storage access, then starts the manifest's launcher activity
     * and follows the splash into the file list. AsyncTasks run in line, their results on the main
     * looper.
     */
    static FileListActivity launch()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // The FileProvider caches its roots for the process; each test has a storage of its own.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = start(launcher);
        return (FileListActivity) follow(splash);
    }

    static Activity start(Intent intent)
    {
        try
        {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the activity that the given one started last.
     */
    static Activity follow(Activity from)
    {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null)
        {
            throw new AssertionError("no activity started");
        }
        return start(next);
    }

    /**
     * Hands the finished child's result back to the activity that started it.
     */
    static void returnResult(Activity from, Activity child)
    {
        shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ListView list(Activity activity)
    {
        return (ListView) activity.findViewById(R.id.file_list);
    }

    static List<String> rows(Activity activity)
    {
        ListView list = list(activity);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++)
        {
            names.add(((FileItem) list.getItemAtPosition(i)).getName());
        }
        return names;
    }

    static int position(ListView list, String name)
    {
        for (int i = 0; i < list.getCount(); i++)
        {
            Object item = list.getItemAtPosition(i);
            String text = item instanceof FileItem ? ((FileItem) item).getName() : item instanceof Contact ? ((Contact) item).getName() : String.valueOf(item);
            if (name.equals(text))
            {
                return i;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /**
     * The row as the list draws it.
     */
    static View row(ListView list, String name)
    {
        return list.getAdapter().getView(position(list, name), null, list);
    }

    static CharSequence text(View view, int id)
    {
        return ((TextView) view.findViewById(id)).getText();
    }

    static void click(ListView list, String name)
    {
        int position = position(list, name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    static void longClick(ListView list, String name)
    {
        int position = position(list, name);
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        idle();
    }

    /**
     * Taps an item of the action mode that a long click started.
     */
    static void action(FileListActivity activity, String modeField, int itemId)
    {
        android.support.v7.view.ActionMode mode = field(activity, modeField);
        mode.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    static AlertDialog dialog()
    {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Types the text into the latest dialog's field and presses the given button.
     */
    static void answer(int fieldId, String text, int button)
    {
        AlertDialog dialog = dialog();
        if (fieldId != 0)
        {
            ((EditText) dialog.findViewById(fieldId)).setText(text);
        }
        dialog.getButton(button).performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name)
    {
        try
        {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }
}
