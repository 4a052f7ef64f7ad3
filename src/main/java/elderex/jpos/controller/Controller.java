package elderex.jpos.controller;

import elderex.jpos.config.ECRConfiguration;
import elderex.jpos.helper.Data;
import elderex.jpos.helper.ElderexEcrDefine;
import elderex.jpos.logging.ElderexLevel;
import elderex.jpos.logging.ElderexLogger;
import elderex.jpos.protocol.MyBuffer;
import elderex.jpos.protocol.MyEvent;
import elderex.jpos.protocol.MyEventListener;
import elderex.jpos.protocol.Protocol;
import elderex.jpos.services.ElderexCashDrawerService;
import elderex.jpos.services.ElderexFiscalPrinterService;
import elderex.jpos.services.ElderexLineDisplayBaseServices;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;

import jpos.JposException;

public class Controller implements MyEventListener, ElderexEcrDefine {

    private Random generator = new Random();

    private int ecrNum;                         //  livello di comunicazione
    private int fIOCount; 						// numero di operazioni di I/O eseguite

    private ElderexLogger logger;

    private static Controller instance;

    private static Protocol protocol;

    private boolean ThreadIsInWaitAnswer;

        // Questi sono gli stream aperti relativi all'oggetto fiscal printer
    private Hashtable openedFptrControls;

    // Qeusti sono invece gli stream relativi agli oggetti linedisplay
    private Hashtable openedLineDisplayControls;

    // Questi sono gli stream relativi all'oggetto cashdrawer
    private Hashtable openedCashDrawerControls;

    // Questi sono gli stream relativi all'oggetto posprinter
    private Hashtable openedPosPrinterControls;

    private ECRConfiguration intConfig;

    private boolean isValidConfiguration;

    private boolean initOK = true;

    private boolean protocolOk;

    private int usedStation;

    private long ldClaimed;

    private long fpClaimed;

    private long cdClaimed;

    private long ppClaimed;

    private int lineDisplayActiveConnection;

    private int fiscalPrinterActiveConnection;

    private int cashDrawerActiveConnection;

    private int posPrinterActiveConnection;

    private Controller() {
        logger = ElderexLogger.getInstance();
        intConfig = new ECRConfiguration();

        openedFptrControls = new Hashtable();
        openedLineDisplayControls = new Hashtable();
        openedCashDrawerControls = new Hashtable();

        try {
            protocol = new Protocol();
            protocol.addMyEventListener(this);

            protocolOk = true;
        } catch (JposException ex) {
            protocolOk = false;
        }
        fIOCount = 0;
        isValidConfiguration = false;
        usedStation = 0;

        ecrNum = 1;



        //fiscal
        fpClaimed = -1;
        fiscalPrinterActiveConnection = 0;



        //line display
        ldClaimed = -1;
        lineDisplayActiveConnection = 0;

        //cassetto
        cdClaimed = -1;
        cashDrawerActiveConnection = 0;

        //stampante
        ppClaimed = -1;
        posPrinterActiveConnection = 0;
    }


    /**
     *
     * Eventi susseguenti all'invio di un messaggio
     *
     */
    public void myEventOccurred(MyEvent ev) {
        if (logger.isEnabled()) {
            logger.entryMethod(this.getClass().getSimpleName(), "myEventOccurred", new Object[]{"myEvent - logic data", ev.getData().getLogicData(), "myEvent - logic code", ev.getData().getLogicCode()});
        }
        doProtocolEvent(ev);
    }

    void doProtocolEvent(MyEvent ev) {
        switch (ev.getData().getLogicCode()) {
            case 'B':  //End of Interactive operations
                myStandard(ev.getData());
                break;
            case 'F':  //End of data exchange on fiscal printers file
                myStandard(ev.getData());
                break;
            case 'O':  //ECR Acquisition or device input error (full line)
            case 'S':  //Answer status
            case 'H':  //Upload of Error File
            case 'T':  //Upload of Configuration Data
            case 'U':  //Download of Instructions
            case 'D':  //End of generic Dump file
            case 'C':  //End of Configuration Data
                myAnswer(ev.getData());
                break;
        }
    }

