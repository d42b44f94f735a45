/*
 * Shows and edits the signed-in user's profile: avatar, name and age, three editable text fields,
 * photos in four numbered slots, a VIP upgrade button and account deletion. The text fields are
 * loaded from the current user's details in onResume. They are written back in onPause only when a
 * trimmed, case-insensitive comparison finds a change. Tapping a slot stores its number in
 * clickedPosition, which the gallery result, the background upload and the delete dialog all read
 * later, so the last tapped slot decides where a new or removed photo lands. The photos list
 * records the saved UserPhotos and decides whether a tap deletes or adds.
 */
package br.com.pelriren.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.pelriren.app.AdesaoActivity_;
import br.com.pelriren.app.PerfilActivity_;
import br.com.pelriren.app.R;
import br.com.pelriren.app.connection.Connector;
import br.com.pelriren.app.model.UserDetails;
import br.com.pelriren.app.model.UserPhotos;
import br.com.pelriren.app.preferences.SecurityPref_;
import br.com.lanvelio.util.PhotoUtil;

import com.parse.DeleteCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DrawableRes;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment(R.layout.frag_my_perfil)
public class MyPerfilFragment extends Fragment {

    @Pref
    SecurityPref_ securityPref;

	@Bean
	Connector connector;

	@ViewById
	ImageView imgAvatarPerfil;
	
	@ViewById
	TextView textName;
	
	@ViewById
	TextView textAge;

    @ViewById
    TextView textGender;

    @ViewById(R.id.text_city)
    EditText textCity;

    @ViewById(R.id.text_state)
    EditText textState;

    @ViewById(R.id.text_hobby)
    EditText textHobby;

	@ViewById
	View btVirarVip;
	
	@ViewById
	ImageView imgProfile;

    @ViewById
    ImageView imgProfileTwo;

    @ViewById
    ImageView imgProfileTree;

    @ViewById
    ImageView imgProfileFour;

	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 101;
	
	/**
	 * Set through setUser for init, then replaced in every onResume by the current user's details,
	 * which onPause and the photo handlers use.
	 */
	private UserDetails user;
	
	private ProgressDialog waitDialog;
	
	private Uri fileUri;

	/**
	 * Saved photos of the user; filled by getImages, grown after an upload and shrunk after a
	 * delete.
	 */
	private List<UserPhotos> photos = new ArrayList<UserPhotos>();
	
	@DrawableRes(R.drawable.ic_action_new_picture)
	Drawable defaultPhoto;

    /**
     * Slot number 1 to 4 of the last tapped photo button; it stays set across the gallery round
     * trip.
     */
    int clickedPosition;

	@AfterViews
	public void init() {
        securityPref.edit().unlocked().put(true).apply();

		getActivity().setTitle("Meu perfil");
        ((PerfilActivity_ )getActivity()).setLoading(true);
		// The loading indicator switched on above is switched off at the end of getImages, which
		// init calls only when user is not null.
		if(user != null) {
			// A bitmap returned directly is shown at once; bytes delivered to the callback are
			// decoded and shown as well, replacing it.
			Bitmap profilePicture = user.getProfilePicture(new GetDataCallback() {
				@Override
				public void done(byte[] bytes, ParseException e) {
					if (e == null) {
						Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
						setImageProfile(bitmap);
					}
				}
			});
			if(profilePicture != null) {
				setImageProfile(profilePicture);
			}
			textName.setText(user.getName() + ", ");
			int age = user.getAge();
			// An age of zero or less leaves the age text as it is in the layout.
			if(age > 0) {
				textAge.setText(age + "");
			}

            getImages();
		}
	}

