/*
 * Shows the profile of the contact whose object id arrives in the "id" intent extra and handles
 * the like, dislike and flirt actions raised from that screen. A like or dislike adds the contact
 * to the current Parse user's "likes" or "dislikes" relation and saves it in the background. A
 * like also stores a UserRelation record on a worker thread, and if the reverse record exists it
 * writes a local match and a "Combinados!" chat entry. Local UserMatch rows, read through
 * AppDBOpenHelper, decide whether a flirt opens the chat, is refused, or opens the CantadaFragment
 * dialog that publishes over PubNub.
 */
package br.com.pelriren.app;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import br.com.pelriren.app.chat.ChatMessageService;
import br.com.pelriren.app.chat.PubnubPusher;
import br.com.pelriren.app.chat.model.ChatMessage;
import br.com.pelriren.app.fragment.CantadaFragment;
import br.com.pelriren.app.fragment.CantadaFragment_;
import br.com.pelriren.app.fragment.MyPerfilFragment_;
import br.com.pelriren.app.fragment.PerfilFragment_;
import br.com.pelriren.app.listener.LikeListener;
import br.com.pelriren.app.model.AppDBOpenHelper;
import br.com.pelriren.app.model.ParseSession_;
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

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.actv_login)
public class PerfilActivity extends BaseSecurityActivity implements LikeListener {

    /**
     * Built from the id extra in init; until init runs it is null.
     */
    private UserDetails contact;
    /**
     * Captured once when the activity object is constructed; every action handler reads its
     * relations and its "userDetails" object from this reference.
     */
    private ParseUser currentUser = ParseUser.getCurrentUser();
    private Fragment fragment;

    @Pref
    SecurityPref_ securityPref;

    @Pref
    ParseSession_ session;

    @ViewById
    View loading;

    @AfterViews
    public void init() {
        // Sets the unlocked flag in SecurityPref_ first; RomChatActivity and RomUsersActivity do
        // the same when they start.
        securityPref.edit().unlocked().put(true).apply();
        setLoading(true);
        String id = getIntent().getStringExtra("id");
        // The object carries only the id, and the fetch and unpin below run in the background
        // without being awaited, so init goes straight on to building the fragment.
        contact = UserDetails.createWithoutData(UserDetails.class, id);

        contact.fetchFromLocalDatastoreInBackground(null);
        contact.unpinInBackground();


        // typePerfil defaults to "0" when unset; "0" (any case) picks MyPerfilFragment_, while any
        // other value, such as "1", picks PerfilFragment_ and rewrites the preference to "2".
        if (session.typePerfil().getOr("0").equalsIgnoreCase("0")) {
            fragment = MyPerfilFragment_.builder().build();
            ((MyPerfilFragment_)fragment).setUser(contact);

        } else {
            session.edit().typePerfil().put("2").apply();
            fragment = PerfilFragment_.builder().build();
            ((PerfilFragment_)fragment).setUser(contact);
        }

        // The fragment is added, not replaced, into R.id.container.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.container, fragment);
        transaction.commit();
        setLoading(false);
    }

