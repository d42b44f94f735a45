package br.com.pelriren.app.adapter;

import android.content.Context;

public final class UserMessagesAdapter_
    extends UserMessagesAdapter
{

    private Context context_;

    private UserMessagesAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static UserMessagesAdapter_ getInstance_(Context context) {
        return new UserMessagesAdapter_(context);
    }

    private void init_() {
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
