/*
 * Acts as a second chat client on a PubNub channel so that tests can see what the app publishes
 * and can talk back to it. listen subscribes and blocks until the subscription connects. Each
 * incoming message is decoded from its "obj" JSON string into a ChatMessage and appended to
 * received in arrival order. send wraps a message in the same "obj" envelope, so both directions
 * share one format. The test thread reads received while PubNub callbacks write to it.
 */
package br.com.pelriren.app;

import br.com.pelriren.app.chat.model.ChatMessage;

import com.google.gson.GsonBuilder;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Another person's phone in a test: a PubNub client of the stand-in that listens on a channel and
 * publishes as the app's PubnubPusher does.
 */
public final class OtherPhone {

    private final Pubnub client = new Pubnub("YOUR_PUBNUB_PUBLISH_KEY", "YOUR_PUBNUB_SUBSCRIBE_KEY");
    public final List<ChatMessage> received = new CopyOnWriteArrayList<ChatMessage>();
    private volatile boolean connected;

    public OtherPhone() {
        // The client builds its host from origin and domain, so these two together point it at a
        // local server on port 8090.
        client.setOrigin("127");
        client.setDomain("0.0.1:8090");
        client.setCacheBusting(false);
    }

    /**
     * A new builder on each call, with the same date pattern for reading and writing, so a
     * ChatMessage date survives the round trip.
     */
    private static GsonBuilder gson() {
        return new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    public OtherPhone listen(String channel) throws Exception {
        client.subscribe(channel, new Callback() {
            @Override
            public void connectCallback(String channel, Object message) {
                // Runs on a PubNub thread, which is why connected is volatile: waitUntil reads it
                // from the test thread.
                connected = true;
            }

            @Override
            public void successCallback(String channel, Object message) {
                try {
                    // A payload that is not a JSONObject with an "obj" string fails here, is
                    // printed and dropped, so it never counts towards received.
                    received.add(gson().create().fromJson(((JSONObject) message).getString("obj"), ChatMessage.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Blocks for up to the 20 s limit in waitUntil, so messages published after listen returns
        // are not missed.
        Server.waitUntil(() -> connected);
        return this;
    }

    public void send(String channel, ChatMessage message) throws Exception {
        // The empty callback ignores whether the publish succeeded; the only check is what a
        // listener later receives.
        client.publish(channel, new JSONObject().put("obj", gson().create().toJson(message)), new Callback() {
        });
    }

    /**
     * count is 1-based: waitForMessage(3) waits for at least three messages and returns the third.
     * The list keeps every message in order, so asking again for an earlier count returns the same
     * message.
     */
    public ChatMessage waitForMessage(int count) throws InterruptedException {
        Server.waitUntil(() -> received.size() >= count);
        return received.get(count - 1);
    }

    public void close() {
        client.shutdown();
    }
}
