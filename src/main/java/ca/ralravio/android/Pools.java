package ca.ralravio.android;

/**
 * Holder for pool types only; it cannot be instantiated.
 */
final class Pools {

    private static final boolean DEBUG = false;

    private Pools() {
        /* do nothing */
    }

    /**
     * Interface for managing a pool of objects.
     *
     * @param <T> The pooled type.
     */
    interface Pool<T> {

        /**
         * @return An instance from the pool if such, null otherwise.
         */
        public T acquire();

        /**
         * Return an instance to the pool.
         *
         * @param instance The instance to return.
         * @return Whether the instance was put in the pool.
         */
        public boolean release(T instance);
        
        /**
         * Return up to length objects from the array to the pool.
         * @param objects The instances to return.
         * @param length  The number of instances to take from the array.
         */
        
        public void releaseAll(T[]objects, int length);
        
    }

    /**
     * Simple (non-synchronized) pool of objects.
     *
     * @param <T> The pooled type.
     */
    static class SimplePool<T> implements Pool<T> {
 
        /**
         * Slots below size hold pooled instances; slots from size up are null.
         */
        private final Object[] pool;

        private int size;

        /**
         * Creates a new instance.
         *
         * @param maxPoolSize The max pool size.
         *
         * @throws IllegalArgumentException If the max pool size is less than one.
         */
        SimplePool(int maxPoolSize) {
            if (maxPoolSize <= 0) {
                throw new IllegalArgumentException("The max pool size must be > 0");
            }
            pool = new Object[maxPoolSize];
        }

        @SuppressWarnings("unchecked")
        @Override
        public T acquire() {
            // Last in, first out; returns null when the pool is empty.
            if (size > 0) {
                final int lastPooledIndex = size - 1;
                T instance = (T) pool[lastPooledIndex];
                // Clears the slot so the pool stops referencing the handed-out instance.
                pool[lastPooledIndex] = null;
                size--;
                return instance;
            }
            return null;
        }

        private boolean isInPool(T instance) {
            for (int i = 0; i < size; i++) {
                if (pool[i] == instance) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean release(T instance) {
            // Nothing is checked for null or duplicates: releasing one instance twice stores it
            // twice.
            if (size < pool.length) {
                pool[size] = instance;
                size++;
                return true;
            }
            return false;
        }

		@Override
		public void releaseAll(T[] objects,final int length) {
			// Length is capped at the array size, e.g. 10 with a 4-element array takes 4; a
			// negative length takes none.
			int len = length;
			if(len > objects.length){
				len = objects.length;
			}
			for(int j=0; j < len; j++){
				T item = objects[j];
				if(size < pool.length){
					pool[size] = item;
                	size++;
				}
				else{
					// Stops at the first item that does not fit; the rest are left out and no
					// count is returned.
					break;
				}
			}
			
		}
    }
}
