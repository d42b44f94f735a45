/*
 * Gates activities behind a lock code kept in the "SecurityPref" SharedPreferences. When a lock
 * code is required, onStop clears the unlocked and prevAct flags. The next onStart then shows a
 * full-screen code dialog, unless the screen is still unlocked or was reached from a previous
 * activity; in every other case it just marks itself unlocked. A matching code sets unlocked and
 * closes the dialog, while cancelling the dialog finishes the activity and leaves it locked. Every
 * setter writes with commit(), so the value is stored before the setter returns.
 */
package br.com.pelriren.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.lanvelio.BaseActivity;

public class BaseSecurityActivity extends BaseActivity {

    private Dialog dialog;
    SharedPreferences securityPref;

    public SharedPreferences getSecurityPref() {
        if(securityPref == null) {
            // Cached after the first call, so later getters and setters reuse one
            // SharedPreferences instance.
            securityPref = getActivity().getSharedPreferences("SecurityPref", MODE_PRIVATE);
        }
        return securityPref;
    }
    
    public void showToast(String text) {
		Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
	}

    public Dialog getDialog() {
        if(dialog == null) {
            // Created once and reused for every lock prompt, with the lock-code layout as its
            // full-screen content.
            dialog = new Dialog(this,android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.actv_lock_code);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                @Override
                public void onCancel(DialogInterface dialog) {
                    BaseSecurityActivity.this.finish();
                    dialog.dismiss();
                    // Keeps unlocked false, so the activity is still locked when reopened.
                    BaseSecurityActivity.this.setUnlocked(false);
                }
                
            });
        }
        return dialog;
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }
    
    public boolean getLockCodeRequired() {
        return getSecurityPref().getBoolean("lockCodeRequired", false);
    }
    
    public void setLockCodeRequired(boolean lockCodeRequired) {
        getSecurityPref().edit().putBoolean("lockCodeRequired", lockCodeRequired).commit();
    }
    
    public boolean getUnlocked() {
        // A missing key reads as unlocked.
        return getSecurityPref().getBoolean("unlocked", true);
    }
    
    public void setUnlocked(boolean unlocked) {
        getSecurityPref().edit().putBoolean("unlocked", unlocked).commit();
    }
    
    public String getLockCode() {
        return getSecurityPref().getString("lockCode", "");
    }
    
    public void setLockCode(String lockCode) {
        getSecurityPref().edit().putString("lockCode", lockCode).commit();
    }
    
    public boolean getFromPreviousActivity() {
        // A missing key reads as true, so the lock prompt stays off until onStop has stored false.
        return getSecurityPref().getBoolean("prevAct", true);
    }
    
    public void setFromPreviousActivity(boolean prevAct) {
        getSecurityPref().edit().putBoolean("prevAct", prevAct).commit();
    }
    
    public void requireLockCode() {
        // getDialog() must run first: it creates and stores the dialog, and the dialog field is
        // read directly on the next lines.
        final EditText lockCodeEditTxt = getDialog().findViewById(R.id.lockCodeEditTxt);
        // Read once per prompt and compared case-insensitively, so "abc" matches "ABC".
        final String lockCodePref = getLockCode();
        final Button button = dialog.findViewById(R.id.okButton);
        
        // Called on each prompt, which replaces the listeners set on the earlier prompt.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {     
                if(lockCodePref.equalsIgnoreCase(lockCodeEditTxt.getText().toString())) {
                    setUnlocked(true);
                    lockCodeEditTxt.setText("");
                    getDialog().dismiss();
                } else {
                    String failedTxt = "Código incorreto. Favor tentar novamente.";
                    showToast(failedTxt);
                }
            }
        });
        
        lockCodeEditTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                boolean handled = false;
                // The keyboard's Done action goes through the OK button, so both paths run the
                // same check.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    button.performClick();
                    handled = true;
                }
                return handled;
            }
        });
        getDialog().show();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Example: lockCodeRequired true, unlocked false, prevAct false shows the dialog; any
        // other mix, such as prevAct true, just stores unlocked true.
        if(getLockCodeRequired() && !getUnlocked() && !getFromPreviousActivity())
            requireLockCode();
        else
            setUnlocked(true);
    }
    
    @Override
    protected void onStop() {        
        super.onStop();
        // Relocks only when a code is required, and dismisses the dialog so it is not left showing
        // behind the stopped activity.
        if(getLockCodeRequired()) {
            setUnlocked(false); 
            setFromPreviousActivity(false);
            getDialog().dismiss();
        }
    }
}
