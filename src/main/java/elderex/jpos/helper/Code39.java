/*
 * When asked, appends the mod 43 check character, then encodes with ZXing and packs the modules
 * through Ean.fillBitmap, turning the writer's refusals into JPOS_E_ILLEGAL.
 */
package elderex.jpos.helper;

import com.google.zxing.oned.Code39Writer;

import java.util.LinkedList;

import jpos.JposConst;
import jpos.JposException;

/** Code 39 bitmaps; with obj[3] == CALC_CHECK_DIGIT the mod 43 character is appended. */
public class Code39 {

    /**
     * Each character's position in this string is its check value, 0 to 42.
     */
    private static final String CHARACTERS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%";

    static public int Code39_Create(LinkedList bitMapBuff, int[] param, Object object) throws JposException {
        Object obj[] = (Object[]) object;
        String data = (String) obj[1];
        if ((Integer) obj[3] == BarcodeDefine.CALC_CHECK_DIGIT) {
            int sum = 0;
            for (int i = 0; i < data.length(); i++)
                sum += CHARACTERS.indexOf(data.charAt(i));
            // For "CODE39": 12+24+13+14+3+9 = 75, and 75 % 43 = 32, which is 'W'.
            data += CHARACTERS.charAt(sum % 43);
        }
        try {
            return Ean.fillBitmap(bitMapBuff, new Code39Writer().encode(data), param, obj);
        } catch (IllegalArgumentException ex) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Illegal parameter - data", ex);
        }
    }
}
