package com.torrorio.common.util;

import java.util.Collection;

public final class CollectionUtils {

	private CollectionUtils() {
	}

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isEmpty(Iterable<?> iterable) {
		return iterable == null || !iterable.iterator().hasNext();
	}

	/**
	 * True when the collection holds at least one element.
	 */
	public static boolean isPresent(Collection<?> collection) {
		return !isEmpty(collection);
	}

}