    /**
     *
     * External commands
     */
    void myAnswer(MyBuffer msg) {
        if (logger.isEnabled()) {
            logger.entryMethod(this.getClass().getSimpleName(), "myAnswer", new Object[]{"MyBuffer - logicData", msg.getLogicData(), "MyBuffer - logicCode", msg.getLogicCode()});
        }
        if (logger.isEnabled()) {
            logger.write("Arrivato messaggio di risposta");
        }
    }


    /**
     * ***Executes every ECR standard command*****
     */
    void myStandard(MyBuffer msg) {
        if (logger.isEnabled()) {
            logger.entryMethod(this.getClass().getSimpleName(), "myStandard", new Object[]{"MyBuffer - logicData", msg.getLogicData(), "MyBuffer - logicCode", msg.getLogicCode()});
        }
        switch (msg.getLogicCode()) {
            case 'B':
                doInteractive();
                break;

            case 'F':
                doFileExtEnq();
                break;

        }
    }

    /**
     *
     *
     *****Asynch ECR message****
     */
    void myAsyncMethod(MyBuffer msg) {
        if (logger.isEnabled()) {
            logger.entryMethod(this.getClass().getSimpleName(), "myAsyncMethod", new Object[]{"MyBuffer - logicData", msg.getLogicData(), "MyBuffer - logicCode", msg.getLogicCode()});
        }
    }

    /**
     *
     *
     *****Send answer to External Request*****
     */
    void doFileExtEnq() {
        if (logger.isEnabled()) {
            logger.entryMethod(this.getClass().getSimpleName(), "", new Object[1]);
        }
        sendData(new byte[0], 0);
    }

    /**
     *
     *
     ****Send Answer to interactive command***
     */
    void doInteractive() {
        if (logger.isEnabled()) {
            logger.entryMethod(this.getClass().getSimpleName(), "doInteractive", null);
        }
        sendData(new byte[]{'B'}, 1);
    }

    /**
     *
     *
     ****Calls after dequeue of the event***
     */
    void myDequeueEvent(MyBuffer msg) {
        if (logger.isEnabled()) {
            logger.entryMethod(this.getClass().getSimpleName(), "myDequeueEvent", new Object[]{"MyBuffer - logicData", msg.getLogicData(), "MyBuffer - logicCode", msg.getLogicCode()});
        }
    }


    /**
     * ********** COMM - INTERFACE***************
     */
    /**
     * *** send String changed to byte array *****
     */
    boolean sendData(String dataString) {
        if (logger.isEnabled()) {
            logger.entryMethod(this.getClass().getSimpleName(), "sendData", new Object[]{"dataString", dataString});
        }
        fIOCount++;
        try {
            protocol.sendData(ecrNum, dataString);
            return true;
        } catch (JposException ex) {
            if (logger.isEnabled()) {
                logger.exception(protocol.getClass().getSimpleName(), "sendData", ex.getMessage());
            }
            return false;
        }


    }

    /**
     * ****Sends data to the protocol object***
     */
    boolean sendData(byte[] Data, int Length) {

        if (logger.isEnabled()) {
            logger.entryMethod(this.getClass().getSimpleName(), "sendData", new Object[]{"Data", String.valueOf(Data), "Length", Length});
        }
        fIOCount++;
        try {
            protocol.sendData(ecrNum, Data, Length);
            return true;
        } catch (JposException ex) {
            if (logger.isEnabled()) {
                logger.exception(protocol.getClass().getSimpleName(), "sendData", ex.getMessage());
            }
            return false;
        }
    }

    /**
     * *****Sends data to the protocol object****
     */
    boolean sendDataEx(byte[] Data, int Length) {
        if (logger.isEnabled()) {
            logger.entryMethod(this.getClass().getSimpleName(), "sendDataEx", new Object[]{"Data", String.valueOf(Data), "Length", Length});
        }
        for (int i = 0; i < 3; i++) {
            if (sendData(Data, Length) == true) {
                return true;
            }
            if (ecrReset() == 1) {
                return false;
            }
        } //fine del for
        return false;
    }

