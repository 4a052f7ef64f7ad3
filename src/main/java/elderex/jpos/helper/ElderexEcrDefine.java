/*
 * Collects the fixed values that the ECR driver code shares. These are receiver state codes,
 * numeric error codes each paired with an Italian message held under the same name plus _E, status
 * bit masks, serial framing bytes, interface selectors, and sizes, attempt counts and timeouts.
 * Because it extends FiscalPrinterConst and JposConst, an implementing class such as Protocol sees
 * these and all JavaPOS constants by simple name.
 */
package elderex.jpos.helper;

import jpos.FiscalPrinterConst;
import jpos.JposConst;

/**
 * Every interface field is implicitly public, static and final, so the written modifiers add
 * nothing. Each value is a compile-time constant copied into the classes that use it, so changing
 * one means recompiling them too.
 */
public interface ElderexEcrDefine extends FiscalPrinterConst, JposConst{

    public final int SERIAL_BAUD_RATE = 38400;

    /**
     * The attempt count of 10 is shared with SO_ATTEMPT, FP_MAX_CONNEX and LD_MAX_CONNEX, while
     * CD_MAX_CONNEX is 1.
     */
    public final int MP_RSTA_ATTEMPT = 10;
    /**
     * State codes 0 to 4 are ordinary values compared by equality, not bits. ST_RX1BYTE sits apart
     * at 100 so it cannot collide with them.
     */
    public final int ST_IDLE = 0;
    public final int ST_RX_DLE = 1;//ricezione DLE
    public final int ST_RX_DATA = 2;//ricezione DATA
    public final int ST_RX_DLEINT = 3;//ricezione DLE in ST_RX_DATA
    public final int ST_RX_EOT = 4;//ricezione EOT primo byto RSTA
    public final int ST_RX1BYTE = 100;//lettura ad un byte (Init())

    public final int ANSWER = 1;
    public final int REQUEST = 2;
    public final int DATA = 3;
    public final int INTERACTIVE =4;
    public final int HW = 5;
     
    /**
     * Link error codes run from 0 to 24 without gaps, and each code X has its text in X_E, so a
     * new code needs both fields and an unused number.
     */
    public final int  MP_NO_ERRORS   = 0;
    public final String MP_NO_ERRORS_E = "Nessun errore";
    public final int  MP_E_COMM_ILLEGAL = 1;
    public final String MP_E_COMM_ILLEGAL_E = "COM Port errata nel Registro di Windows";
    public final int  MP_E_INV_HANDLE   = 2;
    public final String MP_E_INV_HANDLE_E = "Errore apertura porta (INVALID_HANDLE_VALUE)";
    public final int  MP_E_GET_STATE    = 3;
    public final String MP_E_GET_STATE_E = "Errore Inizializzazione porta (GetCommState)";
    public final int  MP_E_SET_STATE    = 4;
    public final String MP_E_SET_STATE_E = "Errore Inizializzazione porta (SetCommState)";
    public final int  MP_E_GET_TIMEOUTS= 5;
    public final String MP_E_GET_TIMEOUTS_E = "Errore Inizializzazione porta (GetCommTimeouts)";
    public final int  MP_E_SET_TIMEOUTS = 6;
    public final String MP_E_SET_TIMEOUTS_E = "Errore Inizializzazione porta (SetCommTimeouts)";
    public final int  MP_E_PURGE        = 7;
    public final String MP_E_PURGE_E = "Errore Pulizia Buffer Rx (PurgeComm)";
    public final int  MP_E_WRITE         = 8;
    public final String MP_E_WRITE_E = "Errore in scrittura (WriteFile)";
    public final int  MP_E_CRCFAILS      = 9;
    public final String MP_E_CRCFAILS_E = "Errore nella Cheksum (CRCFAILS)";
    public final int  MP_E_READ          = 10;
    public final String MP_E_READ_E = "Errore timeout in ricezione";
    public final int  MP_E_TIMEOUT       = 11;
    public final String MP_E_TIMEOUT_E = "Errore di timeout (SendData)";
    public final int  MP_E_COMM_INIT       = 12;
    public final String MP_E_COMM_INIT_E = "Problema nell'inizializzazione (Init())";
    public final int  MP_E_WRITEBUSY       = 13;
    public final String MP_E_WRITEBUSY_E = "Periferica in scrittura gia' occupata";
    public final int  MP_E_OVERFLOW         = 14;
    public final String MP_E_OVERFLOW_E = "Lunghezza comando superiore al consentito";
    public final int  MP_E_STATUS           = 15;
    public final String MP_E_STATUS_E = "La periferica non e' connessa";
    public final int  MP_E_AUTOMA           = 16;
    public final String MP_E_AUTOMA_E = "Automa alluppato (non va in WaitCommEvent)";
    public final int  MP_E_FRAME            = 17;
    public final String MP_E_FRAME_E = "Frame error in ricezione";
    public final int  MP_E_SENDCHAR         = 18;
    public final String MP_E_SENDCHAR_E = "Comando non accettato";
    public final int  MP_E_CHANNELBUSY      = 19;
    public final String MP_E_CHANNELBUSY_E = "Canale fisico occupato";
    public final int  MP_E_DATATOSEND       = 20;
    public final String MP_E_DATATOSEND_E = "Buffer in TX non vuoto";
    public final int  MP_E_NOT_IDLE         = 21;
    public final String MP_E_NOT_IDLE_E = "Automa non in ST_IDLE";
    public final int  MP_E_RX_LOCK          = 22;
    public final String MP_E_RX_LOCK_E = "Thread bloccato in Read1Byte";
    public final int  MP_E_TX_LOCK          = 23;
    public final String MP_E_TX_LOCK_E = "Thread bloccato in Write1Byte";
    public final int  MP_E_SLEEP            = 24;
    public final String MP_E_SLEEP_E = "Automa addormentato (non esce da WaitCommEvent)";


