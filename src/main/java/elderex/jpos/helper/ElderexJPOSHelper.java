/*
 * Holds only string constants: the fully qualified names of the service and controller classes,
 * and the setting key names. The compiler does not check these strings, so renaming or moving one
 * of those classes needs the matching string changed by hand.
 */
package elderex.jpos.helper;

public final class ElderexJPOSHelper {


    public static final String FiscalPrinterServiceClass = "elderex.jpos.services.ElderexFiscalPrinterService";
    public static final String LineDisplayServiceClass = "elderex.jpos.services.ElderexLineDisplayService";
    public static final String CashDrawerServiceClass = "elderex.jpos.services.ElderexCashDrawerService";
    public static final String ControllerClass = "elderex.jpos.controller.Controller";

    public static final String comPort = "comPort";
    public static final String dataBits = "dataBits";
    public static final String stopBits = "stopBits";
    public static final String baudRate = "baudRate";
    public static final String parity = "parity";
    public static final String attempt = "attempt";
    public static final String reportType = "reportType";

}
