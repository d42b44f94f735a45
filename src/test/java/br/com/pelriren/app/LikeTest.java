/*
 * Exercises the like and dislike buttons of the nearby-people list and of the likes screen,
 * checking the server's records, the local database and toasts. Each test signs in through
 * start(), which places the current user at a fixed coordinate near the seeded users. showList
 * then waits for the list adapter to reach an expected row count. clickRow builds a row through
 * the adapter and clicks one of its buttons, and count asks the server how many objects of a class
 * match a where filter.
 */
package br.com.pelriren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import br.com.pelriren.app.chat.model.TableUserMessage;
import br.com.pelriren.app.fragment.LikesFragment_;
import br.com.pelriren.app.model.AppDBOpenHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Like, dislike and mutual like; the people I liked. */
public class LikeTest extends AppTest {

    /**
     * Set by start and read by the tests; list is set by showList and read by clickRow, so
     * showList must run before any clickRow.
     */
    private MainActivity_ main;
    private ListView list;
    private String me;

    /**
     * Signs in, keeps my object id, and stores a coord on my details before the main activity
     * starts, so nearby people can be found around that point.
     */
    private void start() throws Exception {
        android.content.Intent intent = Session.signIn();
        me = Session.me().getObjectId();
        Session.updateMe(new JSONObject().put("coord", Session.point(-23.55, -46.63)));
        main = Session.startMain(intent);
    }

    /**
     * Keeps the list for clickRow and blocks until its adapter exists and holds exactly count
     * rows; with count 3 it returns only once all three seeded people are loaded.
     */
    private void showList(ListView shown, int count) throws Exception {
        list = shown;
        Server.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
    }

    /** Clicks a control of the row of the given person, as a finger would. */
    private void clickRow(String name, int control) {
        // names reads items in adapter order, so the index is the adapter position; indexOf gives
        // -1 for an absent name, so the person must already be listed.
        int row = MainScreenTest.names(list).indexOf(name);
        // getView with a null convertView inflates a fresh row bound to that position, and its
        // button is clicked directly rather than one attached to the ListView.
        list.getAdapter().getView(row, null, list).findViewById(control).performClick();
    }

    /**
     * count=1 with limit=0 makes the Parse REST query return only the number of matches and no
     * rows; the where JSON is URL-encoded for the query string.
     */
    static int count(String className, JSONObject where) throws Exception {
        return Server.call("GET", "classes/" + className + "?count=1&limit=0&where="
                + java.net.URLEncoder.encode(where.toString(), "UTF-8"), null).getInt("count");
    }

    /**
     * Builds a $relatedTo constraint for objects in the named relation of the current Parse user;
     * adding an objectId asks whether that one user is in my likes or dislikes.
     */
    private JSONObject inMyRelation(String relation) throws Exception {
        return new JSONObject().put("$relatedTo", new JSONObject().put("key", relation)
                .put("object", Session.pointer("_User", com.parse.ParseUser.getCurrentUser().getObjectId())));
    }

    @Test
    public void likeDislikeAndMutualLike() throws Exception {
        start();
        String bia = Session.seedUser("Bia", 2, -23.56, -46.63, false);
        String carla = Session.seedUser("Carla", 2, -23.57, -46.63, false);
        String edu = Session.seedUser("Edu", 1, -23.55, -46.64, false);
        // Only Carla likes me beforehand, so liking her makes a mutual like while liking Bia does
        // not; update reloads the list because the main screen opened before the seeding.
        Session.seedRelation(carla, me);
        MainScreenTest.mainFragment(main).update();
        showList(MainScreenTest.mainFragment(main).getListView(), 3);

        clickRow("Bia", R.id.btLike);
        // A one-sided like should leave one UserRelation from me to Bia and put Bia into my likes
        // relation.
        Session.waitForLocalMatch(bia);
        assertEquals(1, count("UserRelation", new JSONObject().put("user1", me).put("user2", bia)));
        assertEquals(1, count("UserDetails", inMyRelation("likes").put("objectId", bia)));

        clickRow("Carla", R.id.btLike);
        Server.waitUntil(() -> "Você e Carla se curtiram!".equals(ShadowToast.getTextOfLatestToast()));
        // getUserHistory may throw; the lambda counts that as not ready, so the wait keeps polling
        // instead of failing.
        Server.waitUntil(() -> {
            try {
                return !FlirtApplication.getOpenHelper().getUserHistory().isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
        // The match is kept locally, and the newest conversation is with Carla and holds the fixed
        // greeting as its last message.
        assertTrue(AppDBOpenHelper.getMatchForId(carla).hasMatch());
        List<TableUserMessage> conversations = FlirtApplication.getOpenHelper().getUserHistory();
        assertEquals(carla, conversations.get(0).getUserId());
        assertEquals("Combinados!", conversations.get(0).getLastMessage());

        clickRow("Edu", R.id.btDislike);
        // Edu must leave the list before his entry in my dislikes relation is counted.
        Server.waitUntil(() -> !MainScreenTest.names(list).contains("Edu"));
        assertEquals(1, count("UserDetails", inMyRelation("dislikes").put("objectId", edu)));
    }

    @Test
    public void likesListLeavesOutDislikes() throws Exception {
        start();
        String bia = Session.seedUser("Bia", 2, -23.56, -46.63, false);
        String carla = Session.seedUser("Carla", 2, -23.57, -46.63, false);
        String dora = Session.seedUser("Dora", 2, -23.57, -46.63, false);
        Session.addToMyRelation("likes", bia, carla, dora);
        // Dora is both liked and disliked, so the likes screen should list only Bia and Carla.
        Session.addToMyRelation("dislikes", dora);
        ((ListView) main.findViewById(R.id.listMenu)).performItemClick(null, 2, 2);
        Server.settle(200);
        LikesFragment_ likes = (LikesFragment_) main.getFragmentManager().findFragmentById(R.id.container);
        showList(likes.getListView(), 2);
        assertTrue(MainScreenTest.names(list).containsAll(List.of("Bia", "Carla")));

        // Disliking from the likes screen removes Carla and leaves Bia alone.
        clickRow("Carla", R.id.btDislike);
        Server.waitUntil(() -> MainScreenTest.names(list).equals(List.of("Bia")));
        assertNotNull(main);
    }
}
