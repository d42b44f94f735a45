/*
 * Sets or turns off a four-character lock code kept in SecurityPref_. init sets the unlocked flag
 * and shows the disable button only when a code is already required. Saving, from the OK button or
 * the keyboard's Done action, stores the code and the required flag together. It then replaces the
 * container content with MainFragment_ and hides the keyboard. Disabling only clears the required
 * flag.
 */
package br.com.pelriren.app.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.pelriren.app.R;
import br.com.pelriren.app.preferences.SecurityPref_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.EditorAction;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment(R.layout.actv_lock_code)
public class LockCodeFragment extends Fragment {

	@ViewById
	Button okButton, disableLockCodeButton;
	@ViewById
	EditText lockCodeEditTxt;
	@ViewById
	RelativeLayout securityRelativeLayout;

	@Pref
	SecurityPref_ securityPref;

	@AfterViews
	public void init() {
		securityPref.edit().unlocked().put(true).apply();
		boolean lockCodeEnable = securityPref.lockCodeRequired().get();
		if (lockCodeEnable) {
			disableLockCodeButton.setVisibility(View.VISIBLE);
		}
	}

	@UiThread
	public void showToast(String text) {
		Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
	}

	@EditorAction(R.id.lockCodeEditTxt)
	boolean okButtonEditorAction(TextView v, int actionId, KeyEvent event) {
		// Done is routed through performClick so both paths run saveLockCode.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			okButton.performClick();
			return true;
		}
		// Returning false leaves other editor actions to the default handling.
		return false;
	}

	@Click(R.id.okButton)
	public void saveLockCode() {
		// Only the length is checked, so any four characters are accepted.
		if (lockCodeEditTxt != null
				&& lockCodeEditTxt.getText().toString().length() == 4) {

			// The flag and the code are written in one edit, so they are applied together.
			securityPref.edit().lockCodeRequired().put(true).lockCode()
					.put(lockCodeEditTxt.getText().toString()).apply();

			String successTxt = "Código de segurança definido com sucesso.";
			showToast(successTxt);

			// Retorna para a tela Principal
			Fragment fragment = MainFragment_.builder().build();

			FragmentManager fragmentManager = getFragmentManager();
			fragmentManager.beginTransaction()
					.replace(R.id.container, fragment).commit();
			
			getActivity().setTitle(getString(R.string.menu_principal));
				
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getApplicationContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
			// Uses the edit field's window token to close the soft keyboard that was open for code
			// entry.
			imm.hideSoftInputFromWindow(lockCodeEditTxt.getWindowToken(), 0);

		} else {
			String failedTxt = "É necessário definir um código com 4 digitos.";
			showToast(failedTxt);
		}
	}

	@Click(R.id.disableLockCodeButton)
	public void disableLockCode() {
		// The stored lockCode is left in place; only the requirement flag is turned off.
		securityPref.edit().lockCodeRequired().put(false).apply();

		String successTxt = "Código de segurança desabilitado.";
		showToast(successTxt);
		// INVISIBLE hides the button but keeps its space in the layout.
		disableLockCodeButton.setVisibility(View.INVISIBLE);

	}
}
