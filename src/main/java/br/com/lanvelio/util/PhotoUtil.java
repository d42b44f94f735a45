/*
 * Helpers for the app's pictures: JPEG encoding for upload, reading a picked image, choosing a
 * file for the camera, decoding a large file at reduced size, and opening a photo in an image
 * viewer. showPhotoOnGallery takes either a local path or a stored object id. For an id it looks
 * the object up asynchronously, and both paths end in the shared view helper.
 */
package br.com.lanvelio.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

public class PhotoUtil {

    /**
     * Upper bound in pixels for the longer side after resizeBitmap's subsampling.
     */
    private static final int MAX_SIDE = 1024;

    public static byte[] getBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 90 of 100, and the bytes are JPEG whatever format the bitmap was decoded from.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        return stream.toByteArray();
    }

    /**
     * The picture picked in the gallery, read through its content Uri.
     */
    public static Bitmap getBitmapFromCameraData(Intent data, Context context) {
        try {
            InputStream in = context.getContentResolver().openInputStream(data.getData());
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Errors opening or reading the stream end in null, as does a stream BitmapFactory
            // cannot decode, so callers must check the result.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A new file in the pictures folder for the camera to write to.
     */
    public static Uri getOutputMediaFileUri() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Flirt");
        dir.mkdirs();
        // The millisecond timestamp gives each call a new file name in the same folder.
        return Uri.fromFile(new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg"));
    }

    /**
     * Decodes the file at a size whose longer side is at most MAX_SIDE pixels.
     */
    public static Bitmap resizeBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds only the size is read into outWidth and outHeight, and no pixels
        // are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Example: a 4000x3000 picture gives 4000, then 2000, then 1000, so sample is 4 and the
        // bitmap is 1000x750. The sample stays a power of two, which the decoder applies without
        // rounding down.
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        // Fresh options turn inJustDecodeBounds off, so the second decode returns pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Opens a room photo: a local file before it is sent, else the stored "Photos" object's file.
     */
    public static void showPhotoOnGallery(final Activity activity, String text) {
        // A string that names an existing file is shown straight away; otherwise it is taken as an
        // object id.
        File file = new File(text);
        if (file.exists()) {
            view(activity, Uri.fromFile(file));
            return;
        }
        // The lookup runs in the background and the viewer opens from its callback; a failed
        // lookup is only logged.
        ParseQuery.getQuery("Photos").getInBackground(text, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject photo, ParseException e) {
                if (e == null) {
                    ParseFile pf = photo.getParseFile("file");
                    view(activity, Uri.parse(pf.getUrl()));
                } else {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Leaves the image to whichever app handles views of images; startActivity throws if none
     * does.
     */
    private static void view(Activity activity, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/*");
        activity.startActivity(intent);
    }
}
