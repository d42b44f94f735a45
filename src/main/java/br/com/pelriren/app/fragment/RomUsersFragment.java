/*
 * Lists the users in one chat room and turns each row's like, dislike and flirt actions into Parse
 * saves, local UserMatch rows and chat messages. init reads the room from the launching intent,
 * loads its users through Connector and registers this fragment as the adapter's LikeListener. A
 * like saves the likes relation and, on a background thread, saves a UserRelation and looks for
 * one pointing back, which marks a match. A dislike pins and hides the user. A flirt opens a chat,
 * refuses, or sends a message through PubnubPusher, depending on the local UserMatch row and VIP
 * state.
 */
package br.com.pelriren.app.fragment;

import android.app.ListFragment;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Toast;

import br.com.pelriren.app.ChatActivity_;
import br.com.pelriren.app.R;
import br.com.pelriren.app.adapter.UserDetailAdapter;
import br.com.pelriren.app.chat.ChatMessageService;
import br.com.pelriren.app.chat.PubnubPusher;
import br.com.pelriren.app.chat.model.ChatMessage;
import br.com.pelriren.app.connection.Connector;
import br.com.pelriren.app.listener.LikeListener;
import br.com.pelriren.app.model.AppDBOpenHelper;
import br.com.pelriren.app.model.UserDetails;
import br.com.pelriren.app.model.UserMatch;
import br.com.pelriren.app.model.UserRelation;
import br.com.pelriren.app.preferences.SecurityPref_;
import br.com.pelriren.app.view.UserDetailsView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.pubnub.api.Callback;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment
public class RomUsersFragment extends ListFragment implements LikeListener {

    /**
     * Read once when the fragment object is built; every like, dislike and flirt acts on this user
     * and its userDetails object.
     */
    private ParseUser currentUser = ParseUser.getCurrentUser();

    @Bean
    UserDetailAdapter adapter;

    @Bean
    Connector connector;

    /**
     * Room id from the launching intent's roomChat extra, passed to Connector.getUserInRoom to
     * choose which users are listed.
     */
    String room;

    @Pref
    SecurityPref_ securityPref;


    /**
     * Runs once the views exist, which setupListView needs for getListView. update only starts the
     * request, so the list is filled later by a Connector callback.
     */
    @AfterViews
    public void init() {
        securityPref.edit().unlocked().put(true).apply();
        room = getActivity().getIntent().getStringExtra("roomChat");
        connector.checkMatches();
        adapter.setLikeListener(this);
        update();
        setupListView();
    }

    public void update() {
        // Both callbacks attach the adapter and show the list. On error the adapter keeps whatever
        // list it already held, so an adapter that was never filled shows the empty text.
        connector.getUserInRoom(new Connector.Callback<List<UserDetails>>() {
            @Override
            public void onConnectionSuccess(List<UserDetails> response) {
                setListAdapter(adapter);
                adapter.setList(response);
                adapter.notifyDataSetChanged();
                try {
                    // Exceptions thrown while showing the list are caught and dropped here and in
                    // the error callback.
                    setListShown(true);
                } catch (Exception e) {
                    // ignore
                }
            }

            @Override
            public void onConnectionError(Exception ex, Object response) {
                ex.printStackTrace();
                setListAdapter(adapter);
                try {
                    setListShown(true);
                } catch (Exception e) {
                    // ignore
                }
            }
        }, room);
    }

    public void setupListView() {
        // Text shown in place of the list when the room has no users; the padding below applies to
        // that empty view.
        setEmptyText("Não existe nenhum\nusuário na sala");
        ListView listView = getListView();
        listView.getEmptyView().setPadding(10, 10, 10, 10);
        listView.setDivider(null);
    }

    /**
     * A like sets off three things: the likes relation is saved on the current user, saveRelation
     * checks for a mutual like in the background, and after a good save a UserMatch row is created
     * if none exists. Both this callback and saveRelation can create the row; here an SQLException
     * from the DAO's create is caught and dropped, while saveRelation's UserMatch.create turns it
     * into an update.
     */
    @Override
    public void onLike(final UserDetails userDetails, UserDetailsView view) {
        ParseRelation<UserDetails> relation = currentUser.getRelation("likes");
        relation.add(userDetails);
        saveRelation(userDetails);
        currentUser.saveInBackground(new SaveCallback() {

            @Override
            public void done(ParseException e) {
                if (e == null) {
                    try {
                        // An existing row is left untouched. A missing one is inserted with
                        // default values: no match, no flirt and a count of 0.
                        UserMatch userMatch = AppDBOpenHelper.getMatchForId(userDetails.getObjectId());
                        if (userMatch == null) {
                            userMatch = new UserMatch(userDetails.getObjectId());
                            userMatch.setupDao(getActivity());
                            userMatch.getDao().create(userMatch);
                            adapter.notifyDataSetChanged();
                        }
                    } catch (SQLException e1) {
                    }
                } else {
                    showToast("Ocorreu um erro, tente novamente!");
                }
            }
        });
    }

