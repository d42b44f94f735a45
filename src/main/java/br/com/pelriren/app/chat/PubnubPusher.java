/*
 * Keeps one static PubNub client for chat: outgoing messages are published as Gson JSON text under
 * the key "obj", and incoming ones are parsed back the same way. Private messages arrive on the
 * user's own channel, named by the object id of the current Parse user's "userDetails" object, and
 * pass through callback to notifyMessageReceived. Room channels use romChatCallback and
 * notifyRoomMessageReceived instead. The methods that talk to the server create the client on
 * demand through init or initRomChat, and the history calls always read the own channel.
 */
package br.com.pelriren.app.chat;

import android.text.TextUtils;
import android.util.Log;

import br.com.pelriren.app.FlirtApplication;
import br.com.pelriren.app.R;
import br.com.pelriren.app.chat.model.ChatMessage;
import br.com.lanvelio.MyApplication;

import com.google.gson.GsonBuilder;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hold a instance of the PubNub client and connects to it sending and receiving data.
 *
 */
public class PubnubPusher {

	/**
	 * Shared by toJsonString and fromJsonString, so a Date written by one side is read back by the
	 * other; the precision is whole seconds and the pattern carries no time zone.
	 */
	private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
	private static final String SUBSCRIBE_KEY = "YOUR_PUBNUB_SUBSCRIBE_KEY";
	private static final String PUBLISH_KEY = "YOUR_PUBNUB_PUBLISH_KEY";
	/**
	 * One client is shared by every method. Whichever of init or initRomChat runs first creates it
	 * and sets its first subscription; init still subscribes the own channel on a client that
	 * initRomChat created, and later calls just return it.
	 */
	private static Pubnub pubnub;
	/**
	 * The own channel name, read from Parse once by init and reused by the history calls and by
	 * publishRomChat; it stays null until init runs while online.
	 */
	private static String myChannel;

	/**
	 * Handles messages on the own channel; a message that parses to null is logged but not
	 * forwarded.
	 */
	static final Callback callback = new Callback() {
		public void connectCallback(String channel, Object message) {
			Log.d("PubnubPusher-Callback", "-- connect -- " + channel + " "
					+ message);
		}

		public void disconnectCallback(String channel, Object message) {
			Log.d("PubnubPusher-Callback", "-- disconnect -- " + channel + " "
					+ message);
		}

		public void successCallback(String channel, Object message) {
			ChatMessage chatMessage = PubnubPusher.parseResponse(message,
					ChatMessage.class);
			if (chatMessage != null)
				handleMessage(chatMessage);
			Log.d("PubnubPusher-Callback", "-- success -- " + channel + " " + chatMessage);
		}

		public void errorCallback(String channel, Object message) {
			Log.d("PubnubPusher-Callback", "-- error -- " + channel + " "
					+ message);
		}
	};

	/**
	 * Same as callback but for room channels, so parsed messages go to the room notification
	 * instead.
	 */
	static final Callback romChatCallback = new Callback() {
		public void connectCallback(String channel, Object message) {
			Log.d("PubnubPusher-CB-Room", "-- connect -- " + channel + " "
					+ message);
		}

		public void disconnectCallback(String channel, Object message) {
			Log.d("PubnubPusher-CB-Room", "-- disconnect -- " + channel + " "
					+ message);
		}

		public void successCallback(String channel, Object message) {
			ChatMessage chatMessage = PubnubPusher.parseResponse(message,
					ChatMessage.class);
			if (chatMessage != null)
				handleRomMessage(chatMessage);
			Log.d("PubnubPusher-CB-Room", "-- success -- " + channel + " " + chatMessage);
		}

		public void errorCallback(String channel, Object message) {
			Log.d("PubnubPusher-CB-Room", "-- error -- " + channel + " "
					+ message);
		}
	};

	/**
	 * A client of the PubNub server that the "pubnub_server" setting names (host:port); the SDK
	 * builds its address as origin + "." + domain.
	 */
	private static Pubnub newClient() {
		Pubnub client = new Pubnub(PUBLISH_KEY, SUBSCRIBE_KEY);
		String server = MyApplication.getInstance().getString(R.string.pubnub_server);
		// The setting must contain a dot: the text before the first dot becomes the origin and the
		// rest the domain, so "abc.def.ghi:80" gives origin "abc" and domain "def.ghi:80".
		int dot = server.indexOf('.');
		client.setOrigin(server.substring(0, dot));
		client.setDomain(server.substring(dot + 1));
		client.setCacheBusting(false);
		return client;
	}

