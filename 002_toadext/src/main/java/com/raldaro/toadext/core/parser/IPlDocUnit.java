package com.raldaro.toadext.core.parser;

/**
 * A unit which is able to provide PlDoc comments.
 */
public interface IPlDocUnit extends IPlSqlUnit {

}
