package fi.selbenix.editions.reader.cache;

/**
 * Holds a value with a count of its users. The cache holds one reference while the value is
 * cached; each user retains it while in use and releases it after. When the count reaches zero
 * the value's resources are given back.
 */
public class ReferenceCount<T> {
    public interface Finalizer<T> {
        void onUnreferenced(T value);
    }

    private final T mValue;
    private final Finalizer<T> mFinalizer;
    private int mCount = 1;

    public ReferenceCount(T value, Finalizer<T> finalizer) {
        mValue = value;
        mFinalizer = finalizer;
    }

    public T get() {
        return mValue;
    }

    public synchronized ReferenceCount<T> retain() {
        if (mCount <= 0) {
            throw new IllegalStateException("Value already released");
        }
        mCount++;
        return this;
    }

    public void release() {
        boolean unreferenced;
        synchronized (this) {
            if (mCount <= 0) {
                return;
            }
            mCount--;
            unreferenced = mCount == 0;
        }
        if (unreferenced && mFinalizer != null) {
            mFinalizer.onUnreferenced(mValue);
        }
    }

    public synchronized boolean isReleased() {
        return mCount <= 0;
    }
}
