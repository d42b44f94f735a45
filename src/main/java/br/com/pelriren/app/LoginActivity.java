/*
 * Entry screen. It marks the app unlocked, then either resumes a signed-in session or shows the
 * login fragment. To resume, it starts the chat service and the main screen. The loading indicator
 * can be toggled from any thread.
 */
package br.com.pelriren.app;

import android.content.Intent;
import android.view.View;

import br.com.lanvelio.BaseActivity;
import br.com.pelriren.app.chat.PubnubService;
import br.com.pelriren.app.fragment.LoginFragment_;
import br.com.pelriren.app.model.ParseSession_;
import br.com.pelriren.app.preferences.SecurityPref_;

import com.parse.ParseUser;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.actv_login)
public class LoginActivity extends BaseActivity {

    @Pref
    ParseSession_ session;

    @Pref
    SecurityPref_ securityPref;

    @ViewById
    View loading;

    @AfterViews
    public void init() {
        // The flag is written before the session check, so both paths leave the app unlocked.
        securityPref.edit().unlocked().put(true).apply();
        ParseUser user = ParseUser.getCurrentUser();
        // A session still signed in goes on as LoginFragment does after a login.
        if ("1".equals(session.session().get()) && user != null && user.get("userDetails") != null) {
            PubnubService.startPubnubService();
            startActivity(new Intent(this, MainActivity_.class));
            // finish removes the login screen, so going back from the main screen does not return
            // here.
            finish();
            return;
        }
        // replace swaps whatever fragment is in the container for a new login fragment.
        getFragmentManager().beginTransaction().replace(R.id.container, LoginFragment_.builder().build()).commit();
    }

    @UiThread
    public void setLoading(boolean isLoading) {
        loading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }
}
