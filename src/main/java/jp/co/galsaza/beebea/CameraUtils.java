/*
 * Takes a profile photo with the system camera into one fixed file on external storage, and turns
 * that file, or any content, file or asset URI, into a Bitmap sized to the screen. takePhoto
 * prepares the file and starts the camera. After the camera returns,
 * handleImageReturningFromCamera reads the same path, so the two calls share that path and must
 * run in that order. Decoding makes two passes over the source: a bounds-only pass picks a sample
 * size from the target size, then a full decode applies it. createFromPath then rotates the result
 * by the angle read from the file's EXIF orientation tag.
 */
package jp.co.galsaza.beebea;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;

public class CameraUtils {

    /**
     * Shared by takePhoto and handleImageReturningFromCamera, and each capture replaces the file
     * at this path.
     */
    public static final String DEFAULT_MEDIA_PATH = Environment.getExternalStorageDirectory() + "/profile_picture.png";

    public void takePhoto(Activity act, int requestCode) {
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

        // The old file is deleted first, so an image from an earlier capture is not read back if
        // the camera writes nothing.
        File photo = createNewFileIfNeeded(DEFAULT_MEDIA_PATH);

        // EXTRA_OUTPUT makes the camera write its full image to this file rather than return a
        // thumbnail in the result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));

        act.startActivityForResult(intent, requestCode);
    }

    public Bitmap handleImageReturningFromCamera(Context context) throws IOException, URISyntaxException, OutOfMemoryError{
        return createFromPath(context, DEFAULT_MEDIA_PATH);
    }

    public Bitmap createFromPath(Context context, String strPath) throws IOException, URISyntaxException, OutOfMemoryError {
        File mediaFile = new File(strPath);

        Uri uriPath = Uri.fromFile(mediaFile);

        // Decoded at about screen size (see computeSampleSize) before rotation, so the rotated
        // copy is bounded too.
        Bitmap bitmap = createFromUri(context, uriPath.toString());

        Matrix matrix = new Matrix();
        matrix.postRotate(getCorrectDegree(strPath));

        // Filtering is on, so turning by 90 or 270 degrees swaps width and height with smoothed
        // resampling.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Returns the File for the path whether or not creation worked; an IOException is only
     * printed.
     */
    private File createNewFileIfNeeded(String path) {
        File photo = new File(path);
        if (photo.exists()) {
            photo.delete();
        }

        try {
            if (photo.createNewFile()) {
                return photo;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return photo;
    }

    public static int getCorrectDegree(String path) {
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(path);
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }

        // A missing tag reads as ORIENTATION_NORMAL, so an untagged image gets 0 degrees.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        // Mirror-only values map to 0, and mirror-plus-turn values map to their turn, so only
        // rotation is ever applied and any flip is dropped.
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
            case ExifInterface.ORIENTATION_UNDEFINED:
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return 0;
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_TRANSPOSE:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return 270;
        }
        // Any orientation value not listed above yields 90.
        return 90;
    }

    @SuppressLint("NewApi")
    public Point getScreenSize(Context cntContext) {
        Display display = ((WindowManager) cntContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        Point point = new Point();

        // getSize is only called from HONEYCOMB_MR2 up; older devices use getWidth and getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(point);
        } else {
            point.x = display.getWidth();
            point.y = display.getHeight();
        }

        return point;
    }

    private Bitmap createFromUri(Context context, String fromUri) throws IOException, URISyntaxException, OutOfMemoryError {
        Point screenSize = getScreenSize(context);

        return createFromUri(context, fromUri, screenSize.x, screenSize.y);
    }

    public Bitmap createFromUri(Context context, String fromUri, int toWidth, int toHeight) throws IOException, URISyntaxException, OutOfMemoryError {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDither = true;

        // The bounds pass consumes this stream, so it is closed and a second stream is opened for
        // the real decode.
        BufferedInputStream boundsStream = new BufferedInputStream(getInputStream(context, Uri.parse(fromUri)), 16384);
        int sample_size = computeSampleSize(boundsStream, toWidth, toHeight);
        boundsStream.close();

        options.inSampleSize = sample_size;

        BufferedInputStream bis = new BufferedInputStream(getInputStream(context, Uri.parse(fromUri)), 16384);
        options.inDither = true;
        options.inJustDecodeBounds = false;

        Bitmap scaledBitmap = BitmapFactory.decodeStream(bis, null, options);
        bis.close();

        return scaledBitmap;
    }

    public static InputStream getInputStream(Context context, Uri contentUri) throws IOException {
        String scheme = contentUri.getScheme();

        // The scheme is matched by prefix, and a scheme that matches none of the three cases
        // returns null.
        if (scheme.startsWith("content")) {
            final ContentResolver cr = context.getContentResolver();
            return cr.openInputStream(contentUri);
        }

        if (scheme.startsWith("file")) {
            return new FileInputStream(contentUri.getPath());
        }

        if (scheme.startsWith("asset")) {
            // The URI path starts with a slash, which is removed so AssetManager gets a relative
            // name.
            return context.getAssets().open(contentUri.getPath().substring(1));
        }

        return null;
    }

    private int computeSampleSize(InputStream stream, int toWidth, int toHeight) {
        // Half the shorter target side becomes the least length each sampled side should keep, and
        // the target area becomes the pixel cap.
        int minSide = Math.min(toWidth, toHeight);
        int numOfPixel = toWidth * toHeight;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeStream(stream, null, options);

        return computeSampleSize(options, minSide / 2, numOfPixel);
    }

    public int computeSampleSize(BitmapFactory.Options options,
                                 int minSideLength, int maxNumOfPixels) {
        int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);

        int roundedSize;

        // Sizes up to 8 round up to the next power of two, larger ones to a multiple of 8.
        // Example: a 4000x3000 image on a 1080x1920 screen gives minSideLength 540 and a cap of
        // 2073600, an initial size of 5, rounded to 8, so the decode is about 500x375.
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            // Example: an initial size of 13 becomes (13+7)/8*8 = 16.
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }

    public int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double width = options.outWidth;
        double height = options.outHeight;

        int lowerBound;

        // -1 turns the pixel cap off; otherwise lowerBound is the smallest whole factor that
        // brings width*height to at most maxNumOfPixels, e.g. ceil(sqrt(12000000/2073600)) = 3.
        if (maxNumOfPixels == -1) {
            lowerBound = 1;
        } else {
            lowerBound = (int) Math.ceil(Math.sqrt(width * height / maxNumOfPixels));
        }

        int upperBound;

        if (minSideLength == -1) {
            upperBound = 128;
        } else {
            // This is the largest factor that keeps both sides at or above minSideLength, e.g.
            // min(floor(4000/540), floor(3000/540)) = 5; -1 turns this limit off and uses a fixed
            // 128.
            upperBound = (int) Math.min(Math.floor(width / minSideLength), Math.floor(height / minSideLength));
        }

        // When the side limit can't be kept without breaking the pixel cap, the cap wins.
        if (upperBound < lowerBound) {
            return lowerBound;
        }

        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            // With both limits set, the larger upperBound is used, giving the smallest image that
            // still keeps both sides at or above minSideLength.
            return upperBound;
        }
    }
}
