package com.sap.cds.impl.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A last-in-first-out stack that can also pop several elements at once.
 */
public class Stack<T> {

	private final List<T> elements = new ArrayList<>();

	public void push(T element) {
		elements.add(element);
	}

	public T pop() {
		return elements.remove(elements.size() - 1);
	}

	/**
	 * Removes the n topmost elements and returns them in the order they were pushed.
	 */
	public List<T> pop(int n) {
		List<T> top = elements.subList(elements.size() - n, elements.size());
		List<T> popped = new ArrayList<>(top);
		top.clear();
		return popped;
	}

	public boolean isEmpty() {
		return elements.isEmpty();
	}
}
