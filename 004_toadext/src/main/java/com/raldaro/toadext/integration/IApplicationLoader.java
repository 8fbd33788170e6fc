/*
 * Supplies applications and finds one by its install path.
 */
package com.raldaro.toadext.integration;

import java.util.List;

public interface IApplicationLoader {

    List<IApplication> getApplications();

    IApplication getByAppPath(String appPath);

}
