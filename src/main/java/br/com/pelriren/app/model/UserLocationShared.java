/*
 * App-wide preference storing the saved locations as one JSON string.
 */
package br.com.pelriren.app.model;

import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(SharedPref.Scope.UNIQUE)
public interface UserLocationShared {

    String jsonLocations();

}
