package br.com.pelriren.app.model;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;

/**
 * Reads the private "Filtro" preferences file; keys match the method names.
 */
public final class Filtro_
    extends SharedPreferencesHelper
{


    public Filtro_(Context context) {
        super(context.getSharedPreferences("Filtro", Context.MODE_PRIVATE));
    }

    public Filtro_.FiltroEditor_ edit() {
        return new Filtro_.FiltroEditor_(getSharedPreferences());
    }

    public IntPrefField genero() {
        // Every field defaults to 0, so an unset idadeMax reads as 0, below any positive idadeMin.
        return intField("genero", 0);
    }

    public IntPrefField idadeMin() {
        return intField("idadeMin", 0);
    }

    public IntPrefField idadeMax() {
        return intField("idadeMax", 0);
    }

    public IntPrefField distancia() {
        return intField("distancia", 0);
    }

    /**
     * Changes made through this editor are stored only once apply or commit is called on it.
     */
    public static final class FiltroEditor_
        extends EditorHelper<Filtro_.FiltroEditor_>
    {


        FiltroEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public IntPrefEditorField<Filtro_.FiltroEditor_> genero() {
            return intField("genero");
        }

        public IntPrefEditorField<Filtro_.FiltroEditor_> idadeMin() {
            return intField("idadeMin");
        }

        public IntPrefEditorField<Filtro_.FiltroEditor_> idadeMax() {
            return intField("idadeMax");
        }

        public IntPrefEditorField<Filtro_.FiltroEditor_> distancia() {
            return intField("distancia");
        }

    }

}
