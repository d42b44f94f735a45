/*
 * Shows the conversations stored locally, one row per conversation, and opens the chat screen for
 * a tapped row. update() loads the rows from the local database and attaches each row's contact.
 * It then drops rows whose contact is pinned under "blocked" and hands the result to the adapter.
 * It runs on every resume, and on every local broadcast of a received or updated message while the
 * fragment is resumed; the receiver is registered in onResume and removed in onPause.
 */
package br.com.pelriren.app.fragment;

import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import br.com.pelriren.app.ChatActivity_;
import br.com.pelriren.app.FlirtApplication;
import br.com.pelriren.app.adapter.UserMessagesAdapter;
import br.com.pelriren.app.chat.ChatMessageService;
import br.com.pelriren.app.chat.model.TableUserMessage;
import br.com.pelriren.app.model.UserDetails;
import br.com.pelriren.app.preferences.SecurityPref_;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment
public class MessagesListFragment extends ListFragment {

	@Bean
	UserMessagesAdapter adapter;
	private List<TableUserMessage> list;

    @Pref
    SecurityPref_ securityPref;
	
	private final MessageBroadcastReceiver broadcastReceiver = new MessageBroadcastReceiver();
	
	@AfterViews
	public void init() {
        // Marks the security preference as unlocked each time the views are bound.
        securityPref.edit().unlocked().put(true).apply();

		setupListView();
		setListAdapter(adapter);
	}
	
	public void setupListView() {
		setEmptyText("Nenhuma conversa ainda... \n Vamos lá, comece a paquerar!");

		ListView listView = getListView();
		listView.getEmptyView().setPadding(10, 10, 10, 10);
        listView.setDivider(null);
	}

	/**
	 * retorna lista de conversas salvas no sqlLite e retira as que foram salvas 
	 * as quais a pessoa foi bloqueada 
	 */
	 private void update() {
		 try {
			 list = FlirtApplication.getOpenHelper().getUserHistory();
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		 // A copy of the rows taken before any removal, so the blocked-contact loop can remove
		 // from list while iterating the copy without a concurrent modification error.
		 ArrayList<TableUserMessage> tempoList = new ArrayList<TableUserMessage>();
		 for(TableUserMessage tum : list) {
			 tempoList.add(tum);
			 // Each row gets its contact by id. On a CACHE_MISS the contact is fetched in the
			 // background, and a successful fetch reruns update() to rebuild the rows.
			 UserDetails contact = UserDetails.createWithoutData(UserDetails.class, tum.getUserId());
			 try {
				 tum.setUserDetails(contact);
                 contact.fetchIfNeeded();
				 contact.pinInBackground("contacts", null);
			 } catch(ParseException e) {
				 if(e.getCode() == ParseException.CACHE_MISS) {
					 contact.fetchInBackground(new GetCallback<UserDetails>() {
						 @Override
						 public void done(UserDetails contact, ParseException e) {
							 if (e == null) {
								 contact.pinInBackground("contacts", null);
								 update();
								 adapter.notifyDataSetChanged();
							 }
						 }
					 });
				 }
			 }
		 }

		 try {
			 // Reads the blocked contacts from the local pin only, without a network query; a row
			 // is dropped when contains finds its contact among these objects by equals.
			 List<UserDetails> blocked = ParseQuery.getQuery(UserDetails.class).fromPin("blocked").find();
			 for(TableUserMessage tum : tempoList) {
				 if(blocked.contains(tum.getUserDetails())) {
					 list.remove(tum);
				 }
			 }
		 } catch (ParseException e) {
			 e.printStackTrace();
		 }

		 adapter.setList(list);
		 adapter.notifyDataSetChanged();
	 }

	@Override
	public void onResume() {
		super.onResume();
		update();
		
		// Both actions go to the same receiver, so the single unregisterReceiver call in onPause
		// removes both registrations.
		LocalBroadcastManager.getInstance(getActivity())
			.registerReceiver(broadcastReceiver, new IntentFilter(ChatMessageService.ACTION_MESSAGE_RECEIVED));
		LocalBroadcastManager.getInstance(getActivity())
			.registerReceiver(broadcastReceiver, new IntentFilter(ChatMessageService.ACTION_MESSAGE_UPDATED));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Clears the current chat id held by ChatMessageService whenever this list goes to the
		// background.
		ChatMessageService.setCurrentChatId(null);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		TableUserMessage item = adapter.getItem(position);
		UserDetails contact = item.getUserDetails();
		// The contact is pinned locally before the chat opens, and only its object id travels in
		// the "id" extra.
		contact.pinInBackground();

		Intent intent = new Intent(getActivity(), ChatActivity_.class);
		intent.putExtra("id", contact.getObjectId());
		startActivity(intent);
	}
	
	private class MessageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			update();
		}
	}
}
