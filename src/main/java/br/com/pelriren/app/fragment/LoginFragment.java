/*
 * Signs the user in with Facebook through Parse and stores their Facebook profile in Parse before
 * opening the main screen. A tap on the login button either reuses a Parse user already linked to
 * Facebook or runs the Facebook login, then getFacebookData requests the profile. Only a response
 * whose age_range has a min of 18 or more reaches handleFacebookDataBG, which runs on a background
 * thread. That method copies the profile fields and a downloaded picture into the user and its
 * UserDetails, saves the details and then the user, and finally calls goToMainList. Each Parse
 * failure goes through readParseException, which clears the LoginActivity loading state that
 * btFacebookLogin turned on.
 */
package br.com.pelriren.app.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Toast;

import br.com.pelriren.app.LoginActivity;
import br.com.pelriren.app.MainActivity_;
import br.com.pelriren.app.R;
import br.com.pelriren.app.chat.PubnubService;
import br.com.pelriren.app.model.UserDetails;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment(R.layout.frag_login)
public class LoginFragment extends Fragment{

    /**
     * Read permissions requested at Facebook login; filled once in the constructor.
     */
    private List<String> permissions;

    /**
     * Keys read from the Graph "me" response; each must also be named in the fields string built
     * in getFacebookData, or the key never appears.
     */
    private final String FB_FIRST_NAME_KEY_NAME = "first_name";
    private final String FB_ID_KEY_NAME = "id";
    private final String FB_BIRTHDAY_KEY_NAME = "birthday";
    private final String FB_EMAIL_KEY_NAME = "email";
    private final String FB_AGE_RANGE_KEY_NAME = "age_range";
    private final String FB_GENDER_KEY_NAME = "gender";

    public LoginFragment(){
        permissions = Arrays.asList("public_profile", "email", "user_birthday", "user_photos");
    }

    @AfterViews
    public void init(){

    }

    /**
     * Clears the loading state, then shows one long toast. The text is chosen from the Parse error
     * code; a null error or an unlisted code keeps the generic message set first, and codes 202
     * and 203 share one message.
     */
    private void readParseException(ParseException err){
        ((LoginActivity)getActivity()).setLoading(false);
        String strError = "Ocorreu um erro desconhecido. Tente a operação novamente.";
        if(err != null) {
            err.printStackTrace();
            switch (err.getCode()) {
                case 100:
                    strError = "Você está sem conexão no momento, tente novamente mais tarde.";
                    break;
                case 123:
                    strError = "Você não tem permissão para executar esta operação.";
                    break;
                case 125:
                    strError = "Por favor, use um endereço de e-mail válido.";
                    break;
                case 202:
                case 203:
                    strError = "Você não pode usar este usuário. Se o erro persistir, entre em contato conosco.";
                    break;
            }
        }
        Toast.makeText(getActivity(), strError, Toast.LENGTH_LONG).show();
    }

    /**
     * Bound by AndroidAnnotations to the view whose id matches the method name. Loading stays on
     * until a save finishes or readParseException runs.
     */
    @Click
    public void btFacebookLogin(){
        ((LoginActivity) getActivity()).setLoading(true);
        ParseUser user = ParseUser.getCurrentUser();
        // A current user already linked to Facebook skips the login dialog and goes straight to
        // the profile request.
        if(user != null && ParseFacebookUtils.isLinked(user)) {
            getFacebookData();
        } else {
            ParseFacebookUtils.logInWithReadPermissionsInBackground(getActivity(),
                    permissions, new LogInCallback() {
                        @Override
                        public void done(ParseUser user, ParseException err) {
                            // A null user means the login did not succeed; readParseException also
                            // handles a null error by showing the generic message.
                            if (user == null) {
                                readParseException(err);
                            } else {
                                getFacebookData();
                            }
                        }
                    });
        }
    }
    