    /**
     * Makes sure the own-channel subscription exists first, then adds the given channel with
     * romChatCallback; a PubnubException from subscribe is printed rather than thrown, but
     * exceptions from init still propagate.
     */
    public static void subscribeChannel(String channel) throws Exception {
        if (pubnub == null){
            init();
        }
        try{
            pubnub.subscribe(channel, romChatCallback);
        } catch (PubnubException e) {
            e.printStackTrace();
        }
    }

    public static void unSubscribeChannel(String channel) throws Exception {
        if (pubnub == null) init();
        // Removes only the given channel; the own-channel subscription made by init stays.
        pubnub.unsubscribe(channel);
    }

	public static Pubnub initRomChat(String romId) throws Exception {
        if (pubnub != null) return pubnub;

		// Creates the client without reading the own channel, so myChannel stays null until init
		// runs.
		pubnub = newClient();
		pubnub.subscribe(romId, romChatCallback);

        return pubnub;
	}

	public static Pubnub init() throws Exception {
        Log.d("PubnubPusher-init", "Entrei no init");

		// Returns early only when both the client and the own channel are set, so repeated init
		// calls don't subscribe again.
		if (pubnub != null && myChannel != null)
			return pubnub;

        // When offline, nothing is read or created, and the current client, possibly null, is
        // returned.
        if (FlirtApplication.isOnline()){

            if (myChannel == null || TextUtils.isEmpty(myChannel)) {
                ParseObject details = (ParseObject) ParseUser.getCurrentUser().get("userDetails");
                myChannel = details.getObjectId();
                Log.d("PubnubPusher-init", "myChannel: " + myChannel);
            }

            if (pubnub == null)
                pubnub = newClient();
            pubnub.subscribe(myChannel, callback);
        }

		return pubnub;
	}

	public static void getHistory(long start, long end,
			Callback historyCallback) throws Exception {
		if (pubnub == null)
			init();
		Log.d("PubnubPusher-Callback", "-- history -- " + start + "/" + end);
		// Reads the own channel between two timetokens; PubnubService passes the current time in
		// milliseconds times 10000, PubNub's 100-nanosecond unit, as the end.
		pubnub.history(myChannel, start, end, historyCallback);
	}

	public static void getHistoryLastMessages(int msgCount,
			Callback historyCallback) throws Exception {
		if (pubnub == null)
			init();
		Log.d("PubnubPusher-Callback", "-- history -- " + msgCount + " msgs");
		// Asks for the last msgCount messages of the own channel, whatever their age.
		pubnub.history(myChannel, msgCount, historyCallback);
	}

	public static void publish(String channel, ChatMessage msg,
			Callback callback) throws Exception {
		if (pubnub == null)
			init();
		JSONObject jso = new JSONObject();
		// The Gson text is stored as a string under "obj", the key parseResponse reads back.
		jso.put("obj", toJsonString(msg));
		pubnub.publish(channel, jso, callback);
	}

	public static void publishRomChat(String channel, ChatMessage msg,
			Callback callback) throws Exception {
        // Unlike publish, a missing client is made by initRomChat, which subscribes the target
        // channel itself to room callbacks.
        if (pubnub == null)
			initRomChat(channel);

		// Passes the own channel, which is still null if only initRomChat has run.
		ChatMessageService.setCurrentChatId(getMyChannel());
		JSONObject jso = new JSONObject();
		jso.put("obj", toJsonString(msg));
		pubnub.publish(channel, jso, callback);
	}

	private static String toJsonString(Object obj) {
		GsonBuilder gson = new GsonBuilder();
		gson.setDateFormat(DATE_PATTERN);
		return gson.create().toJson(obj);
	}

	private static <T> T fromJsonString(String obj, Class<T> type) {
		GsonBuilder gson = new GsonBuilder();
		gson.setDateFormat(DATE_PATTERN);
		return gson.create().fromJson(obj, type);
	}

	public static <T> T parseResponse(Object message, Class<T> type) {
		String string = "";
		try {
			// The message is cast to JSONObject; when it has no "obj" entry the exception is
			// printed and the empty string is parsed instead.
			string = ((JSONObject) message).getString("obj");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fromJsonString(string, type);
	}

	public static String getMyChannel() {
		return myChannel;
	}

	/**
	 * Package-private so that PubnubService can replay history messages through the same
	 * notification path as live ones.
	 */
	static void handleMessage(ChatMessage message) {
		MyApplication application = MyApplication.getInstance();
		ChatMessageService.notifyMessageReceived(application, message);
	}

	static void handleRomMessage(ChatMessage message) {
		MyApplication application = MyApplication.getInstance();
		ChatMessageService.notifyRoomMessageReceived(application, message);
	}
}
