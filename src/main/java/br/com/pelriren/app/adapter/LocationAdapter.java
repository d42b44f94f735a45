/*
 * Adapter bean for UserLocation items whose views are LocationView_ instances built with the
 * injected root context and sharing one LocationDialogListener.
 */
package br.com.pelriren.app.adapter;

import android.content.Context;

import br.com.pelriren.app.listener.LocationDialogListener;
import br.com.pelriren.app.model.UserLocation;
import br.com.pelriren.app.view.LocationView;
import br.com.pelriren.app.view.LocationView_;
import br.com.lanvelio.GenericBaseAdapter;
import br.com.lanvelio.ItemView;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class LocationAdapter extends GenericBaseAdapter<UserLocation> {

    @RootContext
    Context context;

    private LocationDialogListener listener;

    public void setListener(LocationDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public ItemView<UserLocation> buildItemView() {
        LocationView view = LocationView_.build(context);
        // The listener is copied into each view as it is built, so setListener must run before
        // views are created; views built earlier keep the previous, possibly null, listener.
        view.setListener(listener);
        return view;
    }

}