    /**
     * ******Protocol reset*******
     */
    public long ecrReset() {
        if (logger.isEnabled()) {
            logger.entryMethod(this.getClass().getSimpleName(), "ecrReset", null);
        }

        long[] iStatus = new long[1];
        // singola lettura dello stato
        fIOCount++;
        try {
            protocol.getIStatus(ecrNum, iStatus);
            if (((iStatus[0] & MP_IS_CRITICAL_ERR) > 0)) {
                return 1;
            }
        } catch (JposException ex) {
            if (logger.isEnabled()) {
                logger.exception(this.getClass().getSimpleName(), "ecrReset", ex.getMessage());
            }
            if (iStatus[0] == 20) {
                if (logger.isEnabled()) {
                    logger.exception(this.getClass().getSimpleName(), "ecrReset", "JPOS_E_FAILURE");
                }
                return 2;
            }
        }
        if (((iStatus[0] & MP_IS_CRITICAL_ERR) > 0)) {
            if (logger.isEnabled()) {
                logger.exception(this.getClass().getSimpleName(), "ecrReset", "JPOS_E_FAILURE");
            }
            return 1;
        }
        if ((iStatus[0] != 16) && ((iStatus[0] & MP_IS_EXEC_CMD) == 0) && ((iStatus[0] & (MP_IS_IDLE | MP_IS_IDLE_T)) > 0)) {
            byte[] datum = new byte[1];
            datum[0] = 'I';
            sendData(datum, 1);
            try {
                Thread.sleep(ECR_SLEEP_TIME);
            } catch (Exception ex) {
                if (logger.isEnabled()) {
                    logger.exception(this.getClass().getSimpleName(), "ecrReset", "JPOS_E_FAILURE");
                }
                return 111;
            } // fine del try/catch
        }

        return 0;
    }

    /**
     * *****Get status******
     */
    public long getIStatus() {
        if (logger.isEnabled()) {
            logger.entryMethod(protocol.getClass().getSimpleName(), "getIstatus", null);
        }
        long[] iStatus = new long[1];
        fIOCount++;
        try {
            protocol.getIStatus(ecrNum, iStatus);
        } catch (JposException ex) {
            if (logger.isEnabled()) {
                logger.exception(protocol.getClass().getSimpleName(), "getIstatus", ex.getMessage());
            }
        }
        return iStatus[0];
    }