    public void getImages() {
        // The request is only started here; the loading indicator is switched off right after it,
        // before the photos arrive.
        connector.getUserPhotos(new Connector.Callback<List<UserPhotos>>() {
            @Override
            public void onConnectionSuccess(final List<UserPhotos> response) {
                photos = response;
                for (int i = 0; i < response.size(); i++) {
                    // The index is copied into a final local so each callback decodes into the
                    // slot of its own photo, read from getPosition.
                    final int finalI = i;
                    try {
                        response.get(i).getThumbnail(new GetDataCallback() {
                            @Override
                            public void done(byte[] bytes, ParseException e) {
                                if (e == null) {
                                    Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bytes));
                                    setImage(response.get(finalI).getPosition(), bitmap);
                                }
                            }
                        });
                    } catch (Exception e1) {
                        // If requesting the thumbnail throws, the full-size photo is loaded
                        // instead and shown in the same slot.
                        response.get(i).getPhoto(new GetDataCallback() {
                            @Override
                            public void done(byte[] bytes, ParseException e) {
                                if (e == null) {
                                    Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bytes));
                                    setImage(response.get(finalI).getPosition(), bitmap);
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onConnectionError(Exception ex, Object response) {
                // Only a toast is shown on failure; photos keeps its previous contents.
                Toast.makeText(getActivity(), "Ocorreu um erro ao carregar sua foto", Toast.LENGTH_SHORT).show();
            }
        });
        ((PerfilActivity_ )getActivity()).setLoading(false);
    }

	@Click
	public void btVirarVip() {
		Intent i = new Intent(getActivity(), AdesaoActivity_.class);
		startActivity(i);
	}
	
	@Click
	public void btDeleteProfile() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Deseja realmente exluir sua conta?")
        .setTitle("Exlusão de conta");
        // Add the buttons
        builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	// User clicked OK button
            	dialog.dismiss();
          	   	excluirConta();
            }
        });
        builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	// User cancelled the dialog
            	dialog.dismiss();
            }
        });
        
        // Create the AlertDialog
        AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void excluirConta() {
		waitDialog = ProgressDialog.show(getActivity(), "Aguarde estamos excluido sua conta!", "Aguarde ...", true);
  	   	waitDialog.setCancelable(false);
  	   	
  	   	// The details object is read from the user before the user is deleted, so it can still be
  	   	// deleted afterwards.
  	   	final ParseUser currentUser = ParseUser.getCurrentUser();
		final UserDetails details = (UserDetails) currentUser.get("userDetails");
		// The Facebook unlink starts in the background and is not awaited before the user deletion
		// begins.
		ParseFacebookUtils.unlinkInBackground(currentUser);
		
		currentUser.deleteInBackground(new DeleteCallback() {
			@Override
			public void done(ParseException e) {
				if(e == null) {
					try {
						// details.delete runs synchronously inside the callback; only after it
						// succeeds does the screen close, and on failure the wait dialog is
						// dismissed and the screen stays.
						details.delete();
						redirectToLogin();
					} catch (ParseException e1) {
						waitDialog.dismiss();
						e1.printStackTrace();
					}
				} else {
					waitDialog.dismiss(); 
					Toast.makeText(getActivity().getApplicationContext(),
							"Ocorreu um erro ao excluir a conta!", Toast.LENGTH_LONG)
							.show();
				}
			}
		});
	}
	
	public void setImageProfile(Bitmap bitmap){
		imgAvatarPerfil.setImageBitmap(bitmap);
	}
	
	public void setUser(UserDetails user) {
		this.user = user;
	}

	private void redirectToLogin() {
		waitDialog.dismiss();
		// Sets result code 1 on the hosting activity before finishing it.
		getActivity().setResult(1);
		getActivity().finish();
	}

    @Override
    public void onResume() {
        super.onResume();
        // The fields are filled from the details held locally before they are fetched in the
        // background. Values changed elsewhere therefore show on the next resume.
        user = (UserDetails) ParseUser.getCurrentUser().get("userDetails");
        textCity.setText(user.getCity());
        textState.setText(user.getState());
        textHobby.setText(user.getHobby());

        // Fetch errors are only printed; a successful fetch updates the user object but not the
        // text fields.
        user.fetchInBackground(new GetCallback<UserDetails>() {
            @Override
            public void done(UserDetails object, ParseException e) {
                if (e != null)
                    e.printStackTrace();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each field is saved only when its trimmed text differs from the stored value ignoring
        // case, with null stored values treated as empty. Example: stored city "Recife" and typed
        // " recife " compare equal, so nothing is saved; typed "Olinda" sets the city to "Olinda"
        // and marks save.
        boolean save = false;
        String value = "";
        if(user.getCity() != null) {
            value = user.getCity();
        }
        String newValue = textCity.getText().toString();
        if(newValue != null && !newValue.trim().equalsIgnoreCase(value)) {
            user.setCity(textCity.getText().toString().trim());
            save = true;
        }

        value = "";
        if(user.getState() != null) {
            value = user.getState();
        }
        newValue = textState.getText().toString();
        if(newValue != null && !newValue.trim().equalsIgnoreCase(value)) {
            user.setState(textState.getText().toString().trim());
            save = true;
        }

        value = "";
        if(user.getHobby() != null) {
            value = user.getHobby();
        }
        newValue = textHobby.getText().toString();
        if(newValue != null && !newValue.trim().equalsIgnoreCase(value)) {
            user.setHobby(textHobby.getText().toString().trim());
            save = true;
        }

        // One background save covers all changed fields; the success toast is shown when the save
        // starts, not when it finishes.
        if(save) {
            user.saveInBackground();
            showToast("Dados do perfil salvos com sucesso!");
        }

        InputMethodManager imm = (InputMethodManager)getActivity().getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the hobby field's window token as the screen is left.
        imm.hideSoftInputFromWindow(textHobby.getWindowToken(), 0);
    }

    @Click
    public void btImage() {
        // Each of the four buttons records its slot number before the shared handler decides
        // between delete and add.
        clickedPosition = 1;
        excludeOrTakePhoto();
    }

    @Click
    public void btImageTwo() {
        clickedPosition = 2;
        excludeOrTakePhoto();
    }

    @Click
    public void btImageTree() {
        clickedPosition = 3;
        excludeOrTakePhoto();
    }

    @Click
    public void btImageFour() {
        clickedPosition = 4;
        excludeOrTakePhoto();
    }

    public void showToast(String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    private void excludeOrTakePhoto() {
        // Users without VIP get only a toast; neither dialog nor picker opens.
        if (!user.hasIsVip()) {
            showToast(getResources().getString(R.string.alerta_usuarios_vip));
        } else {
            UserPhotos photo = null;
            // Finds the saved photo for the tapped slot; if several share the slot, the last one
            // in the list wins.
            for (int i = 0; i < photos.size(); i++) {
                if (photos.get(i).getPosition() == clickedPosition) {
                    photo = photos.get(i);
                }
            }
            // An occupied slot offers deletion, an empty one opens the gallery picker.
            if (photo != null) {
                displayExcludeImg(photo);
            } else {
                takePicture();
            }
        }
    }
	
	protected void takePicture() {
        // Picks an existing image from the device gallery; the result comes back to
        // onActivityResult under request code 101.
        Intent i = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(i, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both preference flags are set for every result, before the request code is checked,
        // including cancelled picks.
        securityPref.edit().prevAct().put(true).unlocked().put(true).apply();
		if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
                ((PerfilActivity_) getActivity()).setLoading(true);
				// The picked image is decoded here on the calling thread; only the upload in
				// handlePhotoTaken runs in the background.
				Bitmap photo = PhotoUtil.getBitmapFromCameraData(data, getActivity());
				Toast.makeText(getActivity(), "Enviando foto...", Toast.LENGTH_LONG).show();
				handlePhotoTaken(photo);
            }
		}
	}

	/**
	 * The AndroidAnnotations Background annotation runs this on a background thread, so the
	 * blocking save below does not hold the UI thread.
	 */
	@Background
	public void handlePhotoTaken(Bitmap photo) {
        // The thumbnail is cropped and scaled to 75 by 105 pixels and stored with the full photo
        // in the same UserPhotos object.
        final Bitmap thumbnail = ThumbnailUtils.extractThumbnail(photo, 75, 105);

		final UserDetails details = (UserDetails) ParseUser.getCurrentUser().get("userDetails");

		ParseRelation<UserPhotos> relationPhotos = details.getRelation("userPhotos");

		final UserPhotos userPhoto = new UserPhotos();
		try {
			userPhoto.setPhoto(photo);
            userPhoto.setPosition(clickedPosition);
            userPhoto.setThumbnail(thumbnail);
			// Saved synchronously first, then added to the userPhotos relation; the relation
			// change is persisted by saving details.
			userPhoto.save();
			relationPhotos.add(userPhoto);

            details.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        // Only after details is saved is the photo added to the local list and its
                        // thumbnail shown in the slot read from clickedPosition at that moment.
                        photos.add(userPhoto);
                        setImage(clickedPosition, thumbnail);
                        ((PerfilActivity_) getActivity()).setLoading(false);
                    } else {
                        e.printStackTrace();
                        ((PerfilActivity_) getActivity()).setLoading(false);
                    }
                }
			});
		} catch (ParseException e) {
			// If saving the photo throws, nothing is added to the relation and only the loading
			// indicator is cleared.
			e.printStackTrace();
            ((PerfilActivity_) getActivity()).setLoading(false);
		}
	}

    private void setImageResource(int position, int resource) {
        switch (position) {
            case 1 : imgProfile.setImageResource(resource);
            break;
            case 2 : imgProfileTwo.setImageResource(resource);
                break;
            case 3 : imgProfileTree.setImageResource(resource);
                break;
            case 4 : imgProfileFour.setImageResource(resource);
                break;
        }
    }

    /**
     * Maps slot numbers 1 to 4 to the four image views; any other position is ignored.
     */
    private void setImage(int position, Bitmap image) {
        switch (position) {
            case 1 : imgProfile.setImageBitmap(image);
                break;
            case 2 : imgProfileTwo.setImageBitmap(image);
                break;
            case 3 : imgProfileTree.setImageBitmap(image);
                break;
            case 4 : imgProfileFour.setImageBitmap(image);
                break;
        }
    }

    /**
     * Used to blank a slot after its photo is deleted.
     */
    private void setImageDrawable(int position, Drawable drawable) {
        switch (position) {
            case 1 : imgProfile.setImageDrawable(drawable);
                break;
            case 2 : imgProfileTwo.setImageDrawable(drawable);
                break;
            case 3 : imgProfileTree.setImageDrawable(drawable);
                break;
            case 4 : imgProfileFour.setImageDrawable(drawable);
                break;
        }
    }

    public void displayExcludeImg(final UserPhotos photo) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Deseja excluir sua foto?")
                .setTitle("Exclusão de imagem");
        // Add the buttons
        builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                waitDialog = ProgressDialog.show(getActivity(), "Aguarde, estamos excluindo sua imagem!", "Aguarde ...", true);
                waitDialog.setCancelable(false);
                // On success the slot is cleared with a transparent drawable and the photo is
                // dropped from photos, so a later tap on that slot opens the picker; the wait
                // dialog closes in both cases.
                photo.deleteInBackground(new DeleteCallback() {
                    public void done(ParseException e) {
                        if(e == null){
                            Drawable transparentDrawable = new ColorDrawable(Color.TRANSPARENT);
                            setImageDrawable(clickedPosition, transparentDrawable);
                            photos.remove(photo);
                        }
                        else{
                            Toast.makeText(getActivity(), "Ocorreu um erro ao excluir sua foto!", Toast.LENGTH_LONG).show();
                        }

                        waitDialog.dismiss();
                    }
                });
            }
        });

        builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                dialog.dismiss();
            }
        });

        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
