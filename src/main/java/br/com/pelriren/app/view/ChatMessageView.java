/*
 * Colors and aligns one chat bubble by comparing the message's sender with the user's own PubNub
 * channel.
 */
package br.com.pelriren.app.view;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.lanvelio.ItemView;
import br.com.pelriren.app.R;
import br.com.pelriren.app.chat.PubnubPusher;
import br.com.pelriren.app.chat.model.ChatMessage;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * One message of a chat: the user's own on the right, the contact's on the left.
 */
@EViewGroup(R.layout.view_chat_message)
public class ChatMessageView extends ItemView<ChatMessage> {

    private static final int OWN_COLOR = 0xFFF8BBD0;
    private static final int CONTACT_COLOR = 0xFFE0E0E0;

    @ViewById
    TextView textMessage;

    public ChatMessageView(Context c) {
        super(c);
    }

    @Override
    public void bind(ChatMessage message, int idx) {
        // A null sender counts as the contact's message, so it takes the contact's color and side.
        boolean own = message.getSender() != null && message.getSender().equals(PubnubPusher.getMyChannel());
        textMessage.setText(message.getText());
        textMessage.setBackgroundColor(own ? OWN_COLOR : CONTACT_COLOR);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textMessage.getLayoutParams();
        // Rows are reused, so the opposite alignment left by an earlier message is removed first;
        // with both rules set, the bubble would be pinned to both sides of the row at once.
        params.removeRule(own ? RelativeLayout.ALIGN_PARENT_START : RelativeLayout.ALIGN_PARENT_END);
        params.addRule(own ? RelativeLayout.ALIGN_PARENT_END : RelativeLayout.ALIGN_PARENT_START);
        textMessage.setLayoutParams(params);
    }
}
