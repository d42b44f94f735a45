/*
 * Checks the main screen's filter dialog and saved-places dialog against people seeded around one
 * point. Each test begins with startNearSaoPaulo, which sets the user's coord and VIP flag, seeds
 * three people and waits for the first list of two. Later steps change the filter or the place,
 * then wait until the list shows exactly the expected names in the expected order.
 */
package br.com.pelriren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import br.com.pelriren.app.fragment.FiltroFragment;
import br.com.pelriren.app.fragment.LocalizacoesFragment;
import br.com.pelriren.app.fragment.MainFragment_;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The filter and the saved places. */
public class FilterAndPlacesTest extends AppTest {

    private MainActivity_ main;
    private MainFragment_ fragment;
    private ListView list;

    /**
     * The user sits at -23.55, -46.63: Bia is about 1.1 km south, Edu about 1 km west and Dora
     * about 106 km south. Bia and Dora are seeded with 2 and Edu with 1, which is the value the
     * female filter leaves out.
     */
    private void startNearSaoPaulo(boolean vip) throws Exception {
        android.content.Intent intent = Session.signIn();
        Session.updateMe(new JSONObject().put("coord", Session.point(-23.55, -46.63)).put("isvip", vip));
        Session.seedUser("Bia", 2, -23.56, -46.63, false);
        Session.seedUser("Dora", 2, -24.50, -46.63, false);
        Session.seedUser("Edu", 1, -23.55, -46.64, false);
        main = Session.startMain(intent);
        fragment = MainScreenTest.mainFragment(main);
        list = fragment.getListView();
        Server.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
    }

    private void waitForList(List<String> names) throws Exception {
        Server.waitUntil(() -> names.equals(MainScreenTest.names(list)));
    }

    /**
     * Clicks, then lets the app settle, so toasts and stored values are in place before the next
     * check.
     */
    private static void click(View root, int id) throws Exception {
        root.findViewById(id).performClick();
        Server.settle(100);
    }

    @Test
    public void filterIsValidatedStoredAndReloadsTheList() throws Exception {
        startNearSaoPaulo(false);
        fragment.menuFilter();
        Server.settle(100);
        View dialog = ((FiltroFragment) main.getFragmentManager().findFragmentByTag("filtro")).getView();
        EditText min = dialog.findViewById(R.id.editIdadeMin);
        EditText max = dialog.findViewById(R.id.editIdadeMax);

        // Two refusals in a row, one for an age below 18 and one for a minimum above the maximum;
        // the same dialog view is then used for the valid entry.
        min.setText("17");
        click(dialog, R.id.btOk);
        assertEquals("A idade mínima não pode ser menor que 18 anos", ShadowToast.getTextOfLatestToast());
        min.setText("30");
        max.setText("25");
        click(dialog, R.id.btOk);
        assertEquals("A idade mínima não pode ser maior que a idade máxima", ShadowToast.getTextOfLatestToast());

        max.setText("40");
        ((CheckBox) dialog.findViewById(R.id.chkMasc)).setChecked(false);
        ((SeekBar) dialog.findViewById(R.id.seekDistancia)).setProgress(149);
        click(dialog, R.id.btOk);
        SharedPreferences filtro = main.getSharedPreferences("Filtro", Context.MODE_PRIVATE);
        assertEquals(30, filtro.getInt("idadeMin", 0));
        assertEquals(40, filtro.getInt("idadeMax", 0));
        assertEquals(150, filtro.getInt("distancia", 0));
        assertEquals(FiltroFragment.FEMALE, filtro.getInt("genero", 0));
        // With a distance of 150 and women only, Dora at about 106 km joins Bia, and Edu drops
        // out.
        waitForList(List.of("Bia", "Dora"));
    }

    @Test
    public void savedPlacesAreForVipsOnly() throws Exception {
        startNearSaoPaulo(false);
        // Menu item 1002 opens the places dialog; for a user who is not VIP, the save button only
        // warns and the save form stays hidden.
        fragment.onOptionsItemSelected(new RoboMenuItem(1002));
        Server.settle(100);
        View dialog = ((LocalizacoesFragment) main.getFragmentManager().findFragmentByTag("localizacao")).getView();
        click(dialog, R.id.btSalvar);
        assertEquals(main.getString(R.string.alerta_usuarios_vip), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, dialog.findViewById(R.id.viewSalvar).getVisibility());
    }

    @Test
    public void aSavedPlaceMovesTheSearchAndProximidadesComesBack() throws Exception {
        startNearSaoPaulo(true);
        // The device is placed next to Dora, so once the location client connects, the saved place
        // takes that position.
        Session.setDeviceLocation(-24.50, -46.64);
        main.mLocationClient.connect();
        fragment.onOptionsItemSelected(new RoboMenuItem(1002));
        Server.settle(100);
        View dialog = ((LocalizacoesFragment) main.getFragmentManager().findFragmentByTag("localizacao")).getView();
        click(dialog, R.id.btSalvar);
        ((EditText) dialog.findViewById(R.id.editLocal)).setText("Praia");
        click(dialog, R.id.btConfirm);

        SharedPreferences places = main.getSharedPreferences("UserLocationShared", Context.MODE_PRIVATE);
        JSONArray saved = new JSONArray(places.getString("jsonLocations", "[]"));
        assertEquals(1, saved.length());
        assertEquals("Praia", saved.getJSONObject(0).getString("nome"));
        assertEquals(-24.50, saved.getJSONObject(0).getDouble("latitude"), 1e-6);

        // back home: the device's place is stored as the user's coord again
        Session.updateMe(new JSONObject().put("coord", Session.point(-23.55, -46.63)));
        // Item 0 picks the first saved place: the place is marked in use and the search moves
        // there, which leaves only Dora nearby.
        fragment.onOptionsItemSelected(new RoboMenuItem(0));
        assertTrue(new JSONArray(places.getString("jsonLocations", "")).getJSONObject(0).getBoolean("inUse"));
        waitForList(List.of("Dora"));

        // Item 1003 goes back to searching around the user's own coord, which brings back Bia and
        // Edu.
        fragment.onOptionsItemSelected(new RoboMenuItem(1003));
        waitForList(List.of("Bia", "Edu"));

        // Five copies of the saved place fill the list to its limit; commit writes them before the
        // next click reads them, and a sixth save is refused.
        JSONArray five = new JSONArray();
        for (int i = 0; i < 5; i++) {
            five.put(saved.getJSONObject(0));
        }
        places.edit().putString("jsonLocations", five.toString()).commit();
        click(dialog, R.id.btSalvar);
        assertEquals("Você só pode registrar 5 locais.", ShadowToast.getTextOfLatestToast());
    }
}
