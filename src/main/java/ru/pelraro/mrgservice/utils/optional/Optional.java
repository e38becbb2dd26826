package ru.pelraro.mrgservice.utils.optional;

import java.util.NoSuchElementException;

/**
 * A value that may be absent, for code that can't rely on java.util.Optional.
 */
public final class Optional<T> {
	private final T value;

	private Optional(T value) {
		this.value = value;
	}

	public static <T> Optional<T> ofNullable(T value) {
		return new Optional<T>(value);
	}

	public boolean isPresent() {
		return value != null;
	}

	public T get() {
		if (value == null) {
			throw new NoSuchElementException("No value present");
		}
		return value;
	}
}
