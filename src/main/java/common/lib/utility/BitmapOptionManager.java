package common.lib.utility;

import android.graphics.BitmapFactory;

/**
 * Holds one BitmapFactory.Options, so sizes read by a bounds-only decode stay readable after it.
 */
public class BitmapOptionManager {

    private final BitmapFactory.Options option = new BitmapFactory.Options();

    public BitmapFactory.Options getOption() {
        return option;
    }

    public void setSampleSize(int sampleSize) {
        option.inSampleSize = sampleSize;
    }

    /**
     * Nothing clears this, so every later decode with these options returns null and only fills
     * outWidth and outHeight.
     */
    public void setJustDecodeBounds() {
        option.inJustDecodeBounds = true;
    }
}
