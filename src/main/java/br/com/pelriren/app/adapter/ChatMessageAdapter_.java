package br.com.pelriren.app.adapter;

import android.content.Context;

public final class ChatMessageAdapter_
    extends ChatMessageAdapter
{

    private Context context_;

    /**
     * Private constructor; getInstance_ always returns a new adapter rather than a shared one.
     */
    private ChatMessageAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static ChatMessageAdapter_ getInstance_(Context context) {
        return new ChatMessageAdapter_(context);
    }

    /**
     * Copies the stored context into the injected field; rebind reruns this, so rows built
     * afterwards use the new context.
     */
    private void init_() {
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
