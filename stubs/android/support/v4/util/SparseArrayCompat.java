// Stand-in for android.support.v4.util.SparseArrayCompat (support library, not served): int keys kept sorted ascending.
package android.support.v4.util;

import java.util.Arrays;

public class SparseArrayCompat<E> implements Cloneable {

    private int[] keys = new int[0];

    private Object[] values = new Object[0];

    public SparseArrayCompat() {
    }

    public int size() {
        return keys.length;
    }

    public int keyAt(int index) {
        return keys[index];
    }

    @SuppressWarnings("unchecked")
    public E valueAt(int index) {
        return (E) values[index];
    }

    public int indexOfKey(int key) {
        // A missing key always gives -1 in this stub. The support library instead returns the
        // complement of the insertion point, which is also negative.
        int index = Arrays.binarySearch(keys, key);
        return index >= 0 ? index : -1;
    }

    public int indexOfValue(E value) {
        for (int i = 0; i < values.length; ++i) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public E get(int key) {
        int index = indexOfKey(key);
        return index >= 0 ? valueAt(index) : null;
    }

    public void put(int key, E value) {
        int index = Arrays.binarySearch(keys, key);
        if (index >= 0) {
            values[index] = value;
            return;
        }
        index = -index - 1;
        int[] newKeys = new int[keys.length + 1];
        Object[] newValues = new Object[keys.length + 1];
        System.arraycopy(keys, 0, newKeys, 0, index);
        System.arraycopy(values, 0, newValues, 0, index);
        newKeys[index] = key;
        newValues[index] = value;
        System.arraycopy(keys, index, newKeys, index + 1, keys.length - index);
        System.arraycopy(values, index, newValues, index + 1, keys.length - index);
        keys = newKeys;
        values = newValues;
    }

    public void remove(int key) {
        int index = indexOfKey(key);
        if (index < 0) {
            return;
        }
        int[] newKeys = new int[keys.length - 1];
        Object[] newValues = new Object[keys.length - 1];
        System.arraycopy(keys, 0, newKeys, 0, index);
        System.arraycopy(values, 0, newValues, 0, index);
        System.arraycopy(keys, index + 1, newKeys, index, keys.length - index - 1);
        System.arraycopy(values, index + 1, newValues, index, keys.length - index - 1);
        keys = newKeys;
        values = newValues;
    }

    public void clear() {
        keys = new int[0];
        values = new Object[0];
    }

    @Override
    @SuppressWarnings("unchecked")
    public SparseArrayCompat<E> clone() {
        try {
            SparseArrayCompat<E> clone = (SparseArrayCompat<E>) super.clone();
            clone.keys = keys.clone();
            clone.values = values.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
