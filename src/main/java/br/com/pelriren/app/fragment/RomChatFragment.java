/*
 * Runs a chat room. init reads the room name from the activity intent, stores it in the session
 * preferences, subscribes to that channel and publishes an "entered" notice, then keeps an
 * in-memory message list shown through RomChatMessageAdapter. Text and photos go out through
 * PubnubPusher.publishRomChat with a ChatCallback, and incoming messages arrive as local
 * broadcasts registered in onResume and unregistered in onPause. setUserDetails must be called
 * before init, because the entry notice and every outgoing message read the user's name and age.
 */
package br.com.pelriren.app.fragment;

import android.app.Activity;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.pelriren.app.FlirtApplication;
import br.com.pelriren.app.R;
import br.com.pelriren.app.RomUsersActivity_;
import br.com.pelriren.app.adapter.RomChatMessageAdapter;
import br.com.pelriren.app.chat.ChatMessageService;
import br.com.pelriren.app.chat.PubnubPusher;
import br.com.pelriren.app.chat.model.ChatMessage;
import br.com.pelriren.app.model.ParseSession_;
import br.com.pelriren.app.model.UserDetails;
import br.com.pelriren.app.preferences.SecurityPref_;
import br.com.lanvelio.BaseActivity;
import br.com.lanvelio.util.PhotoUtil;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.SaveCallback;
import com.pubnub.api.Callback;
import com.pubnub.api.PubnubError;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment(R.layout.frag_rom_chat)
@OptionsMenu(R.menu.room_chat_menu)
public class RomChatFragment extends ListFragment {

    private final BroadcastReceiver broadcastReceiver = new MessageBroadcastReceiver();

