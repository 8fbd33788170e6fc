/*
 * A single corrective action whose solve call returns a boolean outcome.
 */
package com.raldaro.toadext.sql.adapter;

public interface ISolution {

    boolean solve();
}
