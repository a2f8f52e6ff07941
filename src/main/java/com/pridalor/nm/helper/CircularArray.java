package com.pridalor.nm.helper;

/**
 * A fixed number of the most recently added items. When it is full, add overwrites the oldest.
 */
public class CircularArray<E> {
    private final Object[] items;
    private int next;
    private int count;

    public CircularArray(int capacity) {
        items = new Object[capacity];
    }

    public void add(E item) {
        if (items.length == 0) {
            return;
        }
        items[next] = item;
        next = (next + 1) % items.length;
        if (count < items.length) {
            count++;
        }
    }

    public boolean find(E item) {
        for (int i = 0; i < count; i++) {
            if (item == null ? items[i] == null : item.equals(items[i])) {
                return true;
            }
        }
        return false;
    }
}
