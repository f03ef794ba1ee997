/*
 * Base for list adapters backed by an in-memory list, with the position used as the item id.
 * Subclasses supply getView, using the inflater. The mutators change the list but do not call
 * notifyDataSetChanged, so callers must do that for the view to refresh.
 */
package com.torrorio.common.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class ListBaseAdapter<T> extends BaseAdapter {

	private static short[] encoded = {-2118, -2170, -2165, -2098, -2166, -2161, -2150, -2161, -2098, -2163, -2161, -2176, -2098, -2176, -2175, -2150, -2098, -2164, -2165, -2098, -2176, -2149, -2174, -2174, -2097};

	protected final Context context;
	protected final LayoutInflater inflater;
	private List<T> items;

	private static String decode(int start, int end, int key) {
		char[] arr = new char[end - start];
		for (int i = 0; i < end - start; ++i) {
			arr[i] = (char) (encoded[start + i] ^ key);
		}
		return new String(arr);
	}

	public ListBaseAdapter(Context context) {
		this(context, new ArrayList<T>());
	}

	/**
	 * The list is copied, so later changes to the caller's list do not reach the adapter. The
	 * application context is stored to avoid holding an activity, while the inflater uses the
	 * passed context.
	 */
	public ListBaseAdapter(Context context, List<T> list) {
		this.items = list != null ? new ArrayList<>(list) : new ArrayList<>();
		this.context = context.getApplicationContext();
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public T getItem(int position) {
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids equal positions, so an item's id shifts when items are inserted or removed before
		// it.
		return position;
	}

	public T removeAt(int index) {
		return items.remove(index);
	}

	public void clear() {
		items.clear();
	}

	public final void addItem(T item) {
		items.add(item);
	}

	public void insertItem(T item, int position) {
		items.add(position, item);
	}

	public void replaceAll(List<T> list) {
		clear();
		if (list != null) {
			items.addAll(list);
		}
	}

	public final List<T> getItems() {
		// Returns a copy; changing it does not alter the adapter.
		return new ArrayList<>(items);
	}

	/**
	 * Unlike the constructor, this keeps the given list itself, so later changes to it show in the
	 * adapter; null is rejected with a decoded message.
	 */
	public void setItems(List<T> list) {
		if (list == null) {
			throw new IllegalArgumentException(decode(0, 25, -2066));
		}
		this.items = list;
	}

	public boolean removeItem(T item) {
		// Removes the first element that equals item.
		return items.remove(item);
	}

}
