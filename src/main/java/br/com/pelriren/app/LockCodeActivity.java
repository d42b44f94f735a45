/*
 * Lock screen that opens LoginActivity. If no lock code is required, it marks SecurityPref_
 * unlocked and moves on at once. Otherwise OK, or Done on the keyboard, compares the typed text
 * with the stored code. A match marks the app unlocked and opens login; a mismatch shows a toast
 * and shakes the layout.
 */
package br.com.pelriren.app;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.pelriren.app.preferences.SecurityPref_;
import br.com.lanvelio.BaseActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.EditorAction;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.actv_lock_code)
public class LockCodeActivity extends BaseActivity {

	@Pref
	SecurityPref_ securityPref;
    
	@ViewById
	EditText lockCodeEditTxt;

	@ViewById
	Button okButton;
	
	@ViewById
	RelativeLayout securityRelativeLayout;
    
	@EditorAction(R.id.lockCodeEditTxt)
	boolean okButtonEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
        	okButton.performClick();
            handled = true;
        }
        return handled;
	}
	
	@AfterViews
	public void init() {
		if(!securityPref.lockCodeRequired().get()) {
			Intent intent = new Intent(this, LoginActivity_.class);
			securityPref.edit().unlocked().put(true).apply();
			startActivity(intent);
			// Finishing after the start keeps the lock screen out of the back stack, so back from
			// login does not return here.
			finish();
			
		}
	}

	@UiThread
	public void showToast(String text) {
		Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
	}
	
	public void shakeScreen() {
		// The Thread is only used as a Runnable: runOnUiThread runs run() on the UI thread, which
		// the animation and focus calls on views need.
		Thread shake = new Thread() {
			@Override 
			public void run() {
				Animation shake =  AnimationUtils.loadAnimation(LockCodeActivity.this, R.anim.shake);
				securityRelativeLayout.startAnimation(shake);
				lockCodeEditTxt.requestFocus();
			}
		};
		runOnUiThread(shake);
	}
	

	
	@Click(R.id.okButton)
	public void checkLockCode() {
		String lockCodePref = securityPref.lockCode().get();
		// If either value is null, the click does nothing.
		if(lockCodePref != null && lockCodeEditTxt != null) {
			if(lockCodePref.equalsIgnoreCase(lockCodeEditTxt.getText().toString())) {
			    securityPref.edit().unlocked().put(true).apply();
	            Intent intent = new Intent(this, LoginActivity_.class);
	            startActivity(intent);
	            finish();
	        } else {
	        	String failedTxt = "Código incorreto. Favor tentar novamente.";
	        	showToast(failedTxt);
	            shakeScreen();
	        }
		}
	}
}
