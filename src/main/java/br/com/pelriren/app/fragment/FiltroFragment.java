/*
 * Lets the user edit a saved search filter: minimum and maximum age, distance in km and which
 * genders to include. Once views are bound, init copies the stored Filtro_ values into the
 * widgets, defaulting to 18, a blank maximum and 20 km. btOk checks the ages and packs the two
 * checkboxes into one gender code. It then writes all four values in a single preference edit,
 * dismisses the dialog and notifies the optional DialogListener. init also sets the SecurityPref_
 * unlocked flag to true.
 */
package br.com.pelriren.app.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import br.com.pelriren.app.R;
import br.com.pelriren.app.model.Filtro_;
import br.com.pelriren.app.preferences.SecurityPref_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment(R.layout.frag_filtro)
public class FiltroFragment extends DialogFragment {

	/**
	 * Codes stored in the genero preference; BOTH is also the default when nothing has been saved.
	 */
	public static final int BOTH = 0;
	public static final int MALE = 1;
	public static final int FEMALE = 2;

	@Pref
	Filtro_ filtro;
	@Pref
	SecurityPref_ securityPref;

	@ViewById
	CheckBox chkMasc;
	@ViewById
	CheckBox chkFem;
	@ViewById
	SeekBar seekDistancia;
	@ViewById
	EditText editIdadeMin;
	@ViewById
	EditText editIdadeMax;
	@ViewById
	TextView textDistancia;

	private DialogListener listener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// requestFeature only takes effect before the window content is set, so it runs right
		// after the dialog is created.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@AfterViews
	public void init() {
		securityPref.edit().unlocked().put(true).apply();
		editIdadeMin.setText(String.valueOf(filtro.idadeMin().getOr(18)));
		int iMax = filtro.idadeMax().getOr(0);
		// A stored maximum of 0 means no upper age limit and is shown as an empty field.
		editIdadeMax.setText(iMax == 0 ? "" : String.valueOf(iMax));
		int gender = filtro.genero().getOr(BOTH);
		// BOTH checks both boxes, MALE checks only chkMasc, and FEMALE checks only chkFem.
		chkMasc.setChecked(gender != FEMALE);
		chkFem.setChecked(gender != MALE);

		// Progress runs from 0 to 149 and every use adds one, so the distance range is 1 to 150
		// km.
		seekDistancia.setMax(149);
		seekDistancia
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// For example, progress 19 is shown as "20 km".
						textDistancia.setText(seekBar.getProgress() + 1 + " km");
					}
				});

		// The stored distance is one-based, so one is subtracted; the listener is attached first
		// so this change can refresh the label.
		seekDistancia.setProgress(filtro.distancia().getOr(20) - 1);
	}

	@Click
	public void btOk() {
		// max stays 0, meaning no limit, when its field is blank or not a number.
		int min = 0, max = 0;

		try {
			max = Integer.parseInt(editIdadeMax.getText().toString());
		} catch (NumberFormatException e) {
		}

		try {
			min = Integer.parseInt(editIdadeMin.getText().toString());
		} catch (NumberFormatException e) {
			// A blank or non-numeric minimum falls back to 18 instead of being rejected.
			min = 18;
		}

		// Valida a idade minima
		if (min < 18) {
			Toast.makeText(getActivity(),
					"A idade mínima não pode ser menor que 18 anos",
					Toast.LENGTH_LONG).show();
			return;
		}

		// Valida a idade máxima
		if ((max != 0) && (max < min)) {
			Toast.makeText(getActivity(),
					"A idade mínima não pode ser maior que a idade máxima",
					Toast.LENGTH_LONG).show();
			return;
		}
		// Converts progress back to km, so progress 0 is saved as 1.
		int distancia = seekDistancia.getProgress() + 1;

		// Neither box checked also ends up as BOTH, the same as both boxes checked.
		int gender = BOTH;

		if (chkFem.isChecked()) {
			if (!chkMasc.isChecked()) {
				gender = FEMALE;
			}
		} else if (chkMasc.isChecked()) {
			gender = MALE;
		}

		filtro.edit().idadeMin().put(min).idadeMax().put(max).distancia()
				.put(distancia).genero().put(gender).apply();
		dismiss();
		// The listener is optional and is called only after the preferences are written and the
		// dialog is dismissed.
		if (listener != null) {
			listener.onOkButtonClicked();
		}
	}

	@Click
	public void btCancel() {
		dismiss();
	}

	public void setListener(DialogListener listener) {
		this.listener = listener;
	}

	public interface DialogListener {
		void onOkButtonClicked();
	}
}
