package com.raldaro.toadext.connections.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.raldaro.toadext.connections.Standin;
import com.raldaro.toadext.models.ConnectionStatus;
import com.raldaro.toadext.models.MConnection;
import com.raldaro.toadext.services.ILicenseService;
import com.raldaro.toadext.services.impl.LicenseService;
import com.raldaro.toadext.ui.services.IConnectionProvider;

import java.lang.reflect.Proxy;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.junit.jupiter.api.Test;

class ConnectActionTest {

	@Test
	void doubleClickDoesNotLogOnWithoutLicence() throws Exception {
		MConnection cn = Standin.connection();
		cn.getProperties().setProperty("host", "localhost");
		cn.getProperties().setProperty("port", "1521");
		cn.getProperties().setProperty("sid", "L" + ProcessHandle.current().pid());
		cn.setUserName("scott");
		cn.setPassword("tiger");
		assertEquals(ConnectionStatus.READY, cn.getStatus());
		IViewSite site = (IViewSite) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IViewSite.class },
				(proxy, method, args) -> args != null && args[0] == ILicenseService.class ? new LicenseService(null) : null);
		IViewPart view = (IViewPart) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IViewPart.class, IConnectionProvider.class },
				(proxy, method, args) -> method.getName().equals("getSite") ? site : method.getName().equals("getConnection") ? cn : null);

		ConnectAction connectAction = new ConnectAction();
		connectAction.init(view);
		connectAction.run(new Action() {});

		assertFalse(cn.isLoggedOn());
	}
}