    /**
     * ***Loads configuration***
     */
    public boolean loadConfiguration() {
        if (logger.isEnabled()) {
            logger.entryMethod(this.getClass().getSimpleName(), "loadConfiguration", null);
        }
        long count = 0;
        long[] ecrISte = new long[1];

        char byteLow;
        char byteHigh;
        char tLen = '0';

        if (isValidConfiguration) {
            return true;
        }

        do {
            count++;
            if (count > 10) {
                return false;
            }
            try {
                protocol.getIStatusExt(ecrNum, ecrISte);
                break;
            } catch (JposException ex) {
                if (logger.isEnabled()) {
                    logger.exception(protocol.getClass().getSimpleName(), "getIstatusExt", ex.getMessage());
                }
            }

        } while (true);
        ThreadIsInWaitAnswer = true;
        try {
            byte[] datum = new byte[1];
            datum[0] = 'T';
            if (!sendDataEx(datum, 1)) {
                try {
                    Thread.sleep(1000); // attende un secondo
                } catch (Exception exJ) {
                    if (logger.isEnabled()) {
                        logger.write("Controller", "Thread.sleep(1000)", exJ.getMessage(), ElderexLevel.EXCEPTION);
                    }
                } // fine del try/catch
                ThreadIsInWaitAnswer = false;
                return false;
            }
        } catch (Exception ex) {
            if (logger.isEnabled()) {
                logger.exception(this.getClass().getSimpleName(), "loadConfiguration", ex.getMessage());
            }
        } // fine del try/catch
        if (!waitAnswer(ECR_TIMEOUT_LOAD_CONFIG)) {
            try {
                Thread.sleep(1000); // attende un secondo
            } catch (Exception exJ) {
                if (logger.isEnabled()) {
                    logger.write("Controller", "Thread.sleep(1000)", exJ.getMessage(), ElderexLevel.EXCEPTION);
                }
            } // fine del try/catch
            return false;
        }
        MyBuffer Buffer = protocol.getAnswer();
        // Controlla valore corretto
        if (Buffer.getLogicCode() != 'T') {
            if (logger.isEnabled()) {
                logger.write("Controller", "loadConfiguration", "Dato sbagliato nel buffer", ElderexLevel.EXCEPTION);
            }
            return false;
        }
        // Compilazione Struttura dati
        if (Buffer.getLen() >= ECR_ICONFTAB_LEN) {
            for (int i = 0; i < ECR_ICONFTAB_LEN; i++) {
                intConfig.setStrConf(i, Buffer.getLogicData(i));
            } // fine del for
        }

        byteLow = intConfig.getStrConf(66);
        byteHigh = intConfig.getStrConf(67);
        tLen = '@';

        Buffer = dump(byteLow, byteHigh, tLen);

        if (Buffer.getLen() != 0 && Buffer.getLen() >= ECR_TAB_RAM_LEN) {
            for (int i = 0; i < ECR_TAB_RAM_LEN; i++) {
                intConfig.setTabRam(i, Buffer.getLogicData(i));
            } // fine del for

            byteLow = intConfig.getTabRam(48);
            byteHigh = intConfig.getTabRam(49);
            tLen = 'x';

            Buffer = dump(byteLow, byteHigh, tLen);

            if (Buffer.getLen() != 0 && Buffer.getLen() >= 120) {
                for (int i = 0; i < 120; i++) {
                    intConfig.setTabRamEx(i, Buffer.getLogicData(i));
                } // fine del for

                long lTemp = intConfig.getTabRam(48) + intConfig.getTabRam(49) * 256L + 120;
                byteLow = (char) (lTemp % 256);
                byteHigh = (char) (lTemp / 256);
                tLen = '8';
                Buffer = dump(byteLow, byteHigh, tLen);

                if (Buffer.getLen() != 0 && Buffer.getLen() >= 56) {
                    for (int i = 0; i < 56; i++) {
                        intConfig.setTabRamEx(120 + i, Buffer.getLogicData(i));
                    } // fine del for
                } else {
                    if (logger.isEnabled()) {
                        logger.write("Controller", "loadConfiguration", "Problema con la terza Dump", ElderexLevel.EXCEPTION);
                    }
                    try {
                        Thread.sleep(1000); // attende un secondo
                    } catch (Exception exJ) {
                        if (logger.isEnabled()) {
                            logger.write("Controller", "Thread.sleep(1000)", exJ.getMessage(), ElderexLevel.EXCEPTION);
                        }
                    } // fine del try/catch
                    return false;
                }
                isValidConfiguration = true;
                return true;
            } else {
                if (logger.isEnabled()) {
                    logger.write("Controller", "loadConfiguration", "Problema con la prima Dump", ElderexLevel.EXCEPTION);
                }
                try {
                    Thread.sleep(1000); // attende un secondo
                } catch (Exception exJ) {
                    if (logger.isEnabled()) {
                        logger.write("Controller", "Thread.sleep(1000)", exJ.getMessage(), ElderexLevel.EXCEPTION);
                    }
                } // fine del try/catch
                return false;
            }
        }
        if (logger.isEnabled()) {
            logger.write("Controller", "loadConfiguration", "Problema con la prima Dump", ElderexLevel.EXCEPTION);
        }
        try {
            Thread.sleep(1000); // attende un secondo
        } catch (Exception exJ) {
            if (logger.isEnabled()) {
                logger.write("Controller", "Thread.sleep(1000)", exJ.getMessage(), ElderexLevel.EXCEPTION);
            }
        } // fine del try/catch
        return false;

    }

    int getUsedStation() {
        if (logger.isEnabled()) {
            logger.entryMethod(this.getClass().getSimpleName(), "getUsedStation", null);
        }
        switch (usedStation) {
            case 0:
                if (fpClaimed != -1) {
                    try {
                        if (((ElderexFiscalPrinterService) openedFptrControls.get(Integer.valueOf((int) fpClaimed))).getInternalPrinterState() != 1) {
                            return 1;
                        }
                    } catch (JposException e) {
                        if (logger.isEnabled()) {
                            logger.exception(this.getClass().getSimpleName(), "getUsedStation", e.getMessage());
                        }
                    }
                }
                break;
            case 2:
                return 2;
        }

        return 0;
    }

