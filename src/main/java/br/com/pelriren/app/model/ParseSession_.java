package br.com.pelriren.app.model;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

/**
 * Reads the private "ParseSession" preferences file; keys match the method names.
 */
public final class ParseSession_
    extends SharedPreferencesHelper
{


    public ParseSession_(Context context) {
        super(context.getSharedPreferences("ParseSession", Context.MODE_PRIVATE));
    }

    public ParseSession_.ParseSessionEditor_ edit() {
        return new ParseSession_.ParseSessionEditor_(getSharedPreferences());
    }

    public StringPrefField session() {
        // Every field defaults to "", so an unset value cannot be told apart from one stored
        // empty.
        return stringField("session", "");
    }

    public StringPrefField typePerfil() {
        return stringField("typePerfil", "");
    }

    public StringPrefField room() {
        return stringField("room", "");
    }

    /**
     * Changes made through this editor are stored only once apply or commit is called on it.
     */
    public static final class ParseSessionEditor_
        extends EditorHelper<ParseSession_.ParseSessionEditor_>
    {


        ParseSessionEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public StringPrefEditorField<ParseSession_.ParseSessionEditor_> session() {
            return stringField("session");
        }

        public StringPrefEditorField<ParseSession_.ParseSessionEditor_> typePerfil() {
            return stringField("typePerfil");
        }

        public StringPrefEditorField<ParseSession_.ParseSessionEditor_> room() {
            return stringField("room");
        }

    }

}
