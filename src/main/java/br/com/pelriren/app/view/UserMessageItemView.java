/*
 * Fills one conversation row with the last message and its time. The contact's name and picture
 * are added once the contact's data is loaded. A picture that finishes downloading late is shown
 * only if this view still holds the same conversation.
 */
package br.com.pelriren.app.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.lanvelio.ItemView;
import br.com.pelriren.app.R;
import br.com.pelriren.app.chat.model.TableUserMessage;
import br.com.pelriren.app.model.UserDetails;

import com.parse.GetDataCallback;
import com.parse.ParseException;

import java.text.SimpleDateFormat;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * A conversation: the contact's name and picture, the last message and its time.
 */
@EViewGroup(R.layout.view_user_message_item)
public class UserMessageItemView extends ItemView<TableUserMessage> {

    @ViewById
    ImageView imgContact;

    @ViewById
    TextView textName;

    @ViewById
    TextView textMessage;

    @ViewById
    TextView textDate;

    private TableUserMessage item;

    public UserMessageItemView(Context c) {
        super(c);
    }

    @Override
    public void bind(final TableUserMessage conversation, int idx) {
        item = conversation;
        textMessage.setText(conversation.getLastMessage());
        // Shows day and month, then the 24-hour time, for example 05/03 14:07; a conversation
        // without a date shows nothing.
        textDate.setText(conversation.getDate() == null ? ""
                : new SimpleDateFormat("dd/MM HH:mm").format(conversation.getDate()));
        UserDetails contact = conversation.getUserDetails();
        // Cleared first because rows are reused; without this, a row whose contact is missing or
        // not yet fetched would keep the previous conversation's picture.
        imgContact.setImageBitmap(null);
        // The name and picture wait until the contact object has its data; until then the row
        // shows only the message and its time.
        if (contact == null || !contact.isDataAvailable()) {
            textName.setText("");
            return;
        }
        textName.setText(contact.getName());
        imgContact.setImageBitmap(contact.getProfilePicture(new GetDataCallback() {
            @Override
            public void done(byte[] bytes, ParseException e) {
                if (bytes != null && item == conversation) {
                    imgContact.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                }
            }
        }));
    }
}
