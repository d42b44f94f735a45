/*
 * Shows the chat rooms as a grid of icons and names taken from the salas_batepapo string array,
 * and opens RomChatActivity_ for the tapped room. The adapter and the click handler both index
 * that same array by position, so a grid position, a room name and an icon line up.
 */
package br.com.pelriren.app.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.pelriren.app.R;
import br.com.pelriren.app.RomChatActivity_;
import br.com.pelriren.app.preferences.SecurityPref_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment(R.layout.frag_sala_batepapo)
public class BatePapoFragment extends Fragment implements AdapterView.OnItemClickListener {

    @ViewById GridView gvBatePapo;
    @Pref SecurityPref_ securityPref;

    private SalaBatePapoAdapter adapter;

    @AfterViews
    public void init(){
        securityPref.edit().unlocked().put(true).apply();
        adapter = new SalaBatePapoAdapter();
        gvBatePapo.setAdapter(adapter);
        gvBatePapo.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Re-read from resources here so the extras match the adapter's entries position for
        // position.
        String[] salas = getResources().getStringArray(R.array.salas_batepapo);

        Intent intent = new Intent(getActivity(), RomChatActivity_.class);
        // The activity receives the room name and its index; request code 1 identifies this launch
        // in onActivityResult.
        intent.putExtra("romChat", salas[position]);
        intent.putExtra("indexChat", position);
        startActivityForResult(intent, 1);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private class SalaBatePapoAdapter extends BaseAdapter {

        /**
         * Field initializers call getResources(), so the adapter can be built only while the
         * fragment is attached, as it is in init.
         */
        private String[] salas = getResources().getStringArray(R.array.salas_batepapo);
        /**
         * Parallel to salas by position, so the string array must have at most six entries or
         * getView reads past the end of this array.
         */
        private int[] icons = new int[]{R.drawable.icones_salas_ic_salas_amizade, R.drawable.icones_salas_ic_salas_namoro,
                R.drawable.icones_salas_ic_salas_encontros, R.drawable.icones_salas_ic_salas_amantes,
                R.drawable.icones_salas_ic_salas_sexo, R.drawable.icones_salas_ic_salas_img_erotica};

        @Override
        public int getCount() {
            return salas.length;
        }

        @Override
        public Object getItem(int position) {
            return salas[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused, and only their icon and name are reset.
            if (convertView == null){
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_sala_batepapo, null);
            }

            ImageView imgSala = convertView.findViewById(R.id.img_icon_sala);
            TextView txtSala = convertView.findViewById(R.id.text_nome_sala);
            imgSala.setImageResource(icons[position]);
            txtSala.setText(salas[position]);

            return convertView;
        }
    }
}
