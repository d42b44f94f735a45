/*
 * Base layout that subclasses fill from one typed object and its idx through bind.
 */
package br.com.lanvelio;

import android.content.Context;
import android.widget.RelativeLayout;

public abstract class ItemView<T> extends RelativeLayout{

    public ItemView(Context c) {
        super(c);
    }

    public abstract void bind(T object, int idx);
}
