/*
 * Fixed-capacity object pools: SimplePool keeps released instances in a stack array, and
 * SynchronizedPool wraps the same acquire and release in one lock for use from several threads.
 */
package com.dravilix.encoder.utils;

public final class Pools {

	public static class SimplePool<T> {
		private final Object[] items;
		private int size;

		public SimplePool(int maxPoolSize) {
			if (maxPoolSize <= 0) {
				throw new IllegalArgumentException(
						"The max pool size must be > 0");
			}
			items = new Object[maxPoolSize];
		}

		@SuppressWarnings("unchecked")
		public T acquire() {
			if (size > 0) {
				final int lastPooledIndex = size - 1;
				T instance = (T) items[lastPooledIndex];
				items[lastPooledIndex] = null;
				size--;
				return instance;
			}
			return null;
		}

		/**
		 * Duplicates are found by identity with a linear scan and throw; a full pool returns false
		 * and keeps nothing, leaving the instance with the caller.
		 */
		public boolean release(T instance) {
			if (containsItem(instance)) {
				throw new IllegalStateException("Already in the pool!");
			}
			if (size < items.length) {
				items[size] = instance;
				size++;
				return true;
			}
			return false;
		}

		private boolean containsItem(T instance) {
			for (int i = 0; i < size; i++) {
				if (items[i] == instance) {
					return true;
				}
			}
			return false;
		}
	}

	public static class SynchronizedPool<T> extends SimplePool<T> {
		/**
		 * A private lock, so outside code that synchronizes on the pool cannot block acquire or
		 * release.
		 */
		private final Object lock = new Object();

		public SynchronizedPool(int maxPoolSize) {
			super(maxPoolSize);
		}

		@Override
		public T acquire() {
			synchronized (lock) {
				return super.acquire();
			}
		}

		@Override
		public boolean release(T element) {
			synchronized (lock) {
				return super.release(element);
			}
		}
	}
}
