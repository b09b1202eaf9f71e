package rocks.wildmud.android.libs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

public class BitmapManager {

    /**
     * Decodes image bytes, halving the size while the width is still above twice the activity's
     * screen width. Bytes that cannot be decoded give null.
     */
    public static Bitmap decodeByteArray(Activity activity, byte[] data) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int sample = 1;
        while (bounds.outWidth / sample > metrics.widthPixels * 2) {
            sample *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
