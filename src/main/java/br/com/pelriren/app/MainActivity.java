/*
 * Main screen with a navigation drawer. ListMenuAdapter supplies eight rows, and selectItem maps a
 * row either to a fragment placed in the container or to an action: opening the profile, or
 * showing the VIP purchase screen or notice. After the views exist it shows the home fragment. One
 * second later, on a background thread, it loads the current user's UserDetails to fill the drawer
 * header and clear an expired VIP flag. A result code of 1 from any started activity logs out to
 * LoginActivity.
 */
package br.com.pelriren.app;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.pelriren.app.fragment.BatePapoFragment_;
import br.com.pelriren.app.fragment.LikesFragment_;
import br.com.pelriren.app.fragment.LockCodeFragment_;
import br.com.pelriren.app.fragment.MainFragment_;
import br.com.pelriren.app.fragment.MessagesListFragment_;
import br.com.pelriren.app.model.ParseSession_;
import br.com.pelriren.app.model.UserDetails;
import br.com.pelriren.app.preferences.SecurityPref_;
import br.com.pelriren.app.util.IabHelper;

import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.lang.reflect.Method;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.ColorRes;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.actv_main)
public class MainActivity extends GPSActivityBase implements AdapterView.OnItemClickListener {
	
	@Pref
	ParseSession_ session;
	
	@Pref
    SecurityPref_ securityPref;
	
	@ViewById
	ListView listMenu;
	
	@ViewById
	ImageView imgAvatar;
	
	@ViewById
	TextView textName;
	
	@ViewById
	TextView textAge;
	
	@ViewById
	View loading;

	@ViewById
	DrawerLayout drawerLayout;
	
	@ViewById ( R.id.menu_linear_layout)
	LinearLayout menuLinearLayout;
	
	@ColorRes(R.color.menu_text_color)
	int menuTextColor;
	
	private ListMenuAdapter adapter;
	private ActionBarDrawerToggle drawerToggle;
	
	private Fragment fragment;
	
	private IabHelper mHelper;

	/**
	 * Runs at construction and needs a logged-in ParseUser; getMyInfoOnParse replaces it with the
	 * fetched object.
	 */
	private UserDetails me = (UserDetails) ParseUser.getCurrentUser().get("userDetails");
	
