/*
 * Stores one long, initialTime, in a preferences file unique to this interface.
 */
package br.com.pelriren.app.chat;

import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(SharedPref.Scope.UNIQUE)
public interface TimePref {

	long initialTime();

}
