/*
 * Hosts an AdesaoFragment in the container and marks SecurityPref_ as unlocked once the views
 * exist. It also shows or hides a loading view on the UI thread, and sets the previous-activity
 * flag before going back.
 */
package br.com.pelriren.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.View;

import br.com.pelriren.app.fragment.AdesaoFragment_;
import br.com.pelriren.app.preferences.SecurityPref_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.actv_adesao)
public class AdesaoActivity extends BaseSecurityActivity {
    
    @Pref
    SecurityPref_ securityPref;
    
    @ViewById
    View loading;

    private Fragment fragment;

    @AfterViews
    public void init() {
        securityPref.edit().unlocked().put(true).apply();
        setTitle("Conta VIP");
        fragment = AdesaoFragment_.builder().build();
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
    }
    
    @UiThread
 	public void setLoading(boolean isLoading) {
 		// Uses GONE rather than INVISIBLE, so the hidden loading view takes no layout space.
 		loading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
 	}
    
    @Override
    public void onBackPressed() {
        // Stored before super.onBackPressed(), so a BaseSecurityActivity started next sees prevAct
        // true in onStart and skips the lock-code dialog.
        setFromPreviousActivity(true);
        super.onBackPressed();
    }
}
