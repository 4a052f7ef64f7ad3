package elderex.jpos.services;

import elderex.jpos.config.ECRConfiguration;
import elderex.jpos.config.PState;
import elderex.jpos.controller.Controller;
import elderex.jpos.helper.BarcodeBuilder;
import elderex.jpos.helper.BarcodeDefine;
import elderex.jpos.helper.Data;
import elderex.jpos.helper.ElderexEcrDefine;
import elderex.jpos.logging.ElderexLogger;
import elderex.jpos.protocol.MyBuffer;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import jpos.FiscalPrinterConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.FiscalPrinterService19;

public class ElderexFiscalPrinterService implements ElderexEcrDefine,
		FiscalPrinterConst, JposConst, FiscalPrinterService19 {

	/** Reference a Controller object */
	private Controller controller;

	/** Id assigned by the controller when the service is opened */
	private int idService;

	/** Event creator */
	private EventCallbacks ecb;
	private List eventQueue;

	/** Internal configuration */
	ECRConfiguration fptrIntConfig;

	MyBuffer fptrAreaFM;

	/** Logger object */
	ElderexLogger logger;

	// Service properties
	private boolean freezeEvents;

	private String checkHealthText;
	private boolean claimed;
	private boolean deviceEnabled;
	private int outputId;
	private int powerState;
	private int powerNotify;
	private int state;

	private int deviceServiceVersion = 1009001;
	private String deviceServiceDescription = "Fiscal Printer UnifiedPOS Compatible Service Driver,(C) 2007 Sample Vendor";
	private String physicalDeviceDescription = "Fiscal Printer,(C) 2007 Sample Vendor";
	private String physicalDeviceName = "Fiscal Printer,(C) 2007 Sample Vendor";

	private boolean asyncMode;
	private boolean checkTotal;
	private boolean dayOpened;
	private boolean flagWhenIdle;

	private boolean jrnNearEnd;
	private boolean recNearEnd;
	private boolean slpNearEnd;
	private int numVatRates;
	private int quantityDecimalPlaces;
	private int quantityLength;
	private String reservedWord;
	private boolean trainingModeActive;

	// Capabilities
	private boolean capAmountAdjustment;
	private boolean capAmountNotPaid;
	private boolean capCheckTotal;
	private boolean capDuplicateReceipt;
	private boolean capHasVatTable;
	private boolean capPercentAdjustment;
	private boolean capPositiveAdjustment;
	private boolean capReceiptNotPaid;
	private boolean capRemainingFiscalMemory;
	private boolean capReservedWord;
	private boolean capSetHeader;
	private boolean capSetPOSID;
	private boolean capSetVatTable;
	private boolean capSlpFiscalDocument;
	private boolean capSlpFullSlip;
	private boolean capSlpPresent;
	private boolean capSlpValidation;
	private boolean capSubAmountAdjustment;
	private boolean capSubPercentAdjustment;
	private boolean capSubtotal;
	private boolean capXReport;
	private boolean capTrainingMode;
	private boolean capAdditionalLines;
	private boolean capNonFiscalMode;

	private int descriptionLength;
	private int messageLength;
	private int numHeaderLines;
	private int numTrailerLines;
	private String predefinedPaymentLines;

	// Error properties
	private int errorLevel;
	private int errorOutID;
	private int errorState;
	private int errorStation;
	private String errorString;

	private int slipSelection;

	private int printerState;

	private boolean jrnEmpty;
	private boolean recEmpty;
	private boolean slpEmpty;
	private int amountDecimalPlace;
	private boolean coverOpen;
	private int remainingFiscalMemory;

	// Internal Status
	private boolean fEuro;
	private boolean forceAddLines;
	private boolean directIOInProgress;
	private boolean fBeginFiscalReceipt;
	private boolean fBeginNonFiscal;
	private boolean fFiscalReceipt;
	private int quantityIntegerPlaces;

	private boolean isSubtotalPrinted;

	private int fReportType;

	private long[] vatTable;

	/**
	 * Default constructor. Stores the Controller object and initializes
	 * properties
	 */
	public ElderexFiscalPrinterService(Controller controller, Integer fReportType) {
		this.controller = controller;
		this.powerNotify = MP_POWER_NOTIFY;
		this.vatTable = new long[MP_NUM_VAT_RATES];
		// Init internal properties that must not change
		this.descriptionLength = MP_DESCRIPTION_LENGTH;
		this.messageLength = MP_MESSAGE_LENGTH;
		this.numHeaderLines = MP_HEADER_LINES;
		this.numTrailerLines = MP_TRAILER_LINES;
		this.directIOInProgress = false;
		this.printerState = 0;
		for (int i = 0; i < MP_NUM_VAT_RATES; i++)
			this.vatTable[i] = -1;
		this.fReportType = fReportType.intValue();
		this.capAdditionalLines = true;
		this.logger = ElderexLogger.getInstance();
	}

	private void throwException(int errorCode, int errorCodeExtended,
			String msg, String sourceMethod) throws JposException {
		if (logger.isEnabled())
			logger.exception("ElderexFiscalPrinterService", sourceMethod, msg);
		throw new JposException(errorCode, errorCodeExtended, msg);
	}

	private void throwException(int errorCode, String msg, String sourceMethod)
			throws JposException {
		if (logger.isEnabled())
			logger.exception("ElderexFiscalPrinterService", sourceMethod, msg);
		throw new JposException(errorCode, msg);
	}

	/* ********************************************** */
	/* METHODS TO MANAGE SERVICES */
	/* ********************************************** */
	/** Begins printing a fiscal document. Not implemented. */
	public void beginFiscalDocument(int documentAmount) throws JposException {
		throwException(111, "Not implemented", "beginFiscalDocument");
	}

	/** Begins a fiscal receipt. */
	public void beginFiscalReceipt(boolean printHeader) throws JposException {
		if (logger.isEnabled())
			logger.entryMethod("ElderexFiscalPrinterService",
					"beginFiscalReceipt", new Object[] { "printHeader",
							printHeader });
		if (!claimed)
			throwException(103, "beginFiscalReceipt-NotClaimed",
					"beginFiscalReceipt");
		if (claimedByOther())
			throwException(102, "beginFiscalReceipt-Claimed",
					"beginFiscalReceipt");
		if (!deviceEnabled)
			throwException(105, "beginFiscalReceipt-Disabled",
					"beginFiscalReceipt");
		if (state == JPOS_S_BUSY)
			throwException(3, "beginFiscalReceipt-BUSY",
					"beginFiscalReceipt");
		if (!controller.sendRSTA())
			throwException(111, "beginFiscalReceipt-CE",
					"beginFiscalReceipt");
		// Printer must be in monitor state
		if (getInternalPrinterState() != FPTR_PS_MONITOR)
			throwException(114, 207,
					"beginFiscalReceipt-WS", "beginFiscalReceipt");
		// Set logical state in order to let subsequent calls to printRecXXX
		// succeed
		this.fBeginFiscalReceipt = true;
		this.fFiscalReceipt = false;
		this.isSubtotalPrinted = false;
	}

	/** Starts a fixed format output. Not implemented. */
	public void beginFixedOutput(int station, int documentType)
			throws JposException {
		throwException(111, "Not implemented", "beginFixedOutput");
	}

	/** Begins a slip insertion. Not implemented. */
	public void beginInsertion(int timeout) throws JposException {
		throwException(111, "Not implemented", "beginInsertion");
	}

	/** Starts an item list output. Not implemented. */
	public void beginItemList(int vatID) throws JposException {
		throwException(111, "Not implemented", "beginItemList");
	}

	/** Starts a non-fiscal print operation. */
	public void beginNonFiscal() throws JposException {
		if (logger.isEnabled())
			logger.entryMethod("ElderexFiscalPrinterService", "beginNonFiscal",
					null);
		if (!claimed)
			throwException(103, "beginNonFiscal-NotClaimed",
					"beginNonFiscal");
		if (claimedByOther())
			throwException(102, "beginNonFiscal-Claimed",
					"beginNonFiscal");
		if (!deviceEnabled)
			throwException(105, "beginNonFiscal-Disabled",
					"beginNonFiscal");
		if (!this.capNonFiscalMode)
			throwException(106, "beginNonFiscal-Illegal",
					"beginNonFiscal");
		if (state == JPOS_S_BUSY)
			throwException(3, "beginNonFiscal-BUSY", "beginNonFiscal");
		if (!controller.sendRSTA())
			throwException(111, "beginNonFiscal-CE", "beginNonFiscal");
		// Printer must be in monitor state
		if (getInternalPrinterState() != FPTR_PS_MONITOR)
			throwException(114, 207,
					"beginNonFiscal-WS", "beginNonFiscal");
		char[] send = new char[] { 'A', '\u0099' }; // open a non-fiscal document
		int[] data = new int[1];
		Data obj = new Data(send);
		directIO(2, data, obj);
		fBeginNonFiscal = true;
	}

	/** Begins a slip removal. Not implemented. */
	public void beginRemoval(int timeout) throws JposException {
		throwException(111, "Not implemented", "beginRemoval");
	}

	/**
	 * Puts the printer in training mode.
	 */
	public void beginTraining() throws JposException {
		if (logger.isEnabled())
			logger.entryMethod("ElderexFiscalPrinterService", "beginTraining",
					null);
		if (!claimed)
			throwException(103, "beginTraining-NotClaimed",
					"beginTraining");
		if (claimedByOther())
			throwException(102, "beginTraining-Claimed", "beginTraining");
		if (!deviceEnabled)
			throwException(105, "beginTraining-Disabled",
					"beginTraining");
		if (!capTrainingMode)
			throwException(106, "beginTraining-NoCap", "beginTraining");
		if (state == JPOS_S_BUSY)
			throwException(3, "beginTraining-BUSY", "beginTraining");
		if (!controller.sendRSTA())
			throwException(111, "beginTraining-CE", "beginTraining");
		// Printer must be in monitor state and not already in training
		if (getInternalPrinterState() != FPTR_PS_MONITOR || trainingModeActive)
			throwException(114, 207,
					"beginTraining-WS", "beginTraining");
		state = JPOS_S_BUSY;
		setTrainingModeActive(true);
		state = JPOS_S_IDLE;
	}

	/**
	 * Resumes printing after an error.
	 */
	public void clearError() throws JposException {
		if (logger.isEnabled())
			logger.entryMethod("ElderexFiscalPrinterService", "clearError", null);
		if (!claimed)
			throwException(103, "clearError-NotClaimed", "clearError");
		if (claimedByOther())
			throwException(102, "clearError-Claimed", "clearError");
		if (!deviceEnabled)
			throwException(105, "clearError-Disabled", "clearError");
		long status = controller.getIStatus();
		if (status == 20L)
			throwException(111, "clearError-NoHW", "clearError");
		if (!controller.sendRSTA())
			throwException(111, "clearError-CE", "clearError");
		if ((status & MP_IS_NORMAL_ERR) != 0) {
			if (evaluatePrinterStateExtended() == null)
				throwException(111, "clearError-ClearE", "clearError");
		}
	}

	/**
	 * Removes all queued events except pending ErrorEvents.
	 */
	public void clearOutput() throws JposException {
		if (logger.isEnabled())
			logger.entryMethod("ElderexFiscalPrinterService", "clearOutput", null);
		if (!this.claimed)
			throwException(103, "clearOutput-NotClaimed",
					"clearOutput");
		if (this.claimedByOther())
			throwException(102, "clearOutput-Claimed", "clearOutput");

		synchronized (eventQueue) {
			// Remove all events except pending ErrorEvent
			Iterator iterator = eventQueue.iterator();
			while (iterator.hasNext()) {
				JposEvent event = (JposEvent) iterator.next();
				if (!(event instanceof ErrorEvent))
					iterator.remove();
			}
			eventQueue.notifyAll();
		}
	}

	/** Ends a fiscal document. Not implemented. */
	public void endFiscalDocument() throws JposException {
		throwException(111, "Not implemented", "endFiscalDocument");
	}

	/** Ends a fiscal receipt. */
	public void endFiscalReceipt(boolean printHeader) throws JposException {
		if (logger.isEnabled())
			logger.entryMethod("ElderexFiscalPrinterService", "endFiscalReceipt",
					new Object[] { "printHeader", printHeader });
		if (!claimed)
			throwException(103, "endFiscalReceipt-NotClaimed",
					"endFiscalReceipt");
		if (claimedByOther())
			throwException(102, "endFiscalReceipt-Claimed",
					"endFiscalReceipt");
		if (!deviceEnabled)
			throwException(105, "endFiscalReceipt-Disabled",
					"endFiscalReceipt");
		if (state == JPOS_S_BUSY)
			throwException(3, "endFiscalReceipt-BUSY",
					"endFiscalReceipt");
		if (!controller.sendRSTA())
			throwException(111, "endFiscalReceipt-CE", "endFiscalReceipt");
		if (getInternalPrinterState() == FPTR_PS_FISCAL_RECEIPT) {
			if (!fFiscalReceipt) {
				/* ignore endFiscalReceipt if no subtotal or item was printed */
				this.fBeginFiscalReceipt = false;
				return;
			}
			throwException(114, 207,
					"endFiscalReceipt-WS1", "endFiscalReceipt");
		}
		if (getInternalPrinterState() != FPTR_PS_FISCAL_RECEIPT_ENDING)
			throwException(114, 207,
					"endFiscalReceipt-WS2", "endFiscalReceipt");
		if (capAdditionalLines) {
			char[] send = new char[] { 'A', '\u0095' }; // close
			int[] data = new int[1];
			Data obj = new Data(send);
			directIO(2, data, obj);
		}
		this.fBeginFiscalReceipt = false;
	}

	/** Ends a fixed format output. Not implemented. */
	public void endFixedOutput() throws JposException {
		throwException(111, "Not implemented", "endFixedOutput");
	}

	/** Ends a slip insertion. Not implemented. */
	public void endInsertion() throws JposException {
		throwException(111, "Not implemented", "endInsertion");
	}

	/** Ends an item list output. Not implemented. */
	public void endItemList() throws JposException {
		throwException(111, "Not implemented", "endItemList");
	}

	/** Ends a non-fiscal print operation. */
	public void endNonFiscal() throws JposException {
		if (logger.isEnabled())
			logger.entryMethod("ElderexFiscalPrinterService", "endNonFiscal",
					null);
		if (!capNonFiscalMode)
			throwException(106, "endNonFiscal-Illegal", "endNonFiscal");
		if (!claimed)
			throwException(103, "endNonFiscal-NotClaimed",
					"endNonFiscal");
		if (claimedByOther())
			throwException(102, "endNonFiscal-Claimed", "endNonFiscal");
		if (!deviceEnabled)
			throwException(105, "endNonFiscal-Disabled", "endNonFiscal");
		if (state == JPOS_S_BUSY)
			throwException(3, "endNonFiscal-BUSY", "endNonFiscal");
		if (!controller.sendRSTA())
			throwException(111, "endNonFiscal-CE", "endNonFiscal");
		// Printer must be in non-fiscal state
		if (getInternalPrinterState() != FPTR_PS_NONFISCAL)
			throwException(114, 207,
					"endNonFiscal-WS", "endNonFiscal");
		char[] send = new char[] { 'A', '\u0095' }; // close
		int[] data = new int[1];
		Data obj = new Data(send);
		try {
			directIO(2, data, obj);
		} catch (JposException e) {
			throwException(111, "endNonFiscal-SD", "endNonFiscal");
		}
		this.fBeginNonFiscal = false;
	}

	/** Ends a slip removal. Not implemented. */
	public void endRemoval() throws JposException {
		throwException(111, "Not implemented", "endRemoval");
	}

	/**
	 * Returns the printer to non-training mode.
	 */
	public void endTraining() throws JposException {
		if (logger.isEnabled())
			logger.entryMethod("ElderexFiscalPrinterService", "endTraining", null);
		if (!claimed)
			throwException(103, "endTraining-NotClaimed",
					"endTraining");
		if (claimedByOther())
			throwException(102, "endTraining-Claimed", "endTraining");
		if (!deviceEnabled)
			throwException(105, "endTraining-Disabled", "endTraining");
		if (!capTrainingMode)
			throwException(106, "endTraining-NoCap", "endTraining");
		if (state == JPOS_S_BUSY)
			throwException(3, "endTraining-BUSY", "endTraining");
		if (!controller.sendRSTA())
			throwException(111, "endTraining-CE", "endTraining");
		if (getInternalPrinterState() != FPTR_PS_MONITOR
				|| !trainingModeActive)
			throwException(111, 207,
					"endTraining-WS", "endTraining");
		state = JPOS_S_BUSY;
		setTrainingModeActive(false);
		state = JPOS_S_IDLE;
	}

	/** Number of decimal places for amounts. */
	public int getAmountDecimalPlace() throws JposException {
		return amountDecimalPlace;
	}

	public boolean getAsyncMode() throws JposException {
		return asyncMode;
	}

	public boolean getCapAdditionalLines() throws JposException {
		return capAdditionalLines;
	}

	public boolean getCapAmountAdjustment() throws JposException {
		return this.capAmountAdjustment;
	}

	public boolean getCapAmountNotPaid() throws JposException {
		return capAmountNotPaid;
	}

	public boolean getCapCheckTotal() throws JposException {
		return capCheckTotal;
	}

	public boolean getCapCoverSensor() throws JposException {
		return false;
	}

	public boolean getCapDoubleWidth() throws JposException {
		return false;
	}

	public boolean getCapDuplicateReceipt() throws JposException {
		return capDuplicateReceipt;
	}

	public boolean getCapFixedOutput() throws JposException {
		return false;
	}

	public boolean getCapHasVatTable() throws JposException {
		return capHasVatTable;
	}

	public boolean getCapIndependentHeader() throws JposException {
		return false;
	}

	public boolean getCapItemList() throws JposException {
		return false;
	}

	public boolean getCapJrnEmptySensor() throws JposException {
		return false;
	}

	public boolean getCapJrnNearEndSensor() throws JposException {
		return false;
	}

	public boolean getCapJrnPresent() throws JposException {
		return false;
	}

	public boolean getCapNonFiscalMode() throws JposException {
		return capNonFiscalMode;
	}

	public boolean getCapOrderAdjustmentFirst() throws JposException {
		return false;
	}

	public boolean getCapPercentAdjustment() throws JposException {
		return capPercentAdjustment;
	}

	public boolean getCapPositiveAdjustment() throws JposException {
		return capPositiveAdjustment;
	}

	public boolean getCapPowerLossReport() throws JposException {
		return false;
	}

	public int getCapPowerReporting() throws JposException {
		return JPOS_PR_STANDARD;
	}

	public boolean getCapPredefinedPaymentLines() throws JposException {
		return true;
	}

	public boolean getCapRecEmptySensor() throws JposException {
		return false;
	}

	public boolean getCapRecNearEndSensor() throws JposException {
		return false;
	}

	public boolean getCapRecPresent() throws JposException {
		return false;
	}

	public boolean getCapReceiptNotPaid() throws JposException {
		return capReceiptNotPaid;
	}

	public boolean getCapRemainingFiscalMemory() throws JposException {
		return capRemainingFiscalMemory;
	}

	public boolean getCapReservedWord() throws JposException {
		return capReservedWord;
	}

	public boolean getCapSetHeader() throws JposException {
		return capSetHeader;
	}

	public boolean getCapSetPOSID() throws JposException {
		return capSetPOSID;
	}

	public boolean getCapSetStoreFiscalID() throws JposException {
		return false;
	}

	public boolean getCapSetTrailer() throws JposException {
		return false;
	}

	public boolean getCapSetVatTable() throws JposException {
		return capSetVatTable;
	}

	public boolean getCapSlpEmptySensor() throws JposException {
		return false;
	}

	public boolean getCapSlpFiscalDocument() throws JposException {
		return capSlpFiscalDocument;
	}

	public boolean getCapSlpFullSlip() throws JposException {
		return capSlpFullSlip;
	}

	public boolean getCapSlpNearEndSensor() throws JposException {
		return false;
	}

	public boolean getCapSlpPresent() throws JposException {
		return capSlpPresent;
	}

	public boolean getCapSlpValidation() throws JposException {
		return capSlpValidation;
	}

	public boolean getCapSubAmountAdjustment() throws JposException {
		return capSubAmountAdjustment;
	}

	public boolean getCapSubPercentAdjustment() throws JposException {
		return capSubPercentAdjustment;
	}

	public boolean getCapSubtotal() throws JposException {
		return capSubtotal;
	}

	public boolean getCapTrainingMode() throws JposException {
		return capTrainingMode;
	}

	public boolean getCapValidateJournal() throws JposException {
		return false;
	}

	public boolean getCapXReport() throws JposException {
		return capXReport;
	}

	public boolean getCheckTotal() throws JposException {
		return checkTotal;
	}

	public int getCountryCode() throws JposException {
		return FPTR_CC_ITALY;
	}

	public boolean getCoverOpen() throws JposException {
		return coverOpen;
	}

	/** Requests vendor-specific information from the fiscal printer. */
	public void getData(int dataItem, int[] optArgs, String[] data)
			throws JposException {
		if (logger.isEnabled())
			logger.entryMethod("ElderexFiscalPrinterService", "getData",
					new Object[] { "dataItem", dataItem,
							"optArgs", optArgs[0], "data",
							data[0] });
		if (!claimed)
			throwException(103, "getData-NotClaimed", "getData");
		if (claimedByOther())
			throwException(102, "getData-Claimed", "getData");
		if (!deviceEnabled)
			throwException(105, "getData-Disabled", "getData");
		if (state == JPOS_S_BUSY)
			throwException(3, "getData-BUSY", "getData");
		state = JPOS_S_BUSY;
		switch (dataItem) {
		case FPTR_GD_CURRENT_TOTAL:
			getCurrentTotal(data);
			break;
		case FPTR_GD_DAILY_TOTAL:
			getDailyTotal(data);
			break;
		case FPTR_GD_RECEIPT_NUMBER:
			getReceiptNumber(data);
			break;
		case FPTR_GD_REFUND:
			getRefundTotal(data);
			break;
		case FPTR_GD_NOT_PAID:
			getNotPaidTotal(data);
			break;
		case FPTR_GD_MID_VOID:
			getNotPaidNumber(data);
			break;
		case FPTR_GD_Z_REPORT:
			getZReportNumber(data);
			break;
		case FPTR_GD_GRAND_TOTAL:
			getGrandTotal(data);
			break;
		case FPTR_GD_PRINTER_ID:
			getPrinterID(data);
			break;
		case FPTR_GD_FIRMWARE:
			getFirmwareRelease(data);
			break;
		case FPTR_GD_RESTART:
			getRestartNumber(data);
			break;
		default:
			state = JPOS_S_IDLE;
			throwException(106, "Illegal dataItem", "getData");
			break;
		}
		state = JPOS_S_IDLE;
	}

	/**
	 * Returns a string of 10 characters that represents the content of the
	 * current sale total. The value may be negative.
	 */
	private void getCurrentTotal(String[] total) throws JposException {
		MyBuffer fptrAreaTnz = controller.dump(
				fptrIntConfig.getTabRamEx(18),
				fptrIntConfig.getTabRamEx(19),
				'\u0005');
		if (fptrAreaTnz.getLen() != 5) {
			throwException(111, "getCurrentTotal-Fail", "getCurrentTotal");
		}
		char[] buildTotal = new char[10];
		int i = 0;
		// A high nibble of 13 marks a negative total
		if (fptrAreaTnz.getLogicData(0) / 16 == 13) {
			buildTotal[0] = '-';
			buildTotal[1] = (char) (fptrAreaTnz.getLogicData(0) % 16 + 48);
			for (i = 1; i < 5; i++) {
				buildTotal[2 * i] = (char) (fptrAreaTnz.getLogicData(i) / 16 + 48);
				buildTotal[2 * i + 1] = (char) (fptrAreaTnz.getLogicData(i) % 16 + 48);
			}
		} else {
			for (i = 0; i < 5; i++) {
				buildTotal[2 * i] = (char) (fptrAreaTnz.getLogicData(i) / 16 + 48);
				buildTotal[2 * i + 1] = (char) (fptrAreaTnz.getLogicData(i) % 16 + 48);
			}
		}
		total[0] = String.valueOf(buildTotal);
	}

	/**
	 * Returns a string of 10 characters that represents the content of the
	 * current daily total.
	 */
	private void getDailyTotal(String[] total) throws JposException {
		fptrAreaFM = controller.dump(fptrIntConfig.getTabRam(32),
				fptrIntConfig.getTabRam(33), 's');
		if (fptrAreaFM.getLen() != 115) {
			throwException(111, "getDailyTotal-Fail", "getDailyTotal");
		}
		char[] buildTotal = new char[10];
		int i = 0;
		for (i = 0; i < 5; i++) {
			buildTotal[2 * i] = (char) (fptrAreaFM.getLogicData(i + 12) / 16 + 48);
			buildTotal[2 * i + 1] = (char) (fptrAreaFM.getLogicData(i + 12) % 16 + 48);
		}
		total[0] = String.valueOf(buildTotal);
	}

	/**
	 * Returns a string of 4 characters that represents the receipt sequential
	 * number of the current day.
	 */
	private void getReceiptNumber(String[] receiptNumber) throws JposException {
		fptrAreaFM = controller.dump(fptrIntConfig.getTabRam(32),
				fptrIntConfig.getTabRam(33), 's');
		if (fptrAreaFM.getLen() != 115) {
			throwException(111, "getReceiptNumber-Fail",
					"getReceiptNumber");
		}
		char[] buildReceiptNumber = new char[4];
		int i = 0;
		for (i = 0; i < 2; i++) {
			buildReceiptNumber[2 * i] = (char) (fptrAreaFM.getLogicData(i + 6) / 16 + 48);
			buildReceiptNumber[2 * i + 1] = (char) (fptrAreaFM.getLogicData(i + 6) % 16 + 48);
		}
		receiptNumber[0] = String.valueOf(buildReceiptNumber);
	}

	/**
	 * Returns a string of 10 characters that represents the refund total of
	 * the current day.
	 */
	private void getRefundTotal(String[] total) throws JposException {
		fptrAreaFM = controller.dump(fptrIntConfig.getTabRam(32),
				fptrIntConfig.getTabRam(33), 's');
		if (fptrAreaFM.getLen() != 115) {
			throwException(111, "getRefundTotal-Fail", "getRefundTotal");
		}
		char[] buildTotal = new char[10];
		int i = 0;
		for (i = 0; i < 5; i++) {
			buildTotal[2 * i] = (char) (fptrAreaFM.getLogicData(i + 27) / 16 + 48);
			buildTotal[2 * i + 1] = (char) (fptrAreaFM.getLogicData(i + 27) % 16 + 48);
		}
		total[0] = String.valueOf(buildTotal);
	}

	/**
	 * Returns a string of 10 characters that represents the not paid total of
	 * the current day.
	 */
	private void getNotPaidTotal(String[] total) throws JposException {
		fptrAreaFM = controller.dump(fptrIntConfig.getTabRam(32),
				fptrIntConfig.getTabRam(33), 's');
		if (fptrAreaFM.getLen() != 115) {
			throwException(111, "getNotPaidTotal-Fail",
					"getNotPaidTotal");
		}
		char[] buildTotal = new char[10];
		int i = 0;
		for (i = 0; i < 5; i++) {
			buildTotal[2 * i] = (char) (fptrAreaFM.getLogicData(i + 17) / 16 + 48);
			buildTotal[2 * i + 1] = (char) (fptrAreaFM.getLogicData(i + 17) % 16 + 48);
		}
		total[0] = String.valueOf(buildTotal);
	}

	/** Number of not paid receipts. Not implemented. */
	private void getNotPaidNumber(String[] voidedReceipts) throws JposException {
		state = JPOS_S_IDLE;
		throwException(111, "Not implemented", "getNotPaidNumber");
	}

	/**
	 * Returns a string of 4 characters that represents the number of daily
	 * zeroings performed on the unit.
	 */
	private void getZReportNumber(String[] zReportNumber) throws JposException {
		fptrAreaFM = controller.dump(fptrIntConfig.getTabRam(32),
				fptrIntConfig.getTabRam(33), 's');
		if (fptrAreaFM.getLen() != 115)
			throwException(111, "getZReportNumber-Fail",
					"getZReportNumber");
		char[] buildZReportNumber = new char[4];
		int i = 0;
		for (i = 0; i < 2; i++) {
			buildZReportNumber[2 * i] = (char) (fptrAreaFM.getLogicData(i + 65) / 16 + 48);
			buildZReportNumber[2 * i + 1] = (char) (fptrAreaFM.getLogicData(i + 65) % 16 + 48);
		}
		zReportNumber[0] = String.valueOf(buildZReportNumber);
	}

	/**
	 * Returns a string of 12 characters that represents the grand total.
	 */
	private void getGrandTotal(String[] grandTotal) throws JposException {
		fptrAreaFM = controller.dump(fptrIntConfig.getTabRam(32),
				fptrIntConfig.getTabRam(33), 's');
		if (fptrAreaFM.getLen() != 115)
			throwException(111, "getGrandTotal-Fail", "getGrandTotal");
		char[] buildGrandTotal = new char[12];
		int i = 0;
		for (i = 0; i < 6; i++) {
			buildGrandTotal[2 * i] = (char) (fptrAreaFM.getLogicData(i + 70) / 16 + 48);
			buildGrandTotal[2 * i + 1] = (char) (fptrAreaFM.getLogicData(i + 70) % 16 + 48);
		}
		grandTotal[0] = String.valueOf(buildGrandTotal);
	}

	/** Returns a string of 10 characters that represents the printer ID. */
	private void getPrinterID(String[] printerID) throws JposException {
		fptrAreaFM = controller.dump(fptrIntConfig.getTabRam(32),
				fptrIntConfig.getTabRam(33), 's');
		if (fptrAreaFM.getLen() != 115)
			throwException(111, "getPrinterID-Fail", "getPrinterID");
		char[] buildPrinterID = new char[10];
		for (int i = 0; i < 10; i++) {
			buildPrinterID[i] = fptrAreaFM.getLogicData(i + 54);
		}
		printerID[0] = String.valueOf(buildPrinterID);
	}

	/**
	 * Returns a string of 4 characters that represents the firmware release
	 * identifier.
	 */
	private void getFirmwareRelease(String[] release) throws JposException {
		char[] buildRelease = new char[4];
		/* Firmware release is read from the loaded configuration */
		for (int i = 0; i < 4; i++)
			buildRelease[i] = fptrIntConfig.getStrConf(i + 10);
		release[0] = String.valueOf(buildRelease);
	}

	/**
	 * Returns a string of 4 characters that represents the number of the
	 * restart performed on the unit.
	 */
	private void getRestartNumber(String[] restartNumber) throws JposException {
		fptrAreaFM = controller.dump(fptrIntConfig.getTabRam(32),
				fptrIntConfig.getTabRam(33), 's');
		if (fptrAreaFM.getLen() != 115)
			throwException(111, "getRestartNumber-Fail",
					"getRestartNumber");
		char[] buildRestartNumber = new char[4];
		int i = 0;
		for (i = 0; i < 2; i++) {
			buildRestartNumber[2 * i] = (char) (fptrAreaFM.getLogicData(i + 76) / 16 + 48);
			buildRestartNumber[2 * i + 1] = (char) (fptrAreaFM.getLogicData(i + 76) % 16 + 48);
		}
		restartNumber[0] = String.valueOf(buildRestartNumber);
	}

	/** Returns the current date stored in the fiscal printer. */
	public void getDate(String[] date) throws JposException {
		if (logger.isEnabled())
			logger.entryMethod("ElderexFiscalPrinterService", "getDate", null);
		if (!claimed)
			throwException(103, "getDate-NotClaimed", "getDate");
		if (claimedByOther())
			throwException(102, "getDate-Claimed", "getDate");
		if (!deviceEnabled)
			throwException(105, "getDate-Disabled", "getDate");
		if (state == JPOS_S_BUSY)
			throwException(3, "getDate-BUSY", "getDate");
		state = JPOS_S_BUSY;
		char[] send = new char[] { 'T' };
		int[] data = new int[1];
		Data obj = new Data(send);
		directIO(2, data, obj);
		char[] receive = obj.getReceive();
		if (receive == null) {
			state = JPOS_S_IDLE;
			throwException(111, "getDate-BUSY", "getDate");
		}
		char[] buildDate = new char[12];
		buildDate[0] = (char) (receive[31] / 16 + 48);
		buildDate[1] = (char) (receive[31] % 16 + 48);
		buildDate[2] = (char) (receive[32] / 16 + 48);
		buildDate[3] = (char) (receive[32] % 16 + 48);
		buildDate[4] = '2';
		buildDate[5] = '0';
		buildDate[6] = (char) (receive[33] / 16 + 48);
		buildDate[7] = (char) (receive[33] % 16 + 48);
		buildDate[8] = (char) (receive[34] / 16 + 48);
		buildDate[9] = (char) (receive[34] % 16 + 48);
		buildDate[10] = (char) (receive[35] / 16 + 48);
		buildDate[11] = (char) (receive[35] % 16 + 48);
		state = JPOS_S_IDLE;
		date[0] = String.valueOf(buildDate);
	}

	/** Returns whether the day is opened. */
	public boolean getDayOpened() throws JposException {
		// read again from the printer: a receipt opens the day, a Z report closes it
		if (claimed && deviceEnabled)
			doDayOpened();
		return dayOpened;
	}

	/** Maximum length of an item description. */
	public int getDescriptionLength() throws JposException {
		return descriptionLength;
	}

	public boolean getDuplicateReceipt() throws JposException {
		try {
			return capDuplicateReceipt;
		} catch (Exception e) {
			throwException(111, "Not implemented",
					"getDuplicateReceipt");
		}
		return false;
	}

	public int getErrorLevel() throws JposException {
		return errorLevel;
	}

	public int getErrorOutID() throws JposException {
		return errorOutID;
	}

	public int getErrorState() throws JposException {
		return errorState;
	}

	public int getErrorStation() throws JposException {
		return errorStation;
	}

	public String getErrorString() throws JposException {
		return errorString;
	}

	public boolean getFlagWhenIdle() throws JposException {
		return flagWhenIdle;
	}

	public boolean getJrnEmpty() throws JposException {
		return jrnEmpty;
	}

	public boolean getJrnNearEnd() throws JposException {
		return jrnNearEnd;
	}

	public int getMessageLength() throws JposException {
		return messageLength;
	}

	/** Number of header lines. */
	public int getNumHeaderLines() throws JposException {
		return numHeaderLines;
	}

	/** Number of trailer lines. */
	public int getNumTrailerLines() throws JposException {
		return numTrailerLines;
	}

	/** Number of vat rates supported by the printer. */
	public int getNumVatRates() throws JposException {
		return numVatRates;
	}

	public int getOutputID() throws JposException {
		return outputId;
	}

	public int getPowerNotify() throws JposException {
		return powerNotify;
	}

	public int getPowerState() throws JposException {
		return powerState;
	}

	public String getPredefinedPaymentLines() throws JposException {
		return predefinedPaymentLines;
	}

	/** Printer's current operational state. */
	public int getPrinterState() throws JposException {
		if (claimed && deviceEnabled) {
			printerState = evaluatePrinterState();
			return printerState;
		} else
			return FPTR_PS_LOCKED;
	}

	/**
	 * Retrieves the current internal printer state by querying the printer.
	 * 
	 * @return int Printer State
	 * @exception JposException
	 */
	public int getInternalPrinterState() throws JposException {
		printerState = evaluatePrinterState();
		return printerState;
	}

	public int getQuantityDecimalPlaces() throws JposException {
		return quantityDecimalPlaces;
	}

	public int getQuantityLength() throws JposException {
		return quantityLength;
	}

	public boolean getRecEmpty() throws JposException {
		return recEmpty;
	}

	public boolean getRecNearEnd() throws JposException {
		return recNearEnd;
	}

	public int getRemainingFiscalMemory() throws JposException {
		return remainingFiscalMemory;
	}

	public String getReservedWord() throws JposException {
		return reservedWord;
	}

	public int getSlipSelection() throws JposException {
		return slipSelection;
	}

	public boolean getSlpEmpty() throws JposException {
		return slpEmpty;
	}

	public boolean getSlpNearEnd() throws JposException {
		return slpNearEnd;
	}

	/** Returns a totalizer amount. Not implemented. */
	public void getTotalizer(int vatID, int optArgs, String[] data)
			throws JposException {
		throwException(111, "Not implemented", "getTotalizer");
	}

	/** Indicates whether training mode is currently active. */
	public boolean getTrainingModeActive() throws JposException {
		if (doDayOpened())
			this.trainingModeActive = false;
		return trainingModeActive;
	}

	/** Returns a vat entry. Not implemented. */
	public void getVatEntry(int vatID, int optArgs, int[] vatRate)
			throws JposException {
		throwException(111, "Not implemented", "getVatEntry");
	}

	/** Directs the printer to print a duplicate receipt. */
	public void printDuplicateReceipt() throws JposException {
		if (logger.isEnabled())
			logger.entryMethod("ElderexFiscalPrinterService",
					"printDuplicateReceipt", null);
		if (!claimed)
			throwException(103, "printDuplicateReceipt-NotClaimed",
					"printDuplicateReceipt");
		if (claimedByOther())
			throwException(102, "printDuplicateReceipt-Claimed",
					"printDuplicateReceipt");
		if (!deviceEnabled)
			throwException(105, "printDuplicateReceipt-Disabled",
					"printDuplicateReceipt");
		if (!capDuplicateReceipt || !doDayOpened())
			throwException(106, "printDuplicateReceipt-Ill",
					"printDuplicateReceipt");
		if (!controller.sendRSTA())
			throwException(111, "printDuplicateReceipt-CE",
					"printDuplicateReceipt");
		if (state == JPOS_S_BUSY)
			throwException(3, "printDuplicateReceipt-BUSY",
					"printDuplicateReceipt");
		state = JPOS_S_BUSY;
		if (getInternalPrinterState() != FPTR_PS_MONITOR)
			throwException(114, 207,
					"printDuplicateReceipt-WS", "printDuplicateReceipt");
		char[] send = new char[] { 'A', '\u0098' }; // print the last receipt again
		int[] data = new int[1];
		Data obj = new Data(send);
		directIO(2, data, obj);
		state = JPOS_S_IDLE;
	}

	/** Prints a fiscal document line. Not implemented. */
	public void printFiscalDocumentLine(String documentLine)
			throws JposException {
		throwException(111, "Not implemented", "printFiscalDocumentLine");
	}

	/** Prints a fixed output line. Not implemented. */
	public void printFixedOutput(int documentType, int lineNumber, String data)
			throws JposException {
		throwException(111, "Not implemented", "printFixedOutput");
	}

	/**
	 * Prints the specified line while in non-fiscal mode.
	 */
	public void printNormal(int station, String dataPrintNormal)
			throws JposException {
		if (logger.isEnabled())
			logger.entryMethod("ElderexFiscalPrinterService", "printNormal",
					new Object[] { "station", station,
							"dataPrintNormal", dataPrintNormal, });
		if (!claimed)
			throwException(103, "printNormal-NotClaimed", "printNormal");
		if (claimedByOther())
			throwException(102, "printNormal-Claimed", "printNormal");
		if (!deviceEnabled)
			throwException(105, "printNormal-Disabled", "printNormal");
		// Asynchronous mode is not supported
		if (asyncMode) {
			throwException(111, "printNormal-Async", "printNormal");
		} else {
			if (state == JPOS_S_BUSY)
				throwException(3, "printNormal-BUSY", "printNormal");
			state = JPOS_S_BUSY;
			printNormalInternal(station, dataPrintNormal);
			state = JPOS_S_IDLE;
		}
	}

	/**
	 * Prints synchronously a normal ticket output.
	 */
	private void printNormalInternal(int station, String dataPrintNormal)
			throws JposException {
		if (!controller.sendRSTA())
			throwException(111, "printNormalInternal-CE",
					"printNormalInternal");
		if (getInternalPrinterState() != FPTR_PS_NONFISCAL)
			throwException(114, 207,
					"printNormalInternal-WS", "printNormalInternal");
		char[] send = new char[dataPrintNormal.length() + 5];
		dataPrintNormal.getChars(0, dataPrintNormal.length(), send, 5);
		send[0] = 'O';
		send[1] = 0x0D;
		send[2] = 0;
		send[3] = 0;
		send[4] = 0;
		int[] data = new int[1];
		Data obj = new Data(send);
		try {
			directIO(2, data, obj);
		} catch (JposException e) {
			throwException(111, "printNormalInternal-SD",
					"printNormalInternal");
		}
	}

	/** Prints a periodic totals report. Not implemented. */
	public void printPeriodicTotalsReport(String date1, String date2)
			throws JposException {
		throwException(111, "Not implemented",
				"printPeriodicTotalsReport");
	}

	/** Prints a power loss report. Not implemented. */
	public void printPowerLossReport() throws JposException {
		throwException(111, "Not implemented", "printPowerLossReport");
	}

	/**
	 * Prints a line for each item being purchased. If the quantity is zero it
	 * is assumed to be 1 in the printer's internal format.
	 */
	public void printRecItem(String description, long price, int quantity,
			int vatInfo, long unitPrice, String unitName) throws JposException {
		if (logger.isEnabled())
			logger.entryMethod("ElderexFiscalPrinterService", "printRecItem",
					new Object[] { "description", description, "price",
							price, "quantity",
							quantity, "", vatInfo, "unitPrice",
							unitPrice, "unitName", unitName, });
		if (!claimed)
			throwException(103, "printRecItem-NotClaimed",
					"printRecItem");
		if (claimedByOther())
			throwException(102, "printRecItem-Claimed", "printRecItem");
		if (!deviceEnabled)
			throwException(105, "printRecItem-Disabled", "printRecItem");
		// Asynchronous mode is not supported
		if (asyncMode) {
			throwException(111, "printRecItem-Async", "printRecItem");
		} else {
			if (state == JPOS_S_BUSY)
				throwException(3, "printRecItem-BUSY", "printRecItem");
			state = JPOS_S_BUSY;
			printRecItemInternal(description, price, quantity, vatInfo,
					unitPrice, unitName);
			state = JPOS_S_IDLE;
		}
	}

	/**
	 * Prints synchronously a normal receipt line item.
	 */
	private void printRecItemInternal(String description, long price,
			int quantity, int vatInfo, long unitPrice, String unitName)
			throws JposException {
		if (!controller.sendRSTA())
			throwException(111, "printRecItemInternal-CE",
					"printRecItemInternal");
		if (getInternalPrinterState() != FPTR_PS_FISCAL_RECEIPT)
			throwException(114, 207,
					"printRecItemInternal-WS", "printRecItemInternal");
		// Verify vatInfo identification
		if (!isLegalVatValue(vatInfo))
			throwException(114, 217,
					"printRecItemInternal-BVat", "printRecItemInternal");
		// Verify quantity amount
		if (quantity == 0) {
			quantity = 1 * (int) Math.pow(10, quantityDecimalPlaces);
		}
		if (!isLegalQuantity(quantity))
			throwException(114, 213,
					"printRecItemInternal-BQua", "printRecItemInternal");
		// Verify price amount
		price = (long) (price * Math.pow(10, this.quantityDecimalPlaces) / quantity);
		if (!isLegalPrice(price, unitPrice))
			throwException(114, 218,
					"printRecItemInternal-BPri", "printRecItemInternal");
		if (unitName != "")
			description += " " + unitName;
		description = validateDescription(description);
		if (description == null)
			throwException(114, 221,
					"printRecItemInternal-BDescr", "printRecItemInternal");
		StringBuffer sendString = new StringBuffer();
		sendString.append('\u0013');
		sendString.append((char) description.length());
		sendString.append(description);
		sendString.append('\u0091');
		sendString.append(quantityToString(quantity));
		if (price == 0 && unitPrice == 0)
			sendString.append('\n');
		else
			sendString.append(currencyToString(price, unitPrice));
		sendString.append('\u001a');
		sendString.append((char) (75 + vatInfo));
		char[] send = sendString.toString().toCharArray();
		int[] data = new int[1];
		Data obj = new Data(send);
		try {
			directIO(3, data, obj);
			this.isSubtotalPrinted = false;
		} catch (JposException e) {
			throwException(111, "printRecItemInternal-DirectIO",
					"printRecItemInternal");
		}
	}

	private boolean isLegalVatValue(int vatInfo) {
		return vatInfo >= 0 && vatInfo < this.numVatRates;
	}

	private boolean isLegalQuantity(int quantity) {
		if (quantity < 0
				|| quantity >= Math.pow(10, quantityDecimalPlaces
						+ quantityIntegerPlaces)) {
			return false;
		} else if (quantity < Math.pow(10, quantityLength)
				|| quantity % 10 == 0) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isLegalPrice(long priceOnQuantity, long unitPrice) {
		if (priceOnQuantity < 0 || unitPrice < 0)
			return false;
		else if (priceOnQuantity != 0 && unitPrice != 0
				&& priceOnQuantity != unitPrice)
			return false;
		else
			return true;
	}

	/**
	 * Adapts the description to the character set of the printer model and
	 * truncates it to the description length.
	 */
	private String validateDescription(String description) {
		String model = String.valueOf(fptrIntConfig.getStrConf(73))
				+ String.valueOf(fptrIntConfig.getStrConf(74));
		description = description.trim();
		description = description.toUpperCase();
		char[] buildDescription = null;
		switch (fptrIntConfig.getStrConf(68)) {
		case '1':
		case '4':
		case '5':
		case 'B':
		case 'S':
		case 'T':
			description = description.replace("TOTAL", "");
			if (buildDescription == null) {
				buildDescription = description.toCharArray();
			}
			for (int i = 0; i < buildDescription.length; i++) {
				if (buildDescription[i] > 0x7f) {
					buildDescription[i] = ' ';
				}
			}
			break;
		case '6':
		case 'A':
		case 'D':
		case 'H':
			if (buildDescription == null) {
				buildDescription = description.toCharArray();
			}
			// Map accented characters to the printer's code page
			for (int i = 0; i < buildDescription.length; i++) {
				if (buildDescription[i] > 0xe0 && buildDescription[i] < 0xfa)
					buildDescription[i] -= 32;
				if (buildDescription[i] > 0xc0 && buildDescription[i] < 0xd2)
					buildDescription[i] -= 65;
				else if (buildDescription[i] > 0xd2
						&& buildDescription[i] < 0xda)
					buildDescription[i] -= 66;
				else if (buildDescription[i] > 0x7f) {
					buildDescription[i] = ' ';
				}
			}
			break;
		case 'R':
			if (buildDescription == null) {
				buildDescription = description.toCharArray();
			}
			if (model.compareTo("01") != 0 && model.compareTo("03") != 0)
				break;
			for (int i = 0; i < buildDescription.length; i++) {
				if (buildDescription[i] >= 0xe0)
					buildDescription[i] -= 32;
				if (buildDescription[i] >= 0xc0 && buildDescription[i] <= 0xdf)
					buildDescription[i] -= 64;
			}
			break;
		default:
			buildDescription = description.toCharArray();
			break;
		}
		description = String.valueOf(buildDescription);
		if (description.length() > this.descriptionLength) {
			description = description.substring(0, this.descriptionLength);
		}
		return description;
	}

	/**
	 * Convert and format quantity field. Each character of the returned string
	 * represents part of the decimal number translated into printer protocol
	 * characters.
	 * 
	 * @param quantity
	 *            quantity that is translated into mantissa string
	 * 
	 * @return String Translated quantity into mantissa
	 */
	private String quantityToString(int quantity) {
		if ((quantity != 0) && quantity != (1 * 1000)) {
			double dQuantity = quantity
					/ Math.pow(10, quantityDecimalPlaces);
			DecimalFormat decimalFormat = new DecimalFormat();
			StringBuffer formString = new StringBuffer();
			for (int i = 0; i < quantityLength; i++) {
				formString.append('#');
			}
			formString.replace(quantityLength - quantityDecimalPlaces - 1,
					quantityLength - quantityDecimalPlaces, ".");
			decimalFormat.applyPattern(formString.toString());
			String quantityString = decimalFormat.format(dQuantity);
			char[] buildQuantity = quantityString.toCharArray();
			for (int i = 0; i < buildQuantity.length; i++) {
				switch (buildQuantity[i]) {
				case ',':
					buildQuantity[i] = '\r';
					break;
				case '.':
					buildQuantity[i] = '\r';
					break;
				case '0':
					buildQuantity[i] = '\n';
					break;
				default:
					buildQuantity[i] -= 48;
					break;
				}
			}
			quantityString = String.valueOf(buildQuantity);
			quantityString += '\u001b';
			return quantityString;
		} else
			return "";
	}

	/**
	 * Convert and format amount field. Each character of the returned string
	 * represents part of the decimal number translated into printer protocol
	 * characters.
	 * 
	 * @param priceOnQuantity
	 *            amount on multiple items that is translated into mantissa
	 *            string
	 * @param unitPrice
	 *            amount of single item that is translated into mantissa string
	 * 
	 * @return String Translated amount of items into mantissa
	 */
	private String currencyToString(long priceOnQuantity, long unitPrice) {
		String tmp = "0000"; // Integer minimum length
		char[] cTmp = null;

		if (unitPrice > 0) {
			tmp += String.valueOf(unitPrice);
		} else {
			tmp += String.valueOf(priceOnQuantity);
		}

		cTmp = tmp.toCharArray();

		for (int i = 0; i < cTmp.length; i++) {
			switch (cTmp[i]) {
			case '0':
				cTmp[i] = '\n';
				break;
			default:
				cTmp[i] -= 48;
				break;
			}
		}
		tmp = new String(cTmp);

		if (fEuro) {
			if (tmp != "\n\n\n") {
				String p1 = tmp.substring(0, tmp.length() - 2);
				String p2 = tmp.substring(tmp.length() - 2, tmp.length());
				tmp = p1 + '\r' + p2;
			}
		} else {
			tmp = tmp.substring(0, tmp.length() - 4);
		}

		// Strip leading zeros, keeping one digit
		while (tmp.length() > 1 && tmp.toCharArray()[0] == '\n') {
			tmp = tmp.substring(1);
		}

		return tmp;
	}

	/**
	 * Records an adjustment that applies to the most recent sale item.
	 */
	public void printRecItemAdjustment(int adjustmentType, String description,
			long amount, int vatInfo) throws JposException {
		if (logger.isEnabled())
			logger.entryMethod("ElderexFiscalPrinterService",
					"printRecItemAdjustment", new Object[] { "adjustmentType",
							adjustmentType, "description",
							description, "amount", amount, "",
							vatInfo, });
		if (!claimed)
			throwException(103, "printRecItemAdjustment-NotClaimed",
					"printRecItemAdjustment");
		if (claimedByOther())
			throwException(102, "printRecItemAdjustment-Claimed",
					"printRecItemAdjustment");
		if (!deviceEnabled)
			throwException(105, "printRecItemAdjustment-Disabled",
					"printRecItemAdjustment");
		// Asynchronous mode is not supported
		if (asyncMode) {
			throwException(111, "printRecItemAdjustment-Async",
					"printRecItemAdjustment");
		} else {
			if (state == JPOS_S_BUSY)
				throwException(3, "printRecItemAdjustment-BUSY",
						"printRecItemAdjustment");
			state = JPOS_S_BUSY;
			printRecItemAdjustmentInternal(adjustmentType, description, amount,
					vatInfo);
			state = JPOS_S_IDLE;
		}
	}

	/**
	 * Prints synchronously a normal receipt item adjustment.
	 */
	private void printRecItemAdjustmentInternal(int adjustmentType,
			String description, long amount, int vatInfo) throws JposException {
		if (!controller.sendRSTA())
			throwException(111, "printRecItemAdjustmentInternal-CE",
					"printRecItemAdjustmentInternal");
		if (getInternalPrinterState() != FPTR_PS_FISCAL_RECEIPT)
			throwException(114, 207,
					"printRecItemAdjustmentInternal-WS",
					"printRecItemAdjustmentInternal");
		// Item adjustments are not allowed after a subtotal
		if (isSubtotalPrinted)
			throwException(106, "printRecItemAdjustmentInternal-IsSubt",
					"printRecItemAdjustmentInternal");
		// Verify vatInfo identification
		if (!isLegalVatValue(vatInfo))
			throwException(114, 217,
					"printRecItemAdjustmentInternal-BVat",
					"printRecItemAdjustmentInternal");
		// Verify adjustment amount
		if (!isLegalPrice(amount, amount))
			throwException(114, 214,
					"printRecItemAdjustmentInternal-BAmou",
					"printRecItemAdjustmentInternal");
		description = validateDescription(description);
		if (description == null)
			throwException(114, 221,
					"printRecItemAdjustmentInternal-BDescr",
					"printRecItemAdjustmentInternal");
		StringBuffer sendString = new StringBuffer();
		sendString.append(currencyToString(amount, amount));
		switch (adjustmentType) {
		case FPTR_AT_AMOUNT_DISCOUNT:
			if (capAmountAdjustment)
				sendString.append('!');
			else
				throwException(106, "printRecItemAdjustmentInternal-AmountAdj",
						"printRecItemAdjustmentInternal");
			break;
		case FPTR_AT_AMOUNT_SURCHARGE:
			if (capAmountAdjustment)
				sendString.append('"');
			else
				throwException(106, "printRecItemAdjustmentInternal-AmountAdj",
						"printRecItemAdjustmentInternal");
			break;
		case FPTR_AT_PERCENTAGE_DISCOUNT:
			if (capPercentAdjustment)
				sendString.append('\u001f');
			else
				throwException(106, "printRecItemAdjustmentInternal-PercentAdj",
						"printRecItemAdjustmentInternal");
			break;
		case FPTR_AT_PERCENTAGE_SURCHARGE:
			if (capPercentAdjustment)
				sendString.append(' ');
			else
				throwException(106, "printRecItemAdjustmentInternal-PercentAdj",
						"printRecItemAdjustmentInternal");
			break;
		default:
			throwException(106, "printRecItemAdjustmentInternal-BAdjT",
					"printRecItemAdjustmentInternal");
			break;
		}
		sendWithDescription(sendString, description);
	}

	/** Appends the description line, when there is one, to a receipt row and sends the row. */
	private void sendWithDescription(StringBuffer sendString, String description)
			throws JposException {
		if (description.length() > 0) {
			sendString.append('\u0013');
			sendString.append((char) (2 + description.length()));
			sendString.append('\003');
			sendString.append('\0');
			sendString.append(description);
			sendString.append('8');
		}
		char[] send = sendString.toString().toCharArray();
		int[] data = new int[1];
		Data obj = new Data(send);
		directIO(2, data, obj);
	}

	/**
	 * Prints additional message lines; each '\n' starts a new line.
	 */
	public void printRecMessage(String message) throws JposException {
		if (logger.isEnabled())
			logger.entryMethod("ElderexFiscalPrinterService", "printRecMessage",
					new Object[] { "message", message, });
		if (!claimed)
			throwException(103, "printRecMessage-NotClaimed",
					"printRecMessage");
		if (claimedByOther())
			throwException(102, "printRecMessage-Claimed",
					"printRecMessage");
		if (!deviceEnabled)
			throwException(105, "printRecMessage-Disabled",
					"printRecMessage");
		if (!capAdditionalLines)
			throwException(111, "printRecMessage-NotSupported",
					"printRecMessage");
		// Asynchronous mode is not supported
		if (asyncMode) {
			throwException(111, "printRecMessage-Async",
					"printRecMessage");
		} else {
			if (state == JPOS_S_BUSY)
				throwException(3, "printRecMessage-BUSY",
						"printRecMessage");
			state = JPOS_S_BUSY;
			printRecMessageInternal(message);
			state = JPOS_S_IDLE;
		}
	}

	/**
	 * Prints synchronously a normal receipt additional message.
	 */
	private void printRecMessageInternal(String message) throws JposException {
		if (!controller.sendRSTA())
			throwException(111, "printRecMessageInternal-Fail",
					"printRecMessageInternal");
		if (getInternalPrinterState() != FPTR_PS_FISCAL_RECEIPT_ENDING)
			throwException(114, 207,
					"printRecMessageInternal-WS", "printRecMessageInternal");
		String[] tokens = message.split(String.valueOf('\n'));
		for (int i = 0; i < tokens.length; i++) {
			boolean isBarcodeEan = false;
			int nOffset = 0;
			String currToken = tokens[i];
			if (currToken.indexOf('\r') != -1) {
				currToken = currToken.substring(0, currToken.indexOf('\r'));
			}
			currToken = validateDescription(currToken);
			if (currToken == null)
				throwException(114, 221,
						"printRecMessageInternal-BWord",
						"printRecMessageInternal");
			String[] barcode = currToken.toUpperCase().split("");
			if (barcode.length == 2) {
				isBarcodeEan = true;
				nOffset = barcode[0].length();
				currToken = barcode[1];
			}
			StringBuffer sendString = new StringBuffer();
				sendString.append('\u0013');
			sendString.append((char) (currToken.length() + 2));
			sendString.append('\u0004');
			sendString.append('\001');
			sendString.append(currToken);
			sendString.append('8');
			int[] data = new int[1];
			char[] send = sendString.toString().toCharArray();
			Data obj = new Data(send);
			try {
				directIO(2, data, obj);
			} catch (JposException e) {
				throwException(111, "printRecMessageInternal-NoConn",
						"printRecMessageInternal");
			}
		}
	}

	/**
	 * Prints synchronously a receipt additional message indented by the given
	 * number of spaces.
	 */
	private void printRecMessageInternal_offset(String message, int offset)
			throws JposException {
		if (!controller.sendRSTA())
			throwException(111, "printRecMessageInternal-Fail",
					"printRecMessageInternal");
		if (getInternalPrinterState() != FPTR_PS_FISCAL_RECEIPT_ENDING)
			throwException(114, 207,
					"printRecMessageInternal-WS", "printRecMessageInternal");
		String[] tokens = message.split(String.valueOf('\n'));
		for (int i = 0; i < tokens.length; i++) {
			boolean isBarcodeEan = false;
			int nOffset = 0;
			String currToken = tokens[i];
			if (currToken.indexOf('\r') != -1) {
				currToken = currToken.substring(0, currToken.indexOf('\r'));
			}
			currToken = validateDescription(currToken);
			if (currToken == null)
				throwException(114, 221,
						"printRecMessageInternal-BWord",
						"printRecMessageInternal");
			String[] barcode = currToken.toUpperCase().split("");
			if (barcode.length == 2) {
				isBarcodeEan = true;
				nOffset = barcode[0].length();
				currToken = barcode[1];
			}
			StringBuffer spaces = new StringBuffer();
			for (int h = 0; h < offset; h++)
				spaces.append(' ');
			StringBuffer sendString = new StringBuffer();
				sendString.append('\u0013');
			sendString.append((char) (currToken.length() + 2 + offset));
			sendString.append('\u0004');
			sendString.append('\001');
			sendString.append(spaces.toString() + currToken);
			sendString.append('8');
			int[] data = new int[1];
			char[] send = sendString.toString().toCharArray();
			Data obj = new Data(send);
			try {
				directIO(2, data, obj);
			} catch (JposException e) {
				throwException(111, "printRecMessageInternal-NoConn",
						"printRecMessageInternal");
			}
		}
	}

	/** Records a credit sale not yet paid. */
	public void printRecNotPaid(String description, long amount)
			throws JposException {
		if (logger.isEnabled())
			logger.entryMethod("ElderexFiscalPrinterService", "printRecNotPaid",
					new Object[] { "description", description, "amount",
							amount, });
		if (!claimed)
			throwException(103, "printRecNotPaid-NotClaimed",
					"printRecNotPaid");
		if (claimedByOther())
			throwException(102, "printRecNotPaid-Claimed",
					"printRecNotPaid");
		if (!deviceEnabled)
			throwException(105, "printRecNotPaid-Disabled",
					"printRecNotPaid");
		if (!capAmountNotPaid)
			throwException(111, "printRecNotPaid-NotSupported",
					"printRecNotPaid");
		// Asynchronous mode is not supported
		if (asyncMode) {
			throwException(111, "printRecNotPaid-Async",
					"printRecNotPaid");
		} else {
			if (state == JPOS_S_BUSY)
				throwException(3, "printRecNotPaid-BUSY",
						"printRecNotPaid");
			state = JPOS_S_BUSY;
			printRecNotPaidInternal(description, amount);
			state = JPOS_S_IDLE;
		}
	}

	/**
	 * Prints synchronously a normal receipt not paid.
	 */
	private void printRecNotPaidInternal(String description, long amount)
			throws JposException {
		if (!controller.sendRSTA())
			throwException(111, "printRecNotPaidInternal-CE",
					"printRecNotPaidInternal");
		if (getInternalPrinterState() != FPTR_PS_FISCAL_RECEIPT
				&& getInternalPrinterState() != FPTR_PS_FISCAL_RECEIPT_TOTAL)
			throwException(114, 207,
					"printRecNotPaidInternal-WS", "printRecNotPaidInternal");
		// Not allowed in training mode
		if (this.trainingModeActive)
			throwException(114, 207,
					"printRecNotPaidInternal-Training",
					"printRecNotPaidInternal");
		// Verify subtotal amount is not negative
		long toPay = loadCurrentSubtotal();
		if (toPay < 0)
			throwException(114, 220,
					"printRecNotPaidInternal-BTot", "printRecNotPaidInternal");
		else if (!isLegalPrice(amount, amount))
			throwException(114, 214,
					"printRecNotPaidInternal-BTot", "printRecNotPaidInternal");
		description = validateDescription(description);
		if (description == null)
			throwException(114, 221,
					"printRecNotPaidInternal-BWord", "printRecNotPaidInternal");
		StringBuffer sendString = new StringBuffer();
		if (amount > toPay)
			// Not paid amount cannot exceed the subtotal
			throwException(114, 214,
					"printRecNotPaidInternal-DebtFail",
					"printRecNotPaidInternal");
		else if (amount != toPay)
			sendString.append(currencyToString(amount, amount));
		sendString.append('2');
		if (capAdditionalLines
				&& getInternalPrinterState() != FPTR_PS_FISCAL_RECEIPT_TOTAL) {
			char[] send = new char[] { 'A', '\u0097' }; // begin the payment
			int[] data = new int[1];
			Data obj = new Data(send);
			directIO(2, data, obj);
		}
		printerState = FPTR_PS_FISCAL_RECEIPT_TOTAL;
		char[] send = sendString.toString().toCharArray();
		int[] data = new int[1];
		Data obj = new Data(send);
		try {
			directIO(3, data, obj);
		} catch (JposException e) {
			throwException(111, "printRecNotPaidInternal-NoConn",
					"printRecNotPaidInternal");
		}
	}

	/** Prints the specified item amount as a refund. */
	public void printRecRefund(String description, long amount, int vatInfo)
			throws JposException {
		if (logger.isEnabled())
			logger.entryMethod("ElderexFiscalPrinterService", "printRecRefund",
					new Object[] { "description", description, "amount",
							amount, "", vatInfo, });
		if (!claimed)
			throwException(103, "printRecRefund-NotClaimed",
					"printRecRefund");
		if (claimedByOther())
			throwException(102, "printRecRefund-Claimed",
					"printRecRefund");
		if (!deviceEnabled)
			throwException(105, "printRecRefund-Disabled",
					"printRecRefund");
		// Asynchronous mode is not supported
		if (asyncMode) {
			throwException(111, "printRecRefund-Async",
					"printRecRefund");
		} else {
			if (state == JPOS_S_BUSY)
				throwException(3, "printRecRefund-BUSY",
						"printRecRefund");
			state = JPOS_S_BUSY;
			printRecRefundInternal(description, amount, vatInfo);
			state = JPOS_S_IDLE;
		}
	}

	/**
	 * Prints synchronously a normal receipt refund.
	 */
	private void printRecRefundInternal(String description, long amount,
			int vatInfo) throws JposException {
		if (!controller.sendRSTA())
			throwException(111, "printRecRefundInternal-CE",
					"printRecRefundInternal");
		if (getInternalPrinterState() != FPTR_PS_FISCAL_RECEIPT)
			throwException(114, 207,
					"printRecRefundInternal-WS", "printRecRefundInternal");
		if (!isLegalVatValue(vatInfo))
			throwException(114, 217,
					"printRecRefundInternal-BVat", "printRecRefundInternal");
		// Verify item amount
		if (!isLegalPrice(amount, amount))
			throwException(114, 214,
					"printRecRefundInternal-BPri", "printRecRefundInternal");
		description = validateDescription(description);
		if (description == null)
			throwException(114, 221,
					"printRecRefundInternal-BDescr", "printRecRefundInternal");
		StringBuffer sendString = new StringBuffer();
		sendString.append('\u0013');
		sendString.append((char) description.length());
		sendString.append(description);
		sendString.append('\u0091');
		sendString.append('\u001c');
		sendString.append(currencyToString(amount, amount));
		sendString.append('\u001a');
		sendString.append((char) (75 + vatInfo));
		char[] send = sendString.toString().toCharArray();
		int[] data = new int[1];
		Data obj = new Data(send);
		try {
			directIO(3, data, obj);
			this.isSubtotalPrinted = false;
		} catch (JposException e) {
			throwException(111, "printRecRefundInternal-DirectIO",
					"printRecRefundInternal");
		}
	}

	/** Prints the current subtotal. */
	public void printRecSubtotal(long amount) throws JposException {
		if (logger.isEnabled())
			logger.entryMethod("ElderexFiscalPrinterService", "printRecSubtotal",
					new Object[] { "amount", amount, });
		if (!claimed)
			throwException(103, "printRecSubtotal-NotClaimed",
					"printRecSubtotal");
		if (claimedByOther())
			throwException(102, "printRecSubtotal-Claimed",
					"printRecSubtotal");
		if (!deviceEnabled)
			throwException(105, "printRecSubtotal-Disabled",
					"printRecSubtotal");
		// Asynchronous mode is not supported
		if (asyncMode) {
			throwException(111, "printRecSubtotal-Async",
					"printRecSubtotal");
		} else {
			if (state == JPOS_S_BUSY)
				throwException(3, "printRecSubtotal-BUSY",
						"printRecSubtotal");
			state = JPOS_S_BUSY;
			printRecSubtotalInternal(amount);
			state = JPOS_S_IDLE;
		}
	}

	/**
	 * Prints synchronously a normal receipt subtotal.
	 */
	private void printRecSubtotalInternal(long amount) throws JposException {
		if (!controller.sendRSTA())
			throwException(111, "printRecSubtotalInternal-CE",
					"printRecSubtotalInternal");
		if (getInternalPrinterState() != FPTR_PS_FISCAL_RECEIPT)
			throwException(114, 207,
					"printRecSubtotalInternal-WS", "printRecSubtotalInternal");
		long toPay = loadCurrentSubtotal();
		int[] data = new int[1];
		if (capCheckTotal && amount != toPay) {
			char[] send = new char[] { 'A', '\0' }; // clear
			Data obj = new Data(send);
			directIO(2, data, obj);
			throwException(114, 214,
					"printRecSubtotalInternal-BItemA",
					"printRecSubtotalInternal");
		}
		char[] send = new char[] { 'A', 'E' };
		Data obj = new Data(send);
		try {
			directIO(2, data, obj);
		} catch (JposException e) {
			throwException(111, "printRecSubtotalInternal-NoConn",
					"printRecSubtotalInternal");
		}
		this.isSubtotalPrinted = true;
	}

	/** Records an adjustment to the current sale transaction. */
	public void printRecSubtotalAdjustment(int adjustmentType,
			String description, long amount) throws JposException {
		if (logger.isEnabled())
			logger.entryMethod("ElderexFiscalPrinterService",
					"printRecSubtotalAdjustment", new Object[] {
							"adjustmentType", adjustmentType,
							"description", description, "amount",
							amount, });
		if (!claimed)
			throwException(103, "printRecSubtotalAdjustment-NotClaimed",
					"printRecSubtotalAdjustment");
		if (claimedByOther())
			throwException(102, "printRecSubtotalAdjustment-Claimed", 
					"printRecSubtotalAdjustment");
		if (!deviceEnabled)
			throwException(105, "printRecSubtotalAdjustment-Disabled", 
					"printRecSubtotalAdjustment");
		// Asynchronous mode is not supported
		if (asyncMode) {
			throwException(111, "printRecSubtotalAdjustment-Async", 
					"printRecSubtotalAdjustment");
		} else {
			if (state == JPOS_S_BUSY)
				throwException(3, "printRecSubtotalAdjustment-BUSY",
						"printRecSubtotalAdjustment");
			state = JPOS_S_BUSY;
			printRecSubtotalAdjustmentInternal(adjustmentType, description, amount);
			state = JPOS_S_IDLE;
		}
	}

	/**
	 * Prints synchronously a normal receipt subtotal adjustment.
	 */
	private void printRecSubtotalAdjustmentInternal(int adjustmentType, 
					String description, long amount) throws JposException {
		if (!controller.sendRSTA())
			throwException(111, "printRecSubtotalAdjustmentInternal-CE",
					"printRecSubtotalAdjustmentInternal");
		if (getInternalPrinterState() != FPTR_PS_FISCAL_RECEIPT)
			throwException(114, 207,
					"printRecSubtotalAdjustmentInternal-WS",
					"printRecSubtotalAdjustmentInternal");
		// A subtotal must have been printed first
		if (!isSubtotalPrinted)
			throwException(106, "printRecSubtotalAdjustmentInternal-IsSubt",
					"printRecSubtotalAdjustmentInternal");
		// Verify subtotal amount
		if (!isLegalPrice(amount, amount))
			throwException(114, 214,
					"printRecSubtotalAdjustmentInternal-BAmou",
					"printRecSubtotalAdjustmentInternal");
		description = validateDescription(description);
		if (description == null)
			throwException(114, 221,
					"printRecSubtotalAdjustmentInternal-BDescr",
					"printRecSubtotalAdjustmentInternal");
		StringBuffer sendString = new StringBuffer();
		sendString.append(currencyToString(amount, amount));
		switch (adjustmentType) {
		case FPTR_AT_AMOUNT_DISCOUNT:
			if (capSubAmountAdjustment)
				sendString.append('!');
			else
				throwException(106, "printRecSubtotalAdjustmentInternal-AmountAdj",
						"printRecSubtotalAdjustmentInternal");
			break;
		case FPTR_AT_AMOUNT_SURCHARGE:
			if (capSubAmountAdjustment)
				sendString.append('"');
			else
				throwException(106, "printRecSubtotalAdjustmentInternal-AmountAdj",
						"printRecSubtotalAdjustmentInternal");
			break;
		case FPTR_AT_PERCENTAGE_DISCOUNT:
			if (capSubPercentAdjustment)
				sendString.append('\u001f');
			else
				throwException(106, "printRecSubtotalAdjustmentInternal-PercentAdj", 
						"printRecSubtotalAdjustmentInternal");
			break;
		case FPTR_AT_PERCENTAGE_SURCHARGE:
			if (capSubPercentAdjustment)
				sendString.append(' ');
			else
				throwException(106, "printRecSubtotalAdjustmentInternal-PercentAdj",
						"printRecSubtotalAdjustmentInternal");
			break;
		default:
			throwException(106, "printRecSubtotalAdjustmentInternal-BAdjT",
					"printRecSubtotalAdjustmentInternal");
			break;
		}
		sendString.append('\u0013');
		sendString.append((char) (2 + description.length()));
		sendString.append('\003');
		sendString.append('\0');
		sendString.append(description);
		sendString.append('8');
		char[] send = sendString.toString().toCharArray();
		int[] data = new int[1];
		Data obj = new Data(send);
		try {
			directIO(2, data, obj);
			this.isSubtotalPrinted = false;
		} catch (JposException e) {
			throwException(111, "printRecSubtotalAdjustmentInternal-DirectIO",
					"printRecSubtotalAdjustmentInternal");
		}
	}

	/**
	 * Prints the current total and the payment.
	 * 
	 * @param total
	 *            The total to print; checked against the printer subtotal
	 *            when total checking is enabled
	 * @param payment
	 *            The amount of the tender
	 * @param description
	 *            The first character selects the tender ('1'..'7')
	 */
	public void printRecTotal(long total, long payment, String description)
			throws JposException {
		if (logger.isEnabled())
			logger.entryMethod("ElderexFiscalPrinterService", "printRecTotal",
					new Object[] { "total", total, "payment",
							payment, "description", description, });
		if (!claimed)
			throwException(103, "printRecTotal-NotClaimed",
					"printRecTotal");
		if (claimedByOther())
			throwException(102, "printRecTotal-Claimed", "printRecTotal");
		if (!deviceEnabled)
			throwException(105, "printRecTotal-Disabled",
					"printRecTotal");
		// Asynchronous mode is not supported
		if (asyncMode) {
			throwException(111, "printRecTotal-Async", "printRecTotal");
		} else {
			if (state == JPOS_S_BUSY)
				throwException(3, "printRecTotal-BUSY",
						"printRecTotal");
			state = JPOS_S_BUSY;
			printRecTotalInternal(total, payment, description);
			state = JPOS_S_IDLE;
		}
	}

	/**
	 * Prints synchronously a normal receipt total.
	 */
	private void printRecTotalInternal(long total, long payment,
			String description) throws JposException {
		if (!controller.sendRSTA())
			throwException(111, "printRecTotalInternal-CE",
					"printRecTotalInternal");
		if (getInternalPrinterState() != FPTR_PS_FISCAL_RECEIPT
				&& getInternalPrinterState() != FPTR_PS_FISCAL_RECEIPT_TOTAL)
			throwException(114, 207,
					"printRecTotalInternal-WS", "printRecTotalInternal");
		// In training mode only tender '1' is allowed
		if (this.trainingModeActive && description.charAt(0) != '1')
			throwException(114, 215,
					"printRecTotalInternal-BTend", "printRecTotalInternal");
		// Verify subtotal amount
		long toPay = loadCurrentSubtotal();
		if (toPay < 0)
			throwException(114, 220,
					"printRecTotalInternal-BTot", "printRecTotalInternal");
		else if (!isLegalPrice(total, total))
			throwException(114, 214,
					"printRecTotalInternal-BTot", "printRecTotalInternal");
		else if (!isLegalPrice(payment, payment))
			throwException(114, 214,
					"printRecTotalInternal-BPay", "printRecTotalInternal");
		// Verify total against the printer subtotal
		if (getInternalPrinterState() == FPTR_PS_FISCAL_RECEIPT && capCheckTotal)
			if (total != toPay) {
				resetPrinter();
				if (!this.asyncMode)
					throwException(114, 214,
							"printRecTotalInternal-BAmount",
							"printRecTotalInternal");
			}
		description = validateDescription(description);
		if (description == null)
			throwException(114, 221,
					"printRecTotalInternal-BWord", "printRecTotalInternal");
		// Verify tender
		if (description.charAt(0) < '1' || description.charAt(0) > '7')
			throwException(114, 215,
					"printRecTotalInternal-BTend", "printRecTotalInternal");
		StringBuffer sendString = new StringBuffer();
		int tender = description.charAt(0);
		switch (tender) {
		case 1:
		case '1':
			if (payment != toPay)
				sendString.append(currencyToString(payment, payment));
			sendString.append('1');
			break;
		case 2:
		case '4':
			sendString.append(currencyToString(payment, payment));
			sendString.append('4');
			break;
		case 3:
		case '3':
			sendString.append(currencyToString(payment, payment));
			sendString.append('3');
			break;
		case 4:
		case '6':
			if (payment != toPay)
				sendString.append(currencyToString(payment, payment));
			sendString.append('6');
			break;
		case 5:
		case '2':
			if (payment > toPay)
				throwException(114, 214,
						"printRecTotalInternal-DebtFail",
						"printRecTotalInternal");
			if (payment != toPay)
				sendString.append(currencyToString(payment, payment));
			sendString.append('2');
			break;
		case 6:
			sendString.append((char) 0x1);
			sendString.append('5');
			sendString.append(currencyToString(payment, payment));
			sendString.append('1');
			break;
		case 7:
			sendString.append((char) 0x2);
			sendString.append('5');
			sendString.append(currencyToString(payment, payment));
			sendString.append('1');
			break;
		case 10:
			sendString.append(currencyToString(payment, payment));
			sendString.append('>');
			break;
		case 125:
		case 126:
		case 127:
		case 128:
		case 129:
		case 130:
		case 131:
		case 132:
		case 133:
		case 134:
			sendString.append(currencyToString(payment, payment));
			sendString.append((char) tender);
			break;
		default:
			throwException(106, "printRecTotalInternal-IllegalTender",
					"printRecTotalInternal");
			break;
		}
		if (capAdditionalLines
				&& getInternalPrinterState() != FPTR_PS_FISCAL_RECEIPT_TOTAL) {
			char[] send = new char[] { 'A', '\u0097' }; // begin the payment
			int[] data = new int[1];
			Data obj = new Data(send);
			try {
				directIO(2, data, obj);
			} catch (JposException e) {
				throwException(111, "printRecTotalInternal-NoConn",
						"printRecTotalInternal");
			}
		}
		char[] send = sendString.toString().toCharArray();
		int[] data = new int[1];
		Data obj = new Data(send);
		try {
			directIO(2, data, obj);
		} catch (JposException e) {
			throwException(111, "printRecTotalInternal-NoConn",
					"printRecTotalInternal");
		}
		if (fptrIntConfig.getStrConf(68) == '3'
				&& getInternalPrinterState() == FPTR_PS_FISCAL_RECEIPT_ENDING) {
			send = new char[] { 'A', '\u0091' };
			data = new int[1];
			obj = new Data(send);
			directIO(2, data, obj);
		}
	}

	/** Voids the current transaction. */
	public void printRecVoid(String description) throws JposException {
		if (logger.isEnabled())
			logger.entryMethod("ElderexFiscalPrinterService", "printRecVoid",
					new Object[] { "description", description, });
		if (!claimed)
			throwException(103, "printRecVoid-NotClaimed",
					"printRecVoid");
		if (claimedByOther())
			throwException(102, "printRecVoid-Claimed", "printRecVoid");
		if (!deviceEnabled)
			throwException(105, "printRecVoid-Disabled", "printRecVoid");
		// Asynchronous mode is not supported
		if (asyncMode) {
			throwException(111, "printRecVoid-Async", "printRecVoid");
		} else {
			if (state == JPOS_S_BUSY)
				throwException(3, "printRecVoid-BUSY",
						"printRecVoid");
			state = JPOS_S_BUSY;
			printRecVoidInternal(description);
			state = JPOS_S_IDLE;
		}
	}

	/**
	 * Prints synchronously a normal receipt void.
	 */
	private void printRecVoidInternal(String description) throws JposException {
		if (!controller.sendRSTA())
			throwException(111, "printRecVoidInternal-CE",
					"printRecVoidInternal");
		if (getInternalPrinterState() != FPTR_PS_FISCAL_RECEIPT)
			throwException(114, 207,
					"printRecVoidInternal-WS", "printRecVoidInternal");
		description = validateDescription(description);
		if (description == null)
			throwException(114, 221,
					"printRecVoidInternal-BWord", "printRecVoidInternal");
		if (this.capAdditionalLines) {
			char[] send = new char[] { 'A', '\u0097' }; // begin the payment
			int[] data = new int[1];
			Data obj = new Data(send);
			try {
				directIO(2, data, obj);
			} catch (JposException e) {
				throwException(111, 221,
						"printRecVoidInternal-NoConn", "printRecVoidInternal");
			}
		}
		char[] send = new char[] { 'A', '\u0096' }; // void the receipt
		int[] data = new int[1];
		Data obj = new Data(send);
		try {
			directIO(2, data, obj);
		} catch (JposException e) {
			this.fBeginFiscalReceipt = false;
			throwException(111, 221,
					"printRecVoidInternal-Fail", "printRecVoidInternal");
		}
		// Force internal printer state to receipt ending
		this.printerState = FPTR_PS_FISCAL_RECEIPT_ENDING;
	}

	/**
	 * Voids a previous item in the fiscal receipt.
	 * 
	 * @param description
	 *            The description of the item
	 * @param amount
	 *            The total amount of the item. May not be negative.
	 * @param quantity
	 *            The number of units of the item
	 * @param adjustmentType
	 *            The type of adjustment on the item
	 * @param adjustment
	 *            The amount of the adjustment on the item
	 * @param vatInfo
	 *            The VAT rate parameter
	 */
	public void printRecVoidItem(String description, long amount, int quantity,
			int adjustmentType, long adjustment, int vatInfo)
			throws JposException {
		if (logger.isEnabled())
			logger.entryMethod("ElderexFiscalPrinterService",
					"printRecVoidItem", new Object[] { "description",
							description, "amount", amount,
							"quantity", quantity,
							"adjustmentType", adjustmentType,
							"adjustment", adjustment, "", vatInfo, });
		if (!claimed)
			throwException(103, "printRecVoidItem-NotClaimed",
					"printRecVoidItem");
		if (claimedByOther())
			throwException(102, "printRecVoidItem-Claimed",
					"printRecVoidItem");
		if (!deviceEnabled)
			throwException(105, "printRecVoidItem-Disabled",
					"printRecVoidItem");
		// Asynchronous mode is not supported
		if (asyncMode) {
			throwException(111, "printRecVoidItem-Async",
					"printRecVoidItem");
		} else {
			if (state == JPOS_S_BUSY)
				throwException(3, "printRecVoidItem-BUSY",
						"printRecVoidItem");
			state = JPOS_S_BUSY;
			printRecVoidItemInternal(description, amount, quantity,
					adjustmentType, adjustment, vatInfo);
			state = JPOS_S_IDLE;
		}
	}

	/**
	 * Validates a receipt void item.
	 */
	private void printRecVoidItemInternal(String description, long amount,
			int quantity, int adjustmentType, long adjustment, int vatInfo)
			throws JposException {
		if (!controller.sendRSTA())
			throwException(111, "printRecVoidItemInternal-CE",
					"printRecVoidItemInternal");
		if (getInternalPrinterState() != FPTR_PS_FISCAL_RECEIPT)
			throwException(114, 207,
					"printRecVoidItemInternal-WS", "printRecVoidItemInternal");
		description = validateDescription(description);
		if (description == null)
			throwException(114, 221,
					"printRecVoidItemInternal-BDescr", "printRecVoidItemInternal");
		if (!isLegalVatValue(vatInfo))
			throwException(114, 217,
					"printRecVoidItemInternal-BVat", "printRecVoidItemInternal");
		if (!isLegalPrice(amount, amount))
			throwException(114, 214,
					"printRecVoidItemInternal-BPri", "printRecVoidItemInternal");
		if (quantity == 0) {
			quantity = 1 * (int) Math.pow(10, quantityDecimalPlaces);
		}
		if (!isLegalQuantity(quantity))
			throwException(114, 213,
					"printRecVoidItemInternal-BQua", "printRecVoidItemInternal");
		// Percentage adjustments must be whole percentages
		if (adjustmentType != FPTR_AT_AMOUNT_DISCOUNT && adjustmentType != FPTR_AT_AMOUNT_SURCHARGE) {
			if (adjustment / 100 * 100 != adjustment)
				throwException(114, 214,
						"printRecVoidItemInternal-BAmou", "printRecVoidItemInternal");
		} else if (!isLegalPrice(adjustment, adjustment))
			throwException(114, 214,
					"printRecVoidItemInternal-BAmou", "printRecVoidItemInternal");
		StringBuffer sendString = new StringBuffer();
		sendString.append(currencyToString(amount, amount));
		switch (adjustmentType) {
		case FPTR_AT_AMOUNT_DISCOUNT:
			if (capAmountAdjustment)
				sendString.append('!');
			else
				throwException(106, "printRecVoidItemInternal-AmountAdj",
						"printRecVoidItemInternal");
			break;
		case FPTR_AT_AMOUNT_SURCHARGE:
			if (capAmountAdjustment)
				sendString.append('"');
			else
				throwException(106, "printRecVoidItemInternal-AmountAdj",
						"printRecVoidItemInternal");
			break;
		case FPTR_AT_PERCENTAGE_DISCOUNT:
			if (capPercentAdjustment)
				sendString.append('\u001f');
			else
				throwException(106, "printRecVoidItemInternal-PercentAdj",
						"printRecVoidItemInternal");
			break;
		case FPTR_AT_PERCENTAGE_SURCHARGE:
			if (capPercentAdjustment)
				sendString.append(' ');
			else
				throwException(106, "printRecVoidItemInternal-PercentAdj",
						"printRecVoidItemInternal");
			break;
		default:
			throwException(106, "printRecVoidItemInternal-BAdjT",
					"printRecVoidItemInternal");
			break;
		}
		sendWithDescription(sendString, description);
	}

	/** Prints a fiscal report. */
	public void printReport(int reportType, String startNum, String endNum)
			throws JposException {
		if (logger.isEnabled())
			logger.entryMethod("ElderexFiscalPrinterService", "printReport",
					new Object[] { "reportType", reportType,
							"startNum", startNum, "endNum", endNum, });
		if (!claimed)
			throwException(103, "printReport-NotClaimed",
					"printReport");
		if (claimedByOther())
			throwException(102, "printReport-Claimed", "printReport");
		if (!deviceEnabled)
			throwException(105, "printReport-Disabled", "printReport");
		if (state == JPOS_S_BUSY)
			throwException(3, "printReport-BUSY", "printReport");
		state = JPOS_S_BUSY;
		if (!controller.sendRSTA())
			throwException(111, "printReport-CE", "printReport");
		if (getInternalPrinterState() != FPTR_PS_MONITOR) {
			state = JPOS_S_IDLE;
			throwException(114, 207,
					"printReport-WS", "printReport");
		}
		if ((reportType != FPTR_RT_ORDINAL) && (reportType != FPTR_RT_DATE)) {
			if (!this.setOperationalKey((byte) 4)) {
				state = JPOS_S_IDLE;
				throwException(111, "printReport-SetKey4", "printReport");
			}
		} else if (!this.setOperationalKey((byte) 3)) {
			state = JPOS_S_IDLE;
			throwException(111, "printReport-SetKey3",
					"printReport");
		}
		try {
			switch (reportType) {
			case FPTR_RT_ORDINAL:
				printReportFMOrd(startNum, endNum);
				break;
			case FPTR_RT_DATE:
				printReportFMDate(startNum, endNum);
				break;
			case FPTR_RT_EJ_ORDINAL:
				printReportEJOrd(startNum, endNum);
				break;
			case FPTR_RT_EJ_DATE:
				printReportEJDate(startNum, endNum);
				break;
			default:
				state = JPOS_S_IDLE;
				throwException(106, "printReport-ReportType",
						"printReport");
				break;
			}
		} catch (JposException e) {
			state = JPOS_S_IDLE;
			controller.sendRSTA();
			char[] send = new char[] { 'A', '\u0094', '\u0001' }; // key back to 1
			int[] data = new int[1];
			Data obj = new Data(send);
			directIO(2, data, obj);
			throw e;
		}
		if (!this.setOperationalKey((byte) 1)) {
			state = JPOS_S_IDLE;
			throwException(111, "printReport-SetKey1", "printReport");
		}
		if (getInternalPrinterState() != FPTR_PS_MONITOR) {
			state = JPOS_S_IDLE;
			throwException(114, 207,
					"printReport-WS", "printReport");
		}
		state = JPOS_S_IDLE;
	}

	/**
	 * Prints a fiscal memory report by ordinal range.
	 */
	private void printReportFMOrd(String startNum, String endNum)
			throws JposException {
		int start = 0;
		int end = 0;
		try {
			start = Integer.parseInt(startNum);
			end = Integer.parseInt(endNum);
		} catch (NumberFormatException e) {
			throwException(106, "printReportFMOrd-BadParams",
					"printReportFMOrd");
		}
		if (start > end)
			throwException(106, "printReportFMOrd-BadParams",
					"printReportFMOrd");
		int[] data = new int[1];
		char[] send;
		switch (fptrIntConfig.getStrConf(68)) {
		case '3':
		case '6':
			send = new char[] { 'A', (char) fReportType, '\u0093', '\u0091' };
			break;
		default:
			send = ("A" + '\u0001' + '\u0003' + '\u0091' + startNum + '\u0091' + endNum + '\u0091').toCharArray();
			break;
		}
		Data obj = new Data(send);
		directIO(3, data, obj);
	}

	/**
	 * Prints a fiscal memory report by date range.
	 */
	private void printReportFMDate(String startNum, String endNum)
			throws JposException {
		try {
			Long.parseLong(startNum);
			Long.parseLong(endNum);
		} catch (NumberFormatException e) {
			throwException(106, "printReportFMDate-BadParams",
					"printReportFMDate");
		}
		if ((startNum.length() != 12) || (endNum.length() != 12))
			throwException(106, "printReportFMDate-BadParams",
					"printReportFMDate");
		Date start = convertToDate(startNum, "ddMMyyyyHHmm");
		Date end = convertToDate(endNum, "ddMMyyyyHHmm");
		if (start == null || end == null)
			throwException(106, "printReportFMDate-BadParams",
					"printReportFMDate");
		if (start.compareTo(end) > 0)
			throwException(106, "printReportFMDate-BadParams",
					"printReportFMDate");
		int[] data = new int[1];
		char[] send;
		switch (fptrIntConfig.getStrConf(68)) {
		case '3':
		case '6':
			send = new char[] { 'A', (char) fReportType, '\u0093', '\u0091' };
			break;
		default:
			StringBuffer sendString = new StringBuffer();
			sendString.append('A');
			sendString.append('\u0001');
			sendString.append('\u0004');
			sendString.append('\u0091');
			sendString.append(startNum.substring(0, 4)
					+ startNum.substring(6, 8));
			sendString.append('\u0091');
			sendString.append(endNum.substring(0, 4)
					+ endNum.substring(6, 8));
			sendString.append('\u0091');
			send = sendString.toString().toCharArray();
			break;
		}
		Data obj = new Data(send);
		directIO(3, data, obj);
	}

	/**
	 * Prints an electronic journal report by ordinal range within one day.
	 */
	private void printReportEJOrd(String startNum, String endNum)
			throws JposException {
		int first = 0;
		int last = 0;
		try {
			Long.parseLong(startNum);
			Long.parseLong(endNum);
		} catch (NumberFormatException e) {
			throwException(106, "printReportEJOrd-BadParams",
					"printReportEJOrd");
		}
		if ((startNum.length() != 12) || (endNum.length() != 12))
			throwException(106, "printReportEJOrd-BadParams",
					"printReportEJOrd");
		Date start = convertToDate(startNum.substring(0, 6), "ddMMyy");
		Date end = convertToDate(endNum.substring(0, 6), "ddMMyy");
		if (start == null || end == null || start.compareTo(end) != 0)
			throwException(106, "printReportEJOrd-BadParams",
					"printReportEJOrd");
		try {
			first = Integer.parseInt(startNum.substring(6, 12));
			last = Integer.parseInt(endNum.substring(6, 12));
		} catch (NumberFormatException e) {
			throwException(106, "printReportEJOrd-BadParams",
					"printReportEJOrd");
		}
		if (first > last)
			throwException(106, "printReportEJOrd-BadParams",
					"printReportEJOrd");
		int[] data = new int[1];
		char[] send;
		switch (fptrIntConfig.getStrConf(68)) {
		case '3':
		case '6':
			send = new char[] { 'A', (char) fReportType, '\u0093', '\u0091' };
			break;
		default:
			StringBuffer sendString = new StringBuffer();
			sendString.append('A');
			sendString.append('\u0001');
			sendString.append('\u0006');
			sendString.append('\n');
			sendString.append('\u0091');
			sendString.append(startNum.substring(0, 6));
			sendString.append('\u0091');
			sendString.append('\u0091');
			sendString.append(startNum.substring(6, 12));
			sendString.append('\u0091');
			sendString.append(endNum.substring(6, 12));
			sendString.append('\u0091');
			send = sendString.toString().toCharArray();
			break;
		}
		Data obj = new Data(send);
		directIO(3, data, obj);
	}

	/**
	 * Prints an electronic journal report by date range.
	 */
	private void printReportEJDate(String startNum, String endNum)
			throws JposException {
		try {
			Long.parseLong(startNum);
			Long.parseLong(endNum);
		} catch (NumberFormatException e) {
			throwException(106, "printReportEJDate-BadParams",
					"printReportEJDate");
		}
		if ((startNum.length() != 12) || (endNum.length() != 12))
			throwException(106, "printReportEJDate-BadParams",
					"printReportEJDate");
		Date start = convertToDate(startNum.substring(0, 6), "ddMMyy");
		Date end = convertToDate(endNum.substring(0, 6), "ddMMyy");
		if (start == null || end == null)
			throwException(106, "printReportEJDate-BadParams",
					"printReportEJDate");
		if (start.compareTo(end) > 0)
			throwException(106, "printReportEJDate-BadParams",
					"printReportEJDate");
		int[] data = new int[1];
		char[] send;
		switch (fptrIntConfig.getStrConf(68)) {
		case '3':
		case '6':
			send = new char[] { 'A', (char) fReportType, '\u0093', '\u0091' };
			break;
		default:
			StringBuffer sendString = new StringBuffer();
			sendString.append('A');
			sendString.append('\u0001');
			sendString.append('\u0006');
			sendString.append('\n');
			sendString.append('\u0091');
			sendString.append(startNum.substring(0, 6));
			sendString.append('\u0091');
			sendString.append(endNum.substring(0, 6));
			sendString.append('\u0091');
			sendString.append('\u0091');
			sendString.append('\u0091');
			send = sendString.toString().toCharArray();
			break;
		}
		Data obj = new Data(send);
		directIO(3, data, obj);
	}

	/**
	 * Converts a String to Date, according to the specified pattern
	 * 
	 * @param dateString
	 *            String to convert
	 * @param pattern
	 *            pattern matching the format of dateString
	 * @return the Date value, or null if the string cannot be parsed
	 */
	private Date convertToDate(String dateString, String pattern) {
		DateFormat dateFormat = new SimpleDateFormat(pattern);
		Date date = null;
		try {
			date = dateFormat.parse(dateString);
		} catch (ParseException e) {
		}
		return date;
	}

	/** Prints an X report. */
	public void printXReport() throws JposException {
		if (logger.isEnabled())
			logger.entryMethod("ElderexFiscalPrinterService", "printXReport",
					null);
		if (!capXReport)
			throwException(106, "printXReport-Illegal", "printXReport");
		if (!claimed)
			throwException(103, "printXReport-NotClaimed",
					"printXReport");
		if (claimedByOther())
			throwException(102, "printXReport-Claimed", "printXReport");
		if (!deviceEnabled)
			throwException(105, "printXReport-Disabled", "printXReport");
		if (state == JPOS_S_BUSY)
			throwException(3, "printXReport-BUSY", "printXReport");
		state = JPOS_S_BUSY;
		if (!controller.sendRSTA())
			throwException(111, "printXReport-CE", "printXReport");
		if (getInternalPrinterState() != FPTR_PS_MONITOR) {
			state = JPOS_S_IDLE;
			throwException(114, 207,
					"printXReport-WS", "printXReport");
		}
		if (!this.setOperationalKey((byte) 2)) {
			state = JPOS_S_IDLE;
			throwException(111, "printXReport-SetKey2", "printXReport");
		}
		if (getInternalPrinterState() == FPTR_PS_REPORT) {
			char[] send = new char[] { 'A', (char) fReportType,
					'\u0093', '\u0091' };
			int[] data = new int[1];
			Data obj = new Data(send);
			directIO(3, data, obj);
		} else {
			state = JPOS_S_IDLE;
			throwException(111, "printXReport-SetKey2", "printXReport");
		}
		if (!this.setOperationalKey((byte) 1)) {
			state = JPOS_S_IDLE;
			throwException(111, "printXReport-SetKey1", "printXReport");
		}
		if (getInternalPrinterState() != FPTR_PS_MONITOR) {
			state = JPOS_S_IDLE;
			throwException(114, 207,
					"printXReport-SetKey1", "printXReport");
		}
		this.printerState = FPTR_PS_FISCAL_RECEIPT;
	}

	/** Prints a Z report (fiscal total). */
	public void printZReport() throws JposException {
		if (logger.isEnabled())
			logger.entryMethod("ElderexFiscalPrinterService", "printZReport",
					null);
		if (!claimed)
			throwException(103, "printZReport-NotClaimed",
					"printZReport");
		if (claimedByOther())
			throwException(102, "printZReport-Claimed", "printZReport");
		if (!deviceEnabled)
			throwException(105, "printZReport-Disabled", "printZReport");
		if (state == JPOS_S_BUSY)
			throwException(3, "printZReport-BUSY", "printZReport");
		state = JPOS_S_BUSY;
		if (!controller.sendRSTA())
			throwException(111, "printZReport-CE", "printZReport");
		if (getInternalPrinterState() != FPTR_PS_MONITOR) {
			state = JPOS_S_IDLE;
			throwException(114, 207,
					"printZReport-WS", "printZReport");
		}
		if (!this.setOperationalKey((byte) 3)) {
			state = JPOS_S_IDLE;
			throwException(111, "printZReport-SetKey3", "printZReport");
		}
		if (getInternalPrinterState() == FPTR_PS_REPORT) {
			int[] data = new int[1];
			char[] send;
			switch (fptrIntConfig.getStrConf(68)) {
			case '3':
			case '6':
			case 'R':
				send = new char[] { 'A', (char) fReportType,
						'\u0093', '\u0091' };
				break;
			default:
				if (fReportType == 0)
					send = new char[] { 'A', (char) fReportType, '\u0093', '\u0091' };
				else
					send = new char[] { 'A', (char) fReportType, '\u0093', '\u0091' };
				break;
			}
			Data obj = new Data(send);
			directIO(3, data, obj);
		} else {
			state = JPOS_S_IDLE;
			throwException(111, "printZReport-SetKey3", "printZReport");
		}
		if (!this.setOperationalKey((byte) 1)) {
			state = JPOS_S_IDLE;
			throwException(111, "printZReport-SetKey1", "printZReport");
		}
		if (getInternalPrinterState() != FPTR_PS_MONITOR) {
			state = JPOS_S_IDLE;
			throwException(114, 207,
					"printZReport-SetKey1", "printZReport");
		}
		this.printerState = FPTR_PS_FISCAL_RECEIPT;
	}

	/** Brings the printer back to the monitor state. */
	public void resetPrinter() throws JposException {
		if (logger.isEnabled())
			logger.entryMethod("ElderexFiscalPrinterService", "resetPrinter",
					null);
		if (!claimed)
			throwException(103, "resetPrinter-NotClaimed",
					"resetPrinter");
		if (claimedByOther())
			throwException(102, "resetPrinter-Claimed", "resetPrinter");
		if (!deviceEnabled)
			throwException(105, "resetPrinter-Disabled", "resetPrinter");
		setMonitorState();
	}

	public void setAsyncMode(boolean asyncMode) throws JposException {
		this.asyncMode = asyncMode;
	}

	public void setCheckTotal(boolean checkTotal) throws JposException {
		if (capCheckTotal)
			this.checkTotal = checkTotal;
		else
			throwException(106, "setCheckTotal-FP", "setCheckTotal");
	}

	/** Sets the printer date. Not implemented. */
	public void setDate(String date) throws JposException {
		throwException(111, "Not implemented", "setDate");
	}

	public void setDuplicateReceipt(boolean duplicateReceipt)
			throws JposException {
		this.capDuplicateReceipt = duplicateReceipt;
	}

	public void setFlagWhenIdle(boolean flagWhenIdle) throws JposException {
		this.flagWhenIdle = flagWhenIdle;
	}

	/** Modifies printer header lines. */
	public void setHeaderLine(int lineNumber, String text, boolean doubleWidth)
			throws JposException {
		if (!deviceEnabled)
			throwException(106, "setHeaderLine", "setHeaderLine");
		if (getDayOpened())
			throwException(106, "setHeaderLine", "setHeaderLine");
		if ((lineNumber > numHeaderLines) | (lineNumber <= 0))
			throwException(106, "setHeaderLine", "setHeaderLine");
		if (text == "")
			return;
		// Set operational key in programming mode
		setOperationalKey((byte) 4);
		// Select the header line position
		StringBuffer sendString = new StringBuffer();
		sendString.append('A');
		sendString.append('\u0004');
		sendString.append('\u0093');
		sendString.append('\u0091');
		for (int indice = 1; indice < lineNumber; indice++)
			sendString.append('\u0091');
		char[] send = sendString.toString().toCharArray();
		int[] data = new int[1];
		Data obj = new Data(send);
		directIO(3, data, obj);
		// Set header line
		sendString = new StringBuffer();
		sendString.append('A');
		sendString.append('\u0013');
		sendString.append((char) text.length());
		sendString.append(text.toCharArray());
		sendString.append('\u0091');
		send = sendString.toString().toCharArray();
		data = new int[1];
		obj = new Data(send);
		directIO(3, data, obj);
		// Confirm header line
		sendString = new StringBuffer();
		sendString.append('A');
		sendString.append('\u0092');
		sendString.append('\u0091');
		send = sendString.toString().toCharArray();
		data = new int[1];
		obj = new Data(send);
		directIO(3, data, obj);
		// Return in normal operational mode
		setOperationalKey((byte) 1);
	}

	/** Sets the POS id. Not implemented. */
	public void setPOSID(String POSID, String chasierID) throws JposException {
		throwException(111, "Not implemented", "setPOSID");
	}

	/** Sets a reporting mechanism for power problems */
	public void setPowerNotify(int powerNotify) throws JposException {
		if (deviceEnabled)
			throwException(106, "SetPowerNotify", "SetPowerNotify");
		this.powerNotify = powerNotify;
	}

	/** Sets the slip to be inserted in the printer. */
	public void setSlipSelection(int slipSelection) throws JposException {
		if (!claimed)
			throwException(103, "setSlipSelection-NotClaimed",
					"setSlipSelection");
		if (claimedByOther())
			throwException(102, "setSlipSelection-Claimed",
					"setSlipSelection");
		if (!deviceEnabled)
			throwException(105, "setSlipSelection-Disabled",
					"setSlipSelection");
		if ((slipSelection == FPTR_SS_FULL_LENGTH)
				|| (slipSelection == FPTR_SS_VALIDATION))
			this.slipSelection = slipSelection;
	}

	/** Sets the store fiscal ID. Not implemented. */
	public void setStoreFiscalID(String ID) throws JposException {
		throwException(111, "Not implemented", "setStoreFiscalID");
	}

	/** Sets a trailer line. Not implemented. */
	public void setTrailerLine(int lineNumber, String text, boolean doubleWidth)
			throws JposException {
		throwException(111, "Not implemented", "setTrailerLine");
	}

	/**
	 * Writes the vat values set with setVatValue into the printer vat and
	 * department tables. The printer must be in monitor state with the day
	 * not opened.
	 */
	public void setVatTable() throws JposException {
		if (logger.isEnabled())
			logger.entryMethod("ElderexFiscalPrinterService", "setVatTable",
					null);
		if (!claimed)
			throwException(103, "setVatTable-NotClaimed",
					"setVatTable");
		if (claimedByOther())
			throwException(102, "setVatTable-Claimed", "setVatTable");
		if (!deviceEnabled)
			throwException(105, "setVatTable-Disabled", "setVatTable");
		try {
			clearError();
		} catch (JposException e) {
			throwException(111, "setVatTable-Fail", "setVatTable");
		}
		if (getInternalPrinterState() != FPTR_PS_MONITOR) {
			state = JPOS_S_IDLE;
			throwException(114, 207,
					"setVatTable-WS", "setVatTable");
		}
		if (!this.capHasVatTable || doDayOpened())
			throwException(106, "setVatTable-CapOrDayO", "setVatTable");
		if (state == JPOS_S_BUSY)
			throwException(3, "setVatTable-BUSY", "setVatTable");
		state = JPOS_S_BUSY;
		long[] intVatTable = new long[MP_NUM_VAT_ID];
		long[] newVatTable = new long[MP_NUM_VAT_ID];
		long[] intDepTable = new long[MP_NUM_VAT_RATES];
		long[] newDepTable = new long[MP_NUM_VAT_RATES];
		int count = 1;
		boolean flag = false;
		long vatLength = fptrIntConfig.getTabRam(11) * 256
				+ fptrIntConfig.getTabRam(10);
		long depLength = fptrIntConfig.getTabRam(3) * 256
				+ fptrIntConfig.getTabRam(2);
		for (int i = 0; i < MP_NUM_VAT_ID; i++) {
			intVatTable[i] = 0;
			newVatTable[i] = 0;
		}
		// Read the current vat rates from the printer
		for (int i = 1; i < MP_NUM_VAT_ID; i++) {
			long pos = (i * (vatLength))
					+ fptrIntConfig.getTabRam(8)
					+ fptrIntConfig.getTabRam(9) * 256;
			MyBuffer vatBuffer = controller.dump((char) (pos % 256),
					(char) (pos / 256), '\u0002');
			long value = (vatBuffer.getLogicData(0) / 16) * 1000
					+ (vatBuffer.getLogicData(0) % 16) * 100
					+ (vatBuffer.getLogicData(1) / 16) * 10
					+ (vatBuffer.getLogicData(1) % 16);
			intVatTable[i] = value;
		}
		int start = 0;
		if (fptrIntConfig.getStrConf(68) == '3')
			start = 1;
		// Read the department vat links and collect the new distinct rates
		for (int i = 0; i < this.numVatRates; i++) {
			long pos = (i * (depLength)) + 18
					+ fptrIntConfig.getTabRam(0)
					+ fptrIntConfig.getTabRam(1) * 256;
			MyBuffer depBuffer = controller.dump((char) (pos % 256),
					(char) (pos / 256), '\u0001');
			intDepTable[i] = depBuffer.getLogicData(0);
			newDepTable[i] = intDepTable[i];
			for (int j = start; j < MP_NUM_VAT_ID; j++) {
				if (this.vatTable[i] == newVatTable[j]
						|| this.vatTable[i] == -1) {
					flag = true;
				}
			}
			if (!flag)
				newVatTable[count++] = this.vatTable[i];
			flag = false;
		}
		if (count > MP_NUM_VAT_ID) {
			state = JPOS_S_IDLE;
			throwException(106, "setVatTable-Overflow", "setVatTable");
		}
		for (int i = 0; i < this.numVatRates; i++) {
			for (int j = start; j < MP_NUM_VAT_ID; j++) {
				if (newVatTable[j] == this.vatTable[i]) {
					newDepTable[i] = j;
					break;
				}
			}
		}
		setOperationalKey((byte) 4);
		for (int i = 0; i < MP_NUM_VAT_ID; i++) {
			if (newVatTable[i] == intVatTable[i])
				continue;
			else {
				StringBuffer sendString = new StringBuffer();
				sendString.append('A');
				sendString.append('\u0002');
				sendString.append('\u0091');
				sendString.append('\u0003');
				sendString.append('\u0093');
				sendString.append('\u0091');
				for (int j = 1; j < MP_NUM_VAT_ID; j++)
					sendString.append(vatValueToString(newVatTable[j]));
				sendString.append('\u0092');
				sendString.append('\u0092');
				char[] send = sendString.toString().toCharArray();
				int[] data = new int[1];
				Data obj = new Data(send);
				directIO(3, data, obj);
				break;
			}
		}
		for (int i = 0; i < this.numVatRates; i++) {
			if (intDepTable[i] != newDepTable[i]) {
				StringBuffer sendString = new StringBuffer();
				sendString.append('A');
				sendString.append('\u0002');
				sendString.append('\u0091');
				sendString.append('\u0001');
				sendString.append('\u0093');
				sendString.append('\u0091');
				sendString.append(vatValueToString((i + 1) * 100));
				sendString.append('\u0091');
				sendString.append('\u0091');
				sendString.append(vatValueToString(newDepTable[i] * 100));
				sendString.append('\u0092');
				sendString.append('\u0092');
				sendString.append('\u0092');
				char[] send = sendString.toString().toCharArray();
				int[] data = new int[1];
				Data obj = new Data(send);
				directIO(3, data, obj);
			}
		}
		setOperationalKey((byte) 1);
		state = JPOS_S_IDLE;
	}

	/**
	 * Sets the vat value for the given vat ID in the internal vat table; the
	 * values are written to the printer by setVatTable.
	 */
	public void setVatValue(int vatID, String vatValue) throws JposException {
		if (logger.isEnabled())
			logger.entryMethod("ElderexFiscalPrinterService", "setVatValue",
					new Object[] { "", vatID, "vatValue", vatValue, });
		if (!claimed)
			throwException(103, "setVatValue-NotClaimed",
					"setVatValue");
		if (claimedByOther())
			throwException(102, "setVatValue-Claimed", "setVatValue");
		if (!deviceEnabled)
			throwException(105, "setVatValue-Disabled", "setVatValue");
		if (getInternalPrinterState() != FPTR_PS_MONITOR) {
			state = JPOS_S_IDLE;
			throwException(114, 207,
					"setVatValue-WS", "setVatValue");
		}
		if (!this.capHasVatTable || doDayOpened())
			throwException(106, "setVatValue-CapOrDayO", "setVatValue");
		if (state == JPOS_S_BUSY)
			throwException(3, "setVatValue-BUSY", "setVatValue");
		state = JPOS_S_BUSY;
		if (!isLegalVatValue(vatID)) {
			state = JPOS_S_IDLE;
			throwException(106, "", "setVatValue");
		}
		long vatValueLong = Long.parseLong(vatValue);
		long[] newVatTable = new long[MP_NUM_VAT_RATES];
		long numVatID;
		if (fptrIntConfig.getStrConf(68) == '3')
			numVatID = 4;
		else
			numVatID = MP_NUM_VAT_ID;
		for (int i = 0; i < this.numVatRates; i++)
			newVatTable[i] = this.vatTable[i];
		newVatTable[vatID] = vatValueLong;
		int count = 0;
		long[] vatValueTab = new long[MP_NUM_VAT_ID];
		for (int i = 0; i < MP_NUM_VAT_ID; i++)
			vatValueTab[i] = -1;
		// Collect distinct vat values; the printer holds a limited number
		for (int i = 0; i < this.numVatRates; i++) {
			boolean found = false;
			for (int j = 0; j < numVatID; j++) {
				if ((newVatTable[i] == vatValueTab[j]) || newVatTable[i] == -1) {
					found = true;
					break;
				}
			}
			if (!found) {
				if (count == numVatID) {
					state = JPOS_S_IDLE;
					throwException(106, "setVatValue-Overflow",
							"setVatValue");
				}
				vatValueTab[count++] = newVatTable[i];
			}
		}
		// When all slots are used one of them must be the exempt (zero) rate
		if (fptrIntConfig.getStrConf(68) != '3'
				&& count == numVatID) {
			boolean found = false;
			for (int j = 0; j < numVatID; j++)
				if (vatValueTab[j] == 0) {
					found = true;
					break;
				}
			if (!found) {
				state = JPOS_S_IDLE;
				throwException(106, "setVatValue-NoEsente",
						"setVatValue");
			}
		}
		for (int i = 0; i < this.numVatRates; i++)
			this.vatTable[i] = newVatTable[i];
		state = JPOS_S_IDLE;
	}

	/**
	 * Translate a long value into printer protocol characters.
	 * 
	 * @param vatValue
	 *            value that is translated into mantissa string
	 * 
	 * @return vatValueString Translated value into mantissa
	 */
	private String vatValueToString(long vatValue) {
		String vatValueString = "";
		if (vatValue == 0) {
			vatValueString += '\n';
			vatValueString += '\u0091';
		} else {
			DecimalFormat decimalFormat = new DecimalFormat();
			String formString = "#.###";
			decimalFormat.applyPattern(formString);
			float vatValueFloat = vatValue;
			vatValueFloat = vatValueFloat / 100;
			vatValueString = decimalFormat.format(vatValueFloat);
			char[] buildVatValue = vatValueString.toCharArray();
			for (int i = 0; i < buildVatValue.length; i++) {
				if (buildVatValue[i] == ',')
					buildVatValue[i] = '\r';
				else if (buildVatValue[i] == '0')
					buildVatValue[i] = '\n';
				else
					buildVatValue[i] -= 48;
			}
			vatValueString = String.valueOf(buildVatValue);
			vatValueString += '\u0091';
		}
		return vatValueString;
	}

	/** Verifies an item. Not implemented. */
	public void verifyItem(String itemName, int vatID) throws JposException {
		throwException(111, "Not implemented", "verifyItem");
	}

	/**
	 * Retrieve the Printer health and return the status.
	 */
	public void checkHealth(int level) throws JposException {
		if (logger.isEnabled())
			logger.entryMethod("ElderexFiscalPrinterService", "checkHealth",
					new Object[] { "level", level, });
		if (!claimed)
			throwException(103, "checkHealth-NotClaimed",
					"checkHealth");
		if (claimedByOther())
			throwException(102, "checkHealth-Claimed", "checkHealth");
		if (!deviceEnabled)
			throwException(105, "checkHealth-Disabled", "checkHealth");
		switch (level) {
		case JPOS_CH_INTERNAL:
			if (controller.status() == ECR_IS_POWEROFF) {
				checkHealthText = "Internal Check: PowerOff";
				throwException(111, "Internal Check: PowerOff",
						"checkHealth");
			}
			checkHealthText = "Internal Check: OK!";
			return;
		case JPOS_CH_EXTERNAL:
			if (controller.status() == ECR_IS_POWEROFF) {
				checkHealthText = "External Check: PowerOff";
				throwException(111, "External Check: PowerOff",
						"checkHealth");
				break;
			}
			checkHealthText = "External Check: Busy!";
			throwException(113, "External Check: Busy!",
					"checkHealth");
			break;
		case JPOS_CH_INTERACTIVE:
			break;
		default:
			throwException(106, "Level check : Illegal!", "checkHealth");
			return;
		}
		if (controller.status() == ECR_IS_POWEROFF) {
			checkHealthText = "Interactive Check: PowerOff";
			throwException(111, "Interactive Check: PowerOff",
					"checkHealth");
		} else {
			checkHealthText = "Interactive Check: Illegal!";
			throwException(106, "Interactive Check: Illegal!",
					"checkHealth");
		}
		throwException(106, "Level check : Illegal!", "checkHealth");
	}

	/**
	 * Set up the device for use
	 * 
	 * @param timeout
	 *            time in milliseconds to keep trying to claim the device. If
	 *            -1 it waits indefinitely.
	 */
	public void claim(int timeout) throws JposException {
		boolean timedout = false;
		if (logger.isEnabled())
			logger.entryMethod("ElderexFiscalPrinterService", "claim",
					new Object[] { "timeout", timeout, });
		// Cannot claim an already claimed device
		if (claimed)
			throwException(103, "claim-Claimed", "claim");
		// Cannot claim a device that is claimed by another user
		if (claimedByOther())
			throwException(102, "claim-Claimed", "claim");
		if (timeout < -1)
			throwException(106, "claim-Illegal", "claim");
		// Perform the claim task
		long timeStart = Calendar.getInstance().getTimeInMillis();
		while (!controller.fpClaim(idService)) {
			if (timeout == -1)
				continue;
			else {
				long timeToLeave = timeout
						- Calendar.getInstance().getTimeInMillis() + timeStart;
				if (timeToLeave <= 0) {
					timedout = true;
					break;
				}
			}
		}
		if (timedout)
			throwException(112, "claim-Timeout", "claim");
		// Set monitor state
		if (!setMonitorState()) {
			controller.fpRelease(idService);
			throwException(106, "claim-SetMS", "claim");
		}
		this.errorLevel = FPTR_EL_NONE;
		this.errorOutID = -1;
		this.errorState = FPTR_PS_MONITOR;
		this.errorStation = FPTR_S_RECEIPT;
		this.errorString = "";
		// Other internal status setup
		this.claimed = true;
		this.freezeEvents = false;
		this.slipSelection = FPTR_SS_FULL_LENGTH;
	}

	/**
	 * Releases the device and discards the pending events.
	 */
	public void close() throws JposException {
		if (logger.isEnabled())
			logger.entryMethod("ElderexFiscalPrinterService", "close", null);
		if (this.claimed) {
			this.release();
		}
		this.deviceEnabled = false;
		controller.fpClose(idService);
		// Remove remaining events from eventQueue
		synchronized (eventQueue) {
			eventQueue.clear();
			eventQueue = null;
		}
		ecb = null;
	}

	/**
	 * Sends a command to the printer. Commands 100 to 108 print barcodes;
	 * any other command is passed to the controller with a Data object.
	 */
	public void directIO(int command, int[] data, Object object)
			throws JposException {
		if (logger.isEnabled())
			logger.entryMethod("ElderexFiscalPrinterService", "directIO",
					new Object[] { "command", command, "data",
							data, "object", object, });
		if (directIOInProgress)
			throwException(113, "directIO-Busy", "directIO");
		state = JPOS_E_BUSY;
		directIOInProgress = true;
		int res = 0;
		Object[] objExpr = new Object[10];
		int[] flag = new int[1];
		Object[] obj;
		String app;
		LinkedList graphicString;
		int lung;
		Data wrapperSend;
		LinkedList graphicStringAppend;
		Data wrapperSendAppend;
		switch (command) {
		case 100:
			obj = (Object[]) object;
			app = (String) obj[1];
			graphicString = BarcodeBuilder.createString(app);
			lung = BarcodeBuilder.createBitmap(graphicString, data, object);
			wrapperSend = new Data(BarcodeBuilder.prepareSequence(
					graphicString, data, object, lung));
			res = controller.fpDirectIO(idService, 2, data, wrapperSend);
			if (res == 0) {
				directIOInProgress = false;
				state = JPOS_S_IDLE;
				graphicStringAppend = BarcodeBuilder.maskGraph(graphicString,
						object);
				wrapperSendAppend = new Data(BarcodeBuilder.prepareSequence2(
						graphicStringAppend, object));
				res = controller.fpDirectIO(idService, 2, data,
						wrapperSendAppend);
			}
			break;
		case 101:
			obj = (Object[]) object;
			wrapperSend = new Data(
					BarcodeBuilder.centerBarcodeString(obj, data));
			res = controller.fpDirectIO(idService, 2, data, wrapperSend);
			break;
		case 102:
			app = (String) object;
			objExpr[0] = BarcodeDefine.EAN8;
			objExpr[1] = app;
			objExpr[2] = app.length();
			objExpr[3] = 0;
			objExpr[4] = 2;
			objExpr[5] = 8;
			objExpr[6] = 50;
			flag[0] = 1;
			graphicString = BarcodeBuilder.createString(app);
			lung = BarcodeBuilder.createBitmap(graphicString, flag, objExpr);
			wrapperSend = new Data(BarcodeBuilder.prepareSequence(
					graphicString, flag, objExpr, lung));
			res = controller.fpDirectIO(idService, 2, flag, wrapperSend);
			if (res == 0) {
				directIOInProgress = false;
				state = JPOS_S_IDLE;
				graphicStringAppend = BarcodeBuilder.maskGraph(graphicString,
						objExpr);
				wrapperSendAppend = new Data(BarcodeBuilder.prepareSequence2(
						graphicStringAppend, objExpr));
				res = controller.fpDirectIO(idService, 2, flag,
						wrapperSendAppend);
				if (res == 0) {
					wrapperSend = new Data(
							BarcodeBuilder.centerBarcodeString(objExpr, flag));
					res = controller.fpDirectIO(idService, 2, flag, wrapperSend);
				}
			}
			break;
		case 103:
			app = (String) object;
			objExpr[0] = BarcodeDefine.EAN13;
			objExpr[1] = app;
			objExpr[2] = app.length();
			objExpr[3] = 0;
			objExpr[4] = 2;
			objExpr[5] = 8;
			objExpr[6] = 50;
			flag[0] = 1;
			graphicString = BarcodeBuilder.createString(app);
			lung = BarcodeBuilder.createBitmap(graphicString, flag, objExpr);
			wrapperSend = new Data(BarcodeBuilder.prepareSequence(
					graphicString, flag, objExpr, lung));
			res = controller.fpDirectIO(idService, 2, flag, wrapperSend);
			if (res == 0) {
				directIOInProgress = false;
				state = JPOS_S_IDLE;
				graphicStringAppend = BarcodeBuilder.maskGraph(graphicString,
						objExpr);
				wrapperSendAppend = new Data(BarcodeBuilder.prepareSequence2(
						graphicStringAppend, objExpr));
				res = controller.fpDirectIO(idService, 2, flag,
						wrapperSendAppend);
				if (res == 0) {
					wrapperSend = new Data(
							BarcodeBuilder.centerBarcodeString(objExpr, flag));
					res = controller.fpDirectIO(idService, 2, flag, wrapperSend);
				}
			}
			break;
		case 104:
			app = (String) object;
			objExpr[0] = BarcodeDefine.UPCA;
			objExpr[1] = app;
			objExpr[2] = app.length();
			objExpr[3] = 0;
			objExpr[4] = 2;
			objExpr[5] = 8;
			objExpr[6] = 50;
			flag[0] = 1;
			graphicString = BarcodeBuilder.createString(app);
			lung = BarcodeBuilder.createBitmap(graphicString, flag, objExpr);
			wrapperSend = new Data(BarcodeBuilder.prepareSequence(
					graphicString, flag, objExpr, lung));
			res = controller.fpDirectIO(idService, 2, flag, wrapperSend);
			if (res == 0) {
				directIOInProgress = false;
				state = JPOS_S_IDLE;
				graphicStringAppend = BarcodeBuilder.maskGraph(graphicString,
						objExpr);
				wrapperSendAppend = new Data(BarcodeBuilder.prepareSequence2(
						graphicStringAppend, objExpr));
				res = controller.fpDirectIO(idService, 2, flag,
						wrapperSendAppend);
				if (res == 0) {
					wrapperSend = new Data(
							BarcodeBuilder.centerBarcodeString(objExpr, flag));
					res = controller.fpDirectIO(idService, 2, flag, wrapperSend);
				}
			}
			break;
		case 105:
			app = (String) object;
			objExpr[0] = BarcodeDefine.UPCA;
			objExpr[1] = app;
			objExpr[2] = app.length();
			objExpr[3] = 0;
			objExpr[4] = 2;
			objExpr[5] = 8;
			objExpr[6] = 50;
			flag[0] = 1;
			graphicString = BarcodeBuilder.createString(app);
			lung = BarcodeBuilder.createBitmap(graphicString, flag, objExpr);
			wrapperSend = new Data(BarcodeBuilder.prepareSequence(
					graphicString, flag, objExpr, lung));
			res = controller.fpDirectIO(idService, 2, flag, wrapperSend);
			if (res == 0) {
				directIOInProgress = false;
				state = JPOS_S_IDLE;
				graphicStringAppend = BarcodeBuilder.maskGraph(graphicString,
						objExpr);
				wrapperSendAppend = new Data(BarcodeBuilder.prepareSequence2(
						graphicStringAppend, objExpr));
				res = controller.fpDirectIO(idService, 2, flag,
						wrapperSendAppend);
				if (res == 0) {
					wrapperSend = new Data(
							BarcodeBuilder.centerBarcodeString(objExpr, flag));
					res = controller.fpDirectIO(idService, 2, flag, wrapperSend);
				}
			}
			break;
		case 106:
			app = (String) object;
			objExpr[0] = BarcodeDefine.CODE128;
			objExpr[1] = app;
			objExpr[2] = app.length();
			objExpr[3] = 0;
			objExpr[4] = 2;
			objExpr[5] = 8;
			objExpr[6] = 50;
			flag[0] = 1;
			graphicString = BarcodeBuilder.createString(app);
			lung = BarcodeBuilder.createBitmap(graphicString, flag, objExpr);
			wrapperSend = new Data(BarcodeBuilder.prepareSequence(
					graphicString, flag, objExpr, lung));
			res = controller.fpDirectIO(idService, 2, flag, wrapperSend);
			if (res == 0) {
				directIOInProgress = false;
				state = JPOS_S_IDLE;
				graphicStringAppend = BarcodeBuilder.maskGraph(graphicString,
						objExpr);
				wrapperSendAppend = new Data(BarcodeBuilder.prepareSequence2(
						graphicStringAppend, objExpr));
				res = controller.fpDirectIO(idService, 2, flag,
						wrapperSendAppend);
				if (res == 0) {
					wrapperSend = new Data(
							BarcodeBuilder.centerBarcodeString(objExpr, flag));
					res = controller.fpDirectIO(idService, 2, flag, wrapperSend);
				}
			}
			break;
		case 107:
			app = (String) object;
			objExpr[0] = BarcodeDefine.CODE39;
			objExpr[1] = app;
			objExpr[2] = app.length();
			objExpr[3] = 1;
			objExpr[4] = 2;
			objExpr[5] = 8;
			objExpr[6] = 50;
			flag[0] = 1;
			graphicString = BarcodeBuilder.createString(app);
			lung = BarcodeBuilder.createBitmap(graphicString, flag, objExpr);
			wrapperSend = new Data(BarcodeBuilder.prepareSequence(
					graphicString, flag, objExpr, lung));
			res = controller.fpDirectIO(idService, 2, flag, wrapperSend);
			if (res == 0) {
				directIOInProgress = false;
				state = JPOS_S_IDLE;
				graphicStringAppend = BarcodeBuilder.maskGraph(graphicString,
						objExpr);
				wrapperSendAppend = new Data(BarcodeBuilder.prepareSequence2(
						graphicStringAppend, objExpr));
				res = controller.fpDirectIO(idService, 2, flag,
						wrapperSendAppend);
				if (res == 0) {
					wrapperSend = new Data(
							BarcodeBuilder.centerBarcodeString(objExpr, flag));
					res = controller.fpDirectIO(idService, 2, flag, wrapperSend);
				}
			}
			break;
		case 108:
			app = (String) object;
			objExpr[0] = BarcodeDefine.CODE93;
			objExpr[1] = app;
			objExpr[2] = app.length();
			objExpr[3] = 1;
			objExpr[4] = 2;
			objExpr[5] = 8;
			objExpr[6] = 50;
			flag[0] = 1;
			graphicString = BarcodeBuilder.createString(app);
			lung = BarcodeBuilder.createBitmap(graphicString, flag, objExpr);
			wrapperSend = new Data(BarcodeBuilder.prepareSequence(
					graphicString, flag, objExpr, lung));
			res = controller.fpDirectIO(idService, 2, flag, wrapperSend);
			if (res == 0) {
				directIOInProgress = false;
				state = JPOS_S_IDLE;
				graphicStringAppend = BarcodeBuilder.maskGraph(graphicString,
						objExpr);
				wrapperSendAppend = new Data(BarcodeBuilder.prepareSequence2(
						graphicStringAppend, objExpr));
				res = controller.fpDirectIO(idService, 2, flag,
						wrapperSendAppend);
				if (res == 0) {
					wrapperSend = new Data(
							BarcodeBuilder.centerBarcodeString(objExpr, flag));
					res = controller.fpDirectIO(idService, 2, flag, wrapperSend);
				}
			}
			break;
		default:
			res = controller.fpDirectIO(idService, command, data,
					(Data) object);
			break;
		}
		if (res != 0) {
			directIOInProgress = false;
			state = JPOS_S_IDLE;
			throwException(res, "directIO-Failure", "directIO");
		}

		directIOInProgress = false;
		state = JPOS_S_IDLE;
	}

	/** Read text that reflects the response from checkHealth method. */
	public String getCheckHealthText() throws JposException {
		return checkHealthText;
	}

	/** Read if the device is claimed. */
	public boolean getClaimed() throws JposException {
		return claimed;
	}

	/** Read if the device is enabled. */
	public boolean getDeviceEnabled() throws JposException {
		return deviceEnabled;
	}

	/** Read text describing the device service. */
	public String getDeviceServiceDescription() throws JposException {
		if (deviceServiceDescription == null)
			throwException(111, "Not implemented",
					"getDeviceServiceDescription");
		return deviceServiceDescription;
	}

	/** Read service version number. */
	public int getDeviceServiceVersion() throws JposException {
		if (deviceServiceVersion == 0)
			throwException(111, "Not implemented",
					"getDeviceServiceVersion");
		return deviceServiceVersion;
	}

	public boolean getFreezeEvents() throws JposException {
		return freezeEvents;
	}

	/** Read text describing the device. */
	public String getPhysicalDeviceDescription() throws JposException {
		return physicalDeviceDescription;
	}

	public String getPhysicalDeviceName() throws JposException {
		return physicalDeviceName;
	}

	/** Read current device status. */
	public int getState() throws JposException {
		return state;
	}

	/**
	 * Opens the device: registers with the controller, loads the internal
	 * configuration and initializes the properties.
	 */
	public void open(String logicalName, EventCallbacks ecb)
			throws JposException {
		if (logger.isEnabled())
			logger.entryMethod("ElderexFiscalPrinterService", "open",
					new Object[] { "logicalName", logicalName, });
		this.ecb = ecb;
		boolean isValidConfiguration = false;
		if (!controller.isInitOK())
			throwException(104, "open-NoPort", "open");
		this.idService = controller.openFptrControl(this);
		if (idService == -1)
			throwException(104, "open-NoConn", "open");
		isValidConfiguration = loadInternalConfiguration();
		if (!isValidConfiguration) {
			controller.fpClose(idService);
			throwException(111, "open-Fail", "open");
		}
		// Initialize internal DataStructure
		eventQueue = new ArrayList();
		this.checkHealthText = "";
		this.claimed = false;
		this.deviceEnabled = false;
		this.freezeEvents = false;
		this.outputId = 0;
		if (controller.status() == ECR_IS_POWEROFF)
			this.powerState = JPOS_PS_OFF;
		else
			this.powerState = JPOS_PS_ONLINE;
		this.state = JPOS_S_IDLE;
		this.asyncMode = false;
		this.checkTotal = true;
		this.dayOpened = false;
		this.flagWhenIdle = false;
		this.jrnNearEnd = false;
		this.recNearEnd = false;
		this.slpNearEnd = false;
		this.numVatRates = MP_NUM_VAT_RATES;
		this.quantityIntegerPlaces = MP_QUANTITY_I_PLACES;
		this.quantityDecimalPlaces = MP_QUANTITY_D_PLACES;
		this.quantityLength = MP_QUANTITY_LENGTH;
		this.reservedWord = MP_RESERVED_WORD;
		this.trainingModeActive = false;
		// Initialize all model specific properties
		setModelCapabilities();
		setModelProperties();
	}

	/** Releases the device. */
	public void release() throws JposException {
		if (logger.isEnabled())
			logger.entryMethod("ElderexFiscalPrinterService", "release", null);
		if (!claimed) {
			throwException(103, "release-NotClaimed", "release");
		}
		if (claimedByOther()) {
			throwException(102, "release-Claimed", "release");
		}
		if (deviceEnabled) {
			doDeviceEnabled(false);
		}
		this.claimed = false;
		controller.fpRelease(idService);
	}

	/**
	 * Enables or disables the device.
	 */
	public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
		doDeviceEnabled(deviceEnabled);
	}

	public synchronized void setFreezeEvents(boolean freezeEvents)
			throws JposException {
		this.freezeEvents = freezeEvents;
	}

	public void deleteInstance() throws JposException {
	}

	/**
	 * Sets the printer to the monitor state, sending the commands needed to
	 * leave the current state.
	 */
	private boolean setMonitorState() throws JposException {
		long iStatus = controller.getIStatus();
		if (iStatus == 20L)
			throwException(107, "setMonitorState-NoHw",
					"setMonitorState");
		if (!controller.sendRSTA())
			throwException(111, "setMonitorState-CE", "setMonitorState");
		char[] send = new char[] { 'A', '\0' };
		int[] data = new int[1];
		Data obj = new Data(send);
		directIO(2, data, obj);
		int attempts = 0;
		while (attempts++ < 10 && getInternalPrinterState() != FPTR_PS_MONITOR) {
			switch (printerState) {
			case FPTR_PS_FISCAL_RECEIPT:
				send = new char[] { 'A', '\u0096' }; // void the receipt
				obj = new Data(send);
				directIO(2, data, obj);
				this.fBeginFiscalReceipt = false;
				break;
			case FPTR_PS_FISCAL_RECEIPT_TOTAL:
				send = new char[] { 'A', '1' };
				obj = new Data(send);
				directIO(2, data, obj);
				break;
			case FPTR_PS_FISCAL_RECEIPT_ENDING:
				if (capAdditionalLines) {
					send = new char[] { 'A', '\u0095' }; // close
					obj = new Data(send);
					directIO(2, data, obj);
				}
				if (fptrIntConfig.getStrConf(68) == '3') {
					send = new char[] { 'A', '\u0091' };
					obj = new Data(send);
					directIO(2, data, obj);
				}
				this.fBeginFiscalReceipt = false;
				break;
			case FPTR_PS_LOCKED: {
				controller.sendRSTA();
				PState state = evaluatePrinterStateExtended();
				if (state == null)
					throwException(111,
							"Error while retriving extended state",
							"setMonitorState");
				if (state.getOperationalKey() == 1) {
					send = new char[] { 'A', '\0' };
					obj = new Data(send);
					directIO(2, data, obj);
				} else if (state.getOperationalKey() == 4) {
					if (state.getStatusFlags() == 192) {
						send = new char[] { 'A', '\u0092' }; // escape
						obj = new Data(send);
						directIO(2, data, obj);
					}
					this.evaluatePrinterStateExtended();
					this.evaluatePrinterStateExtended();
					send = new char[] { 'A', '\u0094', '\u0001' }; // key back to 1
					obj = new Data(send);
					directIO(2, data, obj);
				}
				break;
			}
			case FPTR_PS_NONFISCAL:
				this.fBeginNonFiscal = false;
				send = new char[] { 'A', '\u0095' }; // close
				obj = new Data(send);
				directIO(2, data, obj);
				break;
			case FPTR_PS_REPORT:
				this.evaluatePrinterStateExtended();
				this.evaluatePrinterStateExtended();
				setOperationalKey((byte) 1);
				break;
			default:
				break;
			}
		}
		if (getInternalPrinterState() != FPTR_PS_MONITOR) {
			throwException(111, "setMonitorState-Fail", "setMonitorState");
		}
		controller.setUsedStation(0);
		return true;
	}

	/**
	 * Sets the position of the operational key (1 to 4) when the printer is
	 * in a state that allows it.
	 */
	private boolean setOperationalKey(byte key) throws JposException {
		// Send a STATUS command to force retrieving current printer status
		if (!controller.sendRSTA())
			return false;
		// Evaluate current printer status
		this.printerState = evaluatePrinterState();
		// Verify if is legal to set key
		if (getInternalPrinterState() != FPTR_PS_MONITOR
				&& getInternalPrinterState() != FPTR_PS_LOCKED
				&& getInternalPrinterState() != FPTR_PS_REPORT)
			return false;
		if (!(key >= 1 && key <= 4))
			return false;
		int[] data = new int[1];
		char[] send = new char[] { 'A', '\u0094', (char) key };
		Data obj = new Data(send);
		directIO(2, data, obj);
		return true;
	}

	/** Loads the configuration through the controller. */
	private boolean loadInternalConfiguration() {
		if (!controller.loadConfiguration())
			return false;
		this.fptrIntConfig = controller.getIntConfig();
		// Amount decimal code 2 selects euro formatting
		if (fptrIntConfig.getStrConf(61) == 0x02)
			fEuro = true;
		else
			fEuro = false;
		return true;
	}

	/** Set the model capabilities of the printer based on the configuration */
	private void setModelCapabilities() {
		char manufacturer = fptrIntConfig.getStrConf(68);
		int release = 0;
		String model = String
				.valueOf(fptrIntConfig.getStrConf(73))
				+ String.valueOf(fptrIntConfig.getStrConf(74));
		for (int i = 10; i < 14; i++) {
			if (fptrIntConfig.getStrConf(i) >= 0x30
					|| fptrIntConfig.getStrConf(i) == 0x00) {
				release *= 10;
				release += fptrIntConfig.getStrConf(i) - 0x30;
			} else if (fptrIntConfig.getStrConf(i) == ','
					|| fptrIntConfig.getStrConf(i) == '.')
				;
			else
				release *= 10;
		}
		// Initialize constant capabilities
		this.capAmountAdjustment = true;
		this.capAmountNotPaid = true;
		this.capCheckTotal = true;
		this.capDuplicateReceipt = true;
		this.capHasVatTable = true;
		this.capPercentAdjustment = true;
		this.capPositiveAdjustment = true;
		this.capReceiptNotPaid = true;
		this.capRemainingFiscalMemory = true;
		this.capReservedWord = true;
		this.capSetHeader = true;
		this.capSetPOSID = true;
		this.capSetVatTable = true;
		this.capSlpFiscalDocument = true;
		this.capSlpFullSlip = true;
		this.capSlpPresent = true;
		this.capSlpValidation = true;
		this.capSubAmountAdjustment = true;
		this.capSubPercentAdjustment = true;
		this.capSubtotal = true;
		this.capXReport = true;
		switch (manufacturer) {
		case '1':
			this.capTrainingMode = true;
			if ((release >= 230) && !forceAddLines)
				this.capAdditionalLines = true;
			break;
		case '2':
		case '3':
		case '4':
		case '5':
			this.capTrainingMode = true;
			break;
		case '6':
			if (release >= 0 && !forceAddLines)
				this.capAdditionalLines = false;
			this.capTrainingMode = true;
			break;
		case '7':
		case '8':
		case '9':
		case 'B':
		case 'C':
		case 'E':
		case 'F':
		case 'G':
		case 'K':
		case 'M':
		case 'R':
			if (model.compareTo("22") == 0)
				this.capAdditionalLines = true;
			break;
		case 'A':
		case 'D':
		case 'H':
			this.capTrainingMode = true;
			this.capAdditionalLines = false;
			break;
		case 'I':
		case 'S':
			if (release >= 0)
				this.capTrainingMode = true;
			if (release >= 330 && !forceAddLines)
				this.capAdditionalLines = true;
			break;
		case 'T':
			this.capTrainingMode = true;
			this.capAdditionalLines = true;
			if ((model.compareTo("21") == 0) && (release >= 150))
				this.capNonFiscalMode = true;
			if ((model.compareTo("22") == 0) && (release >= 130))
				this.capNonFiscalMode = true;
			if ((model.compareTo("23") == 0) && (release >= 100))
				this.capNonFiscalMode = true;
			break;
		default:
			break;
		}
	}

	/** Sets the specific printer model properties. */
	private void setModelProperties() {
		char manufacturer = fptrIntConfig.getStrConf(68);
		int model = (fptrIntConfig.getStrConf(73) - 0x30) * 10
				+ fptrIntConfig.getStrConf(74) - 0x30;
		switch (manufacturer) {
		case '1':
			switch (model) {
			case 1:
				this.descriptionLength = 20;
				this.messageLength = 24;
				this.numHeaderLines = 5;
				this.numTrailerLines = 4;
				this.numVatRates = 9;
				this.predefinedPaymentLines = "";
				this.reservedWord = "TOTALE";
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Evaluate printer state setting internal status flags.
	 */
	private int evaluatePrinterState() throws JposException {
		// No printer query while in non-fiscal mode
		if (fBeginNonFiscal)
			return FPTR_PS_NONFISCAL;
		// Send a STATUS command to retrieve current printer state
		if (!controller.sendRSTA())
			return FPTR_PS_LOCKED;
		// Evaluate current printer status
		PState extendedState = evaluatePrinterStateExtended();
		if (extendedState == null)
			throwException(111, "Error while retriving extended state",
					"evaluatePrinterState");
		if (extendedState.getErrorCode() != 0)
			return FPTR_PS_LOCKED;
		if (extendedState.getTransactionFlags() == 0
				&& extendedState.getStatusFlags() == 66)
			extendedState.setStatusFlags((byte) 65);
		// Clear bit 5 of the status flags
		extendedState.setStatusFlags((byte) (extendedState.getStatusFlags() & 0xdf));
		switch (extendedState.getOperationalKey()) {
		case 1:
			switch (extendedState.getStatusFlags()) {
			case 0:
				if (extendedState.getTransactionFlags() == 1) {
					this.fFiscalReceipt = true;
					this.fBeginFiscalReceipt = true;
					return FPTR_PS_FISCAL_RECEIPT_ENDING;
				}
				break;
			case 64:
				this.fFiscalReceipt = true;
				this.fBeginFiscalReceipt = true;
				return FPTR_PS_FISCAL_RECEIPT_ENDING;
			case 65:
			case 67:
				if (!this.fBeginFiscalReceipt) {
					this.fFiscalReceipt = false;
					return FPTR_PS_MONITOR;
				}
				if (this.fBeginFiscalReceipt && !this.fFiscalReceipt) {
					return FPTR_PS_FISCAL_RECEIPT;
				}
				return FPTR_PS_FISCAL_RECEIPT_ENDING;
			case 66:
				if (extendedState.getTransactionFlags() == 0) {
					this.fFiscalReceipt = true;
					this.fBeginFiscalReceipt = true;
					return FPTR_PS_FISCAL_RECEIPT_ENDING;
				}
				if (extendedState.getTransactionFlags() == 1) {
					this.fFiscalReceipt = true;
					this.fBeginFiscalReceipt = true;
					return FPTR_PS_FISCAL_RECEIPT;
				}
				if (extendedState.getTransactionFlags() == 33) {
					this.fFiscalReceipt = true;
					this.fBeginFiscalReceipt = true;
					return FPTR_PS_FISCAL_RECEIPT_TOTAL;
				}
				break;
			default:
				break;
			}
			break;
		case 2:
		case 3:
			return FPTR_PS_REPORT;
		case 4:
			return FPTR_PS_LOCKED;
		default:
			break;
		}
		if ((extendedState.getStatusFlags() & 1) != 0) {
			if (!this.fBeginFiscalReceipt) {
				this.fFiscalReceipt = false;
				return FPTR_PS_MONITOR;
			}
			if (this.fBeginFiscalReceipt && !this.fFiscalReceipt) {
				return FPTR_PS_FISCAL_RECEIPT;
			}
			if (this.fBeginFiscalReceipt && this.fFiscalReceipt) {
				return FPTR_PS_FISCAL_RECEIPT_ENDING;
			}
		}
		if ((extendedState.getTransactionFlags() & 1) > 0) {
			this.fBeginFiscalReceipt = true;
			this.fFiscalReceipt = true;
			return FPTR_PS_FISCAL_RECEIPT_ENDING;
		}
		return FPTR_PS_LOCKED;
	}

	/**
	 * Retrieve current extended printer state invoking direct I/O method.
	 * Return null if it can't obtain a valid reply from the printer within
	 * three attempts.
	 * 
	 * @return extendedState of printer
	 */
	private PState evaluatePrinterStateExtended() {
		PState extendedState = new PState();
		int[] data = new int[1];
		char[] send = new char[] { 'S' };
		Data obj = new Data(send);
		int attempts = 1;
		boolean stateEvaluated = false;
		do {
			try {
				directIO(2, data, obj);
				extendedState.setStatusFlags((byte) obj.getReceive(1));
				extendedState.setErrorCode((byte) obj.getReceive(2));
				extendedState.setTransactionFlags((byte) obj.getReceive(3));
				extendedState.setSimulatedKey((byte) obj.getReceive(4));
				extendedState.setOperationalKey((byte) obj.getReceive(5));
				stateEvaluated = true;
			} catch (JposException e) {
				// Retry sending an 'A' followed by a new status request
				send = new char[] { 'A', '\0' };
				obj = new Data(send);
				try {
					directIO(2, data, obj);
				} catch (JposException err) {
					// Ignored: the status request is retried anyway
				}
				send = new char[] { 'S' };
				obj = new Data(send);
			}
		} while (++attempts <= 3 && !stateEvaluated);
		if (!stateEvaluated)
			extendedState = null;
		return extendedState;
	}

	/**
	 * Verify that fptr service has been claimed by other process.
	 */
	private boolean claimedByOther() {
		return !claimed && controller.fptrClaimed();
	}

	/**
	 * Activate, deactivate training mode
	 * 
	 * @param trainingModeActive
	 *            set if training mode is active or not
	 */
	private void setTrainingModeActive(boolean trainingModeActive)
			throws JposException {
		if (evaluatePrinterState() != FPTR_PS_MONITOR) {
			throwException(114, 207,
					"setTrainingModeActive-WS", "setTrainingModeActive");
		}
		char[] send = null;
		switch (fptrIntConfig.getStrConf(68)) {
		case '1':
		case '3':
		case '9':
		case 'K':
		case 'C':
		case 'E':
		case 'M':
		case '6':
		case '7':
		case '8':
		case '2':
		case 'Z':
			if (trainingModeActive) {
				send = new char[] { 'A', '\u009a' }; // training on
			} else {
				send = new char[] { 'A', '\u009b' }; // training off
			}
			break;
		case 'H':
		case 'T':
		case 'A':
		case 'D':
		case 'I':
		case 'S':
		case 'F':
		case 'G':
		case 'R':
			if (trainingModeActive) {
				send = new char[] { 'A', '\u009a' }; // training on
			} else {
				send = new char[] { 'A', '\u009b' }; // training off
			}
			break;
		default:
			throwException(111, "Not supported manufacturer",
					"setTrainingModeActive");
			break;
		}
		if (!setOperationalKey((byte) 4)) {
			throwException(111, "setTrainingModeActive-FailKeyP",
					"setTrainingModeActive");
		}
		int[] data = new int[1];
		Data obj = new Data(send);
		try {
			directIO(2, data, obj);
		} catch (JposException e) {
			this.setOperationalKey((byte) 1);
			throwException(111, "setTrainingModeActive-I/O",
					"setTrainingModeActive");
		}
		if (!setOperationalKey((byte) 1)) {
			throwException(111, "setTrainingModeActive-FailKeyR",
					"setTrainingModeActive");
		}
		this.trainingModeActive = trainingModeActive;
	}

	/**
	 * Set the enabled device.
	 * 
	 * @param enabled
	 *            to enable or disable the fptr device
	 */
	private void doDeviceEnabled(boolean enabled) throws JposException {
		// Check if the printer is ok
		if (enabled) {
			long iStatus = controller.getIStatus();
			int attempts = 1;
			while (((iStatus & 0x10L) > 0) && (attempts <= 3)) {
				try {
					Thread.sleep(200);
				} catch (Exception e) {
				}
				iStatus = controller.getIStatus();
				attempts++;
			}
			if ((iStatus & 0x10L) > 0)
				throwException(111, "doDeviceEnabled-DLE",
						"doDeviceEnabled");
			if ((iStatus & MP_IS_CRITICAL_ERR) > 0) {
				if (!resetCriticalError()) {
					throwException(111, "doDeviceEnabled-Crit",
							"doDeviceEnabled");
				}
			}
		}
		// Initialize local variables related to printer status
		this.jrnEmpty = false;
		this.recEmpty = false;
		this.slpEmpty = false;
		this.amountDecimalPlace = fptrIntConfig.getStrConf(61);
		this.coverOpen = false;
		if (!dayOpened)
			doDayOpened();
		// Applying the new enabled state
		deviceEnabled = enabled;
	}

	/**
	 * Reads from the printer whether the day is opened and the remaining
	 * fiscal memory.
	 * 
	 * @return boolean True if day is opened, False otherwise
	 */
	private boolean doDayOpened() throws JposException {
		if (!controller.sendRSTA())
			throwException(111, "doDayOpened-CE", "doDayOpened");
		fptrAreaFM = controller.dump(fptrIntConfig.getTabRam(32),
				fptrIntConfig.getTabRam(33), 's');
		if (fptrAreaFM.getLen() != 115)
			throwException(111, "doDayOpened-Fail", "doDayOpened");
		switch (fptrIntConfig.getStrConf(68)) {
		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '7':
		case '9':
		case 'A':
		case 'B':
		case 'D':
		case 'F':
		case 'G':
		case 'H':
		case 'I':
		case 'S':
		case 'T':
			dayOpened = (fptrAreaFM.getLogicData(6) + fptrAreaFM
					.getLogicData(7)) != 0;
			break;
		case '6':
			dayOpened = (fptrAreaFM.getLogicData(8) + fptrAreaFM
					.getLogicData(9)) != 0;
			break;
		default:
			dayOpened = (fptrAreaFM.getLogicData(114) != 'U');
			break;
		}
		remainingFiscalMemory = fptrAreaFM.getLogicData(90) / 16 * 1000
				+ fptrAreaFM.getLogicData(90) % 16 * 100
				+ fptrAreaFM.getLogicData(91) / 16 * 10
				+ fptrAreaFM.getLogicData(91) % 16;
		return dayOpened;
	}

	/** Reset printer clearing a critical error situation */
	private boolean resetCriticalError() {
		return (controller.ecrReset() == 0L);
	}

	/**
	 * Load current subtotal amount from printer.
	 * 
	 * @return the current subtotal amount. In case of error return 0
	 */
	private long loadCurrentSubtotal() {
		long total = 0;
		MyBuffer fptrAreaTnz = controller.dump(
				fptrIntConfig.getTabRamEx(18),
				fptrIntConfig.getTabRamEx(19),
				'\u0005');
		if (fptrAreaTnz.getLen() != 5)
			return total;
		// A high nibble of 13 marks a negative subtotal
		if (fptrAreaTnz.getLogicData(0) / 16 == 13) {
			total = fptrAreaTnz.getLogicData(0) % 16;
			for (int i = 1; i < fptrAreaTnz.getLen(); i++) {
				total *= 100;
				total += (fptrAreaTnz.getLogicData(i) / 16) * 10
						+ fptrAreaTnz.getLogicData(i) % 16;
			}
			total *= -1;
		} else {
			for (int i = 0; i < fptrAreaTnz.getLen(); i++) {
				total *= 100;
				total += (fptrAreaTnz.getLogicData(i) / 16) * 10
						+ fptrAreaTnz.getLogicData(i) % 16;
			}
		}
		return total;
	}

	/**
	 * Fires the event, or queues it while events are frozen.
	 */
	@SuppressWarnings("unchecked")
	private void fireEvent(JposEvent ev) throws JposException {
		if (!freezeEvents) {
			if (ev instanceof DataEvent)
				ecb.fireDataEvent((DataEvent) ev);
			else if (ev instanceof DirectIOEvent)
				ecb.fireDirectIOEvent((DirectIOEvent) ev);
			else if (ev instanceof ErrorEvent)
				ecb.fireErrorEvent((ErrorEvent) ev);
			else if (ev instanceof OutputCompleteEvent)
				ecb.fireOutputCompleteEvent((OutputCompleteEvent) ev);
			else if (ev instanceof StatusUpdateEvent)
				ecb.fireStatusUpdateEvent((StatusUpdateEvent) ev);
		} else
			eventQueue.add(ev);
	}

	/** Fires all the queued events */
	@SuppressWarnings("unchecked")
	private void fireQueuedEvents() throws JposException {
		List queuedList = new ArrayList(eventQueue);
		eventQueue = new ArrayList();
		for (Iterator iterator = queuedList.iterator(); iterator.hasNext();) {
			JposEvent ev = (JposEvent) iterator.next();
			iterator.remove();
			fireEvent(ev);
		}
	}

	/* ********************************************** */
	/* NOT IMPLEMENTED METHODS */
	/* ********************************************** */
	public void compareFirmwareVersion(String firmwareFileName,
			int[] pResultCode) throws JposException {
	}

	public boolean getCapCompareFirmwareVersion() throws JposException {
		return false;
	}

	public boolean getCapUpdateFirmware() throws JposException {
		return false;
	}

	public void updateFirmware(String firmwareFileName) throws JposException {
	}

	public boolean getCapStatisticsReporting() throws JposException {
		return false;
	}

	public boolean getCapUpdateStatistics() throws JposException {
		return false;
	}

	public void resetStatistics(String statisticsBuffer) throws JposException {
	}

	public void retrieveStatistics(String[] pStatisticsBuffer)
			throws JposException {
	}

	public void updateStatistics(String statisticsBuffer) throws JposException {
	}

	public int getAmountDecimalPlaces() throws JposException {
		return 0;
	}

	public int getActualCurrency() throws JposException {
		return 0;
	}

	public String getAdditionalHeader() throws JposException {
		return null;
	}

	public String getAdditionalTrailer() throws JposException {
		return null;
	}

	public boolean getCapAdditionalHeader() throws JposException {
		return false;
	}

	public boolean getCapAdditionalTrailer() throws JposException {
		return false;
	}

	public boolean getCapChangeDue() throws JposException {
		return false;
	}

	public boolean getCapEmptyReceiptIsVoidable() throws JposException {
		return false;
	}

	public boolean getCapFiscalReceiptStation() throws JposException {
		return false;
	}

	public boolean getCapFiscalReceiptType() throws JposException {
		return false;
	}

	public boolean getCapMultiContractor() throws JposException {
		return false;
	}

	public boolean getCapOnlyVoidLastItem() throws JposException {
		return false;
	}

	public boolean getCapPackageAdjustment() throws JposException {
		return false;
	}

	public boolean getCapPostPreLine() throws JposException {
		return false;
	}

	public boolean getCapSetCurrency() throws JposException {
		return false;
	}

	public boolean getCapTotalizerType() throws JposException {
		return false;
	}

	public String getChangeDue() throws JposException {
		return null;
	}

	public int getContractorId() throws JposException {
		return 0;
	}

	public int getDateType() throws JposException {
		return 0;
	}

	public int getFiscalReceiptStation() throws JposException {
		return 0;
	}

	public int getFiscalReceiptType() throws JposException {
		return 0;
	}

	public int getMessageType() throws JposException {
		return 0;
	}

	public String getPostLine() throws JposException {
		return null;
	}

	public String getPreLine() throws JposException {
		return null;
	}

	public int getTotalizerType() throws JposException {
		return 0;
	}

	public void printRecCash(long arg0) throws JposException {
	}

	public void printRecItemFuel(String arg0, long arg1, int arg2, int arg3,
			long arg4, String arg5, long arg6, String arg7)
			throws JposException {
	}

	public void printRecItemFuelVoid(String arg0, long arg1, int arg2, long arg3)
			throws JposException {
	}

	public void printRecPackageAdjustVoid(int arg0, String arg1)
			throws JposException {
	}

	public void printRecPackageAdjustment(int arg0, String arg1, String arg2)
			throws JposException {
	}

	public void printRecRefundVoid(String arg0, long arg1, int arg2)
			throws JposException {
	}

	public void printRecSubtotalAdjustVoid(int arg0, long arg1)
			throws JposException {
	}

	public void printRecTaxID(String arg0) throws JposException {
	}

	public void setAdditionalHeader(String arg0) throws JposException {
	}

	public void setAdditionalTrailer(String arg0) throws JposException {
	}

	public void setChangeDue(String arg0) throws JposException {
	}

	public void setContractorId(int arg0) throws JposException {
	}

	public void setCurrency(int arg0) throws JposException {
	}

	public void setDateType(int arg0) throws JposException {
	}

	public void setFiscalReceiptStation(int arg0) throws JposException {
	}

	public void setFiscalReceiptType(int arg0) throws JposException {
	}

	public void setMessageType(int arg0) throws JposException {
	}

	public void setPostLine(String arg0) throws JposException {
	}

	public void setPreLine(String arg0) throws JposException {
	}

	public void setTotalizerType(int arg0) throws JposException {
	}
}
