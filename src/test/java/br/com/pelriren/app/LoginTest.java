/*
 * Signs in through the Facebook button of the login activity, then checks what is stored and which
 * screen opens next. emptyServer purges the server before each test, so each test starts with no
 * accounts. clickSignIn builds the login activity and clicks the button, and Server.nextStarted
 * gives back the activity it then starts. aMinorStaysOnTheLoginScreen points the facebook.profile
 * system property at an edited copy of stubs/facebook-profile.json to lower the age range.
 */
package br.com.pelriren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import br.com.pelriren.app.model.UserDetails;

import com.parse.ParseUser;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Sign in with Facebook. */
public class LoginTest extends AppTest {

    @Before
    public void emptyServer() throws Exception {
        Server.purge();
    }

    /**
     * Returns right after the click; the sign-in result arrives later, so callers wait for it with
     * Server.nextStarted or waitUntil.
     */
    static LoginActivity_ clickSignIn() {
        LoginActivity_ login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        login.findViewById(R.id.btFacebookLogin).performClick();
        return login;
    }

    @Test
    public void signInSavesTheProfileAndOpensTheMainScreen() throws Exception {
        LoginActivity_ login = clickSignIn();
        Intent next = Server.nextStarted(login);
        assertEquals(MainActivity_.class.getName(), next.getComponent().getClassName());

        ParseUser user = ParseUser.getCurrentUser();
        UserDetails details = (UserDetails) user.get("userDetails");
        // fetch loads the details' fields from the server before they are read.
        details.fetch();
        assertEquals("Ana", details.getName());
        // Gender is stored as the app's own word, and the birthday in MM/dd/yyyy form.
        assertEquals("Mulher", details.getGender());
        assertEquals("05/20/1995", details.getString("bday"));
        assertNotNull(details.getParseFile("profile_pic"));
        assertEquals("ana@example.com", user.getEmail());
        assertEquals("100000000000001", user.getString("fbId"));

        // signing in again gives the same account
        String id = user.getObjectId();
        // logOut clears the current user, so the second sign-in has to find the existing account
        // for the object ids to match.
        ParseUser.logOut();
        Server.nextStarted(clickSignIn());
        assertEquals(id, ParseUser.getCurrentUser().getObjectId());
    }

    @Test
    public void aParseErrorShowsItsMessage() throws Exception {
        // another account already holds the profile's e-mail: saving it fails with code 203
        Server.call("POST", "users", new org.json.JSONObject().put("username", "outra").put("password", "x")
                .put("email", "ana@example.com"));
        clickSignIn();
        Server.waitUntil(() -> "Você não pode usar este usuário. Se o erro persistir, entre em contato conosco."
                .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aMinorStaysOnTheLoginScreen() throws Exception {
        File profile = File.createTempFile("minor", ".json");
        String adult = new String(Files.readAllBytes(new File("stubs/facebook-profile.json").toPath()), "UTF-8");
        // Lowers the minimum of the age range; replace matches the file's exact spacing, so
        // different spacing would leave the profile unchanged and the user adult.
        Files.write(profile.toPath(), adult.replace("\"min\": 21", "\"min\": 13").getBytes("UTF-8"));
        System.setProperty("facebook.profile", profile.getPath());
        try {
            LoginActivity_ login = clickSignIn();
            // The Parse user is created, but after a two-second settle no next screen has started
            // and no details are linked.
            Server.waitUntil(() -> ParseUser.getCurrentUser() != null);
            Server.settle(2000);
            assertNull(shadowOf(login).getNextStartedActivity());
            assertNull(ParseUser.getCurrentUser().get("userDetails"));
        } finally {
            // Cleared in finally so later tests read the default profile again.
            System.clearProperty("facebook.profile");
        }
    }

    @Test
    public void aSessionStillSignedInSkipsTheLoginScreen() throws Exception {
        Server.nextStarted(clickSignIn());
        // Marks the session as kept with 1, the key that logout sets to 0 in MainScreenTest.
        RuntimeEnvironment.getApplication().getSharedPreferences("ParseSession", Context.MODE_PRIVATE)
                .edit().putString("session", "1").commit();
        // A fresh login activity finds the signed-in user and the session flag, and goes straight
        // to the main screen.
        LoginActivity_ again = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        assertEquals(MainActivity_.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
