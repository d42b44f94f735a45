/*
 * Shows one saved place's name and passes a tap on its delete button to the listener, together
 * with the row's position.
 */
package br.com.pelriren.app.view;

import android.content.Context;
import android.widget.TextView;

import br.com.lanvelio.ItemView;
import br.com.pelriren.app.R;
import br.com.pelriren.app.listener.LocationDialogListener;
import br.com.pelriren.app.model.UserLocation;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * A saved place: its name and a control that deletes it.
 */
@EViewGroup(R.layout.view_location)
public class LocationView extends ItemView<UserLocation> {

    @ViewById
    TextView textNome;

    private LocationDialogListener listener;
    private int index;

    public LocationView(Context c) {
        super(c);
    }

    public void setListener(LocationDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void bind(UserLocation location, int idx) {
        // Stored on every bind because rows are reused; the delete tap then reports the position
        // this view shows now.
        index = idx;
        textNome.setText(location.getNome());
    }

    @Click
    void btExcluir() {
        // With no listener set, the delete tap does nothing.
        if (listener != null) {
            listener.onExcluirLocation(index);
        }
    }
}
