/*
 * Drives the fiscal printer service through jpos.FiscalPrinter against the ECR process, checking
 * both the figures getData reports and the lines the ECR journals. Each test starts from an open,
 * claimed and enabled printer with earlier journal lines discarded, and the printer is closed
 * afterwards. Figures such as daily totals and receipt numbers carry over from test to test, so
 * sales are checked as differences from values read first. Amounts are in hundredths: 350 prints
 * as 3.50.
 */
package elderex.jpos.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import elderex.jpos.Barcodes;
import elderex.jpos.EcrStandIn;
import elderex.jpos.helper.Data;
import elderex.jpos.helper.ElderexEcrDefine;
import elderex.jpos.logging.ElderexLogger;

import java.io.File;

import java.text.SimpleDateFormat;

import java.util.Date;
import java.util.List;

import jpos.FiscalPrinter;
import jpos.FiscalPrinterConst;
import jpos.JposException;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class FiscalPrinterTest {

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

    /**
     * Reads one getData item and parses it as a long after trimming, so a padded value still
     * parses.
     */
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
        // The arguments are price 0, quantity 2000, VAT 1 and unit price 350; quantity counts
        // thousandths, so this prints 2 x 3.50 = 7.00.
        printer.printRecItem("apples", 0, 2000, 1, 350, "");
        // Quantity 0 prints as 1 x 1.20, so the receipt comes to 7.00 + 1.20 = 8.20, the 820 paid
        // in cash (description "1").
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
        // After endFiscalReceipt the printer is back in the monitor state.
        assertEquals(FiscalPrinterConst.FPTR_PS_MONITOR, printer.getPrinterState());
    }

    @Test
    public void saleWithLoggingOn() throws Exception {
        File log = new File("elderex.log");
        long logged = log.length();
        // Logging is turned off in finally so later tests do not write to elderex.log; here the
        // file in the working directory must grow.
        ElderexLogger.getInstance().setEnabled(true);
        try {
            long daily = data(FiscalPrinterConst.FPTR_GD_DAILY_TOTAL);
            saleOf(430);
            assertEquals(daily + 430, data(FiscalPrinterConst.FPTR_GD_DAILY_TOTAL));
        } finally {
            ElderexLogger.getInstance().setEnabled(false);
        }
        assertTrue(log.length() > logged);
    }

    @Test
    public void totalThatIsNotTheSubtotalIsRefused() throws Exception {
        printer.beginFiscalReceipt(false);
        printer.printRecItem("pen", 0, 0, 1, 100, "");
        try {
            // 999 differs from the 100 subtotal, so the service refuses with 114 (JPOS_E_EXTENDED)
            // and extended code 214.
            printer.printRecTotal(999, 999, "1");
            fail("a wrong total was taken");
        } catch (JposException ex) {
            assertEquals(114, ex.getErrorCode());
            assertEquals(214, ex.getErrorCodeExtended());
        }
        // The refusal also voids the receipt, leaving the printer in the monitor state and VOID in
        // the journal.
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
            // directIO commands 102 to 108 each print one code from the list; two of the commands
            // take the same 12-digit number.
            printer.directIO(102 + i, new int[1], codes[i]);
            List<String> printed = EcrStandIn.printed();
            String bars = printed.get(0);
            // The bitmap line starts with its height, 50, and holds the dots between its first and
            // last '|'.
            assertTrue(bars, bars.startsWith("BITMAP 50 "));
            String dotRow = bars.substring(bars.indexOf('|') + 1, bars.lastIndexOf('|'));
            boolean[] dots = new boolean[dotRow.length()];
            for (int d = 0; d < dots.length; d++)
                dots[d] = dotRow.charAt(d) == '#';
            assertEquals(decoded[i], Barcodes.decode(dots).getText());
            // The text under the bars is the code as sent, "{B" prefix included, while the decoded
            // text drops the prefix.
            assertEquals(codes[i], printed.get(printed.size() - 1).trim());
        }
    }

    /**
     * Price 0 and quantity 0 sell one unit at the given unit price.
     */
    private void sell(String description, long price, int vatInfo) throws JposException {
        printer.printRecItem(description, 0, 0, vatInfo, price, "");
    }

    private void saleOf(long price) throws JposException {
        printer.beginFiscalReceipt(false);
        sell("soap", price, 1);
        printer.printRecTotal(price, price, "1");
        printer.endFiscalReceipt(false);
    }

    private interface Call {
        void run() throws Exception;
    }

    /**
     * An extended value of 0 skips the extended-code check; the exception message is shown when
     * the error code differs.
     */
    private static void assertRefused(int code, int extended, Call call) throws Exception {
        try {
            call.run();
            fail("not refused");
        } catch (JposException ex) {
            assertEquals(ex.getMessage(), code, ex.getErrorCode());
            if (extended != 0)
                assertEquals(extended, ex.getErrorCodeExtended());
        }
    }

    /**
     * Formats the current local date with the given pattern, for comparing with getDate and for
     * report bounds.
     */
    private static String today(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    @Test
    public void lifecycleClaimsAndHealth() throws Exception {
        // Disables, releases and closes in that order, then reopens, to cover the whole lifecycle
        // before the shared claim is tested.
        printer.setDeviceEnabled(false);
        printer.release();
        printer.close();
        printer.open("ElderexFiscalPrinter");
        printer.claim(1000);
        printer.setDeviceEnabled(true);
        FiscalPrinter other = new FiscalPrinter();
        other.open("ElderexFiscalPrinter");
        try {
            // A second control may open, but its claim is refused with 102 (JPOS_E_CLAIMED) while
            // this one holds the device; closing it in finally keeps it out of later tests.
            assertRefused(102, 0, () -> other.claim(100));
        } finally {
            other.close();
        }
        printer.checkHealth(1);
        assertEquals("Internal Check: OK!", printer.getCheckHealthText());
        // checkHealth level 1 (internal) succeeds, level 2 (external) gives JPOS_E_BUSY (113), and
        // level 3 (interactive) gives JPOS_E_ILLEGAL (106).
        assertRefused(113, 0, () -> printer.checkHealth(2));
        assertRefused(106, 0, () -> printer.checkHealth(3));
    }

    @Test
    public void adjustmentsRefundAndSplitPayment() throws Exception {
        long daily = data(FiscalPrinterConst.FPTR_GD_DAILY_TOTAL);
        long refunds = data(FiscalPrinterConst.FPTR_GD_REFUND);
        printer.beginFiscalReceipt(false);
        sell("shirt", 2000, 1);
        printer.printRecItemAdjustment(FiscalPrinterConst.FPTR_AT_AMOUNT_DISCOUNT, "promo", 200, 1);
        sell("tie", 1000, 1);
        // Percentages are also given in hundredths: 1000 is 10.00%, so the 10.00 tie gets a 1.00
        // surcharge.
        printer.printRecItemAdjustment(FiscalPrinterConst.FPTR_AT_PERCENTAGE_SURCHARGE, "", 1000, 1);
        sell("belt", 500, 1);
        printer.printRecItemAdjustment(FiscalPrinterConst.FPTR_AT_AMOUNT_SURCHARGE, "", 50, 1);
        // Both adjustments apply to the belt: +0.50, then 10% of its 5.00 price, -0.50, as the
        // printed DISCOUNT line shows.
        printer.printRecItemAdjustment(FiscalPrinterConst.FPTR_AT_PERCENTAGE_DISCOUNT, "", 1000, 1);
        printer.printRecRefund("socks", 300, 1);
        // 18.00 + 11.00 + 5.50 - 0.50 - 3.00
        printer.printRecSubtotal(3100);
        // The 1.00 club discount brings the 31.00 subtotal down to the 30.00 total.
        printer.printRecSubtotalAdjustment(FiscalPrinterConst.FPTR_AT_AMOUNT_DISCOUNT, "club", 100);
        printer.printRecTotal(3000, 1000, "1");
        // 10.00 in cash leaves 20.00 due, so the receipt stays in the total state until the cheque
        // (description "3") covers the rest.
        assertEquals(FiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT_TOTAL, printer.getPrinterState());
        printer.printRecTotal(3000, 2000, "3");
        printer.endFiscalReceipt(false);
        assertEquals(daily + 3000, data(FiscalPrinterConst.FPTR_GD_DAILY_TOTAL));
        // The daily total rises by the net 30.00 and the refund figure by the 3.00 for the socks.
        assertEquals(refunds + 300, data(FiscalPrinterConst.FPTR_GD_REFUND));
        List<String> printed = EcrStandIn.printed();
        assertTrue(printed.toString(), printed.contains("DISCOUNT -2.00"));
        assertTrue(printed.contains("PROMO"));
        assertTrue(printed.contains("SURCHARGE 10.00% 1.00"));
        assertTrue(printed.contains("DISCOUNT 10.00% -0.50"));
        assertTrue(printed.contains("REFUND SOCKS 1 x 3.00 -3.00 VAT 1"));
        assertTrue(printed.contains("SUBTOTAL 31.00"));
        assertTrue(printed.contains("CASH 10.00"));
        assertTrue(printed.contains("CHEQUE 20.00"));
    }

    @Test
    public void notPaidAmountIsKept() throws Exception {
        long notPaid = data(FiscalPrinterConst.FPTR_GD_NOT_PAID);
        printer.beginFiscalReceipt(false);
        sell("lamp", 900, 1);
        printer.printRecNotPaid("credit", 400);
        // Of the 9.00 lamp, 4.00 is booked as not paid and 5.00 in cash completes the 9.00 total.
        printer.printRecTotal(900, 500, "1");
        printer.endFiscalReceipt(false);
        assertEquals(notPaid + 400, data(FiscalPrinterConst.FPTR_GD_NOT_PAID));
        assertTrue(EcrStandIn.printed().contains("NOT PAID 4.00"));
    }

    @Test
    public void voidsOfTheReceiptAndOfAnItem() throws Exception {
        long daily = data(FiscalPrinterConst.FPTR_GD_DAILY_TOTAL);
        long receipt = data(FiscalPrinterConst.FPTR_GD_RECEIPT_NUMBER);
        printer.beginFiscalReceipt(false);
        sell("cup", 700, 1);
        sell("plate", 300, 1);
        // Voiding the 7.00 cup is journalled as DISCOUNT -7.00, leaving 3.00 as the current total.
        printer.printRecVoidItem("cup", 700, 0, FiscalPrinterConst.FPTR_AT_AMOUNT_DISCOUNT, 0, 1);
        String[] current = new String[1];
        printer.getData(FiscalPrinterConst.FPTR_GD_CURRENT_TOTAL, new int[1], current);
        assertEquals(300, Long.parseLong(current[0]));
        // A voided receipt changes neither the daily total nor the receipt number, as the checks
        // below show.
        printer.printRecVoid("cancelled");
        printer.endFiscalReceipt(false);
        assertEquals(daily, data(FiscalPrinterConst.FPTR_GD_DAILY_TOTAL));
        assertEquals(receipt, data(FiscalPrinterConst.FPTR_GD_RECEIPT_NUMBER));
        List<String> printed = EcrStandIn.printed();
        assertTrue(printed.toString(), printed.contains("DISCOUNT -7.00"));
        assertTrue(printed.contains("CUP"));
        assertEquals("VOID", printed.get(printed.size() - 1));
        assertEquals(FiscalPrinterConst.FPTR_PS_MONITOR, printer.getPrinterState());
    }

    @Test
    public void messagesStandBetweenPaymentAndClose() throws Exception {
        printer.beginFiscalReceipt(false);
        sell("pear", 100, 1);
        printer.printRecTotal(100, 100, "1");
        // The newline splits the message into two upper-cased journal lines, printed before END OF
        // RECEIPT.
        printer.printRecMessage("thank you\ncome again");
        printer.endFiscalReceipt(false);
        List<String> printed = EcrStandIn.printed();
        int size = printed.size();
        assertEquals(printed.subList(size - 3, size).toString(), "[THANK YOU, COME AGAIN, END OF RECEIPT]");
    }

    @Test
    public void reportsAndTheDayClose() throws Exception {
        saleOf(100);
        assertTrue(printer.getDayOpened());
        printer.printXReport();
        List<String> printed = EcrStandIn.printed();
        // The X report heading sits fifth from the end of the output.
        assertEquals("X REPORT 1", printed.get(printed.size() - 5)); // jpos.xml: reportType 1
        long z = data(FiscalPrinterConst.FPTR_GD_Z_REPORT);
        // The Z report closes the day: the receipt number goes back to 0 and the Z counter rises
        // by one.
        printer.printZReport();
        assertFalse(printer.getDayOpened());
        assertEquals(0, data(FiscalPrinterConst.FPTR_GD_RECEIPT_NUMBER));
        assertEquals(z + 1, data(FiscalPrinterConst.FPTR_GD_Z_REPORT));
        String day = today("ddMMyy");
        EcrStandIn.printed();
        // Four reports in a row: fiscal memory by Z number 1 to n, fiscal memory by date with
        // ddMMyyyyHHmm bounds, the journal by ddMMyy plus six-digit receipt numbers, and the
        // journal by date.
        printer.printReport(FiscalPrinterConst.FPTR_RT_ORDINAL, "1", String.valueOf(z + 1));
        printer.printReport(FiscalPrinterConst.FPTR_RT_DATE, today("ddMMyyyy") + "0000", today("ddMMyyyy") + "2359");
        printer.printReport(ElderexEcrDefine.FPTR_RT_EJ_ORDINAL, day + "000001", day + "009999");
        printer.printReport(ElderexEcrDefine.FPTR_RT_EJ_DATE, day + "000000", day + "000000");
        printed = EcrStandIn.printed();
        String zLine = "Z " + (z + 1) + " " + day + " ";
        int byDate = printed.indexOf("FISCAL MEMORY " + day + "-" + day);
        int byNumber = printed.indexOf("JOURNAL " + day + " 000001-009999");
        assertEquals("FISCAL MEMORY 1-" + (z + 1), printed.get(0));
        // The line before each heading is the last line of the previous report, which is the new Z
        // record, "Z n ddMMyy ".
        assertTrue(printed.toString(), printed.get(byDate - 1).startsWith(zLine));
        assertTrue(printed.get(byNumber - 1).startsWith(zLine));
        assertTrue(printed.get(byNumber + 1).startsWith("RECEIPT "));
        assertTrue(printed.get(printed.size() - 1).startsWith("RECEIPT "));
        assertTrue(printed.contains("JOURNAL " + day + "-" + day));
        // A range running backwards, 5 to 1, is refused with 106.
        assertRefused(106, 0, () -> printer.printReport(FiscalPrinterConst.FPTR_RT_ORDINAL, "5", "1"));
        assertEquals(FiscalPrinterConst.FPTR_PS_MONITOR, printer.getPrinterState());
    }

    @Test
    public void duplicateOfTheLastReceipt() throws Exception {
        saleOf(150);
        EcrStandIn.printed();
        printer.printDuplicateReceipt();
        List<String> printed = EcrStandIn.printed();
        // The copy starts with COPY and repeats the 1.50 soap line of the last receipt.
        assertEquals("COPY", printed.get(0));
        assertTrue(printed.contains("SOAP 1 x 1.50 1.50 VAT 1"));
    }

    @Test
    public void nonFiscalDocument() throws Exception {
        printer.beginNonFiscal();
        printer.printNormal(FiscalPrinterConst.FPTR_S_RECEIPT, "Opening hours 9-18");
        printer.endNonFiscal();
        // Non-fiscal text is journalled in its own case, unlike receipt messages, which come out
        // upper-cased.
        assertEquals("[NON-FISCAL DOCUMENT, Opening hours 9-18, END OF NON-FISCAL DOCUMENT]",
                EcrStandIn.printed().toString());
    }

    @Test
    public void trainingReceiptMovesNoFigure() throws Exception {
        saleOf(100);
        // With the day open after a sale, beginTraining does not throw, but training stays off and
        // the next sale still counts.
        printer.beginTraining();
        assertFalse(printer.getTrainingModeActive());
        long receipt = data(FiscalPrinterConst.FPTR_GD_RECEIPT_NUMBER);
        saleOf(100);
        assertEquals(receipt + 1, data(FiscalPrinterConst.FPTR_GD_RECEIPT_NUMBER));
        printer.printZReport();
        // After the Z report the day is closed and training starts; a 4.00 sale then moves neither
        // the grand total nor the receipt number.
        printer.beginTraining();
        assertTrue(printer.getTrainingModeActive());
        long grand = data(FiscalPrinterConst.FPTR_GD_GRAND_TOTAL);
        saleOf(400);
        assertEquals(grand, data(FiscalPrinterConst.FPTR_GD_GRAND_TOTAL));
        assertEquals(0, data(FiscalPrinterConst.FPTR_GD_RECEIPT_NUMBER));
        printer.endTraining();
        assertFalse(printer.getTrainingModeActive());
        assertTrue(EcrStandIn.printed().contains("TRAINING"));
    }

    @Test
    public void dataItemsAndDate() throws Exception {
        String[] value = new String[1];
        // Indexed by item number; null entries only need to be 4, 10 or 12 digits. Item 1, the
        // current total, is 2.50 zero-filled to ten digits.
        String[] expected = { null, "0000000250", null, null, null, null, null, null, null, "EC00000001", "1.50", "0001" };
        printer.beginFiscalReceipt(false);
        sell("oil", 250, 1);
        for (int item : new int[] { 1, 2, 3, 4, 5, 7, 8, 9, 10, 11 }) {
            printer.getData(item, new int[1], value);
            if (expected[item] != null)
                assertEquals(expected[item], value[0]);
            else
                assertTrue(value[0], value[0].matches("[0-9]{4}|[0-9]{10}|[0-9]{12}"));
        }
        assertRefused(106, 0, () -> printer.getData(99, new int[1], value));
        assertRefused(111, 0, () -> printer.getData(FiscalPrinterConst.FPTR_GD_MID_VOID, new int[1], value));
        printer.getData(FiscalPrinterConst.FPTR_GD_CURRENT_TOTAL, new int[1], value);
        assertEquals(expected[1], value[0]);
        printer.getDate(value);
        assertEquals(today("ddMMyyyy"), value[0].substring(0, 8));
        // The open receipt is voided and ended so the next test starts in the monitor state.
        printer.printRecVoid("");
        printer.endFiscalReceipt(false);
    }

    @Test
    public void headerLineWithTheDayClosed() throws Exception {
        saleOf(100);
        // A header line cannot be changed while the day is open, so setHeaderLine gives 106 until
        // the Z report.
        assertRefused(106, 0, () -> printer.setHeaderLine(1, "SHOP", false));
        printer.printZReport();
        printer.setHeaderLine(2, "THE CORNER SHOP", false);
        EcrStandIn.printed();
        saleOf(100);
        // The new header line is the first journal line of the next receipt.
        assertEquals("THE CORNER SHOP", EcrStandIn.printed().get(0));
    }

    @Test
    public void vatRatesAndDepartmentLinks() throws Exception {
        printer.printZReport();
        assertRefused(106, 0, () -> printer.setVatValue(30, "1000"));
        // VAT id 30 was refused with 106, while id 3 takes 1500, that is 15.00%; setVatTable then
        // journals that rate first and links department 4 to VAT 1.
        printer.setVatValue(3, "1500");
        printer.setVatTable();
        List<String> printed = EcrStandIn.printed();
        assertTrue(printed.toString(), printed.contains("VAT RATES 15.00 0.00 0.00 0.00"));
        assertTrue(printed.contains("DEPARTMENT 4 VAT 1"));
        printer.beginFiscalReceipt(false);
        sell("wine", 800, 3);
        // An item sold with vatInfo 3 is journalled as VAT 1.
        assertTrue(EcrStandIn.printed().contains("WINE 1 x 8.00 8.00 VAT 1"));
        // resetPrinter voids the open wine receipt so the following test finds the monitor state.
        printer.resetPrinter();
    }

    @Test
    public void resetVoidsAnOpenReceipt() throws Exception {
        printer.beginFiscalReceipt(false);
        sell("milk", 120, 1);
        printer.resetPrinter();
        assertEquals(FiscalPrinterConst.FPTR_PS_MONITOR, printer.getPrinterState());
        assertTrue(EcrStandIn.printed().contains("VOID"));
        printer.clearError();
        printer.clearOutput();
    }

    @Test
    public void directIOCallerBarcodeTextAndPassThrough() throws Exception {
        // A descriptor built by the caller: type 4, data ABC123, length 6, check digit 1, module
        // width 3, offset 4, height 40.
        Object[] descriptor = { 4, "ABC123", 6, 1, 3, 4, 40 };
        // Command 100 prints the descriptor's bitmap and command 101 its text.
        printer.directIO(100, new int[] { 1 }, descriptor);
        printer.directIO(101, new int[] { 1 }, descriptor);
        List<String> printed = EcrStandIn.printed();
        String bars = printed.get(0);
        assertTrue(bars, bars.startsWith("BITMAP 40 4 |"));
        // The dots start after "BITMAP 40 4 |", which is 13 characters, and stop before the
        // closing '|', hence length minus 14.
        boolean[] dots = new boolean[bars.length() - 14];
        for (int d = 0; d < dots.length; d++)
            dots[d] = bars.charAt(13 + d) == '#';
        assertEquals("ABC123", Barcodes.decode(dots).getText());
        // The text is indented by the offset, 4 spaces.
        assertEquals("    ABC123", printed.get(printed.size() - 1));
        Data status = new Data(new char[] { 'S' });
        // Command 2 passes the 'S' command held in the Data through to the ECR and stores its
        // answer there; the answer repeats the code at index 0.
        printer.directIO(2, new int[1], status);
        assertEquals('S', status.getReceive(0));
        assertEquals(1, status.getReceive(5));
    }

    @Test
    public void mistakesTheServiceChecksFor() throws Exception {
        // Selling without beginFiscalReceipt is refused with 114 and extended code 207.
        assertRefused(114, 207, () -> sell("early", 100, 1));
        printer.setDeviceEnabled(false);
        // A disabled printer refuses with JPOS_E_DISABLED (105).
        assertRefused(105, 0, () -> printer.beginFiscalReceipt(false));
    }
}
