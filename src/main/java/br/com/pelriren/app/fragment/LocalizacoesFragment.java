/*
 * Manages the user's saved named locations, which are kept as one JSON array in the
 * UserLocationShared_ jsonLocations preference. Each read parses that string afresh through
 * retornaLocaisUsuario, and each change writes the whole list back through saveLocations. The
 * LocationAdapter keeps a separate display list that is updated alongside the stored one. Adding
 * is gated: btSalvar needs a VIP user with fewer than five saved places before it reveals the
 * entry area. A new entry takes its name from editLocal and its coordinates from the host
 * MainActivity_'s location client. The host activity must be MainActivity_ because several methods
 * cast to it.
 */
package br.com.pelriren.app.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import br.com.pelriren.app.MainActivity_;
import br.com.pelriren.app.R;
import br.com.pelriren.app.adapter.LocationAdapter;
import br.com.pelriren.app.listener.LocationDialogListener;
import br.com.pelriren.app.model.UserDetails;
import br.com.pelriren.app.model.UserLocation;
import br.com.pelriren.app.model.UserLocationShared_;
import br.com.pelriren.app.preferences.SecurityPref_;
import br.com.pelriren.app.util.Inventory;
import br.com.pelriren.app.util.Util;

import com.google.gson.reflect.TypeToken;
import com.parse.ParseUser;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment(R.layout.frag_localizacoes)
public class LocalizacoesFragment extends DialogFragment implements
		LocationDialogListener {

	Inventory inventory;

	@Pref
	SecurityPref_ securityPref;
	@Pref
	UserLocationShared_ userLocationDB;

	@ViewById
	ListView listLocais;
	@ViewById
	Button btSalvar;
	@ViewById
	View viewSalvar;
	@ViewById
	EditText editLocal;

	@Bean
	LocationAdapter locationAdapter;

	/**
	 * Optional; every call through it is null-checked.
	 */
	LocalizacoesDialogListener listener;

	private ParseUser currentUser = ParseUser.getCurrentUser();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@AfterViews
	public void init() {
		securityPref.edit().unlocked().put(true).apply();
		ArrayList<UserLocation> list = retornaLocaisUsuario();
		locationAdapter.setListener(this);
		setupListView(list);
	}

	private void setupListView(ArrayList<UserLocation> list) {
		listLocais.setAdapter(locationAdapter);
		locationAdapter.setList(list);
		locationAdapter.notifyDataSetChanged();
	}

	public void showToast(String texto) {
		Toast.makeText(getActivity(), texto, Toast.LENGTH_SHORT).show();
	}

	@Click
	public void btSalvar() {

		UserDetails user = (UserDetails) currentUser
				.get("userDetails");
		if (!user.hasIsVip()) {
			showToast(getResources().getString(R.string.alerta_usuarios_vip));
		} else {
			// A size above 4 means five places are already stored, which caps the list at five.
			if (retornaLocaisUsuario().size() > 4) {
				showToast("Você só pode registrar 5 locais.");
			} else {
				// Swaps the add button for the name-entry area; a successful save swaps them back.
				btSalvar.setVisibility(View.GONE);
				viewSalvar.setVisibility(View.VISIBLE);
			}
		}
	}

	@Click
	public void btConfirm() {
		((MainActivity_) getActivity()).setLoading(true);
		salvarLocalizacao();
	}

	private void salvarLocalizacao() {
		UserLocation location = preencheLocation();
		if (location != null) {
			try {
				ArrayList<UserLocation> locations = retornaLocaisUsuario();
				// The stored list and the adapter list both get the new entry appended, so their
				// positions stay aligned for onExcluirLocation.
				locations.add(location);

				saveLocations(locations);
				locationAdapter.getList().add(location);
				locationAdapter.notifyDataSetChanged();
				
				btSalvar.setVisibility(View.VISIBLE);
				viewSalvar.setVisibility(View.GONE);
				editLocal.setText("");
				((MainActivity_) getActivity()).setLoading(false);
				
			} catch (Exception ex) {
				ex.printStackTrace();
				((MainActivity_) getActivity()).setLoading(false);
			}
		} else {
			((MainActivity_) getActivity()).setLoading(false);
		}
	}

	private void saveLocations(ArrayList<UserLocation> locations) {
		String json = Util.toJsonString(locations);
		userLocationDB.edit().jsonLocations().put(json).apply();
	}

	private ArrayList<UserLocation> retornaLocaisUsuario() {
		ArrayList<UserLocation> locations = new ArrayList<UserLocation>();
		// The TypeToken keeps the List<UserLocation> element type so the JSON array is parsed into
		// UserLocation objects.
		Type collectionType = new TypeToken<List<UserLocation>>() {
		}.getType();
		// When nothing has been saved yet, the empty list created above is returned.
		String json = userLocationDB.jsonLocations().getOr(null);
		if (json != null) {
			locations = (ArrayList<UserLocation>) Util.fromJsonString(json, collectionType);
		}
		return locations;
	}

	private UserLocation preencheLocation() {
		UserLocation location = new UserLocation();

		// An empty name aborts before any location lookup is made.
		if (editLocal.getText().toString().equalsIgnoreCase("")) {
			showMessage("Preencha o campo nome");
			return null;
		} else {
			location.setNome(editLocal.getText().toString());
			// New entries always start as not in use.
			location.setInUse(false);
		}
		// Each failure returns null after a message: a missing client, a disconnected client, or
		// no last known fix.
		if (((MainActivity_) getActivity()).mLocationClient != null) {
			String msg = getString(R.string.problema_localizacao);

			if (!((MainActivity_) getActivity()).mLocationClient.isConnected()) {
				showMessage(msg);
				return null;
			}

			Location l = ((MainActivity_) getActivity()).mLocationClient.getLastLocation();

			if (l == null) {
				showMessage("Impossível obter sua localização, por favor verifique o status do seu GPS! 2");
				return null;
			} else {
				location.setLatitude(l.getLatitude());
				location.setLongitude(l.getLongitude());
			}
		} else {
			showMessage("Impossível obter sua localização, por favor verifique o status do seu GPS! 3");
			return null;
		}
		return location;
	}

	@Click
	public void btConfirmar() {
		// A save is attempted only when a name is typed, but the listener is notified and the
		// dialog dismissed whether or not the save succeeds.
		if (!editLocal.getText().toString().equalsIgnoreCase("")) {
			salvarLocalizacao();
		}

		if (listener != null) {
			listener.onLocalizacaoOkButtonClicked();
		}
		dismiss();
	}

	@Click
	public void btCancelar() {
		dismiss();
		// Notifies the listener after dismissing, unlike btConfirmar, which notifies first.
		if (listener != null) {
			listener.onCancelButtonClicked();
		}
	}

	@Override
	public void onExcluirLocation(int position) {
		ArrayList<UserLocation> locations = retornaLocaisUsuario();
		// The same position indexes both lists, which relies on the matching append order kept by
		// salvarLocalizacao.
		locations.remove(position);
		locationAdapter.getList().remove(position);
		locationAdapter.notifyDataSetChanged();
		
		saveLocations(locations);
	}

	public void setListener(LocalizacoesDialogListener listener) {
		this.listener = listener;
	}

	public interface LocalizacoesDialogListener {
		void onLocalizacaoOkButtonClicked();

		void onCancelButtonClicked();
	}

	/**
	 * Posted to the UI thread; it takes its context from getView, so the fragment's view must
	 * still exist.
	 */
	@UiThread
	public void showMessage(String message) {
		Toast.makeText(getView().getContext(), message, Toast.LENGTH_LONG)
				.show();
	}
}