    /**
     * Matched in onActivityResult to pick out the camera result.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 101;

    @Bean
    RomChatMessageAdapter adapter;

    private List<ChatMessage> messagesList;

    @ViewById
    EditText editChatRom;

    @ViewById
    ImageButton btSend;

    String rom;

    private String receiver;

    private UserDetails userDetails;

    @Pref
    ParseSession_ parseSession;

    @Pref
    SecurityPref_ securityPref;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @AfterViews
    public void init(){

        securityPref.edit().unlocked().put(true).apply();

        // Null if the activity was started without the "romChat" extra; storing it lets onResume
        // read the room back.
        rom = getActivity().getIntent().getStringExtra("romChat");
        parseSession.edit().room().put(rom).apply();
        try{
            getActivity().setTitle(rom);
        }catch(IllegalStateException ex){
            ex.printStackTrace();
        }
        // Subscription and entry notice share one try, so if subscribing throws, no entry notice
        // is sent.
        try{
            PubnubPusher.subscribeChannel(rom);
            sendEnterRomMessage();
        }catch (Exception e){
            e.printStackTrace();
        }

        receiver = "";

        editChatRom.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Any non-empty text, spaces only included, triggers btSend; returning true
                // consumes the action in every case.
                if (v.length() > 0) {
                    btSend();
                }
                return true;
            }
        });

        editChatRom.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Send is enabled only for text with non-blank content: "  " disables it, " hi"
                // enables it.
                btSend.setEnabled(editable.toString().trim().length() > 0);
            }
        });



        // The watcher fires only on changes, so the starting state is set here.
        btSend.setEnabled(editChatRom.getText().toString().trim().length() > 0);

        messagesList = new ArrayList<ChatMessage>();

        setupListView();

        update();

    }

    private void setupListView() {
        ListView listView = getListView();
        listView.setDivider(null);

        // Stacking from the bottom keeps the newest messages in view.
        listView.setStackFromBottom(true);

        // Eight density-independent pixels in device pixels, used for the gap between items and
        // the side padding.
        int oitoDp = FlirtApplication.dpToPixels(8);// 8DP

        listView.setDividerHeight(oitoDp);
        listView.setPadding(oitoDp, 0, oitoDp, 0);
    }

    @Click
    public void btPhoto(){
        takePicture();
    }

    /**
     * The input box is cleared right after publishing is requested, before the outcome is known;
     * on failure ChatCallback puts the text back.
     */
    @Click
    public void btSend(){
        if (FlirtApplication.hasInternetConnection()) {

            try {

                ChatMessage chatMessage = new ChatMessage(
                        PubnubPusher.getMyChannel(),
                        this.receiver,
                        editChatRom.getText().toString());

                chatMessage.setAge(String.valueOf(userDetails.getAge()));
                chatMessage.setNome(userDetails.getName());
                chatMessage.setDate(new Date());

                PubnubPusher.publishRomChat(rom, chatMessage, new ChatCallback(chatMessage));

                editChatRom.setText("");

            }catch (Exception e){
                e.printStackTrace();
            }
        }
        else {
            Toast.makeText(getActivity(), "Aparelho sem conexão no momento, tente novamente.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs on the UI thread, so broadcasts and PubNub callbacks can call it. It hands over the
     * same list reference each time, then rebinds and refreshes the list.
     */
    @UiThread
    public void update(){

        try {
            adapter.setList(messagesList);
        } catch (Exception e) {
            e.printStackTrace();
        }

        setListAdapter(adapter);
        adapter.notifyDataSetChanged();

    }



    // Capture photo

    // Kept across a recreation of the screen while the camera is open.
    @InstanceState
    Uri fileUri;

    /**
     * fileUri is kept so handlePhotoTaken can read the file the camera wrote.
     */
    protected void takePicture(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        fileUri = PhotoUtil.getOutputMediaFileUri();

        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        securityPref.edit().unlocked().put(true).apply();

        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {

            if (resultCode == Activity.RESULT_OK) {

                handlePhotoTaken();
            }
        }
    }

    /**
     * The photo appears in the local list at once with its file path as text. The file is then
     * saved, then a "Photos" object holding it, and only after both succeed is the message
     * published. A failure at any step shows a toast. The 100 quality value has no effect on PNG
     * output.
     */
    private void handlePhotoTaken() {
        String s = fileUri.getPath();
        Bitmap photo = PhotoUtil.resizeBitmap(s);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();

        final ChatMessage chatMessage = new ChatMessage(PubnubPusher.getMyChannel(), this.receiver, s, ChatMessage.TYPE_PHOTO);
        chatMessage.setNome(userDetails.getName());
        chatMessage.setAge(String.valueOf(userDetails.getAge()));
        chatMessage.setDate(new Date());

        try {
            messagesList.add(chatMessage);
            update();
        } catch (Exception ex) {
        }

        final ParseFile pf = new ParseFile("photo.jpg", byteArray);

        Toast.makeText(getActivity(), "Enviando foto...", Toast.LENGTH_LONG).show();

        pf.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {

                if (e == null) {

                    final ParseObject po = ParseObject.create("Photos");

                    po.put("file", pf);

                    po.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                try {

                                    // This is the same object already added to messagesList, so
                                    // the local entry's text changes from the file path to the
                                    // object id too.
                                    chatMessage.setText(po.getObjectId());

                                    // update is false so a failed publish never copies the object
                                    // id into the input box.
                                    PubnubPusher.publishRomChat(rom, chatMessage, new ChatCallback(chatMessage, false));

                                } catch (Exception ex) {

                                    showErroFoto();

                                }
                            } else {

                                showErroFoto();

                            }

                        }
                    });

                } else {

                    showErroFoto();
                }
            }

