/*
 * Adapter bean for TableUserMessage items; every item view is a UserMessageItemView_ built from
 * the root context that AndroidAnnotations injects into this bean.
 */
package br.com.pelriren.app.adapter;

import android.content.Context;

import br.com.pelriren.app.chat.model.TableUserMessage;
import br.com.pelriren.app.view.UserMessageItemView_;
import br.com.lanvelio.GenericBaseAdapter;
import br.com.lanvelio.ItemView;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class UserMessagesAdapter extends GenericBaseAdapter<TableUserMessage> {

    @RootContext
    Context context;

    @Override
    public ItemView<TableUserMessage> buildItemView() {
        return UserMessageItemView_.build(context);
    }

}
