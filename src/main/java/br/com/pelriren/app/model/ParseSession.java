/*
 * App-wide preferences holding the session, profile type and room strings.
 */
package br.com.pelriren.app.model;

import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(SharedPref.Scope.UNIQUE)
public interface ParseSession {

    String session();

    String typePerfil();

    String room();

}
