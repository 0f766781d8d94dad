package com.garteren.navigation.sdk;

import java.util.Iterator;

/**
 * Read-only view over a native result set identified by handle; items are fetched one at a time
 * through get, and size and error are fixed at construction.
 */
abstract public class BaseSearchResults<T extends NativeObject> implements Iterable<T> {

    protected int handle;
    protected int size;
    protected int error;

    protected BaseSearchResults(int handle, int size, int error){
        this.handle = handle;
        this.size = size;
        this.error = error;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public SDKErrorCode getError() {
            // The raw native code is kept as an int and converted only when asked for.
            return SDKErrorCode.fromErrorCode(error);
    }

    /**
     * Returns an iterator to the results for a for each loops.
     */
    @Override
    public Iterator<T> iterator() {

        return new Iterator<T>(){
                private int index = 0;

                public boolean hasNext() {
                        // Bounded by size() rather than the field, so a subclass that overrides
                        // size() also limits iteration.
                        return index < size();
                }

                public T next() {
                        return get(index++);
                }

                public void remove() {
                        // Results should not be removed
                        throw new UnsupportedOperationException();
                }
        };
    }

    /**
     * Returns the item count.
     */
    public int size() {
        return size;
    }

    /**
     * Check if the Collection is empty.
     */
    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * Check if the Collection contains a specified object.
     * @param object The object to check if it is part of the collection.
     */
    public boolean contains(Object object) {
        // Walks the results through get, so each check may fetch every item from native code; cost
        // grows with size.
        for (T e : this) {
            if (e.equals(object)) {
                return true;
            }
        }
        return false;
    }

    abstract void destroy() throws NavigationException;
    abstract public T get(int index) throws NavigationRuntimeException;

    @Override
    public String toString() {
        String s = "Size: " + size() + ",  ";

        Iterator<T> it = this.iterator();
        while (it.hasNext()) {
            // Leaves a trailing ", " after the last item; an empty set gives just the size prefix.
            s += it.next().toString() + ", ";
        }
        return s;
    }
}