            // Any exception while showing the toast, such as when the fragment has no activity, is
            // swallowed.
            private void showErroFoto() {
                try {
                    Toast.makeText(getActivity(), "Erro no envio da foto, tente novamente.", Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                }
            }
        });
    }

    public void setUserDetails(UserDetails userDetails) {
        this.userDetails = userDetails;
    }

    /**
     * update is true for typed messages, so a failed send restores their text to the input box;
     * photo, entry and exit messages pass false.
     */
    class ChatCallback extends Callback{
        private ChatMessage chatMessage;

        private boolean update;

        public ChatCallback(ChatMessage message) {
            this.chatMessage = message;
            this.update = true;
        }

        public ChatCallback(ChatMessage message, boolean update) {
            this.chatMessage = message;
            this.update = update;
        }

        @Override
        public void successCallback(String channel, Object message) {
            Log.d("PUBNUB_CALLBACK", "-- success sending -- "+channel+" "+message);
        }

        @Override
        public void errorCallback(String channel, PubnubError error) {
            // showToastError is marked @UiThread, so it can be called from the PubNub callback. For
            // a typed message it puts the unsent text back in the input box.
            showToastError(this);
            Log.d("PUBNUB_CALLBACK", "-- error sending -- "+channel+" "+error);
        }

        public void repairMessageSent(){
            try {
                if (update)
                    editChatRom.setText(chatMessage.getText());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Also refreshes the list after restoring the text.
     */
    @UiThread
    void showToastError(ChatCallback callback){
        Toast.makeText(getActivity(), "Ocorreu um erro ao enviar a mensagem!", Toast.LENGTH_SHORT).show();
        callback.repairMessageSent();
        update();
    }



    @Override
    public void onResume() {
        super.onResume();
        // Re-read from preferences on each resume; an empty string if no room was stored.
        rom = parseSession.room().getOr("");
        // One receiver is registered for both actions, and the single unregister in onPause
        // removes both.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter(ChatMessageService.ACTION_ROM_MESSAGE_RECEIVED));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter(ChatMessageService.ACTION_MESSAGE_UPDATED));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);

        ((BaseActivity)getActivity()).hideKeyboard();
    }

    /**
     * Adds each incoming message unless the list already contains an equal one, and drops an entry
     * notice whose name matches this user. Any exception, such as a missing message or name,
     * discards that broadcast.
     */
    private class MessageBroadcastReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                ChatMessage message = (ChatMessage) intent.getSerializableExtra(ChatMessageService.EXTRA_MESSAGE);
                // skip our own "entered the room" notice
                if(!(message.getType() == ChatMessage.TYPE_ENTERED_ROOM && message.getNome().equals(userDetails.getName()))){

                    if(!messagesList.contains(message))
                        messagesList.add(message);

                    update();

                }

            }catch (Exception e){

            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // For a photo, the text holds the saved object id once sent, or the local file path before
        // that, and is passed on for display.
        ChatMessage message = adapter.getItem(position);
        if(message.isPhoto()){
            PhotoUtil.showPhotoOnGallery(getActivity(),message.getText());
        }

    }

    /**
     * Publishes the entry notice, then records the room on the user and saves it in the
     * background, ignoring the save result.
     */
    private void sendEnterRomMessage() {
        ChatMessage chatMessage = new ChatMessage(
                PubnubPusher.getMyChannel(),
                this.receiver,
                String.format("O usuário %s entrou na sala", userDetails.getName()),
                ChatMessage.TYPE_ENTERED_ROOM);

        chatMessage.setNome(userDetails.getName());
        chatMessage.setAge(String.valueOf(userDetails.getAge()));
        chatMessage.setDate(new Date());

        try {
            PubnubPusher.publishRomChat(rom,chatMessage, new ChatCallback(chatMessage, false));
        }catch (Exception e) {
            e.printStackTrace();
        }

        userDetails.setInRoom(rom);

        userDetails.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {

            }
        });
    }

    /**
     * The blocking dialog cannot be cancelled. The activity finishes only if saving the cleared
     * room succeeds, and the dialog is dismissed either way. If publishing or unsubscribing
     * throws, the dialog is dismissed and the user stays in the room screen.
     */
    public void sendExitMessage() {
        final ProgressDialog waitDialog = ProgressDialog.show(getActivity(), "Aguarde estamos saindo da sala!", "Aguarde ...", true);
        waitDialog.setCancelable(false);

        ChatMessage chatMessage = new ChatMessage(
                PubnubPusher.getMyChannel(),
                this.receiver,
                String.format("O usuário %s saiu da sala", userDetails.getName()),
                ChatMessage.TYPE_LEFT_ROOM);

        chatMessage.setNome(userDetails.getName());
        chatMessage.setAge(String.valueOf(userDetails.getAge()));
        chatMessage.setDate(new Date());

        try {
            PubnubPusher.publishRomChat(rom ,chatMessage, new ChatCallback(chatMessage, false));
            // The exit notice is published before unsubscribing so that it reaches the
            // room channel.
            PubnubPusher.unSubscribeChannel(rom);

            userDetails.setInRoom("");

            userDetails.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if(e == null)
                        getActivity().finish();

                    waitDialog.dismiss();
                }
            });
        }catch (Exception e) {
            e.printStackTrace();
            waitDialog.dismiss();
        }
    }

    @OptionsItem
    public void menuParticipantes(){

        Intent i = new Intent(getActivity(), RomUsersActivity_.class);
        // The room name is passed under the "roomChat" key for the participants screen.
        i.putExtra("roomChat", rom);
        startActivity(i);
    }

}
