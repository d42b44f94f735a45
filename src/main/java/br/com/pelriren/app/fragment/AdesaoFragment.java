/*
 * Drives the VIP purchase through in-app billing and records the result on the current user's
 * Parse UserDetails. IabHelper setup starts when views are bound, and the VIP button refreshes the
 * user and then queries the inventory for the VIP SKU. If the SKU is not owned, an AderirFragment
 * confirms the purchase and its OK launches the purchase flow. If it is owned, the user is simply
 * marked VIP. The autoRenew choice is held in a field between confirmation and purchase result,
 * and the activity's loading indicator is switched on and off along each path.
 */
package br.com.pelriren.app.fragment;

import android.app.Fragment;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import br.com.pelriren.app.AdesaoActivity_;
import br.com.pelriren.app.R;
import br.com.pelriren.app.model.UserDetails;
import br.com.pelriren.app.preferences.SecurityPref_;
import br.com.pelriren.app.util.IabHelper;
import br.com.pelriren.app.util.IabResult;
import br.com.pelriren.app.util.Inventory;
import br.com.pelriren.app.util.Purchase;
import br.com.pelriren.app.util.Util;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment(R.layout.frag_adesao)
public class AdesaoFragment extends Fragment implements IabHelper.QueryInventoryFinishedListener,
        AderirFragment.AderirDialogListener, IabHelper.OnIabPurchaseFinishedListener,
        IabHelper.OnConsumeFinishedListener{

    private IabHelper mHelper;
    @Pref SecurityPref_ securityPref;
    /**
     * Set in onOkButtonClicked and read in onIabPurchaseFinished, so it holds the choice for the
     * purchase in progress.
     */
    private boolean autoRenew;
    String room;

    @AfterViews
    public void init(){
        securityPref.edit().unlocked().put(true).apply();
        setupIabHelper();
    }

    @UiThread
    public void showToast(String text){
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Loading stays on until setup reports back; it is cleared on success and failure alike, with
     * only the log line telling them apart.
     */
    public void setupIabHelper() {

        ((AdesaoActivity_) getActivity()).setLoading(true);

        String base64EncodedPublicKey = getString(R.string.chave_publica);
        mHelper = new IabHelper(getActivity(), base64EncodedPublicKey);

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d("IabSetup", "Problem setting up In-app Billing: " + result);
                } else {
                    Log.d("IabSetup", "Sucess setting up In-app Billing: " + result);
                }

                ((AdesaoActivity_) getActivity()).setLoading(false);
            }
        });
    }

    @Click
    public void btVirarVip() {

        ((AdesaoActivity_) getActivity()).setLoading(true);

        // If refresh() fails, the error is only logged and the locally held VIP flag decides the
        // branch below.
        UserDetails details = (UserDetails) ParseUser.getCurrentUser().get("userDetails");
        try {
            details.refresh();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Already VIP: show a notice and clear loading without touching billing.
        if (details.hasIsVip()){
            Util.showDialog(getActivity(), "Você já é um usuário VIP, aproveite!",
                    "Usuário VIP", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            ((AdesaoActivity_) getActivity()).setLoading(false);
        } else {

            List<String> skuList = new ArrayList<String>();
            skuList.add(getResources().getString(R.string.sku_conta_vip));
            // The answer arrives in onQueryInventoryFinished, which clears the loading state set
            // above.
            mHelper.queryInventoryAsync(true, skuList, this);
        }

    }

    /**
     * Called whenever the confirmation dialog closes, whichever button was used.
     */
    @Override
    public void onDismissDialog() {
        ((AdesaoActivity_) getActivity()).setLoading(false);
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
        ((AdesaoActivity_) getActivity()).setLoading(false);
        if (result.isFailure()) {
            // handle error
            showToast("Ocorreu um erro ao enviar a solicitação!");
        } else {

            // An owned VIP SKU means a purchase already exists, so the user is marked VIP without
            // buying again; otherwise the confirmation dialog is shown.
            boolean asPurchased = inv.hasPurchase(getResources().getString(R.string.sku_conta_vip));
            if (!asPurchased){

                AderirFragment fragment = AderirFragment_.builder().build();
                // Not cancelable, so the dialog closes only through its buttons, which report back
                // to this fragment.
                fragment.setCancelable(false);
                fragment.setInventory(inv);
                fragment.setListener(this);
                fragment.show(getFragmentManager(), "adesao");

            } else {
                UserDetails details = (UserDetails) ParseUser.getCurrentUser().get("userDetails");
                // Only isVip is saved on this path; start, end and auto-renew values are left as
                // they are.
                details.setIsVip(true);

                details.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {

                        if (e != null) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), "Ocorreu um erro ao se tornar VIP", Toast.LENGTH_LONG).show();
                        } else {
                            Util.showDialog(getActivity(), "Você acaba de se tornar um usuário VIP, aproveite!",
                                    "Usuário VIP", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                        }

                    }
                });
            }

        }
    }

    @Override
    public void onOkButtonClicked(boolean autoRenew) {
        this.autoRenew = autoRenew;
        ((AdesaoActivity_) getActivity()).setLoading(true);
        // 10001 is the request code for this purchase flow, and the current user's objectId goes
        // along as the extra string argument; the outcome comes back in onIabPurchaseFinished.
        mHelper.launchPurchaseFlow(getActivity(), getString(R.string.sku_conta_vip), 10001,
                AdesaoFragment.this, ParseUser.getCurrentUser().getObjectId());
    }

    @Override
    public void onCancelButtonClicked() {
        ((AdesaoActivity_) getActivity()).setLoading(false);
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase info) {

        // On failure, loading is cleared at once; on success, it is cleared only when the user
        // closes the result dialog.
        if (result.isFailure()) {
            // Handle error
            Log.d("adesao", "Error purchasing: " + result);
            ((AdesaoActivity_) getActivity()).setLoading(false);

            Util.showDialog(getActivity(), "Ocorreu um erro ao se tornar VIP, entre em contato com o administrador!",
                    "Usuário VIP", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });

        } else {

            UserDetails details = (UserDetails) ParseUser.getCurrentUser().get("userDetails");
            details.setIsVip(true);
            details.setAutoRenewVip(autoRenew);

            // The VIP period starts now and ends one calendar year later through Calendar.add,
            // which keeps month and day and adjusts the day when it does not exist in the target
            // year.
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            details.setVipStartAt(cal.getTime());

            cal.add(Calendar.YEAR, 1);
            details.setVipEndAt(cal.getTime());

            details.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                if (e == null) {
                    Util.showDialog(getActivity(), "Parabéns você acabou de se tornar um usuário VIP, aproveite!",
                            "Usuário VIP", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    ((AdesaoActivity_) getActivity()).setLoading(false);
                                }
                            });
                } else {
                    e.printStackTrace();
                    Util.showDialog(getActivity(), "Ocorreu um erro ao obter o perfil VIP",
                            "Usuário VIP", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    ((AdesaoActivity_) getActivity()).setLoading(false);
                                }
                            });
                }
                }
            });

        }
    }

    @Override
    public void onConsumeFinished(Purchase purchase, IabResult result) {
        // A successful consume saves isVip as false; a failed one shows the billing result's
        // message instead.
        if (result.isSuccess()) {
            UserDetails details = (UserDetails) ParseUser.getCurrentUser().get("userDetails");
            details.setIsVip(false);
            details.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null){
                        showToast("O seu período de usuário VIP terminou, favor renova-lo.");
                    } else {
                        e.printStackTrace();
                        showToast("Ocorreu um erro, entre em contato com o administrador!");
                    }
                }
            });
        }
        else {
            showToast(result.getMessage());
        }
    }
}
