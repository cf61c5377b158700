/*
 * Stateful bean keeping one count per instance; the first increment returns 1.
 */
package com.galrabex.example;

import javax.ejb.Remove;
import javax.ejb.Stateful;

@Stateful
public class CounterBean implements Counter {
	int count;

	public int increment() {
		return ++count;
	}

	@Remove
	public void done() {
	}
}
