/*
 * Stateless bean whose add returns a plus b, wrapping on int overflow.
 */
package com.galrabex.example;

import javax.ejb.Stateless;

@Stateless
public class CalculatorBean implements Calculator {
	public int add(int a, int b) {
		return a + b;
	}
}
