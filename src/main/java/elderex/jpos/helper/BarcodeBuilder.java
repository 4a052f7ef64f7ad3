/*
 * Turns a barcode request into character sequences for the printer. The request is an Object
 * array: [0] type, [1] barcode text, [2] length, [3] check digit flag, [4] module width, [5]
 * offset and [6] height. A param[0] flag selects caller-given geometry or defaults. createBitmap
 * validates the request and dispatches on the type to the Ean, Code128, Code39 or Code93 builder,
 * which fills the bitmap list and returns its length. prepareSequence and prepareSequence2 wrap
 * such a list, and centerBarcodeString wraps the barcode text, between the same leading 'A', 19
 * and trailing 0, '8' characters.
 */
package elderex.jpos.helper;

import java.util.LinkedList;
import java.util.ListIterator;

import jpos.JposConst;
import jpos.JposException;

public class BarcodeBuilder
{

    /**
     * Returns the length reported by the chosen builder. EAN13, EAN8 and UPCA share the Ean
     * builder, which receives the whole request and can tell the types apart from it.
     */
    static public int createBitmap(LinkedList bitMapBuff, int[] param, Object object) throws JposException
    {
        // The cast runs before validation, so an object that is not an Object[] fails with
        // ClassCastException rather than JposException.
        Object obj[] = (Object[]) object;
        verifyInputData(obj, param);
        int type;
        int lung = 0;

        type = (Integer) obj[0];
        if (type == BarcodeDefine.EAN13)
        {
            // maschero il bitmap in modo da permettere la corretta stampa del barcode
            lung = Ean.EAN_Create(bitMapBuff, param, object);
        }
        else
        {
            if (type == BarcodeDefine.EAN8)
            {
                // maschero il bitmap in modo da permettere la corretta stampa del barcode
                lung = Ean.EAN_Create(bitMapBuff, param, object);
            }
            else
            {
                if (type == BarcodeDefine.CODE128)
                {
                    // maschero il bitmap in modo da permettere la corretta stampa del barcode
                    lung = Code128.Code128Create(bitMapBuff, param, object);
                }
                else
                {
                    if (type == BarcodeDefine.CODE39)
                    {
                        lung = Code39.Code39_Create(bitMapBuff, param, object);
                    }
                    else
                    {
                        if (type == BarcodeDefine.CODE93)
                        {
                            lung = Code93.Code93_Create(bitMapBuff, param, object);
                        }
                        else
                        {
                            if (type == BarcodeDefine.UPCA)
                            {
                                // maschero il bitmap in modo da permettere la corretta stampa del barcode
                                lung = Ean.EAN_Create(bitMapBuff, param, object);
                            }
                            else
                            {
                                // For UPCE the builder writes into the list returned by
                                // upcECompress, not into the caller's bitMapBuff.
                                if (type == BarcodeDefine.UPCE)
                                {
                                    // maschero il bitmap in modo da permettere la corretta stampa del barcode
                                    LinkedList bitMapBuffCompress = Ean.upcECompress(bitMapBuff);
                                    lung = Ean.EAN_Create(bitMapBuffCompress, param, object);
                                }
                                else
                                {
                                    // wrong barcode
                                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid barcode type");
                                }
                            }
                        }
                    }
                }
            }
        }
        return lung;
    }

/**
**** maskGraph ****************************************************
 *  genera una lista di zeri lunga quanto la stringa grafica
 */
    static public LinkedList maskGraph(LinkedList graphicString, Object object)
    {
        Object obj[] = (Object[]) object;
        int type = (Integer) obj[0];
        LinkedList sendString = new LinkedList();

        ListIterator list = graphicString.listIterator();
        int index = 0;
        int start = 0;
        int end = 0;
        int lung = graphicString.size();
        // entro solo se sono EAN
        if ((type == BarcodeDefine.EAN8) | (type == BarcodeDefine.EAN13))
        {
            // cerco il bordo finale
            end = graphicString.lastIndexOf(204);
        }
        else
        {
            // lo cerco alla fine
            end = lung - 1;
        }
        int middle = end / 2;
        // The iterator is never advanced, so hasNext only tests for a non-empty list, and index
        // bounds the loop to lung additions.
        while (list.hasNext() && index < lung)
        {
            sendString.add(0);
            index++;
        }
        return sendString;
    }

/**
**** prepareSequence **********************************************
 *out: stringa pronta da mandare su stampante dal printer_Graph
 *description: compila la sequenza di comandi da inviare alla stampante
 */
    static public char[] prepareSequence(LinkedList graphicString, int[] param, Object object, int lung)
    {
        Object obj[] = (Object[]) object;
        int index = 0;
        int height;
        int offset;

        if (param[0] == 0)
        {
            height = BarcodeDefine.HEIGHT_BARCODE_DEF;
            offset = BarcodeDefine.OFFSET;
        }
        else
        {
            height = (Integer) obj[6];
            offset = (Integer) obj[5];
        }

        StringBuffer sendString = new StringBuffer();
        // carattere start bitmap
        sendString.append('A');
        sendString.append((char) 19);
        // The count character is lung plus 5; a 95-element bitmap gives 100.
        sendString.append((char) (lung + 5));
        sendString.append((char) 4); // normal bitmap
        sendString.append((char) 4);
        sendString.append((char) offset);
        sendString.append((char) height);

        ListIterator list = graphicString.listIterator();

        while (list.hasNext() && index < lung)
        {
            // Each list element is turned back into a number through toString and parseInt, so
            // elements must print as decimal integers. The cast to char keeps the low 16 bits.
            sendString.append((char) Integer.parseInt(list.next().toString()));
            index++;
        }
        sendString.append((char) 0);
        sendString.append('8');
        return sendString.toString().toCharArray();
    }

/**
**** prepareSequence2 **********************************************
 *out: stringa pronta da mandare su stampante dal printer_Graph
 *description: compila la sequenza di comandi da inviare alla stampante
 */
    static public char[] prepareSequence2(LinkedList graphicString, Object object)
    {
        Object obj[] = (Object[]) object;
        int offset = (Integer) obj[5];
        int height = (Integer) obj[6];
        int width = (Integer) obj[5];
        int index = 0;

        StringBuffer sendString = new StringBuffer();
        // carattere start bitmap
        sendString.append('A');
        sendString.append((char) 19);
        sendString.append((char) (graphicString.size() + 5));
        sendString.append((char) 4); // normal bitmap
        sendString.append((char) 4);
        sendString.append((char) offset);
        sendString.append((char) 5); // heith

        ListIterator list = graphicString.listIterator();

        while (list.hasNext())
        {
            sendString.append((char) Integer.parseInt(list.next().toString()));
            index++;
        }
        sendString.append((char) 0);
        sendString.append('8');
        return sendString.toString().toCharArray();
    }

/**
**** centerBarcodeString ************************************
 *description: compone la stringa per il barcode
 *out: stringa pronta da mandare su stampante dal printer_Graph
 */
    static public char[] centerBarcodeString(Object object, int[] param)
    {
        Object obj[] = (Object[]) object;
        int width = (Integer) obj[2];
        int offset;
        if (param[0] == 0)
        {
            offset = BarcodeDefine.OFFSET;
        }
        else
        {
            offset = (Integer) obj[5];
        }
        String barcode = (String) obj[1];
        int index = 0;
        StringBuffer stringSpaces = new StringBuffer();
        for (int h = 0; h < offset; h++)
        {
            stringSpaces.append(' ');
        }

        StringBuffer sendString = new StringBuffer();
        sendString.append("A");
        sendString.append((char) 19);
        sendString.append((char) (barcode.length() + 4 + offset));
        sendString.append((char) 4); // normal bitmap
        sendString.append((char) 1); // type
        sendString.append(stringSpaces.toString() + barcode);
        sendString.append((char) 32);
        sendString.append((char) 0);
        sendString.append('8');

        return sendString.toString().toCharArray();
    }

/**
 *  *****[ createString ]******************************************
 *  genera una lista di zeri lunga quanto la stringa in ingresso
 */
    static public LinkedList createString(String app)
    {
        char[] arrChar = app.toCharArray();
        LinkedList graphicString = new LinkedList();
        for (int i = 0; i < arrChar.length; i++)
        {
            graphicString.add(0);
        }
        return graphicString;
    }

