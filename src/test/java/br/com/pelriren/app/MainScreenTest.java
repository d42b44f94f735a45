/*
 * Tests the main activity: the drawer header and entries, the stored device location, VIP expiry,
 * the filtered list of nearby people, and the share, invite and logout menu items. mainFragment
 * and names are static helpers, also used by LikeTest. Each test signs in through Session and
 * shapes the server data and local preferences first. It then starts the main activity and waits
 * for the server or the views to reach the expected state.
 */
package br.com.pelriren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import br.com.pelriren.app.fragment.BatePapoFragment_;
import br.com.pelriren.app.fragment.LikesFragment_;
import br.com.pelriren.app.fragment.LockCodeFragment_;
import br.com.pelriren.app.fragment.MainFragment_;
import br.com.pelriren.app.fragment.MessagesListFragment_;
import br.com.pelriren.app.model.UserDetails;

import com.facebook.share.widget.AppInviteDialog;
import com.parse.ParseGeoPoint;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

/** Main screen and drawer, nearby people, share and invite, logout. */
public class MainScreenTest extends AppTest {

    /**
     * The cast throws ClassCastException when another screen fills the container, so call it only
     * while the main list is shown.
     */
    static MainFragment_ mainFragment(MainActivity_ main) {
        return (MainFragment_) main.getFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Returns an empty list while no adapter is set; the adapter is re-read on each step, and
     * every item must be a UserDetails.
     */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((UserDetails) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    @Test
    public void headerAndDrawerEntries() throws Exception {
        Intent intent = Session.signIn();
        Session.setDeviceLocation(-23.55, -46.63);
        MainActivity_ main = Session.startMain(intent);
        // my profile opens before the header's details have arrived
        ListView menu = main.findViewById(R.id.listMenu);
        // Position 1 starts the profile activity instead of replacing the container, and does so
        // before the header text has loaded.
        menu.performItemClick(null, 1, 1);
        assertEquals(PerfilActivity_.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        TextView name = main.findViewById(R.id.textName);
        // The header details arrive late, so the test waits for a non-empty name, which ends with
        // a comma.
        Server.waitUntil(() -> name.getText().length() > 0);
        assertEquals("Ana,", name.getText().toString());
        assertEquals(String.valueOf(Session.me().getAge()), ((TextView) main.findViewById(R.id.textAge)).getText().toString());

        // the device's location is stored as the user's coord
        Server.waitUntil(() -> Server.callQuietly("classes/UserDetails/" + Session.me().getObjectId()).has("coord"));

        // Indexed by drawer position; null marks position 1, which starts an activity and leaves
        // the container as it was.
        Class<?>[] screens = {MainFragment_.class, null, LikesFragment_.class, MessagesListFragment_.class,
                BatePapoFragment_.class, LockCodeFragment_.class};
        for (int i = 0; i < screens.length; i++) {
            menu.performItemClick(null, i, i);
            Server.settle(100);
            if (screens[i] != null) {
                Fragment shown = main.getFragmentManager().findFragmentById(R.id.container);
                assertEquals(screens[i], shown.getClass());
            }
        }
        // getNextStartedActivity removes what it returns, so this is the profile start from the
        // loop's position 1, not the one read earlier.
        assertEquals(PerfilActivity_.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Position 7 opens the membership activity.
        menu.performItemClick(null, 7, 7);
        assertEquals(AdesaoActivity_.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anExpiredVipWithoutRenewalLosesVip() throws Exception {
        Intent intent = Session.signIn();
        // vipendat is a past Parse Date and renewal is off, so opening the main screen should
        // clear isvip on the server; optBoolean defaults to true so a missing field cannot pass.
        Session.updateMe(new JSONObject().put("isvip", true).put("autorenewvip", false)
                .put("vipendat", new JSONObject().put("__type", "Date").put("iso", "2020-01-01T00:00:00.000Z")));
        Session.startMain(intent);
        Server.waitUntil(() -> !Server.callQuietly("classes/UserDetails/" + Session.me().getObjectId()).optBoolean("isvip", true));
    }

    @Test
    public void nearbyPeopleOfTheFilterVipsFirst() throws Exception {
        Intent intent = Session.signIn();
        String me = Session.me().getObjectId();
        Session.updateMe(new JSONObject().put("coord", Session.point(-23.55, -46.63)));
        String bia = Session.seedUser("Bia", 2, -23.56, -46.63, false);
        // A Parse Delete op removes Bia's picture, so one listed row has no picture.
        Server.call("PUT", "classes/UserDetails/" + bia, new JSONObject().put("profile_pic", new JSONObject().put("__op", "Delete")));
        Session.seedUser("Carla", 2, -23.57, -46.64, true);
        Session.seedUser("Dora", 2, -24.50, -46.63, false);
        Session.seedUser("Edu", 1, -23.55, -46.64, false);
        String disliked = Session.seedUser("Fabi", 2, -23.55, -46.62, false);
        String matched = Session.seedUser("Gabi", 2, -23.54, -46.63, false);
        Session.addToMyRelation("dislikes", disliked);
        Session.seedRelation(me, matched);
        // Dora lies about a degree of latitude south of the others, Edu has gender 1, Fabi is
        // disliked and Gabi is a mutual match; each is expected to be left out of the list.
        Session.seedRelation(matched, me);
        // Committed before startMain so the first load of the list uses gender 2 and distance 20.
        RuntimeEnvironment.getApplication().getSharedPreferences("Filtro", Context.MODE_PRIVATE).edit()
                .putInt("genero", 2).putInt("distancia", 20).commit();

        MainActivity_ main = Session.startMain(intent);
        ListView list = mainFragment(main).getListView();
        Server.waitUntil(() -> list.getAdapter() != null);
        // Carla, the only VIP, comes first although Bia is nearer to me.
        assertEquals(List.of("Carla", "Bia"), names(list));
        // a row shows whether or not the person has a picture
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Building each row runs the binding for both the picture and the no-picture cases;
            // the test only expects no exception.
            list.getAdapter().getView(i, null, list);
        }
    }

    @Test
    public void shareInviteAndLogout() throws Exception {
        MainActivity_ main = Session.startMain(Session.signIn());
        MainFragment_ fragment = mainFragment(main);

        // Menu items are passed to the fragment directly as RoboMenuItem objects instead of
        // through an inflated options menu.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menuShare));
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text must end with the store link of this package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=br.com.pelriren.app"));

        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menuInviteFacebook));
        assertEquals(main.getString(R.string.facebook_app_link), AppInviteDialog.getLastShown().getApplinkUrl());
        assertEquals(main.getString(R.string.facebook_preview_img_url), AppInviteDialog.getLastShown().getPreviewImageUrl());

        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menuSair));
        assertEquals(LoginActivity_.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Logout stores 0 under session, the key that LoginTest sets to 1 to skip the login
        // screen.
        assertEquals("0", main.getSharedPreferences("ParseSession", Context.MODE_PRIVATE).getString("session", null));
    }
}
