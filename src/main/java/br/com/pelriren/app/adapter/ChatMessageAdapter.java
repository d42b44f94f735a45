/*
 * Adapter bean for lists of ChatMessage items; AndroidAnnotations injects the root context, and
 * every item view is a ChatMessageView_ built with that context.
 */
package br.com.pelriren.app.adapter;

import android.content.Context;

import br.com.pelriren.app.chat.model.ChatMessage;
import br.com.pelriren.app.view.ChatMessageView_;
import br.com.lanvelio.GenericBaseAdapter;
import br.com.lanvelio.ItemView;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class ChatMessageAdapter extends GenericBaseAdapter<ChatMessage> {

    @RootContext
    Context context;

    @Override
    public ItemView<ChatMessage> buildItemView() {
        return ChatMessageView_.build(context);
    }

}
