/*
 * Shows the list of candidate users loaded by Connector and acts on the like, dislike and flirt
 * actions that the adapter reports back. A like is saved to the user's Parse "likes" relation; in
 * the background a UserRelation is saved and a reverse relation is looked up to detect a mutual
 * match, which is recorded as a local UserMatch and a chat entry. onFlirt uses that local match
 * record to choose between opening a chat, sending a flirt message over Pubnub, or refusing by VIP
 * status and count. The options menu holds filter, invite, share and logout, plus a location
 * submenu rebuilt from locations stored as JSON in preferences. Picking a location marks it in
 * use, saves the list and reloads the users. currentUser and details are read when the fragment is
 * created, and details is re-read on each resume.
 */
package br.com.pelriren.app.fragment;

import android.app.ListFragment;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.ListView;
import android.widget.Toast;

import br.com.pelriren.app.ChatActivity_;
import br.com.pelriren.app.FlirtApplication;
import br.com.pelriren.app.LoginActivity_;
import br.com.pelriren.app.MainActivity_;
import br.com.pelriren.app.R;
import br.com.pelriren.app.adapter.UserDetailAdapter;
import br.com.pelriren.app.chat.ChatMessageService;
import br.com.pelriren.app.chat.PubnubPusher;
import br.com.pelriren.app.chat.model.ChatMessage;
import br.com.pelriren.app.connection.Connector;
import br.com.pelriren.app.listener.LikeListener;
import br.com.pelriren.app.model.AppDBOpenHelper;
import br.com.pelriren.app.model.ParseSession_;
import br.com.pelriren.app.model.UserDetails;
import br.com.pelriren.app.model.UserLocation;
import br.com.pelriren.app.model.UserLocationShared_;
import br.com.pelriren.app.model.UserMatch;
import br.com.pelriren.app.model.UserRelation;
import br.com.pelriren.app.preferences.SecurityPref_;
import br.com.pelriren.app.util.GPSUtil;
import br.com.pelriren.app.util.Util;
import br.com.pelriren.app.view.UserDetailsView;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.gson.reflect.TypeToken;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.pubnub.api.Callback;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment
@OptionsMenu(R.menu.main)
public class MainFragment extends ListFragment implements LikeListener, FiltroFragment.DialogListener, LocalizacoesFragment.LocalizacoesDialogListener {

	/**
	 * The adapter reports like, dislike and flirt actions back here once init registers this
	 * fragment as its listener.
	 */
	@Bean UserDetailAdapter adapter;
	@Bean Connector connector;
	@Pref ParseSession_ parseSession;
	@Pref SecurityPref_ securityPref;
	@Pref UserLocationShared_ userLocationDB;

	/**
	 * Ids for the location submenu. They lie above 0–4, which onPrepareOptionsMenu gives to the
	 * first saved locations, so the two kinds of id never collide.
	 */
	final int MENU_LOCATION_ID = 1001;
	final int MENU_LOCATION_CONFIG_ID = 1002;
	final int MENU_LOCATION_PROXIMIDADES = 1003;
	final int MENU_LOCATION_VIP = 1004;

	private Boolean criado = false;

	private ParseUser currentUser = ParseUser.getCurrentUser();
	private UserDetails details = (UserDetails) currentUser.get("userDetails");

	/**
	 * Runs after the views exist. The listener is set before update() so the loaded rows can
	 * report actions at once.
	 */
	@AfterViews
	public void init() {
		// Session flag "1" while on this screen; menuSair writes "0".
		parseSession.edit().session().put("1").apply();
		connector.checkMatches();
		adapter.setLikeListener(this);
		update();
		setupListView();
	}
	
	/**
	 * Asynchronous load of the candidate list. On error the adapter is still attached, keeping
	 * whatever list it held, and the list is shown so the progress indicator ends.
	 */
	public void update() {

		connector.getUserMatchList(new Connector.Callback<List<UserDetails>>() {

			@Override
			public void onConnectionSuccess(List<UserDetails> response) {
				MainFragment.this.setListAdapter(adapter);
				adapter.setList(response);
				adapter.notifyDataSetChanged();

				try {
					// Any exception from setListShown is swallowed, so a failed call does not
					// break the callback.
					MainFragment.this.setListShown(true);
				} catch (Exception e){}
			}

			@Override
			public void onConnectionError(Exception ex, Object response) {
				ex.printStackTrace();
				MainFragment.this.setListAdapter(adapter);
				try {
					MainFragment.this.setListShown(true);
				} catch (Exception e){}
			}
		});
	}

