/*
 * Runs Parse queries for user lists and photos on a background thread and hands the results to a
 * Callback on the UI thread. Each public fetch builds a ParseQuery and runs it synchronously
 * inside the background method. It then routes either the list or the ParseException to
 * runCallbackOnUiThread. The current user's UserDetails is captured once into `me` and reused for
 * self-exclusion and location. Match discovery combines relations, the "dislikes" relation, saved
 * locations and the distance and gender preferences, while checkMatches copies relation flags into
 * local UserMatch records.
 */
package br.com.pelriren.app.connection;

import android.content.Context;

import br.com.pelriren.app.model.AppDBOpenHelper;
import br.com.pelriren.app.model.Filtro_;
import br.com.pelriren.app.model.UserDetails;
import br.com.pelriren.app.model.UserLocation;
import br.com.pelriren.app.model.UserLocationShared_;
import br.com.pelriren.app.model.UserMatch;
import br.com.pelriren.app.model.UserPhotos;
import br.com.pelriren.app.model.UserRelation;
import br.com.pelriren.app.util.Util;

import com.google.gson.reflect.TypeToken;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EBean
public class Connector {

    @Pref
    UserLocationShared_ userLocationDB;
    @Pref
    Filtro_ filtro;
    @RootContext
    Context context;

    /**
     * Read once when the bean is created, so a logged-in user with a "userDetails" field is
     * required at that moment; a different userDetails object set later is not picked up here.
     */
    UserDetails me = (UserDetails) ParseUser.getCurrentUser().get("userDetails");

    /**
     * Lists other users whose "inroom" equals the given room, leaving out the current user; errors
     * reach onConnectionError with a null response.
     */
    @Background
    public void getUserInRoom(Callback<List<UserDetails>> callback, String room) {

        try {

            ParseQuery<UserDetails> query = new ParseQuery<>(UserDetails.class);
            query.whereEqualTo("inroom", room);
            query.whereNotEqualTo("objectId", me.getObjectId());

            List<UserDetails> list = query.find();
            runCallbackOnUiThread(callback, list);
        } catch (ParseException e) {
            runCallbackOnUiThread(callback, e, null);
        }
    }

    @Background
    public void getUserMatchList(Callback<List<UserDetails>> callback) {

        // Loaded before the try block; an empty list means no saved locations, which falls back to
        // the user's own location below.
        ArrayList<UserLocation> userLocations = retornaLocaisUsuario();
        try {
            // pega a lista de Relações do usuário atual
            ParseQuery<UserRelation> queryRel = new ParseQuery<UserRelation>(UserRelation.class);
            queryRel.whereEqualTo("user1", me.getObjectId());
            List<UserRelation> userRelationList = queryRel.find();

            // ids a excluir da busca: usuário atual, matches e dislikes
            ArrayList<String> idUsuariosEx = new ArrayList<String>();

            // usuário atual
            idUsuariosEx.add(me.getObjectId());

            // obtem todos os usuarios com match
            if (userRelationList != null) {

                for (UserRelation userRelation : userRelationList) {
                    // Only matched relations are excluded; relations without a match stay eligible
                    // as candidates.
                    if (userRelation.hasMatch()) {
                        idUsuariosEx.add(userRelation.getUser2());
                    }
                }

            }

            // obtem a lista de usuários dislikes
            ParseRelation<UserDetails> relationDislike = ParseUser.getCurrentUser().getRelation("dislikes");
            // Everyone in the current user's "dislikes" relation is also excluded, so the final
            // query skips the user, their matches and their dislikes.
            List<UserDetails> list = relationDislike.getQuery().find();
            if (list != null) {
                for (UserDetails userDislike : list) {
                    idUsuariosEx.add(userDislike.getObjectId());
                }
            }

            ParseQuery<UserDetails> query = new ParseQuery<UserDetails>(UserDetails.class);
            query.whereNotContainedIn("objectId", idUsuariosEx);
            try {
                // The search centre is the first saved location marked in use. For example, saved
                // [A not in use, B in use, C in use] searches around B. With none in use or none
                // saved, the user's own location is the centre. The radius is the distance
                // preference in kilometers, or 20 when unset.
                if (userLocations.size() != 0) {
                    UserLocation location = null;
                    for (int i = 0; i < userLocations.size(); i++) {
                        if (userLocations.get(i).isInUse()) {
                            location = userLocations.get(i);
                            break;
                        }
                    }

                    if (location == null) {
                        query.whereWithinKilometers("coord", me.getLocation(), filtro.distancia().getOr(20));
                    } else {
                        ParseGeoPoint geoPoint = new ParseGeoPoint();
                        geoPoint.setLatitude(location.getLatitude());
                        geoPoint.setLongitude(location.getLongitude());

                        query.whereWithinKilometers("coord", geoPoint, filtro.distancia().getOr(20));
                    }

                } else {
                    query.whereWithinKilometers("coord", me.getLocation(), filtro.distancia().getOr(20));
                }
            } catch (Exception e) {
            }

            // obtem o interesse da busca do usuário (0 = sem filtro de gênero)
            int gender = filtro.genero().getOr(0);
            // A gender preference of 0, also the default, applies no gender filter; any other
            // value must equal the stored "gender".
            if (gender != 0) {
                query.whereEqualTo("gender", gender);
            }

            // VIP users come first in the returned list.
            query.orderByDescending("isvip");

            // query para obter os usuários de acordo com a localização e o gênero
            List<UserDetails> users = query.find();

            runCallbackOnUiThread(callback, users);

        } catch (ParseException e) {
            runCallbackOnUiThread(callback, e, null);
        }
    }


