package br.com.pelriren.app.model;

import android.graphics.Bitmap;

import br.com.lanvelio.util.PhotoUtil;

import com.parse.GetDataCallback;
import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;

/**
 * One of the user's profile photos (the "userPhotos" relation of UserDetails), in slot 1 to 4.
 */
@ParseClassName("UserPhotos")
public class UserPhotos extends ParseObject {

    /** Pictures set on this instance; not Parse fields. */
    private Bitmap photo;
    private Bitmap thumbnail;

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
        put("photo", new ParseFile("photo.jpg", PhotoUtil.getBytes(photo)));
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
        put("thumbnail", new ParseFile("thumbnail.jpg", PhotoUtil.getBytes(thumbnail)));
    }

    public void setPosition(int position) {
        put("position", position);
    }

    public int getPosition() {
        return getInt("position");
    }

    /**
     * The photo set on this instance, else null while its bytes download to the callback.
     */
    public Bitmap getPhoto(GetDataCallback callback) {
        if (photo == null) {
            getParseFile("photo").getDataInBackground(callback);
        }
        return photo;
    }

    public Bitmap getThumbnail(GetDataCallback callback) {
        if (thumbnail == null) {
            getParseFile("thumbnail").getDataInBackground(callback);
        }
        return thumbnail;
    }
}
