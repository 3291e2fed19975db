/*
 * Tints, darkens and builds colour drawables, and resizes, rounds, encodes and rotates bitmaps.
 * Downsampling takes two steps: a bounds-only decode through BitmapOptionManager fills outWidth
 * and outHeight, then sampleSize picks the largest power of two that keeps both sides at or above
 * the request. scaleDownTo is shared by the OpenGL size limit and by rotationAndResizeFile, which
 * decodes, rotates by EXIF, shrinks and writes a JPEG copy into the cache folder.
 */
package common.lib.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Bitmap and drawable helpers.
 */
public class ImageUtil {

    /**
     * NONE gives square corners in both makeRoundDrawable and getRoundedCornerBitmap; ALL rounds
     * all four.
     */
    public enum ROUND_TYPE {
        NONE, ALL
    }

    /** The largest side a GL texture takes on most devices. */
    private static final int GL_MAX_SIZE = 4096;
    /**
     * The longest side, in pixels, that rotationAndResizeFile lets an upload keep.
     */
    private static final int UPLOAD_MAX_SIZE = 1920;

    /**
     * Tints the drawable in place; null is ignored.
     */
    public static void setTint(Drawable drawable, int color) {
        // mutate gives the drawable its own state, so tinting it doesn't tint other drawables
        // loaded from the same resource.
        if (drawable != null)
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public static int adjustDarker(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Only the value (brightness) is scaled to 80%, keeping hue, saturation and alpha: a value
        // of 1.0 becomes 0.8.
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    public static Drawable getDrawableFromString(String color) {
        // Color.parseColor throws IllegalArgumentException for text it can't read.
        return new ColorDrawable(Color.parseColor(color));
    }

    public static GradientDrawable makeRoundDrawable(int color, int radius, ROUND_TYPE type) {
        return makeRoundDrawable(color, radius, Color.TRANSPARENT, 0, type);
    }

    public static GradientDrawable makeRoundDrawable(int color, int radius, int strokeColor, int strokeWidth, ROUND_TYPE type) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(type == ROUND_TYPE.ALL ? radius : 0);
        // A width of zero or less leaves the shape without a border; the short overload always
        // passes 0.
        if (strokeWidth > 0)
            drawable.setStroke(strokeWidth, strokeColor);
        return drawable;
    }

    private static int sampleSize(int reqWidth, int reqHeight, BitmapFactory.Options bounds) {
        // 0 signals an unknown size, as when the bounds decode couldn't read the image and left
        // outWidth at -1.
        if (reqWidth <= 0 || reqHeight <= 0 || bounds.outWidth <= 0 || bounds.outHeight <= 0)
            return 0;
        int sample = 1;
        // Doubles while halving once more would still meet both requested sides. For 4000x3000
        // asked at 1000x700, 2000x1500 and 1000x750 pass and 500x375 doesn't, so the result is 4.
        while (bounds.outWidth / (sample * 2) >= reqWidth && bounds.outHeight / (sample * 2) >= reqHeight)
            sample *= 2;
        return sample;
    }

    /**
     * The power of two that keeps the image at least as large as the request; 0 when either is
     * unknown.
     */
    public static int getSampleSizeCalculation(int reqWidth, int reqHeight, byte[] data) {
        BitmapOptionManager bounds = new BitmapOptionManager();
        // inJustDecodeBounds makes the decode return no bitmap but fill outWidth and outHeight.
        bounds.setJustDecodeBounds();
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds.getOption());
        return sampleSize(reqWidth, reqHeight, bounds.getOption());
    }

    public static int getSampleSizeCalculation(int reqWidth, int reqHeight, InputStream data) {
        BitmapOptionManager bounds = new BitmapOptionManager();
        bounds.setJustDecodeBounds();
        // This decode consumes the stream, so a caller that decodes again needs a fresh or reset
        // stream.
        BitmapFactory.decodeStream(data, null, bounds.getOption());
        return sampleSize(reqWidth, reqHeight, bounds.getOption());
    }

    public static byte[] bitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the encoder ignores the quality argument 100.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Scales to the size given; a zero or negative size keeps the bitmap.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null || width <= 0 || height <= 0)
            return bitmap;
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * CENTER_CROP or FIT_CENTER into the target size, as ImageCalculator works them out.
     */
    public static Bitmap resizeScaleType(Bitmap bitmap, int width, int height, ImageView.ScaleType scaleType) {
        try {
            ImageCalculator calc = new ImageCalculator(scaleType, bitmap.getWidth(), bitmap.getHeight(), width, height);
            // For CENTER_CROP the crop takes a width x height window at ImageCalculator's start
            // point. FIT_CENTER returns the scaled bitmap as it is.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, calc.getResizedImageWidth(), calc.getResizedImageHeight(), true);
            if (scaleType == ImageView.ScaleType.CENTER_CROP)
                return Bitmap.createBitmap(scaled, calc.getImgStartX(), calc.getImgStartY(), width, height);
            return scaled;
        } catch (Exception e) {
            // Any failure, such as a crop window that falls outside the scaled bitmap, returns the
            // input unchanged.
            return bitmap;
        }
    }

    public static Bitmap resizeBitmapUsingOpenGLMaxSize(Bitmap bitmap) {
        if (bitmap == null)
            return null;
        return scaleDownTo(bitmap, GL_MAX_SIZE);
    }

    private static Bitmap scaleDownTo(Bitmap bitmap, int maxSide) {
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side <= maxSide)
            return bitmap;
        // The longest side becomes maxSide and the other side keeps the ratio: 8000x6000 with 4096
        // gives a ratio of 0.512, so 4096x3072.
        float ratio = (float) maxSide / side;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * ratio), Math.round(bitmap.getHeight() * ratio), true);
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius, ROUND_TYPE type) {
        if (type == ROUND_TYPE.NONE)
            return bitmap;
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The rounded rectangle is drawn first as a mask. SRC_IN then keeps only the bitmap pixels
        // that fall inside it, which leaves the corners transparent.
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Turns the photo upright as its EXIF says, scales it down for upload and writes it as a new
     * JPEG in the cache folder; the path as it is when it can't be read.
     */
    public static String rotationAndResizeFile(Context context, String path) {
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null)
                return path;
            int degrees;
            // Only the three rotations are handled; flipped orientations and a missing tag leave
            // the image as decoded.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
                default: degrees = 0;
            }
            if (degrees != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                // Filter true smooths the rotated pixels, and width and height swap for 90 and
                // 270.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            bitmap = scaleDownTo(bitmap, UPLOAD_MAX_SIZE);
            // The timestamp prefix keeps repeated calls on the same source from overwriting each
            // other's output; the source file is left untouched.
            File out = new File(context.getCacheDir(), "upload_" + System.currentTimeMillis() + "_" + new File(path).getName());
            // Written as JPEG at quality 90, whatever the source format was.
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            }
            return out.getAbsolutePath();
        } catch (Exception e) {
            Util.showStackTrace(e.getMessage(), true);
            // On any failure the caller still gets the original path.
            return path;
        }
    }
}
