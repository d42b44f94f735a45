/*
 * Drives the conversations list, the chat screen and the flirt flow end to end through the Session
 * and Server helpers. A second simulated phone, bia, sends messages to the user's channel and
 * records what arrives on Bia's. Each test signs in, seeds people, starts the real activities and
 * then polls until the lists or notifications catch up. The second phone is closed after every
 * test, so no connection outlives its test.
 */
package br.com.pelriren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import br.com.pelriren.app.chat.ChatMessageService;
import br.com.pelriren.app.chat.model.ChatMessage;
import br.com.pelriren.app.chat.model.TableUserMessage;
import br.com.pelriren.app.fragment.CantadaFragment;
import br.com.pelriren.app.fragment.ChatFragment_;
import br.com.pelriren.app.fragment.MessagesListFragment_;
import br.com.pelriren.app.model.AppDBOpenHelper;
import br.com.pelriren.app.model.UserDetails;
import br.com.pelriren.app.model.UserMatch;

import com.parse.ParseObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Flirt, conversations and the one-to-one chat. */
public class ConversationTest extends AppTest {

    private final OtherPhone bia = new OtherPhone();

    @After
    public void hangUp() {
        bia.close();
    }

    /**
     * Fetches the user from the server and pins it under the given label in the local datastore;
     * the tests pin with blocked to hide a sender, and with contacts before opening Bia's chat.
     */
    static void pin(String id, String label) throws Exception {
        UserDetails contact = ParseObject.createWithoutData(UserDetails.class, id);
        contact.fetch();
        contact.pin(label);
    }

    private static int rows(ListView list) {
        // An adapter that is not set yet counts as zero rows, so the waits can poll before the
        // first load.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    @Test
    public void conversationsFollowReceivedMessagesWithoutBlockedPeople() throws Exception {
        Intent intent = Session.signIn();
        String me = Session.me().getObjectId();
        String biaId = Session.seedUser("Bia", 2, -23.56, -46.63, false);
        String carla = Session.seedUser("Carla", 2, -23.56, -46.63, false);
        MainActivity_ main = Session.startMain(intent);
        ((ListView) main.findViewById(R.id.listMenu)).performItemClick(null, 3, 3);
        Server.settle(200);
        MessagesListFragment_ fragment = (MessagesListFragment_) main.getFragmentManager().findFragmentById(R.id.container);
        ListView list = fragment.getListView();
        assertEquals(0, rows(list));

        bia.send(me, MessageServiceTest.message(biaId, me, "Oi"));
        // Bia's first message creates her row; her second only updates the row's last message, so
        // the wait checks the text, not the count.
        Server.waitUntil(() -> rows(list) == 1);
        TableUserMessage row = (TableUserMessage) list.getAdapter().getItem(0);
        assertEquals(biaId, row.getUserId());
        assertEquals("Oi", row.getLastMessage());
        bia.send(me, MessageServiceTest.message(biaId, me, "Tudo bem?"));
        Server.waitUntil(() -> "Tudo bem?".equals(((TableUserMessage) list.getAdapter().getItem(0)).getLastMessage()));

        pin(carla, "blocked");
        // Sent from the second phone but with Carla as the sender, after Carla was pinned as
        // blocked.
        bia.send(me, MessageServiceTest.message(carla, me, "Oi, sou a Carla"));
        // The service stores both conversations; the pause then gives the list time to refresh,
        // and the list must still hide Carla's row.
        Server.waitUntil(() -> MessageServiceTest.conversations().size() == 2);
        Server.settle(300);
        assertEquals(1, rows(list));

        fragment.onListItemClick(list, null, 0, 0);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity_.class.getName(), chat.getComponent().getClassName());
        assertEquals(biaId, chat.getStringExtra("id"));
    }

