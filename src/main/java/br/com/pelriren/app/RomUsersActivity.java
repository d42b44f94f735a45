/*
 * Shows the users in a room through RomUsersFragment_, under the title "Usuários na sala", and
 * puts a rounded participants icon in the action bar.
 */
package br.com.pelriren.app;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.BitmapFactory;

import br.com.pelriren.app.fragment.RomUsersFragment_;
import br.com.pelriren.app.preferences.SecurityPref_;
import br.com.pelriren.app.util.RoundedAvatarDrawable;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.actv_rom_users)
public class RomUsersActivity extends BaseSecurityActivity
{
    private Fragment fragment;

    @Pref
    SecurityPref_ securityPref;

    @AfterViews
    public void init()
    {
        securityPref.edit().unlocked().put(true).apply();
        setTitle("Usuários na sala");
        fragment = RomUsersFragment_.builder().build();
        FragmentManager fragmentManager = getFragmentManager();
        // replace removes any fragment already in R.id.container, so a recreated screen holds a
        // single list fragment.
        fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
        setupActionBar(getActionBar());
    }

    @Override
    public void setupActionBar( ActionBar actionBar )
    {
        super.setupActionBar(actionBar);
        try {
            // A failure to decode or build the icon is caught silently, leaving the action bar as
            // super.setupActionBar set it.
            RoundedAvatarDrawable roundedAvatar = new RoundedAvatarDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.ic_participants));

            actionBar.setIcon(roundedAvatar);
        } catch (Exception e) { }
    }

    @Override
    public void onBackPressed() {
        // The previous-activity flag is set before the default back handling runs.
        setFromPreviousActivity(true);
        super.onBackPressed();
    }
}
