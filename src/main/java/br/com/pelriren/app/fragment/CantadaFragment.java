/*
 * Title-less dialog where the user types a flirt message; OK passes the text to the listener only
 * when it is not empty, and both buttons close the dialog.
 */
package br.com.pelriren.app.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;

import br.com.pelriren.app.R;
import br.com.pelriren.app.preferences.SecurityPref_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment(R.layout.frag_crow)
public class CantadaFragment extends DialogFragment {

    @Pref SecurityPref_ securityPref;
    @ViewById EditText editFlirt;

    private DialogListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Requested before the dialog's content is set, as window features require.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @AfterViews
    public void init(){
        securityPref.edit().unlocked().put(true).apply();
    }

    @Click
    public void btOk(){
        // Empty text skips the callback but still closes the dialog, so the listener cannot tell
        // an empty OK from Cancel.
        if (editFlirt.getText().length() != 0){
            if (listener != null){
                listener.onOkButtonClicked(editFlirt.getText().toString());
            }
        }

        dismiss();
    }

    @Click
    public void btCancel(){
        // Cancel closes without any callback.
        dismiss();
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    public interface DialogListener{
        void onOkButtonClicked(String flirt);
    }

}
