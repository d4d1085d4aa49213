/*
 * An ordered, growable list of from/to path pairs whose add returns the list itself so calls can
 * be chained. Each extraction method builds a new list of strings in insertion order.
 */
package com.lanrarix.aws.s3;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class holds a list of {@link FromToListElement}s to record
 * from and to paths.
 *
 */
public class FromToList implements Iterable<FromToListElement> {

	/**
	 * Accepts duplicates and null entries, since ArrayList does.
	 */
	private final List<FromToListElement> items = new ArrayList<FromToListElement>();

	public FromToList add(FromToListElement item) {
		items.add(item);
		return this;
	}

	public int size() {
		return items.size();
	}

	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to size() minus 1.
	 */
	public FromToListElement get(int idx) {
		return items.get(idx);
	}

	@Override
	public Iterator<FromToListElement> iterator() {
		return items.iterator();
	}

	/**
	 * Interleaves the two paths of each pair. For example, pairs (a,b) and (c,d) give [a, b, c,
	 * d].
	 */
	public List<String> getAllElements() {
		List<String> elements = new ArrayList<>();
		for (FromToListElement e : items) {
			elements.add(e.getFromPath());
			elements.add(e.getToPath());
		}
		return elements;
	}

	public List<String> getFromElements() {
		List<String> elements = new ArrayList<>();
		for (FromToListElement e : items) {
			elements.add(e.getFromPath());
		}
		return elements;
	}

	public List<String> getToElements() {
		List<String> elements = new ArrayList<>();
		for (FromToListElement e : items) {
			elements.add(e.getToPath());
		}
		return elements;
	}

}
