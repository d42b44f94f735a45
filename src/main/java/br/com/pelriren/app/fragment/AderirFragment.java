/*
 * Title-less dialog asking the user to confirm a VIP subscription, with a checkbox whose state is
 * passed on as the auto-renew choice. Both buttons dismiss the dialog and then call the listener,
 * and onDismiss also notifies it. A listener therefore hears onDismissDialog as well as the
 * button's own callback.
 */
package br.com.pelriren.app.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.Toast;

import br.com.pelriren.app.R;
import br.com.pelriren.app.preferences.SecurityPref_;
import br.com.pelriren.app.util.Inventory;

import com.parse.ParseUser;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment(R.layout.frag_aderir)
public class AderirFragment extends DialogFragment {

    private ParseUser currentUser = ParseUser.getCurrentUser();
    @ViewById CheckBox cbxAderir;
    @Pref SecurityPref_ securityPref;

    Inventory inventory;
    AderirDialogListener listener;

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @AfterViews
    public void init(){
        // Writes true to the "unlocked" preference each time the views are bound.
        securityPref.edit().unlocked().put(true).apply();
    }

    @UiThread
    public void showToast(String text){
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    @Click
    public void btConfirmarAdesao(){
        dismiss();

        if (listener != null){
            listener.onOkButtonClicked(cbxAderir.isChecked());
        }
    }

    @Click
    public void btCancelar(){
        dismiss();
        if (listener != null){
            listener.onCancelButtonClicked();
        }
    }

    public void setListener(AderirDialogListener listener) {
        this.listener = listener;
    }

    public interface AderirDialogListener{
        /**
         * autoRenew is the checkbox state at the moment OK is clicked.
         */
        void onOkButtonClicked(boolean autoRenew);
        void onCancelButtonClicked();
        /**
         * Called from onDismiss, so it fires after either button and on any other dismissal.
         */
        void onDismissDialog();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null){
            listener.onDismissDialog();
        }
    }
}
