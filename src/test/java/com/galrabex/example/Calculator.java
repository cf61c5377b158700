/*
 * Remote business interface that the stateless CalculatorBean implements.
 */
package com.galrabex.example;

import javax.ejb.Remote;

@Remote
public interface Calculator {
	int add(int a, int b);
}
