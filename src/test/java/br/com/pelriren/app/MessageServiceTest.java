/*
 * Follows chat messages from another phone through the PubNub client held by PubnubPusher into the
 * local database, a local broadcast and a notification. The single test signs in, checks the
 * repeating alarm set at login and fires a boot broadcast to start the service. It then has bia,
 * an OtherPhone closed by hangUp, send messages. Next it shuts the static client down through
 * reflection and checks two cases: a restarted service still gets a message sent while nothing
 * listened, and a new client whose first call is a room publish still listens on my channel.
 */
package br.com.pelriren.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import br.com.pelriren.app.chat.BootReceiver;
import br.com.pelriren.app.chat.PubnubPusher;
import br.com.pelriren.app.chat.PubnubService_;
import br.com.pelriren.app.chat.model.ChatMessage;
import br.com.pelriren.app.chat.model.TableUserMessage;

import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The message service. */
public class MessageServiceTest extends AppTest {

    /**
     * A second PubNub participant; hangUp closes it after each test.
     */
    private final OtherPhone bia = new OtherPhone();

    @After
    public void hangUp() {
        bia.close();
    }

    /**
     * Stamps the message with the current time before it is sent or saved.
     */
    static ChatMessage message(String from, String to, String text) {
        ChatMessage message = new ChatMessage(from, to, text);
        message.setDate(new Date());
        return message;
    }

    /**
     * Wraps the checked exception so the call fits inside waitUntil lambdas and assertions.
     */
    static List<TableUserMessage> conversations() {
        try {
            return FlirtApplication.getOpenHelper().getUserHistory();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void startedAfterLoginOnBootAndByItsAlarmStoresMessagesAndFetchesThoseMissed() throws Exception {
        Session.signIn();
        Application app = RuntimeEnvironment.getApplication();
        String me = Session.me().getObjectId();
        // My channel is my user object id.
        assertEquals(me, PubnubPusher.getMyChannel());

        // the alarm that login set: now, then every ten minutes, to BootReceiver
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // Ten minutes in milliseconds, 10 × 60 × 1000 = 600000.
        assertEquals(10 * 60 * 1000, alarm.getIntervalMs());
        assertEquals(BootReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // setPackage limits the boot broadcast to this app's receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        Server.settle(100);
        assertEquals(PubnubService_.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Robolectric only records the started service, so buildService(...).create() runs its
        // creation.
        Robolectric.buildService(PubnubService_.class).create();

        // Copy-on-write because the receiver adds entries while the test thread reads the list.
        List<ChatMessage> broadcast = new CopyOnWriteArrayList<ChatMessage>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast.add((ChatMessage) intent.getSerializableExtra("message"));
            }
        }, new IntentFilter("br.com.singleline.app.action.MESSAGE_RECEIVED"));

        bia.send(me, message("bia", me, "Oi!"));
        Server.waitUntil(() -> broadcast.size() == 1);
        assertEquals("Oi!", broadcast.get(0).getText());
        assertEquals("bia", conversations().get(0).getUserId());
        assertEquals("Oi!", conversations().get(0).getLastMessage());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // One message should give one broadcast, a conversation with bia whose last message is
        // that text, and one notification.
        Server.waitUntil(() -> shadowOf(notifications).size() == 1);

        // the app goes away; a message arrives meanwhile; the service starts again
        Field client = PubnubPusher.class.getDeclaredField("pubnub");
        client.setAccessible(true);
        ((Pubnub) client.get(null)).shutdown();
        // Shuts down the static client and sets the field to null through reflection, as if the
        // app had gone away.
        client.set(null, null);
        Server.settle(500);
        bia.send(me, message("bia", me, "Sumiu?"));
        Server.settle(500);
        Robolectric.buildService(PubnubService_.class).create();
        // The message was sent while nothing listened; after the new start it must reach the
        // conversation and the broadcast list.
        Server.waitUntil(() -> "Sumiu?".equals(conversations().get(0).getLastMessage()));
        assertEquals("Sumiu?", broadcast.get(broadcast.size() - 1).getText());

        // a new start whose first PubNub call is a room message still listens on my channel
        ((Pubnub) client.get(null)).shutdown();
        client.set(null, null);
        Field channel = PubnubPusher.class.getDeclaredField("myChannel");
        channel.setAccessible(true);
        // With both the client and myChannel cleared, publishRomChat is the first call and init
        // follows, yet the next message to my channel must still arrive.
        channel.set(null, null);
        PubnubPusher.publishRomChat("Amizade", message(me, "", "Oi, sala"), new Callback() {
        });
        PubnubPusher.init();
        Server.settle(500);
        bia.send(me, message("bia", me, "Ainda aí?"));
        Server.waitUntil(() -> "Ainda aí?".equals(conversations().get(0).getLastMessage()));
    }
}
