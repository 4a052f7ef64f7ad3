/*
 * Tests the JavaPOS LineDisplay service named "ElderexLineDisplay" against EcrStandIn, which is
 * started once before any test runs. Each test gets an opened, claimed and enabled display from
 * openDisplay and drives it through standard LineDisplay calls. It then compares the two 16-column
 * rows reported by EcrStandIn.printed(). The first test covers row layout, scrolling and cursor
 * placement. The second covers health checks, exclusive claims and repeated open and close.
 */
package elderex.jpos.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import elderex.jpos.EcrStandIn;

import jpos.JposException;
import jpos.LineDisplay;

import org.junit.BeforeClass;
import org.junit.Test;

public class LineDisplayTest {

    @BeforeClass
    public static void standIn() throws Exception {
        EcrStandIn.start();
    }

    /**
     * Runs open, claim and enable in the order JavaPOS requires, since enabling needs a claimed
     * device. The caller must close the display.
     */
    private static LineDisplay openDisplay() throws JposException {
        LineDisplay display = new LineDisplay();
        display.open("ElderexLineDisplay");
        display.claim(1000);
        display.setDeviceEnabled(true);
        return display;
    }

    /**
     * The expected text is both rows, each bracketed and padded to 16 characters, inside one
     * DISPLAY entry.
     */
    private static void assertShown(String rows) throws Exception {
        assertEquals("[DISPLAY " + rows + "]", EcrStandIn.printed().toString());
    }

    @Test
    public void textRowsScrollingAndCursor() throws Exception {
        LineDisplay display = openDisplay();
        try {
            display.clearText();
            assertShown("[                ][                ]");
            display.displayText("HELLO\nWORLD", 0);
            assertShown("[HELLO           ][WORLD           ]");
            display.clearText();
            EcrStandIn.printed();
            // a newline after a full row, two newlines, and a newline at the end
            display.displayText("ABCDEFGHIJKLMNOP\n\nQ\n", 0);
            assertShown("[ABCDEFGHIJKLMNOP][Q               ]");
            display.clearText();
            EcrStandIn.printed();
            display.displayText("Caf\u00e9", 0);
            assertShown("[Caf\u00e9            ][                ]");
            display.clearText();
            EcrStandIn.printed();
            // The text has 40 characters, which is 16 + 16 + 8. The first 16 scroll off, so the
            // rows show characters 17 to 32 and then the last 8.
            display.displayText("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcd", 0);
            assertShown("[QRSTUVWXYZ012345][6789abcd        ]");
            // Row 0, column 4: only columns 4 and 5 are overwritten.
            display.displayTextAt(0, 4, "xy", 0);
            assertShown("[QRSTxyWXYZ012345][6789abcd        ]");
            display.setCursorRow(1);
            display.setCursorColumn(10);
            display.displayText("!", 0);
            assertShown("[QRSTxyWXYZ012345][6789abcd  !     ]");
        } finally {
            // Closing in finally keeps a failed assertion from leaving the device claimed for the
            // next test.
            display.close();
        }
    }

    @Test
    public void healthClaimsAndReopening() throws Exception {
        LineDisplay display = openDisplay();
        // Levels 1, 2 and 3 are the JavaPOS internal, external and interactive health checks.
        display.checkHealth(1);
        assertEquals("LD-Internal Ok", display.getCheckHealthText());
        display.checkHealth(2);
        assertEquals("LD-External Busy", display.getCheckHealthText());
        display.checkHealth(3);
        assertEquals("LD-Interactive Ok", display.getCheckHealthText());
        try {
            display.checkHealth(9);
            fail("illegal level taken");
        } catch (JposException ex) {
            // 106 is JPOS_E_ILLEGAL.
            assertEquals(106, ex.getErrorCode());
        }
        LineDisplay other = new LineDisplay();
        other.open("ElderexLineDisplay");
        try {
            other.claim(300);
            fail("second claim granted");
        } catch (JposException ex) {
            // 112 is JPOS_E_TIMEOUT: the second instance waits 300 ms while the first still holds
            // the claim.
            assertEquals(112, ex.getErrorCode());
        }
        assertFalse(other.getClaimed());
        other.close();
        display.release();
        long start = System.currentTimeMillis();
        display.claim(1000);
        // a claim the Controller still held would keep this one waiting to its timeout
        assertTrue(System.currentTimeMillis() - start < 900);
        assertTrue(display.getClaimed());
        display.close();
        // Eleven further open and close cycles must each succeed.
        for (int i = 0; i < 11; i++)
            openDisplay().close();
    }
}
