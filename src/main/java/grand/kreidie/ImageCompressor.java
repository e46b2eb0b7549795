/*
 * Reads only the image bounds first, then picks a power-of-two sample size and decodes the scaled
 * bitmap. That bitmap is compressed at JPEG quality 80 into an in-memory stream, and both go into
 * an ImageHolder.
 */
package grand.kreidie;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Scales a picked image down for upload and keeps its JPEG bytes (null when the file is no picture).
 */
public class ImageCompressor {

    private static final int MAX_SIZE = 1024;

    public ImageCompressor(Context context) {
    }

    public ImageHolder compressImage(String filePath, String fileName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side divided by it is at most 1024. For a
        // 4000x3000 image this gives 4000/1=4000, 4000/2=2000 and 4000/4=1000, so the sample size
        // is 4 and the decoded width is about 1000.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIZE) {
            options.inSampleSize *= 2;
        }
        // Must be reset here, or the second decode would again return only the bounds and no
        // bitmap.
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        if (bitmap == null) {
            return null;   // not a picture
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);

        ImageHolder holder = new ImageHolder();
        holder.setBitmap(bitmap);
        holder.setStream(stream);
        return holder;
    }
}
