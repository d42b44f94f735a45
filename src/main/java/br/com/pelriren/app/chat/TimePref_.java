package br.com.pelriren.app.chat;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.LongPrefEditorField;
import org.androidannotations.api.sharedpreferences.LongPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;

public final class TimePref_
    extends SharedPreferencesHelper
{


    public TimePref_(Context context) {
        // Private file named "TimePref". The key "initialTime" must match in both initialTime
        // methods, or reads and writes diverge.
        super(context.getSharedPreferences("TimePref", Context.MODE_PRIVATE));
    }

    public TimePrefEditor_ edit() {
        return new TimePrefEditor_(getSharedPreferences());
    }

    public LongPrefField initialTime() {
        // Returns 0 until a value has been written.
        return longField("initialTime", 0L);
    }

    public static final class TimePrefEditor_
        extends EditorHelper<TimePrefEditor_>
    {


        TimePrefEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public LongPrefEditorField<TimePrefEditor_> initialTime() {
            return longField("initialTime");
        }

    }

}
