/*
 * Encodes obj[1] as Code 128 with ZXing and packs the modules through Ean.fillBitmap, so the
 * module width in obj[4] and the param[0] default work as they do in that method.
 */
package elderex.jpos.helper;

import com.google.zxing.EncodeHintType;
import com.google.zxing.oned.Code128Writer;

import java.util.Collections;
import java.util.LinkedList;

import jpos.JposConst;
import jpos.JposException;

/** Code 128 bitmaps; data beginning with {A, {B or {C is encoded in that code set. */
public class Code128 {

    static public int Code128Create(LinkedList bitMapBuff, int[] param, Object object) throws JposException {
        Object obj[] = (Object[]) object;
        String data = (String) obj[1];
        boolean[] modules;
        try {
            // For "{B123244444D" the prefix is cut off and "123244444D" is forced into set B; a
            // lone "{" or data such as "{D1" goes to the plain encoder unchanged.
            if (data.length() > 1 && data.charAt(0) == '{' && "ABC".indexOf(data.charAt(1)) >= 0)
                modules = new Code128Writer().encode(data.substring(2), Collections.singletonMap(
                        EncodeHintType.FORCE_CODE_SET, data.substring(1, 2)));
            else
                modules = new Code128Writer().encode(data);
        } catch (IllegalArgumentException ex) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Illegal parameter - data", ex);
        }
        return Ean.fillBitmap(bitMapBuff, modules, param, obj);
    }
}