    /**
     * Checks in order: the type, that obj[2] is positive, and, only when param[0] is exactly 1,
     * width obj[4] > 0, offset obj[5] >= 0, height obj[6] > 0 and check digit obj[3]. Each try
     * also catches its own JposException, as well as cast, null or index errors, and rethrows a
     * fresh JposException with the same message. The method either throws or returns OK, which is
     * true.
     */
    static public boolean verifyInputData(Object[] obj, int[] param) throws JposException
    {
        try
        {
            // verifica del tipo
            int type = (Integer) obj[0];
            switch (type)
            {
                case BarcodeDefine.EAN13:
                case BarcodeDefine.EAN8:
                case BarcodeDefine.CODE128:
                case BarcodeDefine.CODE39:
                case BarcodeDefine.CODE93:
                case BarcodeDefine.UPCA:
                case BarcodeDefine.UPCE:
                // UPC_2 is accepted here, although createBitmap has no branch that builds it.
                case BarcodeDefine.UPC_2:
                    {
                        break;
                    }
                default:
                    {
                        throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid barcode type");
                    }
            }
        }
        catch (Exception ex)
        {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid barcode type");
        }

        try
        {
            // verifica del lenght
            int lung = (Integer) obj[2];
            // A length of zero or less is rejected, for example obj[2] = 0.
            if (lung <= 0)
            {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "Illegal parameter - length");
            }
        }
        catch (Exception ex)
        {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Illegal parameter - length");
        }

        if (param[0] == 1)
        {
            try
            {
                // verifica di width del modulo
                int wmod = (Integer) obj[4];
                if (wmod <= 0)
                {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Illegal parameter - width");
                }
            }
            catch (Exception ex)
            {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "Illegal parameter - width");
            }


            try
            {
                // verifica di offset
                int offset = (Integer) obj[5];
                // Zero is a valid offset; only negative values are rejected.
                if (offset < 0)
                {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Illegal parameter - offset");
                }
            }
            catch (Exception ex)
            {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "Illegal parameter - offset");
            }


            try
            {
                // verifica di height
                int height = (Integer) obj[6];
                if (height <= 0)
                {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "Illegal parameter - heigth");
                }
            }
            catch (Exception ex)
            {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "Illegal parameter - heith");
            }

            try
            {
                // verifica del checkdigit
                int checkDigit = (Integer) obj[3];
                switch (checkDigit)
                {
                    case BarcodeDefine.CALC_CHECK_DIGIT:
                    // With CALC_CHECK_DIGIT equal to 0, the accepted check digit values are 0 and
                    // 1.
                    case 1:
                        {
                            break;
                        }
                    default:
                        {
                            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Illegal parameter - check digit");
                        }
                }
            }
            catch (Exception ex)
            {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "Illegal parameter - check digit");
            }
        }
        return BarcodeDefine.OK;
    }
}
