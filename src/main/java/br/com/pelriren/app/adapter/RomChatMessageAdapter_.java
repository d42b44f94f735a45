package br.com.pelriren.app.adapter;

import android.content.Context;

public final class RomChatMessageAdapter_
    extends RomChatMessageAdapter
{

    private Context context_;

    private RomChatMessageAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static RomChatMessageAdapter_ getInstance_(Context context) {
        return new RomChatMessageAdapter_(context);
    }

    private void init_() {
        context = context_;
    }

    /**
     * Swaps in a new context; only item views built after this call see it, existing ones keep the
     * old one.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
