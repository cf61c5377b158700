/*
 * Remote stateful counter; calling done removes the bean from its container.
 */
package com.galrabex.example;

import javax.ejb.Remote;
import javax.ejb.Remove;

@Remote
public interface Counter {
	int increment();

	@Remove
	void done();
}
