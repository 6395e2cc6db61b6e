package com.talrifen.deviceAPI;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.talrifen.Native;
import com.talrifen.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton, the counterpart of FileDownload. It receives the files the user picked
 * in the chooser that TalrifenLayout.findClick opened, copies each into the cache folder
 * "upload", and reports each copy to the engine through Native.SendFileUpDownEvent, with the
 * number of the pick as the group.
 */
public class FileUpload {
    private static final String LOG_TAG = "FileUpload";
    private static final String UPLOAD_DIRNAME = "upload";

    private static FileUpload INSTANCE;

    private final Context context;
    private int group = 0;

    private FileUpload(Context context) {
        this.context = context;
    }

    public static synchronized FileUpload createInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new FileUpload(context.getApplicationContext());
        }
        return INSTANCE;
    }

    public static synchronized FileUpload getInstance() {
        return INSTANCE;
    }

    public void onActivityResult(Activity activity, Intent data, boolean multiple) {
        if (data == null) {
            return;
        }
        List<Uri> uris = new ArrayList<Uri>();
        ClipData clip = data.getClipData();
        if (multiple && clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }

        String pick = Integer.toString(++group);
        for (Uri uri : uris) {
            try {
                File file = copy(activity, uri);
                Native.SendFileUpDownEvent("on_select", file.getAbsolutePath(), pick);
            } catch (IOException e) {
                Log.e(LOG_TAG, "cannot read " + uri, e);
                Native.SendFileUpDownEvent("on_error", uri.toString(), pick);
            }
        }
    }

    private File copy(Activity activity, Uri uri) throws IOException {
        File dir = new File(context.getCacheDir(), UPLOAD_DIRNAME);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        String name = displayName(activity, uri);
        File file = new File(dir, name);
        for (int n = 1; file.exists(); n++) {
            file = new File(new File(dir, Integer.toString(n)), name);
        }
        if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
            throw new IOException("cannot create " + file.getParentFile());
        }
        InputStream in = activity.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("no content");
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
        return file;
    }

    private String displayName(Activity activity, Uri uri) {
        Cursor cursor = activity.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst() && cursor.getString(0) != null) {
                    return new File(cursor.getString(0)).getName();
                }
            } finally {
                cursor.close();
            }
        }
        return new File(uri.getPath()).getName();
    }
}
