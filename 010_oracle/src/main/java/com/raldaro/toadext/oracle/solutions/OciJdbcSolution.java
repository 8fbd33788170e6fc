/*
 * Driver-path solution that puts a note about an incompatible driver before the shared prompt.
 */
package com.raldaro.toadext.oracle.solutions;

public class OciJdbcSolution extends DriverSolution {

	public OciJdbcSolution(Throwable throwable) {
		super(throwable, "This error can occur when incompatible driver is used. \n");
	}
}
