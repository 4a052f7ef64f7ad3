/*
 * Runs one fiscal receipt on a JavaPOS fiscal printer from the console. main opens the logical
 * device, registers a Test instance as error listener, claims and enables it, voids any receipt
 * left open, then begins a new receipt. It prints randomly generated items and their total, sends
 * a series of directIO strings, ends the receipt and closes the device. Errors the device reports
 * as events go to errorOccurred. A JposException thrown by any call lands in main's handler, which
 * prints the codes, the day and printer state, and tries to close the device.
 */
import java.util.Random;

import jpos.FiscalPrinter;
import jpos.FiscalPrinterConst;
import jpos.JposException;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;

/**
 * Implementing ErrorListener lets main pass an instance to addErrorListener. Implementing
 * FiscalPrinterConst makes the FPTR_PS_* state constants usable unqualified in main's comparisons
 * and switch.
 */
public class Test implements ErrorListener, FiscalPrinterConst, Runnable
{

    public void run()
    {
        while( true )
        {
        }
    }

//**** errorOccurred *********************************************************
    public void errorOccurred( ErrorEvent _e )
    {
        // Prints the event and its fields; the extended code is shown in hex, so a value of 255
        // prints as 0xff.
        System.out.println("errorOccurred !!!\n"+_e);
        System.out.println("error code "+_e.getErrorCode());
        System.out.println("error code extended 0x"+Integer.toHexString( _e.getErrorCodeExtended()));
        System.out.println("error locus "+_e.getErrorLocus());

    }

//****[ main ] ***************************************************************
    public static void main( String [] _args )
    {
        byte val_byte;
        short val_short;
        char cTmp='b';

        val_byte = (byte) cTmp;
        val_short = (short) (cTmp & 0xFF);
        char Ctmp2 = (char) (cTmp & 0xFF);
        val_short = (short) Ctmp2;
        int amountSum=0;

        Test stT = new Test();
        String [] data=new String[1];
        FiscalPrinter stFP = new FiscalPrinter();
        try
        {
            // open must come first, because listener registration, claim and enable all act on an
            // opened control.
            stFP.open( "ElderexFiscalPrinter" ); // open device
            stFP.addErrorListener( stT );

            System.out.println("-- set header");
            if( !stFP.getDayOpened() )
            {
            }

            // The claim timeout is 1000 milliseconds. The device must be claimed before
            // setDeviceEnabled(true) and enabled before any printing call.
            stFP.claim( 1000 ); // claim device
            stFP.setDeviceEnabled( true ); // enable device

            // Any state other than monitor means a receipt or document is already in progress, so
            // it is voided and ended to bring the printer back to a state where beginFiscalReceipt
            // is allowed.
            if( stFP.getPrinterState() != FPTR_PS_MONITOR )
            {
                stFP.printRecVoid("bye");
                stFP.endFiscalReceipt(false); // end fiscal receipt
            }

            // getDate writes the printer's date string into data[0].
            stFP.getDate(data);
                        stFP.getQuantityDecimalPlaces();


            int quantity=1500;
            Random generator = new Random();

            // Begins a receipt only when one is not already open, so the call is skipped if the
            // printer is still in fiscal receipt state.
            if( stFP.getPrinterState()!= FPTR_PS_FISCAL_RECEIPT )
            {
                stFP.beginFiscalReceipt(false); // start fiscal rec
            }
            String [] descrizioni = {"viti","bulloni","rondelle","chiodi","martello","teflon","punta","gesso","tacchetto","colla"};
            // nextInt(1) always returns 0, so rowN is always 1 and the loop prints exactly one
            // item.
            int rowN = generator.nextInt(1)+1;
            int quantityH=1;
            int price=4000;
            int help;

            amountSum=0;
            // generate receipt data
            for(help=0; help<rowN; help++)
            {
                // The bound of nextInt is exclusive, so quantity is 1 to 3 and unit price is 1 to
                // 1000.
                quantityH = generator.nextInt(3)+1; // quantità
                price = generator.nextInt(1000)+1; // prezzo
                if(help%3 == 0)
                {
                }
                // The running total uses the plain count, while printRecItem receives the count
                // times 1000. For quantityH 2 and price 350 the item is sent with quantity 2000
                // and unit price 350, and amountSum grows by 700.
                amountSum += quantityH*price;
                // The description index 0 to 9 covers all ten names. The price argument is 0 and
                // vatInfo is a random value from 0 to 4.
                stFP.printRecItem(descrizioni[generator.nextInt(10)], 0L, (quantityH*1000), generator.nextInt(5), price, "szt.");

            }            stFP.printRecTotal(amountSum, amountSum,"1"); // receipt total

            int posFP[] = new int[1];
            Object context[] = new Object[10];
            posFP[0]=1;

            context[0] = 2;
            context[1] = "800849000002";
            context[2] = 12;
            context[3] = 1;
            context[4] = 2;
            context[5] = 1;
            context[6] = 100;

            context[0] = 3;
            context[1] = "8025279";
            context[2] = 7;
            context[3] = 1;
            context[4] = 2;
            context[5] = 2;
            context[6] = 80;
            // Each directIO call passes the same one-element posFP array as its int data and a
            // barcode-like string as its object argument.
            stFP.directIO(102, posFP, "80252795");
            stFP.directIO(103, posFP, "8008490000021");
            stFP.directIO(104, posFP, "012345678905");
            stFP.directIO(105, posFP, "012345678905");
            stFP.directIO(106, posFP, "{B123244444D");
            stFP.directIO(107, posFP, "1WW1EE4");
            stFP.directIO(108, posFP, "STUVWXY");
            context[0] = 6;
            context[1] = "{B123244444DD";
            context[2] = 11;
            context[3] = 0;
            context[4] = 2;
            context[5] = 5;
            context[6] = 80;
            context[0] = 4;
            context[1] = "1WW1EE4";
            context[2] = 7;
            context[3] = 0;
            context[4] = 2;
            context[5] = 1;
            context[6] = 80;
            context[0] = 5;
            context[1] = "STUVWXYZ";
            context[2] = 8;
            context[3] = 1;
            context[4] = 2;
            context[5] = 5;
            context[6] = 80;
            context[0] = 0;
            context[1] = "01234567890";
            context[2] = 8;
            context[3] = 1;
            context[4] = 2;
            context[5] = 5;
            context[6] = 80;
            // The receipt is ended after its total and before close() releases the device.
            stFP.endFiscalReceipt(false); // end fiscal receipt
            stFP.close(); // close device
        }
        catch( JposException _e )
        {
            // Prints the JposException's codes, then the wrapped original exception when one is
            // present.
            System.out.println("main - exception");
            _e.printStackTrace();
            System.out.println("error code "+_e.getErrorCode());
            System.out.println("error code extended 0x"+Integer.toHexString( _e.getErrorCodeExtended()));

            Exception e;
            System.out.println("main - orig exception");
            if(  (e=_e.getOrigException()) != null )  e.printStackTrace();

            try
            {
                // Querying state and closing happen inside a nested try, so a failure here is only
                // printed and does not escape main.
                System.out.println("main - system states");
                System.out.println("day open ="+stFP.getDayOpened());
                System.out.println("printer state ="+stFP.getPrinterState());
                // Maps the printer state to the name of its FPTR_PS constant; any other value
                // prints ???.
                switch(stFP.getPrinterState())
                {
                    case FPTR_PS_MONITOR: System.out.println("    state=FPTR_PS_MONITOR");break;
                    case FPTR_PS_FISCAL_RECEIPT: System.out.println("    state=FPTR_PS_FISCAL_RECEIPT");break;
                    case FPTR_PS_FISCAL_RECEIPT_TOTAL: System.out.println("    state=FPTR_PS_FISCAL_RECEIPT_TOTAL");break;
                    case FPTR_PS_FISCAL_RECEIPT_ENDING: System.out.println("    state=FPTR_PS_FISCAL_RECEIPT_ENDING");break;
                    case FPTR_PS_FISCAL_DOCUMENT: System.out.println("    state=FPTR_PS_FISCAL_DOCUMENT");break;
                    default: System.out.println("    state=???");
                }
                stFP.close();
            }
            catch(Exception _ee)
            {
                _ee.printStackTrace();
            }
        }
        catch( Exception _e )
        {
            // Exceptions other than JposException only get a stack trace and a close attempt.
            System.out.println("main - exception");
            _e.printStackTrace();
            try
            {
                stFP.close();
            }
            catch(Exception _ee)
            {
                _ee.printStackTrace();
            }

        }
    }
}
