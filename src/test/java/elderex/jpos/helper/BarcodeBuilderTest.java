/*
 * Checks BarcodeBuilder in two ways: by building each symbology, unpacking the bytes into dots and
 * decoding them with Barcodes, and by feeding it descriptors that must be refused with
 * JPOS_E_ILLEGAL (106) and a given message.
 */
package elderex.jpos.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.zxing.Result;
import com.google.zxing.oned.UPCEReader;

import elderex.jpos.Barcodes;

import java.util.LinkedList;

import jpos.JposException;

import org.junit.Test;

public class BarcodeBuilderTest {

    /**
     * Descriptor order, as the refusal messages show: type, data, length, check digit, module
     * width, offset, height.
     */
    private static Object[] descriptor(int type, String data, int checkDigit, int width) {
        return new Object[] { type, data, data.length(), checkDigit, width, 8, 50 };
    }

    private static Result build(Object[] descriptor, int param) throws Exception {
        LinkedList bitmap = BarcodeBuilder.createString((String) descriptor[1]);
        int bytes = BarcodeBuilder.createBitmap(bitmap, new int[] { param }, descriptor);
        assertEquals(bytes, bitmap.size());
        boolean[] dots = new boolean[bytes * 8];
        for (int i = 0; i < dots.length; i++)
            dots[i] = ((Integer) bitmap.get(i / 8) & (0x80 >> (i % 8))) != 0;
        return Barcodes.decode(dots);
    }

    @Test
    public void eachTypeDecodesBackToItsData() throws Exception {
        assertEquals("8008490000021", build(descriptor(BarcodeDefine.EAN13, "8008490000021", 0, 2), 1).getText());
        assertEquals("80252795", build(descriptor(BarcodeDefine.EAN8, "8025279", 0, 3), 1).getText());
        // param 0 selects the default module width, so the width 2 here is unused; the 11 digits
        // get their check digit 5 computed.
        assertEquals("012345678905", build(descriptor(BarcodeDefine.UPCA, "01234567890", 0, 2), 0).getText());
        // upcAToUpcE yields 0 + 425261 + check digit 4: manufacturer 42100 ends in 00 with 1 <= 2,
        // and product 00526 starts with 00.
        String upcE = build(descriptor(BarcodeDefine.UPCE, "042100005264", 0, 2), 1).getText();
        assertEquals("042100005264", UPCEReader.convertUPCEtoUPCA(upcE));
        assertEquals("123244444D", build(descriptor(BarcodeDefine.CODE128, "{B123244444D", 0, 2), 1).getText());
        // With check digit entry 1 the data decodes unchanged, while entry 0 on the next assertion
        // appends the mod 43 character.
        assertEquals("1WW1EE4", build(descriptor(BarcodeDefine.CODE39, "1WW1EE4", 1, 2), 1).getText());
        // mod 43 of "CODE39" is W
        assertEquals("CODE39W", build(descriptor(BarcodeDefine.CODE39, "CODE39", 0, 2), 1).getText());
        assertEquals("STUVWXY", build(descriptor(BarcodeDefine.CODE93, "STUVWXY", 1, 2), 1).getText());
    }

    private static void assertRefused(Object[] descriptor, String message) {
        try {
            BarcodeBuilder.createBitmap(new LinkedList(), new int[] { 1 }, descriptor);
            fail(message);
        } catch (JposException ex) {
            assertEquals(106, ex.getErrorCode());
            assertEquals(message, ex.getMessage());
        }
    }

    @Test
    public void illegalDescriptorsAreRefused() {
        // Each row breaks one field in turn: unknown type, UPC_2, zero length, zero width,
        // negative offset, zero height, check digit 2.
        assertRefused(new Object[] { 99, "1", 1, 0, 2, 0, 50 }, "Invalid barcode type");
        assertRefused(new Object[] { BarcodeDefine.UPC_2, "12", 2, 0, 2, 0, 50 }, "Invalid barcode type");
        assertRefused(new Object[] { BarcodeDefine.EAN8, "1", 0, 0, 2, 0, 50 }, "Illegal parameter - length");
        assertRefused(new Object[] { BarcodeDefine.EAN8, "1", 1, 0, 0, 0, 50 }, "Illegal parameter - width");
        assertRefused(new Object[] { BarcodeDefine.EAN8, "1", 1, 0, 2, -1, 50 }, "Illegal parameter - offset");
        assertRefused(new Object[] { BarcodeDefine.EAN8, "1", 1, 0, 2, 0, 0 }, "Illegal parameter - heith");
        assertRefused(new Object[] { BarcodeDefine.EAN8, "1", 1, 2, 2, 0, 50 }, "Illegal parameter - check digit");
        // a wrong check digit, and a UPC-A number with no UPC-E form
        assertRefused(descriptor(BarcodeDefine.EAN13, "8008490000022", 1, 2), "Illegal parameter - data");
        // 012345678905 matches no upcAToUpcE pattern: manufacturer 12345 ends in neither 0 nor 00,
        // and product 67890 does not start with 0000.
        assertRefused(descriptor(BarcodeDefine.UPCE, "012345678905", 1, 2), "Illegal parameter - data");
    }
}
