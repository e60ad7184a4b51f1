package unnamed;

final class Pools {

    /**
     * Interface for managing a pool of objects.
     *
     * @param <T> The pooled type.
     */
    interface Pool<T> {

        /**
         * @return An instance from the pool if such, null otherwise.
         */
        T acquire();

        /**
         * Release an instance to the pool.
         *
         * @param instance The instance to release.
         * @return True if the instance was put into the pool, false otherwise.
         */
        boolean release(T instance);

        /**
         * Releases the first count entries of instances.
         */
        void releaseAll(T[] instances, int count);
    }

    /**
     * Simple (non-synchronized) pool of objects.
     *
     * @param <T> The pooled type.
     */
    static class SimplePool<T> implements Pools.Pool<T> {
        private final Object[] items;
        private int size;

        /**
         * Creates a new instance.
         *
         * @param maxPoolSize The max pool size.
         * @throws IllegalArgumentException If the max pool size is less than one.
         */
        SimplePool(int maxPoolSize) {
            if (maxPoolSize <= 0) {
                throw new IllegalArgumentException("The max pool size must be > 0");
            }
            items = new Object[maxPoolSize];
        }

        @SuppressWarnings("unchecked")
        @Override
        public T acquire() {
            // Last in, first out: the most recently released instance is returned. Its slot is
            // cleared so the pool keeps no reference.
            if (size > 0) {
                final int lastPooledIndex = size - 1;
                T instance = (T) items[lastPooledIndex];
                items[lastPooledIndex] = null;
                size--;
                return instance;
            }
            return null;
        }

        @Override
        public void releaseAll(T[] instances, int size) {
            // size is clamped to the array length. Instances beyond free capacity are dropped
            // without notice, and null entries are stored like any other.
            if (size > instances.length) {
                size = instances.length;
            }
            for (int i = 0; i < size; i++) {
                T instance = instances[i];
                if (this.size < items.length) {
                    items[this.size] = instance;
                    this.size++;
                }
            }
        }

        @Override
        public boolean release(T instance) {
            // There is no check for an instance already pooled. Releasing one twice stores it
            // twice, and acquire can then hand it out twice.
            if (size < items.length) {
                items[size] = instance;
                size++;
                return true;
            }
            return false;
        }
    }

}
