/*
 * Callbacks a user list fires when one user is liked, disliked or sent a flirt, along with that
 * user's row view.
 */
package br.com.pelriren.app.listener;

import br.com.pelriren.app.model.UserDetails;
import br.com.pelriren.app.view.UserDetailsView;

public interface LikeListener {

    void onLike(UserDetails userDetails, UserDetailsView view);

    void onDislike(UserDetails userDetails, UserDetailsView view);

    void onFlirt(UserDetails userDetails, UserDetailsView view);

}
