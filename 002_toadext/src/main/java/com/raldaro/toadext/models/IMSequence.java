package com.raldaro.toadext.models;

import java.math.BigInteger;

public interface IMSequence extends IGrantable {
	int getCacheSize();

	BigInteger getCurrentValue();

	int getIncrementBy();

	BigInteger getMaxValue();

	BigInteger getMinValue();

	boolean isCycle();

	boolean isOrder();
}
