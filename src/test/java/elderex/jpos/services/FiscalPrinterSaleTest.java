package elderex.jpos.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import elderex.jpos.Barcodes;
import elderex.jpos.EcrStandIn;

import java.util.ArrayList;
import java.util.List;

import jpos.FiscalPrinter;
import jpos.FiscalPrinterConst;
import jpos.JposException;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class FiscalPrinterSaleTest {

    private FiscalPrinter printer;

    @BeforeClass
    public static void standIn() throws Exception {
        EcrStandIn.start();
    }

    @Before
    public void openPrinter() throws Exception {
        printer = new FiscalPrinter();
        printer.open("ElderexFiscalPrinter");
        printer.claim(1000);
        printer.setDeviceEnabled(true);
        EcrStandIn.printed();
    }

    @After
    public void closePrinter() throws Exception {
        printer.close();
    }

    private long data(int item) throws JposException {
        String[] value = new String[1];
        printer.getData(item, new int[1], value);
        return Long.parseLong(value[0].trim());
    }

    @Test
    public void saleMovesTheDailyFiguresAndIsPrinted() throws Exception {
        long daily = data(FiscalPrinterConst.FPTR_GD_DAILY_TOTAL);
        long receipt = data(FiscalPrinterConst.FPTR_GD_RECEIPT_NUMBER);
        printer.beginFiscalReceipt(false);
        printer.printRecItem("apples", 0, 2000, 1, 350, "");
        printer.printRecItem("bread", 0, 0, 2, 120, "");
        printer.printRecTotal(820, 820, "1");
        printer.endFiscalReceipt(false);
        assertEquals(daily + 820, data(FiscalPrinterConst.FPTR_GD_DAILY_TOTAL));
        assertEquals(receipt + 1, data(FiscalPrinterConst.FPTR_GD_RECEIPT_NUMBER));
        List<String> printed = EcrStandIn.printed();
        assertTrue(printed.toString(), printed.contains("APPLES 2 x 3.50 7.00 VAT 1"));
        assertTrue(printed.contains("BREAD 1 x 1.20 1.20 VAT 2"));
        assertTrue(printed.contains("CASH 8.20"));
        assertEquals("END OF RECEIPT", printed.get(printed.size() - 1));
        assertEquals(FiscalPrinterConst.FPTR_PS_MONITOR, printer.getPrinterState());
    }

    @Test
    public void totalThatIsNotTheSubtotalIsRefused() throws Exception {
        printer.beginFiscalReceipt(false);
        printer.printRecItem("pen", 0, 0, 1, 100, "");
        try {
            printer.printRecTotal(999, 999, "1");
            fail("a wrong total was taken");
        } catch (JposException ex) {
            assertEquals(114, ex.getErrorCode());
            assertEquals(214, ex.getErrorCodeExtended());
        }
        assertEquals(FiscalPrinterConst.FPTR_PS_MONITOR, printer.getPrinterState());
        assertTrue(EcrStandIn.printed().contains("VOID"));
    }

    @Test
    public void directIOBarcodesPrintTheirCodes() throws Exception {
        String[] codes = { "80252795", "8008490000021", "012345678905", "012345678905", "{B123244444D",
                "1WW1EE4", "STUVWXY" };
        String[] decoded = { "80252795", "8008490000021", "012345678905", "012345678905", "123244444D",
                "1WW1EE4", "STUVWXY" };
        for (int i = 0; i < codes.length; i++) {
            printer.directIO(102 + i, new int[1], codes[i]);
            List<String> printed = EcrStandIn.printed();
            String bars = printed.get(0);
            assertTrue(bars, bars.startsWith("BITMAP 50 "));
            String dotRow = bars.substring(bars.indexOf('|') + 1, bars.lastIndexOf('|'));
            boolean[] dots = new boolean[dotRow.length()];
            for (int d = 0; d < dots.length; d++)
                dots[d] = dotRow.charAt(d) == '#';
            assertEquals(decoded[i], Barcodes.decode(dots).getText());
            assertEquals(codes[i], printed.get(printed.size() - 1).trim());
        }
    }
}
