// Stand-in for Google Play services' AbstractDataBuffer: the items of an answer, held in a list.
package com.google.android.gms.common.data;

import java.util.Iterator;
import java.util.List;

public abstract class AbstractDataBuffer<T> implements Iterable<T> {
    private final List<T> items;

    protected AbstractDataBuffer(List<T> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }

    public void release() {
    }
}
