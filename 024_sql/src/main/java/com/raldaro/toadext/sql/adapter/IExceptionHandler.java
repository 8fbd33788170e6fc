/*
 * Maps a thrown exception to an ISolution that may resolve it.
 */
package com.raldaro.toadext.sql.adapter;

public interface IExceptionHandler {

    ISolution getSolution(Throwable e);
}
