/*
 * Source of a list of connection settings for callers to use.
 */
package com.raldaro.toadext.integration;

import java.util.List;

public interface IConnectionParamsProvider {

    List<IConnectionParams> getConnectionParams();

}
