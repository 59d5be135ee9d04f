/*
 * Pairs two values of independent types; the references are final, but the objects they point to
 * may still change.
 */
package ru.cymebex.net.graph.util;

/**
 * An immutable pair of values.
 */
public class Tuple<A, B> {
	private final A first;
	private final B second;

	public Tuple(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}
}
