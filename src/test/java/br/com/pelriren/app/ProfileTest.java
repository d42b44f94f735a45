/*
 * Drives the profile screens under Robolectric against the live Parse server. Each test signs in,
 * seeds server rows through Server and Session, builds activities from the intents the app starts,
 * and then waits on the looper or the server until the expected state appears. One test opens
 * someone else's profile from the main list and likes them. The others cover my own profile:
 * edits, the gallery, photos and deleting the account, and screens whose pictures fail to
 * download. The waits stand in for fixed delays because the app loads its data in the background.
 */
package br.com.pelriren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import br.com.pelriren.app.fragment.MyPerfilFragment_;
import br.com.pelriren.app.model.UserDetails;

import org.json.JSONArray;
import org.json.JSONObject;
import org.androidannotations.api.BackgroundExecutor;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Someone's profile and my profile. */
public class ProfileTest extends AppTest {

    /**
     * Fails with a ClassCastException if the id belongs to a view that is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Counts the UserPhotos rows linked to the given UserDetails through its userPhotos relation,
     * using Parse's $relatedTo query form.
     */
    private static int photosOf(String detailsId) throws Exception {
        return LikeTest.count("UserPhotos", new JSONObject().put("$relatedTo", new JSONObject()
                .put("key", "userPhotos").put("object", Session.pointer("UserDetails", detailsId))));
    }

