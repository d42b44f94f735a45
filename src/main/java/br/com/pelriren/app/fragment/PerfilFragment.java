/*
 * Shows one user's profile: init fills the text fields from the UserDetails given to setUser,
 * picks the like or flirt button from a locally stored match, and builds a photo pager whose first
 * page is the profile picture and whose other pages come from an asynchronous photo fetch. setUser
 * must be called before the views are bound, or every field keeps its layout value. Button clicks
 * are forwarded to the hosting activity, which must implement LikeListener.
 */
package br.com.pelriren.app.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.pelriren.app.R;
import br.com.pelriren.app.connection.Connector;
import br.com.pelriren.app.listener.LikeListener;
import br.com.pelriren.app.model.AppDBOpenHelper;
import br.com.pelriren.app.model.UserDetails;
import br.com.pelriren.app.model.UserMatch;
import br.com.pelriren.app.model.UserPhotos;
import br.com.pelriren.app.preferences.SecurityPref_;

import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.viewpagerindicator.CirclePageIndicator;

import java.sql.SQLException;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment(R.layout.frag_perfil)
public class PerfilFragment extends Fragment {

    private UserDetails user;

    private LikeListener callback;

    @ViewById ViewPager pager;
    @ViewById CirclePageIndicator indicator;

    @ViewById TextView textName;
    @ViewById TextView textAge;
    @ViewById TextView textGender;
    @ViewById TextView textCity;
    @ViewById TextView textState;
    @ViewById TextView textHobby;
    @ViewById TextView textDistancia;

    @ViewById View btFlirt;
    @ViewById View btLike;

    @Bean
    Connector connector;

    private MyPagerAdapter adapter;

    @Pref SecurityPref_ securityPref;

    @AfterViews
    public void init(){

        securityPref.edit().unlocked().put(true).apply();

        if(user != null){
            textName.setText(user.getName()+",");
            int age = user.getAge();
            // Ages of zero or less leave the age field as the layout has it.
            if(age > 0)
                textAge.setText(age+"");
            textGender.setText(user.getGender());
            double distance = user.getDistance();
            // A distance of exactly zero leaves the field empty; otherwise 3.456 is shown as "3.46
            // km", with the decimal separator of the default locale.
            if(distance != 0)
                textDistancia.setText(String.format("%1.2f km", distance));
            textCity.setText(user.getCity() != null ? user.getCity() : "");
            textState.setText(user.getState() != null ? user.getState() : "");
            textHobby.setText(user.getHobby() != null ? user.getHobby() : "");
            displayCorrectButton();
            setupViewPager();
        }
    }

    /**
     * The adapter is attached before the photos arrive, so the pager first has one page, the
     * profile picture. A failed fetch is ignored and that single page stays.
     */
    private void setupViewPager() {
        adapter = new MyPagerAdapter(getActivity());
        pager.setAdapter(adapter);
        indicator.setViewPager(pager);
        connector.getUserPhotos(user, new Connector.Callback<List<UserPhotos>>() {
            @Override
            public void onConnectionSuccess(List<UserPhotos> response) {
                adapter.setList(response);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onConnectionError(Exception ex, Object response) {

            }
        });


    }

    /**
     * A stored match shows flirt and hides like; no match does the reverse. A SQLException leaves
     * both buttons as they were.
     */
    private void displayCorrectButton() {
        try{
            UserMatch userMatch = AppDBOpenHelper.getMatchForId(user.getObjectId());
            if(userMatch != null){
                btLike.setVisibility(View.GONE);
                btFlirt.setVisibility(View.VISIBLE);
            }else{
                btLike.setVisibility(View.VISIBLE);
                btFlirt.setVisibility(View.GONE);
            }
        }catch(SQLException ex){

        }
    }

    public void setUser(UserDetails user) {
        this.user = user;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement LikeListener.
        callback = (LikeListener) activity;
    }

    @Click
    public void btDislike(){
        callback.onDislike(user, null);

        getActivity().finish();
    }

    @Click
    public void btLike(){
        callback.onLike(user, null);

        // Rechecks the match store so the flirt button appears if the listener has recorded a
        // match by now.
        displayCorrectButton();

    }

    @Click
    public void btFlirt(){
        callback.onFlirt(user,null);
    }

    /**
     * Page 0 is the profile picture and page n shows list entry n-1, so three photos give four
     * pages; with no list yet getCount is 1.
     */
    private class MyPagerAdapter extends PagerAdapter{

        private List<UserPhotos> list;

        Context context;

        MyPagerAdapter(Context context){
            this.context = context;
        }

        @Override
        public int getCount() {
            return list != null ? list.size() + 1 : 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

                ImageView imageView = new ImageView(context);
                imageView.setAdjustViewBounds(true);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if(position == 0){
                    // The returned bitmap is shown at once, and MyCallback may replace it when the
                    // data arrives.
                    imageView.setImageBitmap(user.getProfilePicture(new MyCallback(imageView, position)));
                }else{
                    imageView.setImageBitmap(list.get(position-1).getPhoto(new MyCallback(imageView, position)));
                }
                // MyCallback compares against this tag before setting its bitmap.
                imageView.setTag(position);
                ViewPager.LayoutParams params = new ViewPager.LayoutParams();
                params.height = ViewPager.LayoutParams.WRAP_CONTENT;
                container.addView(imageView,0,params);
                return imageView;

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        public void setList(List<UserPhotos> list){
           this.list = list;
           notifyDataSetChanged();
        }

        public List<UserPhotos> getList(){
            return list;
        }

    }

    /**
     * Sets the decoded bitmap only if the view's tag still equals the position it was made for;
     * the Integer tag equals the boxed int. Null data throws and is caught and printed, leaving
     * the first bitmap.
     */
    private class MyCallback implements GetDataCallback{

        private final ImageView imageView;
        private int position;

        public MyCallback(ImageView view, int position){
            this.imageView = view;
            this.position = position;
        }
        @Override
        public void done(byte[] data, ParseException e) {
            try{

                if(imageView.getTag().equals(position)) {
                    imageView.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

}
