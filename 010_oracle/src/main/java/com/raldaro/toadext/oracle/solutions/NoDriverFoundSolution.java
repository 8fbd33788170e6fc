/*
 * Driver-path solution that adds no extra text before the shared prompt.
 */
package com.raldaro.toadext.oracle.solutions;

public class NoDriverFoundSolution extends DriverSolution {

	public NoDriverFoundSolution(Throwable throwable) {
		super(throwable, "");
	}
}
