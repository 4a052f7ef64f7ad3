/*
 * Constants shared by the barcode helpers: default geometry, the type codes read from obj[0], and
 * the OK/KO results.
 */
package elderex.jpos.helper;

public interface BarcodeDefine
{

    // other constants

    public static final int SERIAL_BAUD_RATE = 38400;
    public static final int HEIGHT_BARCODE_DEF = 50;
    public static final int WIDTH_MODULE_BARCODE_DEF = 2;
    /**
     * Accepted in obj[3] together with 1.
     */
    public static final int CALC_CHECK_DIGIT = 0;
    public static final int OFFSET = 0;

    // barcode costants
    public static final int EAN13 = 2;
    public static final int EAN8 = 3;
    public static final int CODE128 = 6;
    public static final int CODE39 = 4;
    public static final int CODE93 = 5;
    public static final int UPCA = 0;
    public static final int UPCE = 1;
    /**
     * Passes verifyInputData but is not built by createBitmap.
     */
    public static final int UPC_2 = 10; // add 2
    public static final boolean OK = true;
    public static final boolean KO = false;
} // end BarcodeDefine
