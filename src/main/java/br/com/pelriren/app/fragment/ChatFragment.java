/*
 * Shows the conversation with one contact, loaded from the local database in date order, and sends
 * new messages through PubnubPusher. setUserDetails must be called before the fragment starts,
 * since init, the receiver and the resume and pause hooks all read the contact. While resumed, it
 * registers as the current chat. ChatMessageService then skips notifications for this contact, and
 * its broadcasts add incoming messages to the list.
 */
package br.com.pelriren.app.fragment;

import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import br.com.pelriren.app.FlirtApplication;
import br.com.pelriren.app.R;
import br.com.pelriren.app.adapter.ChatMessageAdapter;
import br.com.pelriren.app.chat.ChatMessageService;
import br.com.pelriren.app.chat.PubnubPusher;
import br.com.pelriren.app.chat.model.ChatMessage;
import br.com.pelriren.app.model.UserDetails;
import br.com.pelriren.app.preferences.SecurityPref_;

import com.pubnub.api.Callback;
import com.pubnub.api.PubnubError;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

/**
 * The one-to-one chat with a contact: stored messages, sending, and messages as they arrive.
 */
@EFragment(R.layout.frag_chat)
public class ChatFragment extends ListFragment {

    @Bean
    ChatMessageAdapter adapter;

    @ViewById
    EditText editChat;

    @Pref
    SecurityPref_ securityPref;

    private UserDetails contact;
    /**
     * The adapter holds this same list object, so adding to it and calling notifyDataSetChanged is
     * how new rows appear; init replaces it with the stored messages.
     */
    private List<ChatMessage> messages = new ArrayList<ChatMessage>();

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ChatMessage message = (ChatMessage) intent.getSerializableExtra(ChatMessageService.EXTRA_MESSAGE);
            // Only messages sent by this contact are added, and broadcasts for other chats are
            // ignored.
            if (contact.getObjectId().equals(message.getSender())) {
                messages.add(message);
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // null lets the generated subclass inflate frag_chat instead of ListFragment's own list.
        return null;
    }

    public void setUserDetails(UserDetails contact) {
        this.contact = contact;
    }

    @AfterViews
    public void init() {
        securityPref.edit().unlocked().put(true).apply();
        try {
            // If loading fails, the list stays empty and new messages still show.
            messages = FlirtApplication.getOpenHelper().getMessages(contact.getObjectId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        adapter.setList(messages);
        setListAdapter(adapter);
        getListView().setDivider(null);
        // Stacking from the bottom keeps the newest messages in view.
        getListView().setStackFromBottom(true);
    }

    @Click
    public void btSend() {
        String text = editChat.getText().toString().trim();
        // Blank or whitespace-only input sends nothing.
        if (text.length() == 0) {
            return;
        }
        // The sender is the own channel and the receiver the contact, so getMessages finds this
        // message through its receiver field.
        ChatMessage message = new ChatMessage(PubnubPusher.getMyChannel(), contact.getObjectId(), text);
        // The date is set before publishing, so the sent copy and the stored one agree to the
        // second that equals compares.
        message.setDate(new Date());
        try {
            // Errors reported later arrive in errorCallback and only show a toast; by then the
            // message is already saved and listed.
            PubnubPusher.publish(contact.getObjectId(), message, new Callback() {
                @Override
                public void errorCallback(String channel, PubnubError error) {
                    showToast("Ocorreu um erro ao enviar a mensagem!");
                }
            });
        } catch (Exception e) {
            // A synchronous failure returns before saving, so nothing is stored or shown.
            e.printStackTrace();
            showToast("Ocorreu um erro ao enviar a mensagem!");
            return;
        }
        // The conversation row is keyed by the contact, and no update broadcast is sent for own
        // messages.
        ChatMessageService.saveMessage(message, contact.getObjectId());
        messages.add(message);
        adapter.notifyDataSetChanged();
        editChat.setText("");
    }

    @UiThread
    void showToast(String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on resume and cleared on pause, so notifications are suppressed for this chat only
        // while it is on screen.
        ChatMessageService.setCurrentChatId(contact.getObjectId());
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver,
                new IntentFilter(ChatMessageService.ACTION_MESSAGE_RECEIVED));
    }

    @Override
    public void onPause() {
        super.onPause();
        ChatMessageService.setCurrentChatId(null);
        // Unregistering here pairs with the registration in onResume and stops updates to a hidden
        // list.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }
}
