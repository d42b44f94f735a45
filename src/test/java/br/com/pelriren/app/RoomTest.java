/*
 * Tests the chat rooms under Robolectric. The app runs against the Parse server, and an OtherPhone
 * subscribed to the room's channel reads and writes PubNub messages. One test joins "Amizade" from
 * the main menu, talks, sends a camera photo, receives duplicates from another person and leaves.
 * Another checks that a photo result still gets sent after the room screen is recreated. The last
 * lists the people in a room and likes or dislikes them. Membership is checked through the inroom
 * field of UserDetails on the server.
 */
package br.com.pelriren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import br.com.pelriren.app.chat.model.ChatMessage;
import br.com.pelriren.app.fragment.RomChatFragment_;
import br.com.pelriren.app.fragment.RomUsersFragment_;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Chat rooms and the people in a room. */
public class RoomTest extends AppTest {

    /**
     * A new phone for each test, shut down in hangUp so its subscription does not outlive the
     * test.
     */
    private final OtherPhone room = new OtherPhone();

    @After
    public void hangUp() {
        room.close();
    }

    private static String inRoom(String id) {
        // Returns null when the field is missing or the call fails, and "" when the field is
        // present but empty.
        return Server.callQuietly("classes/UserDetails/" + id).optString("inroom", null);
    }

