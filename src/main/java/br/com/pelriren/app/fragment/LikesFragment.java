/*
 * Lists the users the current user has liked, loaded through Connector.getUserLikes into a
 * UserDetailAdapter. The fragment registers itself as the adapter's LikeListener, so row actions
 * come back here. A dislike adds the person to the current Parse user's "dislikes" relation and
 * pins them locally under "blocked". The row is removed only after the user save succeeds. A flirt
 * looks up the local UserMatch and, depending on the match state and the VIP flag, opens a chat,
 * opens the membership screen, records a flirt, or shows a limit alert.
 */
package br.com.pelriren.app.fragment;

import android.app.ListFragment;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Toast;

import br.com.pelriren.app.AdesaoActivity_;
import br.com.pelriren.app.ChatActivity_;
import br.com.pelriren.app.R;
import br.com.pelriren.app.adapter.UserDetailAdapter;
import br.com.pelriren.app.connection.Connector;
import br.com.pelriren.app.listener.LikeListener;
import br.com.pelriren.app.model.AppDBOpenHelper;
import br.com.pelriren.app.model.UserDetails;
import br.com.pelriren.app.model.UserMatch;
import br.com.pelriren.app.preferences.SecurityPref_;
import br.com.pelriren.app.view.UserDetailsView;

import com.parse.ParseException;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.sql.SQLException;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment
public class LikesFragment extends ListFragment implements LikeListener {

	@Bean
	Connector connector;
	/**
	 * Read once when the fragment instance is created, so a later change of logged-in user is not
	 * seen by this instance.
	 */
	private ParseUser currentUser = ParseUser.getCurrentUser();

	@Pref
	SecurityPref_ securityPref;

	@Bean
	UserDetailAdapter adapter;

	@AfterViews
	public void init() {
		securityPref.edit().unlocked().put(true).apply();

		adapter.setLikeListener(this);
		// Invoca os usuarios que ele curtiu
		connector.getUserLikes(new Connector.Callback<List<UserDetails>>() {

			@Override
			public void onConnectionSuccess(List<UserDetails> response) {
				// The adapter is attached in both callbacks so the ListFragment can leave its
				// loading state and show the empty text even when the request fails.
				setListAdapter(adapter);
				adapter.setList(response);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onConnectionError(Exception ex, Object response) {
				setListAdapter(adapter);
			}
		});
		getListView().setDivider(null);
		setupListView();
	}

	public void setupListView() {
		// The text appears only while the adapter holds no rows.
		setEmptyText("Ainda não curtiu ninguém? \n O que está esperando? Comece já!");
		ListView lv = getListView();
		// The empty view exists at this point because setEmptyText has just created it.
		lv.getEmptyView().setPadding(10, 10, 10, 10);
		lv.setDivider(null);
	}

	@Override
	public void onLike(UserDetails userDetails, UserDetailsView v) {
		// Não será necessário
	}

	@Override
	public void onDislike(final UserDetails userDetails, UserDetailsView v) {
		// Insere o usuario na lista "blocked"
		ParseRelation<UserDetails> relation = currentUser.getRelation("dislikes");
		relation.add(userDetails);
		// Pinned with no callback, so a failed local pin goes unnoticed; the relation change
		// reaches the server only through the save below.
		userDetails.pinInBackground("blocked", null);
		currentUser.saveInBackground(new SaveCallback() {

			@Override
			public void done(ParseException e) {
				if (e == null) {
					// Removes the same instance the row handed in, and only once the server
					// confirms the save.
					adapter.getList().remove(userDetails);
					adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(getActivity(),
							"Ocorreu um erro, tente novamente!",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	@Override
	public void onFlirt(UserDetails userDetails, UserDetailsView v) {
		try {
			// A null match, meaning no local record for this user, leaves the method doing
			// nothing.
			UserMatch match = AppDBOpenHelper.getMatchForId(userDetails
					.getObjectId());
			// Expects a UserDetails object stored under "userDetails" on the current user.
			UserDetails me = (UserDetails) currentUser.get("userDetails");

			if (match != null) {
				if (match.hasMatch()) {
					Intent it = new Intent(getActivity(), ChatActivity_.class);
					it.putExtra("id", userDetails.getObjectId());
					startActivity(it);
				} else {
					// Worked cases: a non-VIP who has already flirted goes to AdesaoActivity_. A
					// non-VIP who has not flirted, or a VIP with flirt count 3 or less, gets the
					// flirt recorded. A VIP with a count of 4 or more sees the limit alert.
					if (match.hasFlirt() && !me.hasIsVip()) {
						Intent i = new Intent(getActivity(),
								AdesaoActivity_.class);
						startActivity(i);
					} else if (me.hasIsVip()
							&& match.getFlirtCount() <= 3
							|| !me.hasIsVip()) {
						Toast.makeText(getActivity(), "Finja que rolou uma cantada :D", Toast.LENGTH_SHORT).show();
						match.setFlirt(true);
						match.update();
					} else {
						Toast.makeText(getActivity(),
								getString(R.string.alerta_cantadas_enviadas),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		} catch (SQLException e) {
			// A database failure is only printed; the user gets no feedback.
			e.printStackTrace();
		}
	}
}
