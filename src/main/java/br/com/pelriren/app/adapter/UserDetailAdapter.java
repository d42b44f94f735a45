/*
 * Adapter bean for UserDetails items; each view is a UserDetailsView_ built with the injected root
 * context and given the adapter's current LikeListener.
 */
package br.com.pelriren.app.adapter;

import android.content.Context;

import br.com.pelriren.app.listener.LikeListener;
import br.com.pelriren.app.model.UserDetails;
import br.com.pelriren.app.view.UserDetailsView;
import br.com.pelriren.app.view.UserDetailsView_;
import br.com.lanvelio.GenericBaseAdapter;
import br.com.lanvelio.ItemView;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class UserDetailAdapter extends GenericBaseAdapter<UserDetails> {

    @RootContext
    Context context;

    private LikeListener likeListener;

    @Override
    public ItemView<UserDetails> buildItemView() {
        UserDetailsView view = UserDetailsView_.build(context);
        // The listener held at build time goes to the new view, so setLikeListener must be called
        // before the list inflates rows; later changes don't reach views that already exist.
        view.setLikeListener(likeListener);
        return view;
    }

    public void setLikeListener(LikeListener likeListener) {
        this.likeListener = likeListener;
    }
}