    @Test
    public void joinTalkSendAPhotoSeeOthersAndLeave() throws Exception {
        Intent intent = Session.signIn();
        String me = Session.me().getObjectId();
        // Listening starts before the app joins so that the join announcement is caught as message
        // 1.
        room.listen("Amizade");
        MainActivity_ main = Session.startMain(intent);
        ((ListView) main.findViewById(R.id.listMenu)).performItemClick(null, 4, 4);
        Server.settle(200);
        GridView rooms = main.findViewById(R.id.gvBatePapo);
        assertEquals(6, rooms.getAdapter().getCount());
        rooms.performItemClick(null, 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("Amizade", open.getStringExtra("romChat"));

        RomChatActivity_ activity = Robolectric.buildActivity(RomChatActivity_.class, open).setup().get();
        RomChatFragment_ fragment = (RomChatFragment_) activity.getFragmentManager().findFragmentById(R.id.containerRom);
        ChatMessage entered = room.waitForMessage(1);
        // Type 4 marks the join announcement. Type 3, checked on leaving, marks the departure.
        assertEquals(4, entered.getType());
        assertEquals("O usuário Ana entrou na sala", entered.getText());
        Server.waitUntil(() -> "Amizade".equals(inRoom(me)));

        ((EditText) activity.findViewById(R.id.editChatRom)).setText("Olá, sala");
        activity.findViewById(R.id.btSend).performClick();
        assertEquals("Olá, sala", room.waitForMessage(2).getText());

        activity.findViewById(R.id.btPhoto).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the picture to the path the camera intent asked for, as a camera app would, so
        // the result can come with null data.
        Files.copy(new File("stubs/facebook-picture.png").toPath(), new File(output.getPath()).toPath());
        fragment.onActivityResult(101, Activity.RESULT_OK, null);
        ChatMessage photo = room.waitForMessage(3);
        assertTrue(photo.isPhoto());
        // A photo message carries the id of a Photos row, and that row must hold the uploaded
        // file.
        assertTrue(Server.call("GET", "classes/Photos/" + photo.getText(), null).has("file"));
        ListView list = fragment.getListView();
        int[] row = {-1};
        // Scans every row and keeps the last photo row, for example 2 when rows 0 to 3 hold text,
        // text, photo and text.
        Server.waitUntil(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                row[0] = ((ChatMessage) list.getAdapter().getItem(i)).isPhoto() ? i : row[0];
            }
            return row[0] >= 0;
        });
        fragment.onListItemClick(list, null, row[0], row[0]);
        Intent view = Server.nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());

        ChatMessage other = MessageServiceTest.message("bia", "", "Oi, gente");
        other.setNome("Bia");
        other.setAge("30");
        room.send("Amizade", other);
        room.send("Amizade", other);
        // Five messages: join, text and photo from the app, plus both copies sent here, which the
        // subscribed phone also receives.
        Server.waitUntil(() -> room.received.size() == 5);
        Server.settle(300);
        int copies = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            copies += "Oi, gente".equals(((ChatMessage) list.getAdapter().getItem(i)).getText()) ? 1 : 0;
        }
        // The app shows the twice-sent message only once.
        assertEquals(1, copies);

        activity.onBackPressed();
        // The negative button keeps me in the room. The positive one, after the second back press,
        // leaves it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ChatMessage left = room.waitForMessage(6);
        assertEquals(3, left.getType());
        assertEquals("O usuário Ana saiu da sala", left.getText());
        Server.waitUntil(activity::isFinishing);
        // Leaving sets inroom to an empty string on the server.
        assertEquals("", inRoom(me));
    }

    @Test
    public void aPhotoTakenWhileTheRoomScreenWasRecreatedIsSent() throws Exception {
        Session.signIn();
        room.listen("Amizade");
        ActivityController<RomChatActivity_> controller = Robolectric.buildActivity(RomChatActivity_.class,
                new Intent().putExtra("romChat", "Amizade")).setup();
        room.waitForMessage(1);
        controller.get().findViewById(R.id.btPhoto).performClick();
        Uri output = shadowOf(controller.get()).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(new File("stubs/facebook-picture.png").toPath(), new File(output.getPath()).toPath());

        // The photo has been taken but its result has not arrived when the activity is recreated.
        // Exactly one fragment must exist afterwards, and it receives the result.
        controller.recreate();
        assertEquals(1, controller.get().getFragmentManager().getFragments().size());
        controller.get().getFragmentManager().findFragmentById(R.id.containerRom).onActivityResult(101, Activity.RESULT_OK, null);
        ChatMessage photo = room.waitForMessage(3);
        assertTrue(photo.isPhoto());
        assertEquals("Ana", photo.getNome());
    }

    @Test
    public void peopleInTheRoomCanBeLikedAndDisliked() throws Exception {
        Session.signIn();
        String me = Session.me().getObjectId();
        Session.updateMe(new JSONObject().put("inroom", "Amizade"));
        String bia = Session.seedUser("Bia", 2, -23.56, -46.63, false);
        String carla = Session.seedUser("Carla", 2, -23.56, -46.63, false);
        String dora = Session.seedUser("Dora", 2, -23.56, -46.63, false);
        Server.call("PUT", "classes/UserDetails/" + bia, new JSONObject().put("inroom", "Amizade"));
        Server.call("PUT", "classes/UserDetails/" + carla, new JSONObject().put("inroom", "Amizade"));
        Server.call("PUT", "classes/UserDetails/" + dora, new JSONObject().put("inroom", "Namoro"));

        RomChatActivity_ chat = Robolectric.buildActivity(RomChatActivity_.class,
                new Intent().putExtra("romChat", "Amizade")).setup().get();
        ((RomChatFragment_) chat.getFragmentManager().findFragmentById(R.id.containerRom))
                .onOptionsItemSelected(new RoboMenuItem(R.id.menuParticipantes));
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(RomUsersActivity_.class.getName(), open.getComponent().getClassName());

        RomUsersActivity_ users = Robolectric.buildActivity(RomUsersActivity_.class, open).setup().get();
        ListView list = ((RomUsersFragment_) users.getFragmentManager().findFragmentById(R.id.container)).getListView();
        Server.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertTrue(MainScreenTest.names(list).containsAll(List.of("Bia", "Carla")));

        int biaRow = MainScreenTest.names(list).indexOf("Bia");
        list.getAdapter().getView(biaRow, null, list).findViewById(R.id.btLike).performClick();
        JSONObject like = new JSONObject().put("user1", me).put("user2", bia);
        // The like is found by its UserRelation row, with me as user1 and Bia as user2.
        Server.waitUntil(() -> {
            try {
                return LikeTest.count("UserRelation", like) == 1;
            } catch (Exception e) {
                return false;
            }
        });

        int carlaRow = MainScreenTest.names(list).indexOf("Carla");
        list.getAdapter().getView(carlaRow, null, list).findViewById(R.id.btDislike).performClick();
        // Disliking Carla removes her row, and only Bia remains.
        Server.waitUntil(() -> MainScreenTest.names(list).equals(List.of("Bia")));
    }
}
