/*
 * Hosts a chat room screen. Init reads the room name "romChat" and the icon index "indexChat" from
 * the intent and attaches a RomChatFragment that gets the room name as an argument and the current
 * user's UserDetails. It then sets the action bar icon to the room's picture. Leaving goes through
 * a confirmation dialog; confirming sends the fragment's exit message, sets the previous-activity
 * flag and sets result code 1.
 */
package br.com.pelriren.app;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import br.com.pelriren.app.fragment.RomChatFragment;
import br.com.pelriren.app.fragment.RomChatFragment_;
import br.com.pelriren.app.model.UserDetails;
import br.com.pelriren.app.preferences.SecurityPref_;
import br.com.pelriren.app.util.RoundedAvatarDrawable;

import com.parse.ParseUser;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.actv_rom_chat)
public class RomChatActivity extends BaseSecurityActivity
{
    private UserDetails contact;
    private RomChatFragment fragment;

    @Pref
    SecurityPref_ securityPref;
    /**
     * Selects the room icon in setupActionBar; it defaults to 0 when the extra is absent.
     */
    private int indexChat;

    @AfterViews
    public void init()
    {
        securityPref.edit().unlocked().put(true).apply();

        Intent intent = getIntent();
        String romChat = intent.getStringExtra("romChat");
        indexChat = intent.getIntExtra("indexChat", 0);
        contact = (UserDetails)ParseUser.getCurrentUser().get("userDetails");

        // A recreated screen keeps the fragment that the system restored.
        fragment = (RomChatFragment) getFragmentManager().findFragmentById(R.id.containerRom);
        if (fragment == null) {
            fragment = RomChatFragment_.builder().build();

            Bundle b = new Bundle();
            b.putString("romChat", romChat);
            fragment.setArguments(b);

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.containerRom, fragment);
            transaction.commit();
        }
        // Called for both a new and a restored fragment, so each one gets the current user's
        // details.
        fragment.setUserDetails(contact);
        setupActionBar(getActionBar());
    }

    @Override
    public void setupActionBar( ActionBar actionBar )
    {
        super.setupActionBar(actionBar);

        try {
            Resources res = getResources();
            int[] drawables = new int[]{
                    R.drawable.icones_salas_ic_salas_amizade,
                    R.drawable.icones_salas_ic_salas_namoro,
                    R.drawable.icones_salas_ic_salas_encontros,
                    R.drawable.icones_salas_ic_salas_amantes,
                    R.drawable.icones_salas_ic_salas_sexo,
                    R.drawable.icones_salas_ic_salas_img_erotica,

            };
            // indexChat indexes the six icons, 0 to 5; an out-of-range index or a decode failure
            // lands in the empty catch, and the action bar keeps whatever super.setupActionBar
            // set.
            Bitmap src = BitmapFactory.decodeResource(res, drawables[indexChat]);
            RoundedAvatarDrawable roundedAvatar = new RoundedAvatarDrawable(src);

            actionBar.setIcon(roundedAvatar);
        } catch (Exception e) { }
    }

    @Override
    public void onBackPressed() {
        // Back is overridden without calling super, so pressing it only opens this dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Deseja realmente sair da sala?").setTitle("Sair da sala");
        builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // User clicked OK button
                dialog.dismiss();
                // The exit message is sent before the flag and result code 1 are set.
                fragment.sendExitMessage();
                setFromPreviousActivity(true);
                setResult(1);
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
