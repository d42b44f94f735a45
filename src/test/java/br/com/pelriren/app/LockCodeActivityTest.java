/*
 * Checks that the app's launcher entry is the lock screen. It also checks that the screen passes
 * straight to login when no code is required, and otherwise waits until the stored code is typed.
 * launch resolves the launch intent from the package manager, asserts its target and builds the
 * activity with it; the tests then read the next started activity and the finishing state from the
 * Robolectric shadow.
 */
package br.com.pelriren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The launcher's lock screen. */
public class LockCodeActivityTest extends AppTest {

    private LockCodeActivity_ launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the launcher intent points at any activity other than the lock screen.
        assertEquals(LockCodeActivity_.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(LockCodeActivity_.class, launcher).setup().get();
    }

    @Test
    public void withoutLockCodeTheLoginScreenOpens() {
        LockCodeActivity_ activity = launch();
        assertEquals(LoginActivity_.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyTheRightCodeOpensTheLoginScreen() {
        // commit writes synchronously, so the code and flag are stored before launch builds the
        // activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("SecurityPref", Context.MODE_PRIVATE).edit()
                .putBoolean("lockCodeRequired", true).putString("lockCode", "4321").commit();
        LockCodeActivity_ activity = launch();
        // With a code required, nothing starts until the right code is entered.
        assertNull(shadowOf(activity).getNextStartedActivity());

        EditText code = activity.findViewById(R.id.lockCodeEditTxt);
        code.setText("1234");
        activity.findViewById(R.id.okButton).performClick();
        // Runs pending main-looper tasks so the toast is shown before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Código incorreto. Favor tentar novamente.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // The matching code starts login and finishes the lock screen.
        code.setText("4321");
        activity.findViewById(R.id.okButton).performClick();
        assertEquals(LoginActivity_.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
