package de.norlerex.jobs;

import static org.junit.Assert.assertEquals;

import backend.BackendServer;
import de.norlerex.dev.wfc.gui.activities.OrdersActivity;
import de.norlerex.start.AppDriver;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1/J2: log in against the backend stand-in, set the first PIN and reach the orders. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before public void startBackend() throws Exception { BackendServer.start(); }
    @After public void stopBackend() { BackendServer.stop(); }

    @Test
    public void loginAndFirstPinOpenTheOrders() {
        assertEquals(OrdersActivity.class, new AppDriver().loginAndUnlock("mmustermann", "Sommer2024!", "1234").getClass());
    }
}
