package com.raldaro.toadext.parameters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.MConnection;
import com.raldaro.toadext.oracle.Standin;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.dataset.IDataset;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

class ToadextOracleParametersViewTest {

    @Test
    void theSettingsTabListsTheDatabaseSettings() throws Exception {
        MConnection cn = Standin.logon("PARAMS");
        try {
            Method command = ToadextOracleParametersView.class.getDeclaredMethod("getCommand", IMConnection.class, int.class);
            command.setAccessible(true);
            IDataset settings = SqlRunnable.fetch(cn.getSqlExecutor(), (SqlCommand) command.invoke(new ToadextOracleParametersView(), cn, 2));
            assertTrue(settings.next());
            assertEquals("Name", settings.getString(0));
            assertEquals("PARAMS", settings.getString(1));
        } finally {
            cn.logoff();
        }
    }
}