    @Test
    public void chatShowsStoredSendsAndReceivesMessages() throws Exception {
        Session.signIn();
        String me = Session.me().getObjectId();
        String biaId = Session.seedUser("Bia", 2, -23.56, -46.63, false);
        pin(biaId, "contacts");
        // Saved before the screen is built, so it must be loaded from storage as the first row.
        ChatMessageService.saveMessage(MessageServiceTest.message(biaId, me, "Antiga"), biaId);
        bia.listen(biaId);

        ActivityController<ChatActivity_> controller = Robolectric.buildActivity(ChatActivity_.class,
                new Intent().putExtra("id", biaId)).setup();
        ChatActivity_ activity = controller.get();
        ChatFragment_ fragment = (ChatFragment_) activity.getFragmentManager().findFragmentById(R.id.container);
        ListView list = fragment.getListView();
        assertEquals("Antiga", ((ChatMessage) list.getAdapter().getItem(0)).getText());

        ((EditText) activity.findViewById(R.id.editChat)).setText("Oi Bia");
        activity.findViewById(R.id.btSend).performClick();
        // The sent message must reach Bia's channel and also appear in the list at once, which
        // gives two rows.
        ChatMessage sent = bia.waitForMessage(1);
        assertEquals("Oi Bia", sent.getText());
        assertEquals(me, sent.getSender());
        assertEquals(2, rows(list));

        bia.send(me, MessageServiceTest.message(biaId, me, "Oi!"));
        // While Bia's chat is open, her message goes into the list, and even after a pause no
        // notification may exist.
        Server.waitUntil(() -> rows(list) == 3);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Server.settle(300);
        assertEquals(0, shadowOf(notifications).size());

        // Once the screen is paused it no longer counts as open, so the next message from Bia
        // raises exactly one notification.
        controller.pause();
        bia.send(me, MessageServiceTest.message(biaId, me, "Saiu?"));
        Server.waitUntil(() -> shadowOf(notifications).size() == 1);
    }

    @Test
    public void aFlirtAfterALikeOnlyOnceThenTheMatchOpensTheChat() throws Exception {
        Intent intent = Session.signIn();
        String me = Session.me().getObjectId();
        // Placing the user about one kilometre north of Bia makes her the only row of the nearby
        // list.
        Session.updateMe(new JSONObject().put("coord", Session.point(-23.55, -46.63)));
        String biaId = Session.seedUser("Bia", 2, -23.56, -46.63, false);
        bia.listen(biaId);
        MainActivity_ main = Session.startMain(intent);
        ListView list = MainScreenTest.mainFragment(main).getListView();
        Server.waitUntil(() -> rows(list) == 1);

        // Each click builds a fresh row for position 0, so the buttons act on Bia as she is
        // currently bound.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btLike).performClick();
        // The flirt is tried only after the like has been stored as a local match record for Bia.
        Session.waitForLocalMatch(biaId);
        list.getAdapter().getView(0, null, list).findViewById(R.id.btFlirt).performClick();
        Server.settle(100);
        CantadaFragment cantada = (CantadaFragment) main.getFragmentManager().findFragmentByTag("cantada");
        ((EditText) cantada.getView().findViewById(R.id.editFlirt)).setText("Você é linda");
        cantada.getView().findViewById(R.id.btOk).performClick();
        ChatMessage flirt = bia.waitForMessage(1);
        // A flirt travels as a chat message of type 2, whose text carries the fixed prefix
        // followed by the typed line.
        assertEquals(2, flirt.getType());
        assertEquals("Cantada recebida: \nVocê é linda", flirt.getText());
        assertEquals(me, flirt.getSender());

        list.getAdapter().getView(0, null, list).findViewById(R.id.btFlirt).performClick();
        Server.settle(100);
        assertEquals("Você só pode mandar uma cantada por pessoa... a não ser que você seja VIP. ", ShadowToast.getTextOfLatestToast());

        // the limit is the sender's: once I am VIP, I may flirt with Bia again
        Session.updateMe(new JSONObject().put("isvip", true));
        list.getAdapter().getView(0, null, list).findViewById(R.id.btFlirt).performClick();
        Server.settle(100);
        assertNotNull(main.getFragmentManager().findFragmentByTag("cantada"));

        // Marking the stored record as a match makes the flirt button open the chat instead of the
        // flirt dialog.
        UserMatch match = AppDBOpenHelper.getMatchForId(biaId);
        match.setMatch(true);
        match.update();
        list.getAdapter().getView(0, null, list).findViewById(R.id.btFlirt).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity_.class.getName(), chat.getComponent().getClassName());
        assertEquals(biaId, chat.getStringExtra("id"));
    }
}