    //Errori risposta automatici ecr
    public final int MP_E_ERR_SNDCH = 101;
    /**
     * Codes 101 to 105 are kept apart from the link errors 0 to 24. They cover the ECR's own
     * replies to SendChar: ERR, NACK, SKIP, DLE or an unexpected byte.
     */
    public final String MP_E_ERR_SNDCH_E = "Ecr risponde ERR in SendChar";
    public final int MP_E_NACK_SNDCH = 102;
    public final String MP_E_NACK_SNDCH_E = "Ecr risponde NACK in SendChar";
    public final int MP_E_SKIP_SNDCH = 103;
    public final String  MP_E_SKIP_SNDCH_E = "Ecr risponde SKIP in SendChar";
    public final int MP_E_DLE_SNDCH = 104;
    public final String  MP_E_DLE_SNDCH_E = "Ecr risponde DLE in SendChar";
    public final int MP_E_UNEXP_SNDCH  = 105;
    public final String  MP_E_UNEXP_SNDCH_E = "Ecr risponde Unexp in SendChar";

    public final int MP_AOC_LEN  = 200;
    /**
     * Each status flag is a single bit, so several can be OR'd into one status word and each
     * tested with a mask.
     */
    public final int MP_IS_IDLE                          = 0x0001;
    public final int MP_IS_IDLE_T                        = 0x0002;
    public final int MP_IS_CRITICAL_ERR                  = 0x0004;
    public final int MP_IS_NORMAL_ERR                    = 0x0008;
    public final int MP_IS_EXEC_CMD                      = 0x0020;
    public final int MP_IS_WAIT_FOR_INPUT                = 0x0040;
    public final int MP_IS_WAIT_FOR_CINPUT               = 0x0080;
    /**
     * Being zero, this value cannot be found with a bit mask. It matches only when the whole
     * status word equals 0.
     */
    public final int ECR_IS_POWEROFF                     = 0x0000;

    /**
     * The mask is 0x0004 | 0x0008 = 0x000C. A status of 0x0009 gives 0x0008 after status &
     * MP_IS_INTERNAL_ERROR, which is non-zero, so an error is present, while 0x0001 gives 0.
     */
    public final int MP_IS_INTERNAL_ERROR = (MP_IS_CRITICAL_ERR|MP_IS_NORMAL_ERR);