    /**
     * **set the station type used**
     */
    public void setUsedStation(int usedStation) {
        if (logger.isEnabled()) {
            logger.entryMethod(this.getClass().getSimpleName(), "setUsedStation", new Object[]{"usedStation", usedStation});
        }
        this.usedStation = usedStation;
    }

    /**
     * ***Controller staes in wait for an answer****
     */
    boolean waitAnswer(long TimeoutMS) {

        if (logger.isEnabled()) {
            logger.entryMethod(this.getClass().getSimpleName(), "waitAnswer", new Object[]{"timeOutMs", TimeoutMS});
        }
        long TimeStart = Calendar.getInstance().getTimeInMillis();
        long TimeOut = TimeoutMS;
        long[] iStatus = new long[1];
        ThreadIsInWaitAnswer = true;
        long TimeStart2 = TimeStart;
        do {
            if (Math.abs(TimeStart2 + TimeOut) < Calendar.getInstance().getTimeInMillis()) {
                TimeOut = TimeoutMS;
                if (ecrReset() > 0) {
                    ThreadIsInWaitAnswer = false;
                    return false;
                }

                try {
                    protocol.getIStatus(ecrNum, iStatus);
                    if (((iStatus[0] & MP_IS_EXEC_CMD) > 0) || ((iStatus[0] & 16) > 0)) {
                        TimeStart = Calendar.getInstance().getTimeInMillis();
                    }
                } catch (JposException ex) {
                    if (logger.isEnabled()) {
                        logger.exception(protocol.getClass().getSimpleName(), "getIStatus", ex.getMessage());
                    }
                    return false;
                }
                TimeStart2 = Calendar.getInstance().getTimeInMillis();

            } else {
                if (protocol.isAnswerFl() == false) {
                    TimeOut = TimeoutMS - Calendar.getInstance().getTimeInMillis() + TimeStart2;
                    if (TimeOut < 0) {
                        TimeOut = 0;
                    }
                }
            } //fine else della if
        } while (!((protocol.isAnswerFl()) || (Math.abs(TimeStart + ECR_TIMEOUT_WAIT_ANSW) < Calendar.getInstance().getTimeInMillis())));

        ThreadIsInWaitAnswer = false;
        return protocol.isAnswerFl();
    }

    public MyBuffer dump(char byteLow, char byteHigh, char len) {
        if (logger.isEnabled()) {
            logger.entryMethod(this.getClass().getSimpleName(), "dump", new Object[]{"", byteLow, "byteHigh", byteHigh, "len", len});
        }
        byte[] TempC = new byte[4];
        MyBuffer TempB = new MyBuffer();
        TempB.setLen(0);
        TempC[0] = 'D';
        TempC[1] = (byte) byteLow;
        TempC[2] = (byte) byteHigh;
        TempC[3] = (byte) len;
        ThreadIsInWaitAnswer = true;
        if (!sendData(TempC, 4)) {
            ThreadIsInWaitAnswer = false;
            return TempB;
        }
        // attesa di 600ms
        if (!waitAnswer(ECR_TIMEOUT_WAIT_DUMP)) {
            if (logger.isEnabled()) {
                logger.write("Controller", "Dump", "Errore Nella Dump", ElderexLevel.EXCEPTION);
            }
            return TempB;
        }
        TempB = protocol.getAnswer();
        if (TempB.getLogicCode() != 'D') {
            TempB.setLen(0);
            return TempB;
        }
        return TempB;
    }

    /**
     * **Aggiorna il numero di connection aperte****
     */
    void updateConnectionAlives() {
        if (logger.isEnabled()) {
            logger.entryMethod(this.getClass().getSimpleName(), "updateConnectionAlives", null);
        }
        long Count = 0;

        Count += openedFptrControls.size();

        Count += openedLineDisplayControls.size();

        Count += openedCashDrawerControls.size();
        // the last control closed: drop the line, the next getInstance() connects again
        if (Count == 0 && protocolOk) {
            try {
                protocol.closeConnection();
            } catch (JposException ex) {
                if (logger.isEnabled()) {
                    logger.exception(this.getClass().getSimpleName(), "updateConnectionAlives", ex.getMessage());
                }
            }
            instance = null;
        }
    }

