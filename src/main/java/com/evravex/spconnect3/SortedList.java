package com.evravex.spconnect3;

import java.util.ArrayList;

/**
 * Insertion sort: keeps order only if every addition goes through addSorted. The element must be
 * Comparable<T>, or a ClassCastException is thrown.
 */
class SortedList<T> extends ArrayList<T> {
    public void addSorted(T e) {
        add(e);
        // Move the new element back until the list is in order again
        @SuppressWarnings("unchecked")
        Comparable<T> value = (Comparable)e;
        for (int i = size()-1; i > 0; i--) {
            // A strict less-than stops at equal elements, so equal items keep their insertion
            // order.
            if (value.compareTo(get(i-1)) < 0) {
                // out of order - swap the pair
                T t = get(i);
                set(i, get(i-1));
                set(i-1, t);
            } else
                break;
        }
    }
}