    /**
     * Runs on a background thread, so the blocking save and getFirst calls stay off the UI thread.
     * Any exception, including one from the query, is printed and ends the method with no match
     * recorded.
     */
    @Background
    public void saveRelation(final UserDetails userDetails) {
        try {
            UserRelation userLike = new UserRelation(userDetails);
            userLike.save();
            ParseQuery<UserRelation> queryRel = new ParseQuery<UserRelation>(UserRelation.class);
            queryRel.whereEqualTo("user1", userDetails.getObjectId());
            // Looks for the opposite like: a UserRelation whose user1 is the liked user and whose
            // user2 is the current user's details id. Finding one means both users liked each
            // other.
            queryRel.whereEqualTo("user2", ((ParseObject)currentUser.get("userDetails")).getObjectId());
            UserRelation relation = queryRel.getFirst();
            if (relation != null) {
                showToast(String.format("Você e %s se curtiram!", userDetails.getName()));
                UserMatch userMatch = AppDBOpenHelper.getMatchForId(userDetails.getObjectId());
                if (userMatch == null) {
                    userMatch = new UserMatch(userDetails.getObjectId());
                    userMatch.setupDao(getActivity());
                }
                userMatch.setMatch(true);
                userMatch.setFlirt(true);
                userMatch.create();
                refreshList();
                // Records a 'Combinados!' message dated now against the matched user's id through
                // ChatMessageService.
                ChatMessage message = new ChatMessage("", "", "Combinados!");
                message.setDate(new Date(System.currentTimeMillis()));
                ChatMessageService.updateTableUserMessage(message, userDetails.getObjectId(), true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The user is pinned under the "blocked" label before the save and again after it succeeds, so
     * the first pin stays even if saving the dislikes relation fails. Only a good save removes the
     * user from the shown list.
     */
    @Override
    public void onDislike(final UserDetails userDetails, UserDetailsView view) {
        ParseRelation<UserDetails> relation = currentUser.getRelation("dislikes");
        userDetails.pinInBackground("blocked", null);
        relation.add(userDetails);
        currentUser.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    userDetails.pinInBackground("blocked", null);
                    adapter.getList().remove(userDetails);
                    adapter.notifyDataSetChanged();
                } else {
                    showToast("Ocorreu um erro, tente novamente!");
                }
            }
        });
    }

    /**
     * Chooses by the local UserMatch row. With no row nothing happens, a match opens ChatActivity_
     * with the user's id, and a non-VIP who has already flirted is refused.
     */
    @Override
    public void onFlirt(final UserDetails userDetails, UserDetailsView view) {
        try {
            final UserMatch userMatch = AppDBOpenHelper.getMatchForId(userDetails.getObjectId());
            UserDetails me = (UserDetails) currentUser.get("userDetails");
            if (userMatch != null) {
                if (userMatch.hasMatch()) {
                    Intent it = new Intent(getActivity(), ChatActivity_.class);
                    it.putExtra("id", userDetails.getObjectId());
                    startActivity(it);
                } else if (userMatch.hasFlirt() && !me.hasIsVip()) {
                    showToast("Você só pode mandar uma cantada por pessoa... a não ser que você seja VIP. ");
                } else if (me.hasIsVip() && userMatch.getFlirtCount() <= 3 || !me.hasIsVip()) {
                    CantadaFragment fragment = CantadaFragment_.builder().build();
                    fragment.setListener(new CantadaFragment.DialogListener() {
                        @Override
                        public void onOkButtonClicked(String text) {
                            try {
                                String receiver = userDetails.getObjectId();
                                // The message is published to the receiver's object id as channel,
                                // with this user's channel as sender. The toast appears only when
                                // PubNub reports success.
                                PubnubPusher.publish(receiver, new ChatMessage(PubnubPusher.getMyChannel(), receiver, "Cantada recebida: \n" + text, 2), new Callback() {
                                    @Override
                                    public void successCallback(String channel, Object message) {
                                        showToast("Cantada enviada!");
                                    }
                                });
                                // The count and flag are stored as soon as publish is called,
                                // without waiting for its callback, so they change even if the
                                // send later fails.
                                userMatch.setFlirtCount(userMatch.getFlirtCount() + 1);
                                userMatch.setFlirt(true);
                                userMatch.update();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    fragment.show(getFragmentManager(), "cantada");
                } else {
                    showToast(getString(R.string.alerta_cantadas_enviadas));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * saveRelation runs off the UI thread; the list is told of the change on the UI thread.
     */
    @UiThread
    void refreshList() {
        adapter.notifyDataSetChanged();
    }

    @UiThread
    public void showToast(String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }
}
