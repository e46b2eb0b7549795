/*
 * Pairs an optional bitmap with an optional byte stream for one image; both are null until set.
 */
package grand.kreidie;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class ImageHolder {
	
	private Bitmap bitmap = null;
	private ByteArrayOutputStream stream = null;
	
	public ByteArrayOutputStream getStream() {
		return stream;
	}
	public void setStream(ByteArrayOutputStream stream) {
		this.stream = stream;
	}
	public Bitmap getBitmap() {
		return bitmap;
	}
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

}
