/*
 * Shows one room message and chooses which views appear from the message's type and from whether
 * it is a photo. Every visibility is set again on each bind because rows are reused.
 */
package br.com.pelriren.app.view;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.lanvelio.ItemView;
import br.com.pelriren.app.R;
import br.com.pelriren.app.chat.model.ChatMessage;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * One message of a room: the sender's name and age with the text; entries and exits as notices,
 * photos as a picture to tap.
 */
@EViewGroup(R.layout.view_rom_chat_message)
public class RomChatMessageView extends ItemView<ChatMessage> {

    @ViewById
    TextView textNome;

    @ViewById
    TextView textMessage;

    @ViewById
    ImageView imgPhoto;

    public RomChatMessageView(Context c) {
        super(c);
    }

    @Override
    public void bind(ChatMessage message, int idx) {
        // Room entries and exits show no name line and use italic text; every other type shows the
        // name as, for example, Ana, 25 in normal type.
        boolean notice = message.getType() == ChatMessage.TYPE_LEFT_ROOM || message.getType() == ChatMessage.TYPE_ENTERED_ROOM;
        textNome.setVisibility(notice ? View.GONE : View.VISIBLE);
        textNome.setText(message.getNome() + ", " + message.getAge());
        textMessage.setText(message.getText());
        textMessage.setTypeface(null, notice ? Typeface.ITALIC : Typeface.NORMAL);
        // A photo hides the text and shows the image view in its place.
        textMessage.setVisibility(message.isPhoto() ? View.GONE : View.VISIBLE);
        imgPhoto.setVisibility(message.isPhoto() ? View.VISIBLE : View.GONE);
    }
}