    @Test
    public void someonesProfileFromTheList() throws Exception {
        Intent intent = Session.signIn();
        // Puts me about 1.1 km north of where Bia is seeded, so the distance label has a value to
        // end in " km".
        Session.updateMe(new JSONObject().put("coord", Session.point(-23.55, -46.63)));
        String bia = Session.seedUser("Bia", 2, -23.56, -46.63, false);
        Server.call("PUT", "classes/UserDetails/" + bia, new JSONObject().put("city", "Santos").put("state", "SP").put("hobby", "surf"));
        JSONArray photos = new JSONArray();
        // Creates photos at positions 1 and 2, each with the same uploaded picture as photo and
        // thumbnail, and collects pointers for the relation.
        for (int i = 1; i <= 2; i++) {
            String id = Server.call("POST", "classes/UserPhotos", new JSONObject().put("position", i)
                    .put("photo", Session.picture()).put("thumbnail", Session.picture())).getString("objectId");
            photos.put(Session.pointer("UserPhotos", id));
        }
        Server.call("PUT", "classes/UserDetails/" + bia, new JSONObject()
                .put("userPhotos", new JSONObject().put("__op", "AddRelation").put("objects", photos)));
        MainActivity_ main = Session.startMain(intent);
        ListView list = MainScreenTest.mainFragment(main).getListView();
        // Exactly one row is expected: Bia is the only other person seeded.
        Server.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        // Clicks the row view the adapter builds, which opens the profile with Bia's UserDetails
        // id as the "id" extra.
        list.getAdapter().getView(0, null, list).performClick();
        Intent open = Server.nextStarted(main);
        assertEquals(PerfilActivity_.class.getName(), open.getComponent().getClassName());
        assertEquals(bia, open.getStringExtra("id"));

        PerfilActivity_ profile = Robolectric.buildActivity(PerfilActivity_.class, open).setup().get();
        // Waits for the name because the profile loads it in the background; "Bia," includes the
        // comma that the screen shows.
        Server.waitUntil(() -> text(profile, R.id.textName).equals("Bia,"));
        assertEquals("Mulher", text(profile, R.id.textGender));
        assertEquals("Santos", text(profile, R.id.textCity));
        assertEquals("SP", text(profile, R.id.textState));
        assertEquals("surf", text(profile, R.id.textHobby));
        assertTrue(text(profile, R.id.textDistancia).endsWith(" km"));
        ViewPager pager = profile.findViewById(R.id.pager);
        // Three pages are expected although only two photos are related.
        Server.waitUntil(() -> pager.getAdapter().getCount() == 3);

        assertEquals(View.VISIBLE, profile.findViewById(R.id.btLike).getVisibility());
        profile.findViewById(R.id.btLike).performClick();
        // Liking saves a local match row. Waiting for it means that a fresh profile screen built
        // from the same intent shows flirt in place of like.
        Session.waitForLocalMatch(bia);
        PerfilActivity_ again = Robolectric.buildActivity(PerfilActivity_.class, open).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.btFlirt).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.btLike).getVisibility());
    }

    private ActivityController<PerfilActivity_> openMyProfile(MainActivity_ main) throws Exception {
        // A non-empty name on the main screen shows that my details have loaded before the menu is
        // used.
        Server.waitUntil(() -> text(main, R.id.textName).length() > 0);
        ((ListView) main.findViewById(R.id.listMenu)).performItemClick(null, 1, 1);
        Intent open = shadowOf(main).getNextStartedActivity();
        ActivityController<PerfilActivity_> controller = Robolectric.buildActivity(PerfilActivity_.class, open).setup();
        Server.settle(300);
        return controller;
    }

    @Test
    public void myProfileEditsAndNonVipPhotos() throws Exception {
        MainActivity_ main = Session.startMain(Session.signIn());
        ActivityController<PerfilActivity_> controller = openMyProfile(main);
        PerfilActivity_ profile = controller.get();
        assertTrue(profile.getFragmentManager().findFragmentById(R.id.container) instanceof MyPerfilFragment_);
        // My own name shows with a trailing space after the comma, unlike the "Bia," shown on
        // someone else's profile.
        Server.waitUntil(() -> text(profile, R.id.textName).equals("Ana, "));

        ((EditText) profile.findViewById(R.id.text_city)).setText(" Recife ");
        // The edit is saved when the screen pauses. The spaces around " Recife " are expected to
        // be gone on the server.
        controller.pause();
        Server.waitUntil(() -> "Recife".equals(Server.callQuietly("classes/UserDetails/" + Session.me().getObjectId()).optString("city")));

        controller.resume();
        // Without isvip, tapping a photo slot only shows the VIP toast and starts no gallery.
        profile.findViewById(R.id.btImage).performClick();
        assertEquals(profile.getString(R.string.alerta_usuarios_vip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vipAddsAndDeletesAPhotoThenDeletesTheAccount() throws Exception {
        Intent intent = Session.signIn();
        // isvip is set on the server and fetched back before the main screen starts, so the app
        // sees me as VIP.
        Session.updateMe(new JSONObject().put("isvip", true));
        String me = Session.me().getObjectId();
        MainActivity_ main = Session.startMain(intent);
        PerfilActivity_ profile = openMyProfile(main).get();
        MyPerfilFragment_ fragment = (MyPerfilFragment_) profile.getFragmentManager().findFragmentById(R.id.container);

        profile.findViewById(R.id.btImage).performClick();
        Intent pick = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/1");
        // The registered stream hands these PNG bytes to the fragment when it opens the picked
        // URI, as a gallery result would.
        byte[] png = Files.readAllBytes(new File("stubs/facebook-picture.png").toPath());
        shadowOf(profile.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png));
        // Request code 101 with RESULT_OK and the picked URI stand for the gallery's answer to
        // ACTION_PICK.
        fragment.onActivityResult(101, Activity.RESULT_OK, new Intent().setData(picked));
        Server.waitUntil(() -> {
            try {
                // Errors while querying count as not yet done, so the wait simply polls again.
                return photosOf(me) == 1;
            } catch (Exception e) {
                return false;
            }
        });

        // After the upload the slot is filled, so the same button now asks to delete the photo,
        // and the positive button confirms.
        Server.settle(500);
        profile.findViewById(R.id.btImage).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Server.waitUntil(() -> {
            try {
                return photosOf(me) == 0;
            } catch (Exception e) {
                return false;
            }
        });

        profile.findViewById(R.id.btDeleteProfile).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Server.waitUntil(profile::isFinishing);
        // The profile ends with result code 1. Feeding that to the main screen with request code 1
        // sends the app back to the login screen.
        assertEquals(1, shadowOf(profile).getResultCode());
        // The account deletion removed my user from the server, and purge had left no other users.
        assertEquals(0, Server.call("GET", "users", null).getJSONArray("results").length());
        main.onActivityResult(1, 1, null);
        assertEquals(LoginActivity_.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void picturesThatFailToDownloadLeaveTheScreensUp() throws Exception {
        Intent intent = Session.signIn();
        // Parse retries a failed download after 1 s, 2 s, 4 s and 8 s; here after 1 ms, 2 ms...
        Method retryDelay = Class.forName("com.parse.ParseRequest").getMethod("setDefaultInitialRetryDelay", long.class);
        retryDelay.setAccessible(true);
        // The delay is static, so it holds for every later request until it is set back at the end
        // of this test.
        retryDelay.invoke(null, 1L);
        // A file name that was never uploaded, so every download of it fails.
        JSONObject missing = new JSONObject().put("__type", "File").put("name", "missing.png");
        // Position 1 has a photo and a thumbnail, and position 3 has only a photo, so both kinds
        // of failing photo are loaded.
        String thumbnailed = Server.call("POST", "classes/UserPhotos", new JSONObject().put("position", 1)
                .put("photo", missing).put("thumbnail", missing)).getString("objectId");
        String photoOnly = Server.call("POST", "classes/UserPhotos", new JSONObject().put("position", 3)
                .put("photo", missing)).getString("objectId");
        Session.updateMe(new JSONObject().put("isvip", true).put("profile_pic", missing).put("userPhotos",
                new JSONObject().put("__op", "AddRelation").put("objects", new JSONArray()
                        .put(Session.pointer("UserPhotos", thumbnailed)).put(Session.pointer("UserPhotos", photoOnly)))));
        // as on a new start of the app, no picture of mine is held yet
        Field cached = UserDetails.class.getDeclaredField("profilePicture");
        cached.setAccessible(true);
        // Clears the picture held on my UserDetails object, so the main screen has to download it,
        // and that download fails.
        cached.set(Session.me(), null);
        MainActivity_ main = Session.startMain(intent);
        Server.waitUntil(() -> text(main, R.id.textName).length() > 0);
        Server.settle(500);

        // a photo slot tapped while the photos are still loading offers the gallery
        ((ListView) main.findViewById(R.id.listMenu)).performItemClick(null, 1, 1);
        Intent open = shadowOf(main).getNextStartedActivity();
        List<Runnable> loading = new ArrayList<Runnable>();
        // Background tasks are queued here instead of run, so the photos are still loading when
        // the slot is tapped.
        BackgroundExecutor.setExecutor(loading::add);
        PerfilActivity_ profile;
        try {
            profile = Robolectric.buildActivity(PerfilActivity_.class, open).setup().get();
            profile.findViewById(R.id.btImageTwo).performClick();
        } finally {
            // Restored in finally so a failure in setup cannot leave later tests with an executor
            // that never runs anything.
            BackgroundExecutor.setExecutor(BackgroundExecutor.DEFAULT_EXECUTOR);
        }
        assertEquals(Intent.ACTION_PICK, shadowOf(profile).getNextStartedActivity().getAction());
        // Runs the queued loads on the real executor, letting their failures reach the screen.
        loading.forEach(BackgroundExecutor.DEFAULT_EXECUTOR::execute);
        Server.settle(1000);

        // Bia's chat screen also loads a picture that fails. The test passes if nothing throws
        // while it settles.
        String bia = Session.seedUser("Bia", 2, -23.56, -46.63, false);
        Server.call("PUT", "classes/UserDetails/" + bia, new JSONObject().put("profile_pic", missing));
        ConversationTest.pin(bia, "contacts");
        Robolectric.buildActivity(ChatActivity_.class, new Intent().putExtra("id", bia)).setup();
        Server.settle(1000);
        // Sets the retry delay to 1 s again for the tests that follow.
        retryDelay.invoke(null, 1000L);
    }
}