    /**
     * *Send RSTA***
     */
    public boolean sendRSTA() {
        if (logger.isEnabled()) {
            logger.entryMethod(this.getClass().getSimpleName(), "sendRSTA", null);
        }
        long[] iStatus = new long[1];

        for (int i = 0; i < 10; i++) {
            fIOCount++;
            try {
                protocol.getIStatus(ecrNum, iStatus);
            } catch (JposException ex) {
                if (logger.isEnabled()) {
                    logger.exception(protocol.getClass().getSimpleName(), "getIStatus", ex.getMessage());
                }
                return false;
            }
            if ((iStatus[0] & MP_IS_CRITICAL_ERR) == 0) {
                break;
            }
            if (i >= 5) {
                try {
                    Thread.sleep(500);
                } catch (Exception ex) {
                    if (logger.isEnabled()) {
                        logger.exception(this.getClass().getSimpleName(), "Thread.sleep(500)", ex.getMessage());
                    }
                }
            }
        }
        if ((iStatus[0] & MP_IS_CRITICAL_ERR) > 0) {
            return false;
        }
        return true;
    }

    /**
     * ***Checks the status*****
     */
    public long status() throws JposException {
        if (logger.isEnabled()) {
            logger.entryMethod(this.getClass().getSimpleName(), "status", null);
        }

        long[] help = new long[1];

        protocol.getIStatus(ecrNum, help);

        return help[0];
    }

    public boolean isInitOK() {
        if (logger.isEnabled()) {
            logger.entryMethod(this.getClass().getSimpleName(), "", null);
        }
        return initOK && protocolOk;
    }

    public synchronized int openFptrControl(ElderexFiscalPrinterService Sender) {
        if (logger.isEnabled()) {
            logger.entryMethod(this.getClass().getSimpleName(), "openFptrControl", new Object[]{"Sender", Sender});
        }

        boolean trovato = false;
        int i = 0;
        if (fiscalPrinterActiveConnection >= 10) {
            if (logger.isEnabled()) {
                logger.write("Non ci sono posti liberi");
            }
            return -1;
        }
        while (!trovato) {
            i = generator.nextInt();
            if (!openedFptrControls.containsKey(new Integer(i))) {
                trovato = true;
            }
        }
        openedFptrControls.put(new Integer(i), Sender);
        fiscalPrinterActiveConnection++;
        return i;
    }

    public synchronized int fpTradIO(int Command, int[] pData, String pString) {
        if (logger.isEnabled()) {
            logger.entryMethod(this.getClass().getSimpleName(), "", new Object[]{"Command", Command, "pData", pData, "pString", pString});
        }
        return 0;
    }

    public synchronized int fpDirectIO(int FPosID, int Command, int[] pData, Data data) {
        if (logger.isEnabled()) {
            logger.entryMethod(this.getClass().getSimpleName(), "fpDirectIO", new Object[]{"", FPosID, "Command", Command, "pData", pData, "data", data});
        }
        ThreadIsInWaitAnswer = true;
        if (!sendData(String.valueOf(data.getSend()))) {
            ThreadIsInWaitAnswer = false;

            return JPOS_E_FAILURE;
        }
        // il bit 2 del comando richiede l'attesa della risposta
        if ((Command & 2) > 0) {
            if (!waitAnswer(ECR_TIMEOUT_WAIT_MIN)) {
                pData[0] = JPOS_E_TIMEOUT;

                data.setReceive("Timeout attesa risposta a comando".toCharArray());
                return JPOS_E_TIMEOUT;
            }
            MyBuffer TempB = protocol.getAnswer();
            String appString = new String();
            appString += TempB.getLogicCode();

            appString += String.valueOf(TempB.getLogicData());
            data.setReceive(appString.toCharArray());
            if ((TempB.getLogicCode() == 'S') && ((TempB.getLogicData()[0] & 8) > 0)) {
                return JPOS_E_ILLEGAL;
                
            }
            if (TempB.getLogicCode() == 'E') {

                if (TempB.getLogicData()[0] == '\u0007') {
                    
                    return JPOS_E_FAILURE;
                } else {
                    
                    return JPOS_E_ILLEGAL;
                }
            }
        } else {
            ThreadIsInWaitAnswer = false;
        }
        
        return 0;
    }

