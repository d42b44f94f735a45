/*
 * Parse object holding a user's public profile: name, birthday, gender, city, state, hobby, room,
 * map point, VIP flags and dates, and a profile picture. Most getters catch errors and fall back
 * to null, false, 0 or an empty string. The picture is cached as a decoded Bitmap in a field that
 * is never sent to Parse. getDistance measures from the current user's own UserDetails to this
 * one.
 */
package br.com.pelriren.app.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import br.com.lanvelio.util.PhotoUtil;

import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

@ParseClassName("UserDetails")
public class UserDetails extends ParseObject {

    /**
     * Decoded picture cache for this object only; filled by setProfilePicture or by a
     * getProfilePicture call made without a callback.
     */
    private Bitmap profilePicture;

    /**
     * A missing key gives null. A value of another type throws ClassCastException, which is
     * printed and also gives null; getVipEndAt works the same way.
     */
    public Date getVipStartAt() {
        Date d = null;
        try {
            d = (Date)get("vipstartAt");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return d;
    }

    public Date getVipEndAt() {
        Date d = null;
        try {
            d = (Date)get("vipendat");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return d;
    }

    public void setVipStartAt(Date date) {
        put("vipstartAt", date);
    }

    public void setVipEndAt(Date date) {
        put("vipendat", date);
    }

    public void setIsVip(boolean vip) {
        put("isvip", vip);
    }

    /**
     * A missing or non-Boolean isvip counts as not VIP, and onFlirt's limits rely on this.
     */
    public boolean hasIsVip() {
        try {
            Boolean b = (Boolean)get("isvip");
            return b != null? b : false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean hasAutoRenewVip() {
        try {
            Boolean b = (Boolean)get("autorenewvip");
            return b != null? b : false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setAutoRenewVip(boolean vip) {
        put("autorenewvip", vip);
    }

    public String getInRoom() {
        return get("inroom").toString();
    }

    public void setInRoom(String room) {
        put("inroom", room);
    }

    public String getName() {
        return get("name").toString();
    }

    public void setName(String name) {
        put("name", name);
    }

    /**
     * Expects bday in MM/dd/yyyy form; a missing or unparseable value returns 0.
     */
    public int getAge() {
        int age = 0;
        try {
            String birthday = get("bday").toString();
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
            Calendar birtday = GregorianCalendar.getInstance();
            birtday.setTime(sdf.parse(birthday));
            Calendar today = GregorianCalendar.getInstance();

            age = today.get(Calendar.YEAR) - birtday.get(Calendar.YEAR);

            // For birthday 12/31/2000 and today 06/01/2024: 2024 - 2000 = 24, minus 1 because the
            // birthday is still ahead, so 23. Month and day are compared, as a leap day shifts the
            // day of the year.
            if (today.get(Calendar.MONTH) < birtday.get(Calendar.MONTH)
                    || (today.get(Calendar.MONTH) == birtday.get(Calendar.MONTH)
                    && today.get(Calendar.DAY_OF_MONTH) < birtday.get(Calendar.DAY_OF_MONTH))) {
                age--;
            }
        } catch (Exception e) {
        }
        return age;
    }

    public void setBirthday(String birthdayDate) {
        put("bday", birthdayDate);
    }

    public Bitmap getProfilePicture(final GetDataCallback callback) {
        ParseFile pf = null;
        try {
            pf = (ParseFile) get("profile_pic");
        } catch (Exception e) {
            // object not fetched yet: fetch it and retry once it is
            fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException err) {
                    if (err == null)
                        getProfilePicture(callback);
                }
            });
            // The caller gets null now. After a successful fetch, the retried call starts the
            // download, so the callback, or a later call made without one, sees the picture. A
            // failed fetch ends the attempt.
            return null;
        }

        // With a callback the bytes go to the caller and the cache is never filled, so each call
        // downloads again. Without one, the first call returns null and later calls get the bitmap
        // once decoding ends.
        // A user with no picture has no file to download.
        if (profilePicture == null && pf != null){
            if (callback == null) {
                pf.getDataInBackground(new GetDataCallback() {

                    @Override
                    public void done(byte[] data, ParseException err) {
                        try {
                            // On a download error data is null, the exception is swallowed and the
                            // cache stays null.
                            profilePicture = BitmapFactory.decodeByteArray(data, 0, data.length);
                        } catch (Exception e) {
                        }
                    }
                });
            } else {
                pf.getDataInBackground(callback);
            }
        }
        return profilePicture;
    }

    /**
     * ParseFile.save blocks until the upload ends, so this belongs off the UI thread. The file is
     * only put on this object; the object itself still has to be saved for the link to persist.
     */
    public void setProfilePicture(Bitmap profilePicture) throws ParseException {
        this.profilePicture = profilePicture;
        ParseFile parseFile = new ParseFile("profilePic.jpg", PhotoUtil.getBytes(profilePicture));
        parseFile.save();
        put("profile_pic", parseFile);
    }

    public void setGender(String gender) {
        // Only "male", in any letter case, gives 1; every other string gives 2.
        put("gender", gender.equalsIgnoreCase("male") ? 1 : 2);
    }

    /**
     * Code 1 gives "Homem" and any other int gives "Mulher", since setGender only ever writes 1 or
     * 2.
     */
    public String getGender() {
        String genderStr = "";
        try {
            int gender = getInt("gender");
            genderStr = gender == 1? "Homem" : "Mulher";
        } catch (Exception e) {
        }
        return genderStr;
    }

    /**
     * Kilometres from the current user's saved point to this user's. If the current user's
     * UserDetails or point is missing, the exception is caught and 0.0 is returned.
     */
    public double getDistance() {
        ParseUser currentUser = ParseUser.getCurrentUser();
        UserDetails userDetails = (UserDetails)currentUser.get("userDetails");
        double distance = 0.0;

        try {
            ParseGeoPoint geo = userDetails.getLocation();
            distance = geo.distanceInKilometersTo(getLocation());
        } catch (Exception e) {
        }
        return distance;
    }

    public ParseGeoPoint getLocation() {
        return (ParseGeoPoint) get("coord");
    }

    /**
     * Returns the empty string only when reading the key throws; getState and getHobby work the
     * same way.
     */
    public String getCity() {
        String city = "";

        try {
            city = getString("city");
        } catch (Exception e) {
        }
        return city;
    }

    public void setCity(String city) {
        put("city", city);
    }

    public String getState() {
        String state = "";

        try {
            state = getString("state");
        } catch (Exception e) {
        }
        return state;
    }

    public void setState(String state) {
        put("state", state);
    }

    public String getHobby() {
        String hobby = "";

        try {
            hobby = getString("hobby");
        } catch (Exception e) {
        }
        return hobby;
    }

    public void setHobby(String hobby) {
        put("hobby", hobby);
    }

}
