/*
 * Takes a cash drawer control through open, claim, enable and openDrawer against the ECR process.
 * It checks that a second open and an openDrawer while disabled are refused, and that the drawer
 * can be reopened after close.
 */
package elderex.jpos.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import elderex.jpos.EcrStandIn;

import jpos.CashDrawer;
import jpos.JposException;

import org.junit.BeforeClass;
import org.junit.Test;

public class CashDrawerTest {

    @BeforeClass
    public static void standIn() throws Exception {
        EcrStandIn.start();
    }

    @Test
    public void openTheDrawer() throws Exception {
        CashDrawer drawer = new CashDrawer();
        drawer.open("ElderexCashDrawer");
        try {
            new CashDrawer().open("ElderexCashDrawer");
            fail("a second drawer control was opened");
        } catch (JposException ex) {
            // 104 is JPOS_E_NOSERVICE: only one drawer control may be open at a time.
            assertEquals(104, ex.getErrorCode());
        }
        drawer.claim(1000);
        try {
            drawer.openDrawer();
            fail("opened while disabled");
        } catch (JposException ex) {
            assertEquals(105, ex.getErrorCode());
        }
        drawer.setDeviceEnabled(true);
        // Drops earlier journal lines so the next call sees only the drawer command.
        EcrStandIn.printed();
        drawer.openDrawer();
        assertEquals("[DRAWER OPEN]", EcrStandIn.printed().toString());
        assertFalse(drawer.getCapStatus());
        assertFalse(drawer.getDrawerOpened());
        drawer.waitForDrawerClose(1000, 500, 100, 100);
        drawer.release();
        drawer.close();
        // Reopening shows that close gave the slot back.
        drawer.open("ElderexCashDrawer");
        drawer.close();
    }
}