    public boolean fpClose(int PosID) {
        if (logger.isEnabled()) {
            logger.entryMethod(this.getClass().getSimpleName(), "fpClose", new Object[]{"PosID", PosID});
        }
        if (openedFptrControls.containsKey(PosID)) {
            openedFptrControls.remove(new Integer(PosID));
            fiscalPrinterActiveConnection--;
            updateConnectionAlives();
        }

        return true;
    }

    public boolean fpClaim(int PosID) {
        if (logger.isEnabled()) {
            logger.entryMethod(this.getClass().getSimpleName(), "fpClaim", new Object[]{"PosID", PosID});
        }
        if (fpClaimed != -1) {
            return false;
        }

        fpClaimed = PosID;
        return true;
    }

    public boolean fpRelease(int PosID) {
        if (logger.isEnabled()) {
            logger.entryMethod(this.getClass().getSimpleName(), "fpRelease", new Object[]{"PosID", PosID});
        }
        if (fpClaimed != PosID) {
            return false;
        }
        fpClaimed = -1;
        return true;
    }

    public boolean fptrClaimed() {
        if (logger.isEnabled()) {
            logger.entryMethod(this.getClass().getSimpleName(), "fptrClaimed", null);
        }
        if (fpClaimed != -1) {
            return true;
        }
        return false;
    }

    public static Controller getInstance() {
        if (instance == null) {
            instance = new Controller();
        }
        return instance;
    }

    public void setInitOK(boolean initOK) {
        if (logger.isEnabled()) {
            logger.entryMethod(this.getClass().getSimpleName(), "setInitOk", new Object[]{"initOK", initOK});
        }
        this.initOK = initOK;
    }

    public ECRConfiguration getIntConfig() {
        if (logger.isEnabled()) {
            logger.entryMethod(this.getClass().getSimpleName(), "getInitConfig", null);
        }
        return intConfig;
    }

    public synchronized int openDispControl(ElderexLineDisplayBaseServices sender) {
        if (logger.isEnabled()) {
            logger.entryMethod(this.getClass().getSimpleName(), "openDispControl", new Object[]{"sender", sender});
        }
        boolean trovato = false;
        int i = 0;
        if (lineDisplayActiveConnection >= 10) {
            if (logger.isEnabled()) {
                logger.write("Non ci sono posti liberi");
            }
            return -1;
        }
        while (!trovato) {
            i = generator.nextInt();
            if (!openedLineDisplayControls.containsKey(new Integer(i))) {
                trovato = true;
            }
        }
        openedLineDisplayControls.put(new Integer(i), sender);
        lineDisplayActiveConnection++;
        return i;
    }

    public int lDDirectIO(int[] pError, Data LDData) {
        if (logger.isEnabled()) {
            logger.entryMethod(this.getClass().getSimpleName(), "lDDirectIO", new Object[]{"pError", pError, "LDData", LDData});
        }
        char[] cString = new char[64];
        cString[0] = 'O';
        cString[1] = 6;
        for (int i = 0; i < (LDData.getSend().length < 32 ? LDData.getSend().length : 32); i++) {
            cString[i + 2] = LDData.getSend(i);
        }
        for (int i = (LDData.getSend().length < 32 ? LDData.getSend().length : 32); i < 62; i++) {
            cString[i + 2] = 32;
        }
        ThreadIsInWaitAnswer = true;
        if (!sendData(String.valueOf(cString).getBytes(StandardCharsets.ISO_8859_1), 34)) {
            ThreadIsInWaitAnswer = false;
            return JPOS_E_FAILURE;
        }
        // attesa massimo 3 secondi
        if (!waitAnswer(ECR_TIMEOUT_WAIT_MIN)) {
            pError[0] = JPOS_E_TIMEOUT;
            return JPOS_E_TIMEOUT;
        }
        MyBuffer TempB = protocol.getAnswer();
        if (TempB.getLogicCode() == 'E') {
            return JPOS_E_ILLEGAL;
        }
        return 0;
    }

