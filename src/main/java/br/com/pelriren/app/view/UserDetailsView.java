/*
 * Binds one UserDetails to a row and passes the like, dislike and flirt buttons to a LikeListener
 * together with this view. The picture comes from getProfilePicture: the bitmap it returns shows
 * at once, and its callback may replace it later. A tap on the row pins the person in the local
 * datastore first and only then opens PerfilActivity with their id.
 */
package br.com.pelriren.app.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.lanvelio.ItemView;
import br.com.pelriren.app.PerfilActivity_;
import br.com.pelriren.app.R;
import br.com.pelriren.app.listener.LikeListener;
import br.com.pelriren.app.model.ParseSession_;
import br.com.pelriren.app.model.UserDetails;

import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.SaveCallback;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

/**
 * A person in a list: picture, name, age and distance, with like, dislike and flirt. A tap on the
 * row opens the person's profile.
 */
@EViewGroup(R.layout.view_user_details)
public class UserDetailsView extends ItemView<UserDetails> {

    @ViewById
    ImageView imgUser;

    @ViewById
    TextView textName;

    @ViewById
    TextView textDistancia;

    @Pref
    ParseSession_ session;

    /**
     * The person bound last; the buttons and the profile tap act on this person, and the picture
     * callback compares against it.
     */
    private UserDetails userDetails;
    private LikeListener likeListener;

    public UserDetailsView(Context c) {
        super(c);
    }

    public void setLikeListener(LikeListener likeListener) {
        this.likeListener = likeListener;
    }

    @AfterViews
    void init() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfile();
            }
        });
    }

    @Override
    public void bind(final UserDetails user, int idx) {
        userDetails = user;
        int age = user.getAge();
        // An age of 0 or below leaves the age out: Ana at 25 shows as Ana, 25, and at 0 as just
        // Ana.
        textName.setText(age > 0 ? user.getName() + ", " + age : user.getName());
        // Uses two decimals in the default locale, so 3.456 shows as 3.46 km, or as 3,46 km where
        // the comma is the decimal mark.
        textDistancia.setText(String.format("%1.2f km", user.getDistance()));
        imgUser.setImageBitmap(user.getProfilePicture(new GetDataCallback() {
            @Override
            public void done(byte[] bytes, ParseException e) {
                // The view may be rebound to someone else before the download ends; the identity
                // check keeps a late picture off the wrong row, and a null result leaves the first
                // bitmap in place.
                if (bytes != null && userDetails == user) {
                    imgUser.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                }
            }
        }));
    }

    @Click
    void btLike() {
        if (likeListener != null) {
            likeListener.onLike(userDetails, this);
        }
    }

    @Click
    void btDislike() {
        if (likeListener != null) {
            likeListener.onDislike(userDetails, this);
        }
    }

    @Click
    void btFlirt() {
        if (likeListener != null) {
            likeListener.onFlirt(userDetails, this);
        }
    }

    /**
     * PerfilActivity reads the contact from the local datastore, so it starts once the pin is done.
     */
    void openProfile() {
        // Read before the pin starts, so the intent carries this person's id even if the view is
        // rebound while the pin runs.
        final String id = userDetails.getObjectId();
        userDetails.pinInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                session.edit().typePerfil().put("1").apply();
                Intent intent = new Intent(getContext(), PerfilActivity_.class);
                intent.putExtra("id", id);
                getContext().startActivity(intent);
            }
        });
    }
}