    @Override
    public void onLike(UserDetails userDetails, UserDetailsView view) {
        // relation.add only stages the change; it reaches the server through the saveInBackground
        // call below.
        ParseRelation<UserDetails> relation = currentUser.getRelation("likes");
        relation.add(userDetails);
        // saveRelation is a @Background method, so it runs on a worker thread at the same time as
        // the user save that follows.
        saveRelation(userDetails);
        currentUser.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if( e == null ) {
                    try {
                        // A new local match row, and result code 2, come only when no row exists
                        // yet for this id; an existing row leaves both unchanged.
                        UserMatch userMatch = AppDBOpenHelper.getMatchForId(userDetails.getObjectId());
                        if (userMatch == null) {
                            userMatch = new UserMatch(userDetails.getObjectId());
                            userMatch.setupDao(getActivity());
                            userMatch.getDao().create(userMatch);
                            setResult(2);
                        }

                    } catch (SQLException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    // Any save failure ends here with the generic retry toast.
                    showToast("Ocorreu um erro, tente novamente!");
                }
            }
        });
    }

    @Override
    public void onDislike(UserDetails userDetails, UserDetailsView view) {
        ParseRelation<UserDetails> relation = currentUser.getRelation("dislikes");
        // The contact is pinned under the "blocked" label here and again in the callback once the
        // save succeeds.
        userDetails.pinInBackground("blocked", null);
        relation.add(userDetails);
        currentUser.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if( e == null ) {
                    userDetails.pinInBackground("blocked", null);
                    setResult(2);
                } else {
                    showToast("Ocorreu um erro, tente novamente!");
                }
            }
        });
    }

    @Override
    public void onFlirt(final UserDetails userDetails, UserDetailsView view) {
        try {
            final UserMatch userMatch = AppDBOpenHelper.getMatchForId(userDetails.getObjectId());
            UserDetails me = (UserDetails) currentUser.get("userDetails");
            // With no local match row, nothing happens. A match opens ChatActivity_ with the
            // contact id; an earlier flirt from a non-VIP gets the refusal toast.
            if( userMatch != null ) {
                if (userMatch.hasMatch())
                {
                    Intent intent = new Intent(getActivity(), ChatActivity_.class);
                    intent.putExtra("id", userDetails.getObjectId());
                    startActivity(intent);
                } else if( userMatch.hasFlirt() && me.hasIsVip() == false) {
                    showToast("Você só pode mandar uma cantada por pessoa... a não ser que você seja VIP. ");
                }
                else
                if( (me.hasIsVip() && userMatch.getFlirtCount() <= 3) || me.hasIsVip() == false) {
                    CantadaFragment fragment = CantadaFragment_.builder().build();
                    fragment.setListener(new CantadaFragment.DialogListener() {
                        @Override
                        public void onOkButtonClicked(String message) {
                            try {
                                String receiver = userDetails.getObjectId();
                                // Publishes to the receiver's id as channel, with getMyChannel as
                                // sender, the text prefixed by "Cantada recebida:" and type 2; the
                                // toast shows only on the success callback.
                                PubnubPusher.publish(receiver, new ChatMessage(PubnubPusher
                                        .getMyChannel(), receiver, "Cantada recebida: \n"+message, 2), new Callback() {
                                    @Override
                                    public void successCallback(String channel, Object message) {
                                        showToast("Cantada enviada!");
                                    }
                                });

                                // The count and flag are updated right after publish is called,
                                // without waiting for its callback.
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

    @Background
    public void saveRelation(UserDetails userDetails) {

        try {
            UserRelation userLike = new UserRelation(userDetails);
            userLike.save();

            // Looks for the reverse record, with user1 as the contact and user2 as the current
            // user's details; finding one means both users liked each other. If the lookup throws,
            // the catch below skips the match steps.
            ParseQuery<UserRelation> queryRel = new ParseQuery<>(UserRelation.class);
            queryRel.whereEqualTo("user1", userDetails.getObjectId());
            queryRel.whereEqualTo("user2", ((ParseObject)currentUser.get("userDetails")).getObjectId());
            UserRelation relation = queryRel.getFirst();
            if( relation != null ) {
                showToast(String.format("Você e %s se curtiram!" , userDetails.getName()));
                UserMatch userMatch = AppDBOpenHelper.getMatchForId(userDetails.getObjectId());
                if( userMatch == null ) {
                    userMatch = new UserMatch(userDetails.getObjectId());
                    userMatch.setupDao(getActivity());
                }
                // Both match and flirt are set before create, whether the row was just built or
                // already stored.
                userMatch.setMatch(true);
                userMatch.setFlirt(true);
                userMatch.create();

                // The message has empty sender and receiver and is stamped with the current time
                // before it is written to the user-message table for this contact.
                ChatMessage message = new ChatMessage("", "", "Combinados!");
                message.setDate(new Date(System.currentTimeMillis()));
                ChatMessageService.updateTableUserMessage(message, userDetails.getObjectId(), true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    @UiThread
    public void showToast(String message) {
        // Marked @UiThread so Parse callbacks and the background method can call it directly.
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @UiThread
    public void setLoading(boolean loading) {
        this.loading.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // The flag is set before the default back handling finishes the screen.
        setFromPreviousActivity(true);
        super.onBackPressed();
    }
}