    /**
     * Refreshes the current user's details before reading their "userPhotos" relation; a failed
     * refresh is only logged and the query runs on the locally held object. Photos come back
     * sorted by ascending "position".
     */
    @Background
    public void getUserPhotos(Callback<List<UserPhotos>> callback) {
        UserDetails userDetails = (UserDetails) ParseUser.getCurrentUser().get("userDetails");
        try {
            userDetails.refresh();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        ParseRelation<UserPhotos> relation = userDetails.getRelation("userPhotos");
        ParseQuery<UserPhotos> query = relation.getQuery();
        query.orderByAscending("position");

        try {
            List<UserPhotos> photos = query.find();
            runCallbackOnUiThread(callback, photos);
        } catch (ParseException e) {
            e.printStackTrace();
            runCallbackOnUiThread(callback, e, null);
        }
    }

    /**
     * Same as the other overload but for the given user, whose object is refreshed in place.
     */
    @Background
    public void getUserPhotos(UserDetails userDetails, Callback<List<UserPhotos>> callback) {
        try {
            userDetails.refresh();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        ParseRelation<UserPhotos> relation = userDetails.getRelation("userPhotos");
        ParseQuery<UserPhotos> query = relation.getQuery();
        query.orderByAscending("position");

        try {
            List<UserPhotos> photos = query.find();
            runCallbackOnUiThread(callback, photos);
        } catch (ParseException e) {
            e.printStackTrace();
            runCallbackOnUiThread(callback, e, null);
        }
    }

    /**
     * Returns users in the current user's "likes" relation, minus the current user and anyone also
     * in "dislikes".
     */
    @Background
    public void getUserLikes(Callback<List<UserDetails>> callback) {

        try {

            ParseRelation<UserDetails> relation = ParseUser.getCurrentUser().getRelation("likes");
            ArrayList<String> idUsuariosEx = new ArrayList<String>();
            // usuário atual
            idUsuariosEx.add(me.getObjectId());

            // obtem a lista de usuários dislikes
            ParseRelation<UserDetails> relationDislike = ParseUser.getCurrentUser().getRelation("dislikes");
            List<UserDetails> list = relationDislike.getQuery().find();
            if (list != null) {
                for (UserDetails userDislike : list) {
                    idUsuariosEx.add(userDislike.getObjectId());
                }
            }

            ParseQuery<UserDetails> userDetailsList = relation.getQuery();
            userDetailsList.whereNotContainedIn("objectId", idUsuariosEx);
            List<UserDetails> users = userDetailsList.find();
            runCallbackOnUiThread(callback, users);
        } catch (ParseException e) {
            runCallbackOnUiThread(callback, e, null);
        }
    }

    public void checkMatches(){

        try {
            ParseQuery<UserRelation> queryRel = new ParseQuery<UserRelation>(UserRelation.class);
            queryRel.whereEqualTo("user1", me.getObjectId());
            List<UserRelation> userRelationList = queryRel.find();

            for (UserRelation relation : userRelationList) {

                try {
                    UserMatch userMatch = AppDBOpenHelper.getMatchForId(relation.getUser2());
                    // The flirt flag is copied only for a new record; an existing record keeps its
                    // stored flirt value, while the match flag is overwritten every time.
                    if (userMatch == null) {
                        userMatch = new UserMatch(relation.getUser2());
                        userMatch.setFlirt(relation.hasFlirt());
                    }

                    userMatch.setMatch(relation.hasMatch());
                    userMatch.setupDao(context);
                    // A SQLException skips only this relation and the loop goes on; a
                    // ParseException from the relation query ends the method after logging.
                    userMatch.create();
                } catch (SQLException e) {
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Posted to the UI thread by the annotation; a null callback is ignored, so callers may pass
     * none.
     */
    @UiThread
    protected <T> void runCallbackOnUiThread(Callback<T> callback, T response) {
        if (callback != null) {
            callback.onConnectionSuccess(response);
        }
    }

    /**
     * Error path; every call shown passes null as the response.
     */
    @UiThread
    protected void runCallbackOnUiThread(Callback callback, Exception ex, Object response) {
        if (callback != null) {
            callback.onConnectionError(ex, response);
        }
    }

    // retorna a lista de locais que o usuário definiu
    private ArrayList<UserLocation> retornaLocaisUsuario() {

        ArrayList<UserLocation> userLocations = new ArrayList<>();
        // TypeToken captures the full generic type List<UserLocation>, which a plain class literal
        // cannot express.
        Type type = new TypeToken<List<UserLocation>>() {
        }.getType();
        // With no stored JSON, the empty list created above is returned.
        String locations = userLocationDB.jsonLocations().getOr(null);
        if (locations != null) {
            userLocations = (ArrayList<UserLocation>) Util.fromJsonString(locations, type);
        }

        return userLocations;
    }

    /**
     * Both methods run on the UI thread, whichever background fetch triggered them.
     */
    public interface Callback<T> {
        void onConnectionSuccess(T response);

        void onConnectionError(Exception ex, Object response);
    }


}
