/*
 * Label text is the trimmed greeting, a comma, then the name: "Hello" and "Ann" give "Hello, Ann".
 */
package com.galrabex.example;

import javax.swing.JLabel;

public class ExampleLabel extends JLabel {
	private static final long serialVersionUID = 1L;

	public ExampleLabel(String name, String greeting) {
		super(greeting.trim() + ", " + name);
	}
}
