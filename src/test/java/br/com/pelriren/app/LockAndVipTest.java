/*
 * Drives two flows through the UI: setting, asking for and disabling the lock code from the
 * drawer, and buying VIP membership from the membership screen. The lock test keeps one
 * ActivityController so it can move the main activity through pause, stop and start and see the
 * code dialog appear, and it reads the results back from the SecurityPref preferences. The VIP
 * tests share tapBecomeVip and confirmPurchase to click through the purchase dialog, then read my
 * details from the server with meOnServer. InAppBillingService.setSelling decides whether the
 * purchase succeeds; storeUnpaid resets it after each test.
 */
package br.com.pelriren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import br.com.pelriren.app.fragment.AderirFragment;
import br.com.pelriren.app.fragment.MainFragment_;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/** Lock code settings and VIP membership. */
public class LockAndVipTest extends AppTest {

    @After
    public void storeUnpaid() {
        // Runs after each test so a test that enables selling cannot make a later test's purchase
        // succeed.
        InAppBillingService.setSelling(false);
    }

    @Test
    public void lockCodeIsSetDisabledAndAskedWhenTheAppComesBack() throws Exception {
        // setup runs create, start and resume; the controller is kept to drive the later lifecycle
        // steps by hand.
        ActivityController<MainActivity_> controller = Robolectric.buildActivity(MainActivity_.class, Session.signIn()).setup();
        MainActivity_ main = controller.get();
        ListView menu = main.findViewById(R.id.listMenu);
        // Drawer position 5 opens the lock code screen.
        menu.performItemClick(null, 5, 5);
        Server.settle(100);
        EditText code = main.findViewById(R.id.lockCodeEditTxt);
        code.setText("123");
        main.findViewById(R.id.okButton).performClick();
        Server.settle(100);
        // A three-digit code is refused with a toast, because four digits are required.
        assertEquals("É necessário definir um código com 4 digitos.", ShadowToast.getTextOfLatestToast());

        // A four-digit code is stored with the required flag, and the container returns to the
        // main list.
        code.setText("2468");
        main.findViewById(R.id.okButton).performClick();
        Server.settle(100);
        SharedPreferences security = main.getSharedPreferences("SecurityPref", Context.MODE_PRIVATE);
        assertTrue(security.getBoolean("lockCodeRequired", false));
        assertEquals("2468", security.getString("lockCode", ""));
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof MainFragment_);

        // the app goes to the background and comes back: the code is asked
        controller.pause().stop();
        // Starting again after stop brings up the code dialog; a wrong code only shows a toast,
        // while the right one hides the dialog and sets the unlocked flag.
        controller.start();
        assertTrue(main.getDialog().isShowing());
        EditText asked = main.getDialog().findViewById(R.id.lockCodeEditTxt);
        asked.setText("1111");
        main.getDialog().findViewById(R.id.okButton).performClick();
        Server.settle(100);
        assertEquals("Código incorreto. Favor tentar novamente.", ShadowToast.getTextOfLatestToast());
        asked.setText("2468");
        main.getDialog().findViewById(R.id.okButton).performClick();
        assertFalse(main.getDialog().isShowing());
        assertTrue(security.getBoolean("unlocked", false));
        // resume completes the lifecycle so the drawer can be used again below.
        controller.resume();

        menu.performItemClick(null, 5, 5);
        Server.settle(100);
        View disable = main.findViewById(R.id.disableLockCodeButton);
        // With a code set, the lock screen shows the disable button; the getBoolean default of
        // true makes the check fail if the key were missing rather than false.
        assertEquals(View.VISIBLE, disable.getVisibility());
        disable.performClick();
        assertFalse(security.getBoolean("lockCodeRequired", true));
    }

    /**
     * Opens the membership activity by itself, without the main activity, after signing in; the
     * settle lets the AderirFragment appear before confirmPurchase looks it up by the tag adesao.
     */
    private AdesaoActivity_ tapBecomeVip() throws Exception {
        Session.signIn();
        AdesaoActivity_ adesao = Robolectric.buildActivity(AdesaoActivity_.class).setup().get();
        adesao.findViewById(R.id.btVirarVip).performClick();
        Server.settle(200);
        return adesao;
    }

    /**
     * The agreement box must be ticked before the confirm button is clicked; the settle gives the
     * purchase result time to arrive.
     */
    private static void confirmPurchase(AdesaoActivity_ adesao) throws Exception {
        View dialog = ((AderirFragment) adesao.getFragmentManager().findFragmentByTag("adesao")).getView();
        ((CheckBox) dialog.findViewById(R.id.cbxAderir)).setChecked(true);
        dialog.findViewById(R.id.btConfirmarAdesao).performClick();
        Server.settle(200);
    }

    /**
     * Reads my UserDetails from the server by object id, so the checks see what was saved there.
     */
    private static JSONObject meOnServer() throws Exception {
        return Server.call("GET", "classes/UserDetails/" + Session.me().getObjectId(), null);
    }

    @Test
    public void anUnpaidPurchaseLeavesTheUserNonVip() throws Exception {
        AdesaoActivity_ adesao = tapBecomeVip();
        confirmPurchase(adesao);
        assertEquals("Ocorreu um erro ao se tornar VIP, entre em contato com o administrador!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // With selling off, the purchase fails with an error alert, and isvip stays false or
        // absent, since optBoolean defaults to false.
        assertFalse(meOnServer().optBoolean("isvip", false));
    }

    @Test
    public void aPurchaseMakesTheUserVipForAYear() throws Exception {
        InAppBillingService.setSelling(true);
        AdesaoActivity_ adesao = tapBecomeVip();
        confirmPurchase(adesao);
        // The VIP flag reaches the server asynchronously, so the test polls until isvip is true.
        Server.waitUntil(() -> Server.callQuietly("classes/UserDetails/" + Session.me().getObjectId()).optBoolean("isvip", false));
        JSONObject me = meOnServer();
        assertTrue(me.getBoolean("autorenewvip"));
        // Parse dates carry an ISO string in UTC; the end must fall exactly one calendar year
        // after the start, as Calendar.add counts a year.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar start = Calendar.getInstance();
        start.setTime(iso.parse(me.getJSONObject("vipstartAt").getString("iso")));
        start.add(Calendar.YEAR, 1);
        assertEquals(start.getTime(), iso.parse(me.getJSONObject("vipendat").getString("iso")));

        // Tapping become VIP again after the purchase shows the already-VIP alert instead of
        // starting a new purchase.
        adesao.findViewById(R.id.btVirarVip).performClick();
        Server.settle(200);
        assertEquals("Você já é um usuário VIP, aproveite!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