	/**
	 * setEmptyText installs the empty view that getEmptyView then returns for padding; no dividers
	 * are drawn between rows.
	 */
	public void setupListView(){
		setEmptyText("Não existem usuários compatíveis com seu filtro atualmente... \n Que tal fazer uma procura diferente?");
		ListView listView = getListView();
		listView.getEmptyView().setPadding(10,10, 10, 10);
		listView.setDivider(null);
	}
	
	/**
	 * Adds the user to the "likes" relation and starts saveRelation in the background without
	 * waiting for it, then saves the current user. A successful save creates a local UserMatch row
	 * when none exists; onFlirt does nothing for users without such a row.
	 */
	@Override
	public void onLike(UserDetails userDetails, UserDetailsView view) {
		ParseRelation<UserDetails> relation = currentUser.getRelation("likes");
		relation.add(userDetails);
		saveRelation(userDetails);

		currentUser.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e == null) {
					try {
						UserMatch match = AppDBOpenHelper.getMatchForId(userDetails.getObjectId());
						if (match == null) {
							match = new UserMatch(userDetails.getObjectId());
							match.setupDao(getActivity());
							match.getDao().create(match);
							adapter.notifyDataSetChanged();
						}
					} catch (SQLException err) {

					}
				} else {
					showToast("Ocorreu um erro, tente novamente!");
				}
			}
		});
	}

	/**
	 * Saves the like as a UserRelation, then looks for the reverse relation, in which the liked
	 * user is user1 and this user's details are user2. Parse's getFirst throws when no row
	 * matches, so a one-sided like ends in the catch, printed, with no match recorded.
	 */
	@Background
	public void saveRelation(UserDetails pUserDetails) {
		try {
			UserRelation like = new UserRelation(pUserDetails);

			like.save();

			ParseQuery<UserRelation> queryRel = new ParseQuery<>(UserRelation.class);
			queryRel.whereEqualTo("user1", pUserDetails.getObjectId());
			queryRel.whereEqualTo("user2", ((ParseObject) currentUser.get("userDetails")).getObjectId());

			UserRelation relation = queryRel.getFirst();

			// Mutual like: an existing or new UserMatch is flagged as match and flirt, the list is
			// refreshed on the UI thread, and a "Combinados!" entry is written to that user's
			// message table.
			if (relation != null) {
				showToast(String.format("Você e %s se curtiram!",pUserDetails.getName()));
				UserMatch match = AppDBOpenHelper.getMatchForId(pUserDetails.getObjectId());
				if(match == null) {
					match = new UserMatch(pUserDetails.getObjectId());
					match.setupDao(getActivity());
				}
				match.setMatch(true);
				match.setFlirt(true);

				match.create();
				refreshList();
				ChatMessage chatmsg = new ChatMessage("","", "Combinados!");
				chatmsg.setDate(new Date(System.currentTimeMillis()));
				ChatMessageService.updateTableUserMessage(chatmsg, pUserDetails.getObjectId(), true);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pins the user under the "blocked" label and adds them to "dislikes". The row leaves the list
	 * only after the user save succeeds; on failure a toast is shown and the row stays.
	 */
	@Override
	public void onDislike(final UserDetails userDetails, UserDetailsView view) {
		final ParseRelation<UserDetails> relation = currentUser.getRelation("dislikes");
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
	 * Does nothing without a local UserMatch. With a match it opens the chat. Otherwise a non-VIP
	 * may flirt only while hasFlirt is false, and a VIP while flirtCount ≤ 3, so flirtCount 0
	 * through 3 pass and a VIP sends at most four, after which the else branch shows the alert.
	 */
	@Override
	public void onFlirt(final UserDetails pUserDetails, UserDetailsView view) {
		try {

			final UserMatch userMatch = AppDBOpenHelper.getMatchForId(pUserDetails.getObjectId());
			if(userMatch != null) {
				if (userMatch.hasMatch()) {
					// Abrir chat
					Intent vIntent = new Intent(getActivity(), ChatActivity_.class);
					vIntent.putExtra("id", pUserDetails.getObjectId());
					startActivity(vIntent);
				} else if (userMatch.hasFlirt() && !details.hasIsVip()) {
					showToast("Você só pode mandar uma cantada por pessoa... a não ser que você seja VIP. ");
				} else if ((details.hasIsVip() && userMatch.getFlirtCount() <= 3) || (!details.hasIsVip())) {

					CantadaFragment cantada = CantadaFragment_.builder().build();
					cantada.setListener(new CantadaFragment.DialogListener() {
						@Override
						public void onOkButtonClicked(String message) {
							try {
								final String receiver = pUserDetails.getObjectId();
								ChatMessage chatMessage = new ChatMessage(PubnubPusher.getMyChannel(), receiver, "Cantada recebida: \n" + message, 2);

								PubnubPusher.publish(receiver, chatMessage, new Callback() {
									@Override
									public void successCallback(String channel, Object message) {
										showToast("Cantada enviada!");
									}
								});
								// The count and flag are updated as soon as the publish call is
								// made, not in successCallback.
								userMatch.setFlirtCount(userMatch.getFlirtCount() + 1);
								userMatch.setFlirt(true);
								userMatch.update();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

					cantada.show(getFragmentManager(), "cantada");


				} else {
					showToast(getString(R.string.alerta_cantadas_enviadas));
				}
			}
		} catch(SQLException err){
			err.printStackTrace();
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
	public void showToast(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * AndroidAnnotations binds this to the menu item whose id matches the method name. After the
	 * dialog's OK, onOkButtonClicked hides the list and reloads it.
	 */
	@OptionsItem
	public void menuFilter() {
		FiltroFragment filtro = FiltroFragment_.builder().build();
		filtro.setListener(this);
		filtro.show(getFragmentManager(), "filtro");
	}
	
	@Override
	public void onOkButtonClicked() {
		setListShown(false);
		update();
	}
	
	@OptionsItem
	public void menuInviteFacebook() {

		// When the invite dialog cannot be shown, the tap does nothing.
		if (AppInviteDialog.canShow()) {
			AppInviteContent content = new AppInviteContent.Builder()
					.setApplinkUrl(getString(R.string.facebook_app_link))
					.setPreviewImageUrl(getString(R.string.facebook_preview_img_url)).build();
			AppInviteDialog.show(getActivity(), content);
		}
	}
	
	@OptionsItem
	public void menuShare() {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);

		String strLinkPlayStore = "https://play.google.com/store/apps/details?id=";
		// The store link ends with this app's package name.
		strLinkPlayStore += FlirtApplication.getInstance().getPackageName();


		String text = "Ei, eu comecei a usar o Flirt. É um aplicativo gratuito que permite conexão com pessoas próximas e com interesses em comum. Comece a usar também: " + strLinkPlayStore;
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		sendIntent.setType("text/plain");
		
		// Started for a result so that onActivityResult runs when the share chooser returns.
		startActivityForResult(sendIntent, 101);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Sets both security preference flags for any returning request, since requestCode and
		// resultCode are not checked.
		securityPref.edit().prevAct().put(true).unlocked().put(true).apply();
	}

	@OptionsItem
	public void menuSair() {
		// Session flag back to "0"; finishing keeps this screen off the back stack behind login.
		parseSession.edit().session().put("0").apply();
		Intent vIntent = new Intent(getActivity(), LoginActivity_.class);
		startActivity(vIntent);
		getActivity().finish();
	}

	/**
	 * Rebuilds the location submenu each time the menu is prepared. The old submenu, the items
	 * with ids 0–4 and the config item are removed first, so repeated calls do not add the same
	 * items twice.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu){
		menu.removeItem(MENU_LOCATION_ID);

		// Remove all itens
		menu.removeItem(0);
		menu.removeItem(1);
		menu.removeItem(2);
		menu.removeItem(3);
		menu.removeItem(4);
		menu.removeItem(MENU_LOCATION_CONFIG_ID);


		ArrayList<UserLocation> locationsList = retornaLocaisUsuario();

		SubMenu subMenu1 = menu.addSubMenu(0, MENU_LOCATION_ID, 0, "Localização");
		MenuItem subMenu1Item = subMenu1.getItem();
		subMenu1Item.setIcon(R.drawable.ic_action_place);
		subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		subMenu1.add(0, MENU_LOCATION_PROXIMIDADES, 0, "Proximidades");

		// Each saved location uses its list index as the item id
		for (int i = 0; i < locationsList.size(); i++) {
			UserLocation curLocation = locationsList.get(i);
			// The item id equals the list index, which matches cases 0–4 in onOptionsItemSelected;
			// a sixth or later location gets an id of 5 or more, falls to default and changes
			// nothing.
			subMenu1.add(0, i, 0, curLocation.getNome());
		}

		subMenu1.add(0, MENU_LOCATION_CONFIG_ID, 0, "Meus locais");
		super.onPrepareOptionsMenu(menu);
	}


	/**
	 * Reads the locations JSON from preferences and turns it into a list with Gson's TypeToken
	 * type. When nothing is stored it returns an empty list, so the submenu gets no saved
	 * locations.
	 */
	private ArrayList<UserLocation> retornaLocaisUsuario() {
		ArrayList<UserLocation> locationsList = new ArrayList<UserLocation>();
		Type listType = new TypeToken<List<UserLocation>>() {
		}.getType();
		String sLocations = userLocationDB.jsonLocations().getOr(null);
		if (sLocations != null) {
			locationsList = (ArrayList<UserLocation>) Util.fromJsonString(sLocations, listType);
		}
		return locationsList;
	}

	/**
	 * The list is re-read from preferences on each selection. Cases 0–4 mark only the chosen index
	 * as in use: picking id 2 with four saved locations gives false, false, true, false. Then the
	 * list is saved and the users reloaded. "Proximidades" clears every flag and restores the
	 * default title.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {


		ArrayList<UserLocation> locations = retornaLocaisUsuario();

		// Handle item selection
		switch (item.getItemId()) {

			case 0:
				// The item for an index exists only when a location is stored at that index, so
				// get(index) is in range.
				UserLocation locItem = locations.get(0);
				getActivity().getActionBar().setTitle(locItem.getNome());
				for (int i = 0; i < locations.size(); i++) {
					if (i == 0) locations.get(i).setInUse(true);
					else locations.get(i).setInUse(false);
				}
				saveLocations(locations);
				setListShown(false);
				update();
				break;
			case 1:
				locItem = locations.get(1);
				getActivity().getActionBar().setTitle(locItem.getNome());

				for (int i = 0; i < locations.size(); i++) {
					if (i == 1) locations.get(i).setInUse(true);
					else locations.get(i).setInUse(false);
				}
				saveLocations(locations);
				setListShown(false);
				update();
				break;
			case 2:
				locItem = locations.get(2);
				getActivity().getActionBar().setTitle(locItem.getNome());

				for (int i = 0; i < locations.size(); i++) {
					if (i == 2) locations.get(i).setInUse(true);
					else locations.get(i).setInUse(false);
				}
				saveLocations(locations);
				setListShown(false);
				update();
				break;
			case 3:
				locItem = locations.get(3);
				getActivity().getActionBar().setTitle(locItem.getNome());

				for (int i = 0; i < locations.size(); i++) {
					if (i == 3) locations.get(i).setInUse(true);
					else locations.get(i).setInUse(false);
				}
				saveLocations(locations);
				setListShown(false);
				update();
				break;
			case 4:
				locItem = locations.get(4);
				getActivity().getActionBar().setTitle(locItem.getNome());

				for (int i = 0; i < locations.size(); i++) {
					if (i == 4) locations.get(i).setInUse(true);
					else locations.get(i).setInUse(false);
				}
				saveLocations(locations);
				setListShown(false);
				update();
				break;
			case MENU_LOCATION_CONFIG_ID:
				LocalizacoesFragment localizacao = LocalizacoesFragment_.builder().build();
				localizacao.setListener(this);
				localizacao.show(getFragmentManager(), "localizacao");
				break;
			case MENU_LOCATION_PROXIMIDADES:
				getActivity().getActionBar().setTitle(R.string.menu_principal);
				for (int i = 0; i < locations.size(); i++) {
					locations.get(i).setInUse(false);
				}
				saveLocations(locations);
				setListShown(false);
				update();
				break;
			default:
				break;

		}

		// Every selection, handled or not, also goes to the superclass, whose result is returned.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the whole list back as one JSON string; apply() writes it asynchronously.
	 */
	private void saveLocations(ArrayList<UserLocation> locationsList) {
		String sLocations = Util.toJsonString(locationsList);
		// Save locations
		userLocationDB.edit().jsonLocations().put(sLocations).apply();
	}


	/**
	 * Invalidating the menu makes onPrepareOptionsMenu rebuild the submenu from the saved list
	 * after the dialog may have changed it.
	 */
	@Override
	public void onLocalizacaoOkButtonClicked() {

		// Recreate options
		ActivityCompat.invalidateOptionsMenu(getActivity());
	}

	@Override
	public void onCancelButtonClicked() {
		// Recreate options
		ActivityCompat.invalidateOptionsMenu(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		// The loading state is turned on and back off within this method; fetchInBackground
		// returns at once, so the fetch is not waited for.
		GPSUtil.checkGPS(getActivity());
		((MainActivity_) getActivity()).setLoading(true);
		// Rebuilds the location submenu on each resume.
		ActivityCompat.invalidateOptionsMenu(getActivity());
		// Details are re-read in the background on each resume; a ParseException is printed and
		// the old values stay.
		details = (UserDetails) currentUser.get("userDetails");
		details.fetchInBackground(new GetCallback<UserDetails>() {
			@Override
			public void done(UserDetails object, ParseException err) {
				if (err != null)
					err.printStackTrace();
			}
		});
		((MainActivity_) getActivity()).setLoading(false);
	}
}
