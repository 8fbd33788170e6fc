/*
 * Type for comparators that order SQL column values of any type.
 */
package com.raldaro.toadext.sql.adapter;

import java.util.Comparator;

public interface ISqlValueComparator extends Comparator<Object> {

}
