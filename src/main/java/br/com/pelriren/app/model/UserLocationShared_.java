package br.com.pelriren.app.model;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

/**
 * Reads the private "UserLocationShared" preferences file; jsonLocations defaults to "".
 */
public final class UserLocationShared_
    extends SharedPreferencesHelper
{


    public UserLocationShared_(Context context) {
        super(context.getSharedPreferences("UserLocationShared", Context.MODE_PRIVATE));
    }

    public UserLocationShared_.UserLocationSharedEditor_ edit() {
        return new UserLocationShared_.UserLocationSharedEditor_(getSharedPreferences());
    }

    public StringPrefField jsonLocations() {
        return stringField("jsonLocations", "");
    }

    /**
     * Changes made through this editor are stored only once apply or commit is called on it.
     */
    public static final class UserLocationSharedEditor_
        extends EditorHelper<UserLocationShared_.UserLocationSharedEditor_>
    {


        UserLocationSharedEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public StringPrefEditorField<UserLocationShared_.UserLocationSharedEditor_> jsonLocations() {
            return stringField("jsonLocations");
        }

    }

}