	/**
	 * Shared by the profile-picture calls: when the image bytes arrive without error, they are
	 * decoded and shown in the drawer header on the UI thread.
	 */
	private final GetDataCallback callback = new GetDataCallback() {
		
		@Override
		public void done(byte[] data, ParseException e) {
			if (e == null) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				setProfilePicture(bitmap);
			}
		}

	};
	
	@AfterViews
	public void init() {
		   
		// getBoolean defaults to true, so extras present without an "unlocked" key still unlock.
		if(getIntent().getExtras() != null && getIntent().getExtras().getBoolean("unlocked",true)) {
			securityPref.edit().unlocked().put(true).apply();
		}
		
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_menu,0,0);
		drawerLayout.setDrawerListener(drawerToggle);
		
		adapter = new ListMenuAdapter();
		listMenu.setAdapter(adapter);
		listMenu.setOnItemClickListener(this);
		
		// Shows the home fragment at startup, the same as tapping row 0.
		selectItem(0);
		
		getMyInfoOnParse();
	}

	public void verificaUsuarioVip(){
		Date dateNow = new Date();
		// Example: isVip set, vipEndAt yesterday, auto-renew off, so isVip becomes false and is
		// saved in the background; save errors are only printed.
		if(me.hasIsVip() && me.getVipEndAt()!=null && me.getVipEndAt().before(dateNow) && !me.hasAutoRenewVip()){
			me.setIsVip(false);
			me.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					if(e != null){
						e.printStackTrace();
					}
				}
			});
				
		}else if(me.hasIsVip() && me.getVipEndAt()!=null && me.getVipEndAt().before(dateNow)){
			//happy vip user
		}
	}
	
	/**
	 * Runs on a background thread after 1000 ms, because fetchIfNeeded may block on the network.
	 * fillProfileMenu is posted to the UI thread, while verificaUsuarioVip runs here.
	 */
	@Background(delay=1000)
	public void getMyInfoOnParse() {
		me = (UserDetails) ParseUser.getCurrentUser().get("userDetails");
		try {
			me = me.fetchIfNeeded();
			fillProfileMenu(me);
			verificaUsuarioVip();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	@UiThread
	public void fillProfileMenu(UserDetails me) {
		// If no bitmap is returned yet, the callback sets the avatar later.
		Bitmap bitmap = me.getProfilePicture(callback);
		if(bitmap != null) {
			imgAvatar.setImageBitmap(bitmap);
		}
		
		textName.setText(me.getName() + ",");
		
		int age = me.getAge();
		// An age of 0 shows as blank; 27 shows as "27".
		textAge.setText((age == 0) ? "" : ""+age);
	}
	
	@UiThread
	public void setProfilePicture(Bitmap bitmap) {
		imgAvatar.setImageBitmap(bitmap);
	}
	
	@Click
	public void menuProfile() {
		Intent intent = new Intent(getActivity(),PerfilActivity_.class);
		intent.putExtra("id", me.getObjectId());
    	// Sets typePerfil to "0" before opening the profile with request code 1; onStart reacts
    	// only when it finds "2".
    	session.edit().typePerfil().put("0").apply();
    	startActivityForResult(intent, 1);
	    drawerLayout.closeDrawers();
	}
	
	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectItem(position);
    }
	
	/**
	 * Positions follow the adapter's item array. Rows 1, 6 and 7 return early without replacing
	 * the fragment, and row 6, the empty entry, is unchecked instead.
	 */
	private void selectItem(int position) {
		
		switch (position) {
		case 0: // home
			fragment = MainFragment_.builder().build();
			break;
		case 1: // meu perfil
			listMenu.setItemChecked(position, true);
			drawerLayout.closeDrawers();
			menuProfile();
			return;
		case 2: // likes
			fragment = LikesFragment_.builder().build();
			break;
		case 3: // historico
			fragment = MessagesListFragment_.builder().build();
			break;
		case 4: // salas
			fragment = BatePapoFragment_.builder().build();
			break;
		case 5: // codigo bloqueio
			fragment = LockCodeFragment_.builder().build();
			break;
		case 6: // empty entry
			listMenu.setItemChecked(position, false);
			return;
		case 7: // vip
			listMenu.setItemChecked(position, true);
			drawerLayout.closeDrawers();
			if(!me.hasIsVip()){
				startActivity(new Intent(getActivity(), AdesaoActivity_.class));
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("Você já é um usuário VIP")
						.setTitle("VIP");
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
			return;
		}
		
		if (fragment != null) {
			FragmentManager fragmentManager = getFragmentManager();
			fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
			// The title is the row's label from the adapter.
			setTitle(adapter.getItem(position).toString());
		}

		// Checking the row makes getView draw it with its selected icon.
		listMenu.setItemChecked(position, true);
		drawerLayout.closeDrawers();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Synced after onPostCreate, so the toggle icon matches the drawer state after a restore.
		drawerToggle.syncState();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (drawerToggle.onOptionsItemSelected(item))
			return true;
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		securityPref.edit().unlocked().put(true).apply();
		
		super.onActivityResult(requestCode, resultCode, data);
		// Switches on resultCode, not requestCode: a result of 1 from any started activity resets
		// the session to "0", opens login and finishes this screen.
		switch (resultCode) {
		case 1: // logout
			session.edit().session().put("0").apply();
			Intent intent = new Intent(getActivity(), LoginActivity_.class);
			startActivity(intent);
			finish();
			break;
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// A typePerfil of "2" is consumed once: it is reset to "0", and the home fragment, if
		// shown, gets onOkButtonClicked.
		if(session.typePerfil().getOr("0").equalsIgnoreCase("2")){
			session.edit().typePerfil().put("0").apply();
			if(fragment instanceof MainFragment_){
				((MainFragment_) fragment).onOkButtonClicked();
			}
		}
		
		}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
	}
	
	 @Override
    public boolean onMenuOpened( int featureId, Menu menu )
    {
        // On action bar menus whose class is named MenuBuilder, calls the hidden
        // setOptionalIconsVisible(true) so menu items show their icons. A missing method is
        // logged; any other reflection failure is rethrown as a RuntimeException.
        if ( featureId == Window.FEATURE_ACTION_BAR && menu != null )
        {
            if ( menu.getClass().getSimpleName().equals( "MenuBuilder" ) )
            {
                try
                {
                    Method m = menu.getClass().getDeclaredMethod( "setOptionalIconsVisible", Boolean.TYPE );
                    m.setAccessible( true );
                    m.invoke( menu, true );
                }
                catch ( NoSuchMethodException e )
                {
                    Log.e( "IconMenu", "onMenuOpened", e );
                }
                catch ( Exception e )
                {
                    throw new RuntimeException( e );
                }
            }
        }

        return super.onMenuOpened( featureId, menu );
    }


	/**
	 * The three arrays are parallel and indexed by row position, so their length (8) and order
	 * must match the cases in selectItem. The empty row holds 0 in both icon arrays.
	 */
	private class ListMenuAdapter extends BaseAdapter {
		
		private int[] item = { 
				R.string.menu_principal, 
				R.string.menu_meu_perfil, 
				R.string.menu_curtidos, 
				R.string.menu_batepapo, 
				R.string.menu_salas, 
				R.string.menu_lock_code,
				R.string.empty,
				R.string.menu_vip};
		private int[] iconsChecked = {
				R.drawable.bt_drawer_main_desabled,
				R.drawable.ic_menu_myprofile_selected,
				R.drawable.bt_drawer_like_desabled,
				R.drawable.bt_drawer_chat_desabled,
				R.drawable.ic_menu_rooms_selected,
				R.drawable.ic_security_selected,
				0,
				R.drawable.ic_menu_vip_selected,};
		private int[] icons = {
				R.drawable.bt_drawer_main,
				R.drawable.ic_menu_myprofile, 
				R.drawable.bt_drawer_like, 
				R.drawable.bt_drawer_chat, 
				R.drawable.ic_menu_rooms,
				R.drawable.ic_security_unselected,
				0,
				R.drawable.ic_menu_vip};
		
		@Override
		public int getCount() {
			return item.length;
		}

		@Override
		public Object getItem(int position) {
			return getActivity().getString(item[position]);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Each row drawn stores unlocked true in SecurityPref_.
			securityPref.edit().unlocked().put(true).apply();
			
			if (convertView == null)
				convertView = View.inflate(getActivity(), R.layout.item_menu, null);
			
			ImageView imageView = convertView.findViewById(R.id.img);
			TextView textView = convertView.findViewById(R.id.text);
			
			textView.setText(getItem(position).toString());
			
			// The checked state set by selectItem chooses between iconsChecked and icons for this
			// row.
			boolean checked = listMenu.isItemChecked(position);
			imageView.setImageResource(checked ? iconsChecked[position] : icons[position]);
			convertView.setSelected(checked);
			
			textView.setSelected(checked);
			return convertView;
		}
	}
	
	@UiThread
	public void setLoading(boolean isLoading) {
		loading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
	}

	@Override
	@OptionsItem(android.R.id.home)
	protected void onBackActionBarClick() {
		// The home button opens the drawer when it is closed and closes it when it is open.
		if (!drawerLayout.isDrawerOpen(menuLinearLayout))
			drawerLayout.openDrawer(menuLinearLayout);
		else
			drawerLayout.closeDrawer(menuLinearLayout);
	}
}
