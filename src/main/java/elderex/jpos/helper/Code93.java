/*
 * Encodes obj[1] with ZXing's Code 93 writer and packs the modules through Ean.fillBitmap; the
 * check digit entry obj[3] is not read, and data the writer rejects becomes JPOS_E_ILLEGAL.
 */
package elderex.jpos.helper;

import com.google.zxing.oned.Code93Writer;

import java.util.LinkedList;

import jpos.JposConst;
import jpos.JposException;

/** Code 93 bitmaps, with the symbology's two check characters. */
public class Code93 {

    static public int Code93_Create(LinkedList bitMapBuff, int[] param, Object object) throws JposException {
        Object obj[] = (Object[]) object;
        try {
            return Ean.fillBitmap(bitMapBuff, new Code93Writer().encode((String) obj[1]), param, obj);
        } catch (IllegalArgumentException ex) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Illegal parameter - data", ex);
        }
    }
}
