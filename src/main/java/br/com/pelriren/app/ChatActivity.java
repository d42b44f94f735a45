/*
 * Opens a chat with the contact whose object id comes in the "id" extra. It hands that UserDetails
 * to a ChatFragment added to the container and shows the contact's avatar as the action bar icon.
 * SecurityPref_ is marked unlocked when the views exist, on back, and whenever a result returns.
 * When started from a push ("PUSH" extra), back also brings up MainActivity.
 */
package br.com.pelriren.app;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import br.com.pelriren.app.fragment.ChatFragment;
import br.com.pelriren.app.fragment.ChatFragment_;
import br.com.pelriren.app.model.UserDetails;
import br.com.pelriren.app.preferences.SecurityPref_;
import br.com.pelriren.app.util.RoundedAvatarDrawable;

import com.parse.GetDataCallback;
import com.parse.ParseException;

import java.io.ByteArrayInputStream;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.actv_chat)
public class ChatActivity extends BaseSecurityActivity {

	@Pref
	SecurityPref_ securityPref;
	
	private UserDetails contact;
	private ChatFragment fragment;
	
	@AfterViews
	public void init() {

		securityPref.edit().unlocked().put(true).apply();
		
		String id = getIntent().getStringExtra("id");
		// Creates a reference carrying only the object id; its fields come from the local
		// datastore fetches below.
		contact = UserDetails.createWithoutData(UserDetails.class, id);
		contact.fetchFromLocalDatastoreInBackground(null);
		contact.unpinInBackground();
		fragment = ChatFragment_.builder().build();
		fragment.setUserDetails(contact);
		FragmentTransaction transaction = getFragmentManager().beginTransaction(); 
		transaction.add(R.id.container, fragment);
		transaction.commit();
		setupActionBar(getActionBar());
	}
	
	@Override
	public void setupActionBar(final ActionBar actionBar) {
		super.setupActionBar(actionBar);
		if (contact != null) {
			try {
				// A blocking local fetch, so the contact's fields are loaded before the picture is
				// read; any exception skips setting the icon.
				contact.fetchFromLocalDatastore();
				// The returned bitmap is used at once, and the callback, if it succeeds, replaces
				// the icon with one decoded from the fetched bytes.
				Bitmap imgAvatarFile = contact.getProfilePicture(new GetDataCallback(){
					@Override
					public void done(byte[] bytes, ParseException e) {
						if (e == null)
							actionBar.setIcon(new RoundedAvatarDrawable(BitmapFactory.decodeStream(new ByteArrayInputStream(bytes))));	
					}
				});
				RoundedAvatarDrawable mAvatar = new RoundedAvatarDrawable(imgAvatarFile);
				actionBar.setIcon(mAvatar);
			} catch (Exception e) {
			}

		}
	}

	
    @Override
    public void onBackPressed() {
    	
    	securityPref.edit().unlocked().put(true).prevAct().put(true).apply();
    	
    	// Starts MainActivity with CLEAR_TOP and "unlocked" true; MainActivity.init reads that
    	// extra to keep the app unlocked.
    	if(getIntent().getBooleanExtra("PUSH", false)) {
    		Intent intent = new Intent(this, MainActivity_.class);
        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(intent.putExtra("unlocked", true));
    	}
    	
        super.onBackPressed();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	securityPref.edit().unlocked().put(true).prevAct().put(true).apply();
    }
}
