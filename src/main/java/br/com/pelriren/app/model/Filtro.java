/*
 * Search filter kept in app-wide preferences: gender code, age range and distance.
 */
package br.com.pelriren.app.model;

import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(SharedPref.Scope.UNIQUE)
public interface Filtro {

    int genero();

    int idadeMin();

    int idadeMax();

    int distancia();

}
