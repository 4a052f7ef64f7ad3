package elderex.jpos.helper;

import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.UPCEWriter;

import java.util.LinkedList;

import jpos.JposConst;
import jpos.JposException;

/**
 * EAN-13, EAN-8, UPC-A and UPC-E bitmaps. The module pattern comes from ZXing; a check digit
 * left out of the data is computed, one given is verified.
 */
public class Ean {

    /** Fills bitMapBuff with the symbol of obj[1] for the type in obj[0]; returns its bytes. */
    static public int EAN_Create(LinkedList bitMapBuff, int[] param, Object object) throws JposException {
        Object obj[] = (Object[]) object;
        String data = (String) obj[1];
        boolean[] modules;
        try {
            switch ((Integer) obj[0]) {
                case BarcodeDefine.EAN8:
                    modules = new EAN8Writer().encode(data);
                    break;
                case BarcodeDefine.UPCA:
                    modules = new EAN13Writer().encode("0" + data);
                    break;
                case BarcodeDefine.UPCE:
                    modules = new UPCEWriter().encode(data.length() > 8 ? upcAToUpcE(data) : data);
                    break;
                default:
                    modules = new EAN13Writer().encode(data);
                    break;
            }
        } catch (IllegalArgumentException ex) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Illegal parameter - data", ex);
        }
        return fillBitmap(bitMapBuff, modules, param, obj);
    }

    /** The UPC-E bitmap is built in the list it is given. */
    static public LinkedList upcECompress(LinkedList bitMapBuff) {
        return bitMapBuff;
    }

    /**
     * The zero-suppressed (UPC-E) form of a UPC-A number: number system, 6 digits and, when the
     * UPC-A was given with it, its check digit.
     */
    static String upcAToUpcE(String upcA) {
        String m = upcA.substring(1, 6);
        String p = upcA.substring(6, 11);
        String six;
        if (m.endsWith("00") && m.charAt(2) <= '2' && p.startsWith("00"))
            six = m.substring(0, 2) + p.substring(2) + m.charAt(2);
        else if (m.endsWith("00") && p.startsWith("000"))
            six = m.substring(0, 3) + p.substring(3) + "3";
        else if (m.endsWith("0") && p.startsWith("0000"))
            six = m.substring(0, 4) + p.charAt(4) + "4";
        else if (p.startsWith("0000") && p.charAt(4) >= '5')
            six = m + p.charAt(4);
        else
            throw new IllegalArgumentException("No UPC-E form for " + upcA);
        return upcA.charAt(0) + six + upcA.substring(11);
    }

    /**
     * Each module is obj[4] dots wide (WIDTH_MODULE_BARCODE_DEF when param[0] is 0), 8 dots to a
     * byte, high bit first; one Integer 0..255 per byte replaces the list's content.
     */
    static int fillBitmap(LinkedList bitMapBuff, boolean[] modules, int[] param, Object[] obj) {
        int width = param[0] == 0 ? BarcodeDefine.WIDTH_MODULE_BARCODE_DEF : (Integer) obj[4];
        int dots = modules.length * width;
        bitMapBuff.clear();
        for (int start = 0; start < dots; start += 8) {
            int value = 0;
            for (int dot = start; dot < start + 8; dot++) {
                value <<= 1;
                if (dot < dots && modules[dot / width])
                    value |= 1;
            }
            bitMapBuff.add(value);
        }
        return bitMapBuff.size();
    }
}
