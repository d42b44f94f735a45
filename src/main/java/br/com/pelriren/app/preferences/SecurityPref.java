package br.com.pelriren.app.preferences;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

/**
 * The file "SecurityPref" that BaseSecurityActivity also reads directly, with the same keys and
 * defaults.
 */
@SharedPref(SharedPref.Scope.UNIQUE)
public interface SecurityPref {

    @DefaultBoolean(true)
    boolean unlocked();

    boolean lockCodeRequired();

    String lockCode();

    @DefaultBoolean(true)
    boolean prevAct();
}