    /**
     * Builds an asynchronous Graph "me" request with the Facebook SDK's current access token. The
     * callback decides whether the profile is stored.
     */
    public void getFacebookData(){

        GraphRequest.GraphJSONObjectCallback requestCallback = new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject json, GraphResponse response) {
                // optString returns an empty string when the key is absent, so a profile without
                // age_range stops here and nothing is saved.
                String ageRange = json.optString(FB_AGE_RANGE_KEY_NAME);

                if(ageRange.length() > 0){

                    // getJSONObject and getInt throw when age_range is not an object or has no
                    // "min", as with {"max":17}; the exception is printed and nothing is saved.
                    // With {"min":21} the profile moves on.
                    try {
                        JSONObject ageMap = json.getJSONObject(FB_AGE_RANGE_KEY_NAME);
                        // Only adults proceed
                        if(ageMap.getInt("min") >= 18) {
                            // Runs on a background thread because it downloads the profile picture
                            // with a blocking connection.
                            handleFacebookDataBG(json, response);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };


        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), requestCallback);

        // The picture is asked for at 600x600, and its address comes back under picture.data.url,
        // where getPictureURLFromResponse reads it.
        String fields = "email, age_range, birthday, picture.width(600).height(600),first_name, gender";
        Bundle parameters = new Bundle();
        parameters.putString("fields", fields);
        request.setParameters(parameters);
        request.executeAsync();
    }

    @Background
    public void handleFacebookDataBG(JSONObject json, GraphResponse response) {

        ParseUser user = ParseUser.getCurrentUser();
        UserDetails details = (UserDetails) user.get("userDetails");

        if(details == null) {
            details = ParseObject.create(UserDetails.class);
        }

        if(json != null) {

            if (user != null) {
                // Each field is written only when its value is non-empty, so a missing key leaves
                // what is already stored unchanged. fbId and email go on the user; name, bday and
                // gender go on the details.
                if (json.optString(FB_ID_KEY_NAME).length() > 0) {
                    user.put("fbId", json.optString(FB_ID_KEY_NAME));
                }
                if (json.optString(FB_FIRST_NAME_KEY_NAME).length() > 0) {
                    details.put("name", json.optString(FB_FIRST_NAME_KEY_NAME));
                }

                if (json.optString(FB_EMAIL_KEY_NAME).length() > 0) {
                    user.put("email", json.optString(FB_EMAIL_KEY_NAME));
                }

                if (json.optString(FB_BIRTHDAY_KEY_NAME).length() > 0) {
                    details.put("bday", json.optString(FB_BIRTHDAY_KEY_NAME));
                }

                if (json.optString(FB_GENDER_KEY_NAME).length() > 0) {
                    details.setGender(json.optString(FB_GENDER_KEY_NAME));
                }

                // Null when the picture path is missing. getRemoteImage catches any failure and
                // returns null, so profilePicture may be null.
                String pictureURL = getPictureURLFromResponse(json);

                Bitmap profilePicture = getRemoteImage(pictureURL);

                // details is reassigned above, so it is not effectively final and the anonymous
                // callback cannot capture it; this copy can be captured.
                final UserDetails finalDetails = details;

                try {
                    details.setProfilePicture(profilePicture);
                    // The details are saved first, and the user gets its userDetails pointer only
                    // after that save succeeds. The user save then ends the flow with navigation.
                    details.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException err) {
                            if (err != null) {
                                readParseException(err);
                            } else {
                                user.put("userDetails", finalDetails);
                                user.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException err) {
                                        if (err != null) {
                                            readParseException(err);
                                        } else {
                                            ((LoginActivity) getActivity()).setLoading(false);
                                            goToMainList();
                                        }
                                    }
                                });
                            }
                        }
                    });
                } catch (ParseException err) {
                    // setProfilePicture can throw ParseException; it is only printed, and no save
                    // is started.
                    err.printStackTrace();
                }
            }
        }
    }

    /**
     * Starts the Pubnub service, then opens the main activity. Finishing this activity removes the
     * login screen from the back stack.
     */
    private void goToMainList(){
        PubnubService.startPubnubService();
        startActivity(new Intent(getActivity(), MainActivity_.class));
        getActivity().finish();
    }

    /**
     * Follows picture → data → url in the response. For {"picture":{"data":{"url":"u"}}} it
     * returns "u"; if any step is missing it prints the JSONException and returns null.
     */
    public String getPictureURLFromResponse(JSONObject json){

        try {
            JSONObject jobPicture = json.getJSONObject("picture");
            JSONObject jobPictureData = (JSONObject) jobPicture.get("data");
            return jobPictureData.get("url").toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Blocking download, so it must run off the UI thread, where Android rejects network calls.
     * Any exception, including a null or malformed URL, yields null, and decodeStream also returns
     * null for data that is not an image.
     */
    public Bitmap getRemoteImage(String url) {

        Bitmap bitmap = null;
        try {
            URL aURL = new URL(url);
            URLConnection conn = aURL.openConnection();
            conn.connect();
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            bitmap = BitmapFactory.decodeStream(bis);
            bis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