    public boolean lDClaim(int PosID) {
        if (logger.isEnabled()) {
            logger.entryMethod(this.getClass().getSimpleName(), "lDClaim", new Object[]{"PosID", PosID});
        }
        if (ldClaimed != -1) {
            return false;
        }
        ldClaimed = PosID;
        return true;
    }

    public boolean dispClaimed() {
        return true;
    }

    public boolean lDRelease(int PosID) {
        if (logger.isEnabled()) {
            logger.entryMethod(this.getClass().getSimpleName(), "lDRelease", new Object[]{"PosID", PosID});
        }
        if (ldClaimed != PosID) {
            return false;
        }
        ldClaimed = -1;
        return true;
    }

    public boolean lDClose(int PosID) {
        if (logger.isEnabled()) {
            logger.entryMethod(this.getClass().getSimpleName(), "lDClose", new Object[]{"PosID", PosID});
        }
        if (openedLineDisplayControls.containsKey(PosID)) {
            openedLineDisplayControls.remove(new Integer(PosID));
            lineDisplayActiveConnection--;
            updateConnectionAlives();
        }
        return true;
    }

    public synchronized int openDrawerControl(ElderexCashDrawerService Sender) {
        if (logger.isEnabled()) {
            logger.entryMethod(this.getClass().getSimpleName(), "openDrawerControl", new Object[]{"Sender", Sender});
        }
        boolean trovato = false;
        int i = 0;
        if (cashDrawerActiveConnection >= 1) {
            if (logger.isEnabled()) {
                logger.write("Non ci sono posti liberi");
            }
            return -1;
        }
        while (!trovato) {
            i = generator.nextInt();
            if (!openedCashDrawerControls.containsKey(new Integer(i))) {
                trovato = true;
            }
        }
        openedCashDrawerControls.put(new Integer(i), Sender);
        cashDrawerActiveConnection++;
        return i;
    }

    public int cdDirectIO(int[] Error) {
        if (logger.isEnabled()) {
            logger.entryMethod(this.getClass().getSimpleName(), "cdDirectIO", new Object[]{"Error", Error});
        }
        char[] pChar = new char[3];
        pChar[0] = 'O';
        pChar[1] = 10;
        pChar[2] = 146;
        ThreadIsInWaitAnswer = true;
        if (!sendData(String.valueOf(pChar).getBytes(StandardCharsets.ISO_8859_1), 3)) {
            ThreadIsInWaitAnswer = false;
            return JPOS_E_FAILURE;
        }
        // attesa massimo 3 secondi
        if (!waitAnswer(ECR_TIMEOUT_WAIT_MIN)) {
            return JPOS_E_TIMEOUT;
        }
        MyBuffer TempB = protocol.getAnswer();
        if (TempB.getLogicCode() == 'E') {
            return JPOS_E_ILLEGAL;
        } else {
            return 0;
        }
    }

    public boolean cdClose(int PosID) {
        if (logger.isEnabled()) {
            logger.entryMethod(this.getClass().getSimpleName(), "cdClose", new Object[]{"PosID", PosID});
        }
        if (openedCashDrawerControls.containsKey(PosID)) {
            openedCashDrawerControls.remove(new Integer(PosID));
            cashDrawerActiveConnection--;
            updateConnectionAlives();
        }
        return true;
    }

    public boolean cdClaim(int PosID) {
        if (logger.isEnabled()) {
            logger.entryMethod(this.getClass().getSimpleName(), "cdClaim", new Object[]{"PosID", PosID});
        }
        if (cdClaimed != -1) {
            return false;
        }
        cdClaimed = PosID;
        return true;
    }

    public boolean cdRelease(int PosID) {
        if (logger.isEnabled()) {
            logger.entryMethod(this.getClass().getSimpleName(), "cdRelease", new Object[]{"PosID", PosID});
        }
        if (cdClaimed != PosID) {
            return false;
        }
        cdClaimed = -1;
        return true;
    }

    public boolean drawerClaimed() {
        if (cdClaimed != -1) {
            return true;
        }
        return false;
    }

}
