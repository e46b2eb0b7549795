/*
 * Turns a picked file or a bitmap into what the app can send: a local path for a Uri, or a Base64
 * string of the bytes. pickFile starts the system picker, and the activity receives the Uri in its
 * result for request code 1. getPath can then turn that Uri into a readable file path.
 */
package grand.kreidie.core.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHelper {

    // local file path of a picked Uri; content Uris are copied into the cache (recent Android hides their path)
    public String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // The last path segment is the name only when the provider gives no display name.
        String name = uri.getLastPathSegment();
        Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        name = new File(name).getName();   // the name alone, so the copy stays inside the cache folder
        try {
            // A later pick with the same name overwrites the earlier copy; an IOException while
            // copying gives null.
            File file = new File(context.getCacheDir(), name);
            copy(context.getContentResolver().openInputStream(uri), new FileOutputStream(file));
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 100, then Base64.DEFAULT, which wraps the text with line breaks.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }

    public String encodeFile(String path) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Reads the whole file into memory before encoding.
        copy(new FileInputStream(path), stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }

    public void pickFile(Context context, String mimeType) {
        // The cast below requires an Activity context, whose onActivityResult gets the pick with
        // request code 1.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType);
        ((Activity) context).startActivityForResult(intent, 1);
    }

    private void copy(InputStream in, OutputStream out) throws IOException {
        // Both streams are closed here, also when reading or writing fails, so callers pass
        // freshly opened streams and keep no handle to them.
        try {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
