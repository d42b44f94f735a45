/*
 * Backs a ListView with a list of items, where each row is an ItemView that the subclass builds.
 * getView reuses a recycled row when the list passes one and binds it to the item at that
 * position, so bind has to overwrite whatever the row showed before.
 */
package br.com.lanvelio;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter whose rows are ItemViews, each bound to its item and position.
 */
public abstract class GenericBaseAdapter<T> extends BaseAdapter {

    private List<T> list = new ArrayList<T>();

    public void setList(List<T> list) {
        this.list = list;
    }

    public List<T> getList() {
        return list;
    }

    @Override
    public int getCount() {
        // A null list set through setList counts here as zero rows instead of failing.
        return list == null ? 0 : list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast relies on every recycled row being an ItemView built by buildItemView.
        ItemView<T> view = convertView == null ? buildItemView() : (ItemView<T>) convertView;
        view.bind(getItem(position), position);
        return view;
    }

    public abstract ItemView<T> buildItemView();
}
