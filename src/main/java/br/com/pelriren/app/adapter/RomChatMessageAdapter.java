/*
 * Adapter bean for ChatMessage items shown as room messages; each item view is a
 * RomChatMessageView_ built from the root context AndroidAnnotations injects.
 */
package br.com.pelriren.app.adapter;

import android.content.Context;

import br.com.pelriren.app.chat.model.ChatMessage;
import br.com.pelriren.app.view.RomChatMessageView_;
import br.com.lanvelio.GenericBaseAdapter;
import br.com.lanvelio.ItemView;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class RomChatMessageAdapter extends GenericBaseAdapter<ChatMessage> {

    @RootContext
    Context context;

    @Override
    public ItemView<ChatMessage> buildItemView() {
        return RomChatMessageView_.build(context);
    }

}