    //Interfaccia seriale
    public final char  STX  = 0x02;// Send from ECR at first byte of answer
    /**
     * EOT and ETX are the same byte 0x03, as NAK and NACK are both 0x15, so a comparison against
     * either name matches the same input.
     */
    public final char  EOT  = 0x03;// Send from ECR at last byte of answer
    public final char  ETX  = 0x03;// Send from ECR at last byte of answer
    public final char  ENQ  = 0x05;// Request for status byte
    public final char  ACK  = 0x06;// POS Answer
    public final char  ERR  = 0x07;// POS Answer
    public final char  DLE  = 0x10;// Ascii Value in ECR data
    public final char  NAK  = 0x15;// POS Answer
    public final char  NACK = 0x15;// POS Answer
    public final char  SKIP = 0x18;// POS Answer
    public final char  RSTA = 0x1E;// Read Status byte Check Attempt
    public final char  RSTAE= 0x1F;// RESET2 MANDARE

    //Interfacce da usare su protocollo
    public final short  Serial = 1;// Use Serial Protocol
    public final short  Ethernet = 2;// Use Ethernet Protocol
    public final short  Usb= 3;// Use Usb Protocol

        
    public final int SO_ATTEMPT = 10;

    /**
     * These three flags are distinct bits (0x0001, 0x0002, 0x0800), so they can share one flags
     * value and still be tested one by one.
     */
    public final int ECR_ANSWER= 0x0001;
    public final int ECR_WAIT_ANSWER= 0x0002;
    public final int ECR_ANSWER_TOEV= 0x0800; // risposta in timout


    // Misura della tabella lettura parametri
    public final int MP_NUM_VAT_RATES         = 30;
    public final int MP_NUM_VAT_ID            = 5;
    /**
     * FPTR_RESERVED_WORD and MP_RESERVED_WORD hold the same text; changing only one makes them
     * differ.
     */
    public final String  FPTR_RESERVED_WORD   = "TOTAL";
    public final int MP_SLIP_SELECTION        = 1;
    public final int MP_QUANTITY_I_PLACES     = 4;      // I number digit
    public final int MP_QUANTITY_D_PLACES     = 3;      // D number digit
    public final int MP_QUANTITY_LENGTH       = 5;
    public final String  MP_RESERVED_WORD     = "TOTAL";
    public final int MP_POWER_NOTIFY          = 0;
    public final int MP_DESCRIPTION_LENGTH    = 24;
    public final int MP_MESSAGE_LENGTH        = 24;
    public final int MP_HEADER_LINES          = 5;
    public final int MP_TRAILER_LINES         = 4;
    public  final boolean MP_DUPLICATE_RECEIPT= true;
    // Journal Types
    public final int FPTR_RT_EJ_ORDINAL       = 3;
    public final int FPTR_RT_EJ_DATE          = 4;

    public final boolean _theProtocolH = false;

    public final int ECR_TIMEOUT_LOAD_CONFIG = 600;
    public final int ECR_STATION_BASE = 0;
    public final int ECR_STATION_FPTR= 1;
    public final int ECR_STATION_POSP= 2;
    public final int ECR_TIMEOUT_WAIT_DUMP= 600;
    //Errori thread comunicazione verso ECR
    public final int ECR_E_CRITICAL	= 1;
    public final int ECR_E_SENDDATA	= 2;

    public final int ECR_SLEEP_TIME = 150;
    //Timeout di atesa
    public final long ECR_TIMEOUT_WAIT_ANSW = 15000;
    //Massimo tenativo di connessione
    public static final long FP_MAX_CONNEX=10 ;
    /**
     * The explicit static changes nothing here, since every interface field is static.
     */
    public static final long LD_MAX_CONNEX=10 ;
    public static final long ECR_TIMEOUT_WAIT_MIN=3000;
    public static final long CD_MAX_CONNEX=1 ;

    //Impostazioni tabella parametri
    public final int ECR_ICONFTAB_LEN=76;
    public final int ECR_TAB_RAM_LEN=64;
    public final int ECR_TAB_RAM_EXT_LEN=176;

    // impostazioni LindeDisplay
    public final int     LD_NUM_ROWS             =  2;
    /**
     * The display grid is 2 rows by 16 columns, 32 character cells in all.
     */
    public final int    LD_NUM_COLUMNS          =  16;

        
}
