/*
 * Base JavaPOS service for a line display, keeping the open, claim, enable and power state and
 * handing device access to a shared Controller under a position id. open must run first: it checks
 * the controller, gets the id from openDispControl, loads configuration and only then resets state
 * and creates a new event queue. claim retries controller.lDClaim until it succeeds or the timeout
 * runs out. release disables the device and calls lDRelease, and close releases if still claimed,
 * then calls lDClose and drops the queue. fireEvent passes events to the callbacks, or queues them
 * while events are frozen or there are no callbacks, and setFreezeEvents replays the queue on
 * unfreeze.
 */
package elderex.jpos.services;

import elderex.jpos.controller.Controller;
import elderex.jpos.helper.ElderexEcrDefine;
import elderex.jpos.logging.ElderexLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

public class ElderexLineDisplayBaseServices implements BaseService, JposConst {

  /**
   * Logs through the shared logger when it is enabled, under a fixed class label and the given
   * method name, then always throws, so a call to it never returns normally.
   */
  public void throwException(int errorCode, int errorCodeExtended,
                             String msg, String sourceMethod) throws
      JposException {
    if (logger.isEnabled()) {
      logger.exception("ElderexFiscalPrinterService", sourceMethod, msg);
    }
    throw new JposException(errorCode, errorCodeExtended, msg);
  }

  public void throwException(int errorCode, String msg,
                             String sourceMethod) throws JposException {
    if (logger.isEnabled()) {
      logger.exception("ElderexFiscalPrinterService", sourceMethod, msg);
    }
    throw new JposException(errorCode, msg);
  }

  protected String checkHealthText;
  /**
   * Only open and close set this, both to false; claim, release and getClaimed use fClaimed
   * instead.
   */
  protected boolean claimed;
  protected boolean deviceEnabled;
  /**
   * While true, fireEvent queues events instead of passing them on.
   */
  protected boolean freezeEvents; 

  /**
   * JPOS_S_CLOSED from the constructor and from close, JPOS_S_IDLE after a successful open.
   */
  protected int state;
  protected EventCallbacks eventCallbacks; 
  private int deviceControlVersion;
  private String deviceControlDescription;
  protected String deviceServiceDescription =
      "JavaPOS Control Device - ELDEREX Line Display";
  protected int deviceServiceVersion = 1009001;
  protected String physicalDeviceDescription = "ELDEREX Line Display";
  protected String physicalDeviceName = "Line Display Ver. 1.0.0.1";
  protected int capPowerReporting;
  protected int powerState;
  protected int powerNotify;
  protected boolean capCompareFirmwareVersion;
  protected boolean capStatisticsReporting;
  protected boolean capUpdateFirmware;
  protected boolean capUpdateStatistics;
  /**
   * Holds events that fireEvent held back. open replaces it and close clears it and sets it to
   * null.
   */
  protected List eventQueue = new ArrayList();
  protected boolean fClaimed;
  protected boolean fDeviceEnabled;
  /**
   * Id returned by controller.openDispControl in open; claim, release and close pass it back to
   * the controller.
   */
  protected int fPosID;
  protected ElderexLogger logger;
  protected JposEntry jposEntry;

  
  /**
   * Not set in this class; the subclass constructor sets it, and open, claim, release and close
   * all call through it.
   */
  protected Controller controller;

  public ElderexLineDisplayBaseServices() {
    deviceEnabled = false;
    freezeEvents = false;
    state = JPOS_S_CLOSED;
    eventCallbacks = null;
    jposEntry = null;
    logger = ElderexLogger.getInstance();
  }

  public String getCheckHealthText() throws JposException {
    return checkHealthText;
  }

  public boolean getClaimed() throws JposException {
    return fClaimed;
  }

  public boolean getDeviceEnabled() throws JposException {
    return deviceEnabled;
  }

  public void setDeviceEnabled(boolean flag) throws JposException {
    deviceEnabled = flag;
  }

  public String getDeviceServiceDescription() throws JposException {
    return deviceServiceDescription;
  }

  public int getDeviceServiceVersion() throws JposException {
    return deviceServiceVersion;
  }

  public boolean getFreezeEvents() throws JposException {
    return freezeEvents;
  }

  /**
   * Only a change from frozen to unfrozen replays the queue. The flag is cleared before the replay
   * so that fireEvent passes each queued event straight to the callbacks instead of queuing it
   * again.
   */
  public void setFreezeEvents(boolean flag) throws JposException {
    boolean fireEvents = false;
    if (freezeEvents && !flag) {
      fireEvents = true;
    }
    freezeEvents = flag;
    if (fireEvents) {
      fireQueuedEvents();
    }
  }

  public String getPhysicalDeviceDescription() throws JposException {
    return physicalDeviceDescription;
  }

  public String getPhysicalDeviceName() throws JposException {
    return physicalDeviceName;
  }

  public int getState() throws JposException {
    return state;
  }

  /**
   * Returns at once if already claimed. A timeout of -1 retries forever; otherwise the remaining
   * time is timeout minus elapsed milliseconds. With timeout 0, one failed attempt gives 0 -
   * elapsed <= 0 and throws JPOS_E_TIMEOUT; with 500 and a failed try at 520 ms, the remainder is
   * -20 and it throws. Retries follow each other with no pause.
   */
  public void claim(int timeout) throws JposException {
    long timeToLeave = timeout;
    if (fClaimed) {
      return;
    }
    if (timeout < -1) {
      throw new JposException(JPOS_E_ILLEGAL, "ClaimLD-Illegal");
    }
    long timeStart = Calendar.getInstance().getTimeInMillis();
    for (; ! (controller.lDClaim(fPosID)); ) {
      if (timeout == -1) {
      // wait
      }
      else {
        timeToLeave = (timeout - Calendar.getInstance().getTimeInMillis() + timeStart);
        if (timeToLeave <= 0)
          throw new JposException(JPOS_E_TIMEOUT, "ClaimLD-Timeout");
        // wait
      }
    }
    fClaimed = true;
    // Clears the freeze flag directly, so events already queued are not replayed here.
    freezeEvents = false;
  }

  /**
   * Releases first so the controller sees the release before lDClose. Descriptions are then
   * blanked and the version set to 1006000, and the queue becomes null until the next open.
   */
  public void close() throws JposException {
    if (fClaimed) {
      this.release();
    }
    controller.lDClose(fPosID);
    eventQueue.clear();
    eventQueue = null;
    eventCallbacks = null;
    checkHealthText = "CLOSED";
    state = JPOS_S_CLOSED;
    claimed = false;
    deviceEnabled = false;
    deviceServiceDescription = "";
    deviceServiceVersion = 1006000;
    freezeEvents = false;
    physicalDeviceDescription = "";
    physicalDeviceName = "";
  }


  /**
   * True only when this instance holds no claim and the controller reports the display as claimed.
   */
  private boolean claimedByOther() {
    if (!fClaimed && controller.dispClaimed()) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Claim is checked before enable, so an unclaimed, disabled device reports JPOS_E_NOTCLAIMED.
   * The chosen level's text is stored for getCheckHealthText, and an unknown level throws
   * JPOS_E_ILLEGAL and leaves the old text.
   */
  public void checkHealth(int level) throws JposException {
    if (!claimedByMe()) {
      throw new JposException(JPOS_E_NOTCLAIMED, "LD-CheckHealth Not Claimed");
    }
    if (!deviceEnabled) {
      throw new JposException(JPOS_E_DISABLED, "LD-CheckHealth Not Enabled");
    }
    switch (level) {
      case JPOS_CH_INTERNAL:
        checkHealthText = doCheckHealthInternal();
        break;
      case JPOS_CH_EXTERNAL:
        checkHealthText = doCheckHealthExternal();
        break;
      case JPOS_CH_INTERACTIVE:
        checkHealthText = doCheckHealthInteractive();
        break;
      default:
        throw new JposException(JPOS_E_ILLEGAL, "LD-CheckHealth Illegal");
    }
  }

  boolean claimedByMe() {
    return (fClaimed);
  }

  String doCheckHealthInternal() {
    return ("LD-Internal Ok");
  }

  String doCheckHealthExternal() {
    return ("LD-External Busy");
  }

  String doCheckHealthInteractive() {
    return ("LD-Interactive Ok");
  }

  public void directIO(int command, int[] result, Object data) throws
      JposException {
    throwException(JPOS_E_FAILURE, "Not implemented", "setPOSID");
  }

  /**
   * Three checks in order: controller initialised, openDispControl not returning -1, configuration
   * loaded. Any failure throws before callbacks or state are touched. Power state is OFF only when
   * the controller status equals ECR_IS_POWEROFF.
   */
  public void open(java.lang.String logicalName,
      jpos.services.EventCallbacks callbacks) throws JposException {
    if (!controller.isInitOK())
      throw new JposException(JPOS_E_NOSERVICE, "Device not opened");
    if ((fPosID = controller.openDispControl(this)) == -1)
      throw new JposException(JPOS_E_NOSERVICE, "OpenServiceLD-NoConn");
    else if (!loadInternalConfiguration()) {
      throw new JposException(JPOS_E_NOHARDWARE, "OpenServiceLD-NoHW");
    }
    else {
      this.eventCallbacks = callbacks;
      this.eventQueue = new ArrayList();
      this.checkHealthText = "";
      this.capPowerReporting = JPOS_PR_STANDARD;

      this.claimed = false;
      this.deviceEnabled = false;
      this.freezeEvents = false;
      this.capCompareFirmwareVersion = false;
      this.capStatisticsReporting = false;
      this.capUpdateFirmware = false;
      this.capUpdateStatistics = false;
      this.state = JPOS_S_IDLE;
      if (controller.status() == ElderexEcrDefine.ECR_IS_POWEROFF)
        this.powerState = JPOS_PS_OFF;
      else
        this.powerState = JPOS_PS_ONLINE;

    }
  }

  private boolean loadInternalConfiguration() {
    if (!controller.loadConfiguration())
      return false;
    else
      return true;

  }

  /**
   * Disables the device before dropping the claim, then tells the controller under the same
   * position id.
   */
  public void release() throws JposException {
    if (!fClaimed) {
      throw new JposException(JPOS_E_ILLEGAL, "ReleaseLD-NotClaimed");
    }
    else if (claimedByOther()) {
      throw new JposException(JPOS_E_ILLEGAL, " ReleaseLD-ClaimedByOther");
    }
    else {
      if (deviceEnabled) {
        this.setDeviceEnabled(false);
      }
      fClaimed = false;
      controller.lDRelease(fPosID);
    }
  }

  public void deleteInstance() throws JposException {
  }

  void setJposEntry(JposEntry entry) {
    jposEntry = entry;
  }

  JposEntry getJposEntry() {
    return jposEntry;
  }

  void setCapPowerReporting(int power) throws JposException {
    this.capPowerReporting = power;
  }

  int getCapPowerReportin() throws JposException {
    return capPowerReporting;
  }

  public void setDeviceControlVersion(int value) throws JposException {
    deviceControlVersion = value;
  }

  public int getDeviceControlVersion() throws JposException {
    return deviceControlVersion;
  }

  public void setDeviceControlDescription(String value) throws JposException {
    deviceControlDescription = value;
  }

  public String getDeviceControlDescription() throws JposException {
    return deviceControlDescription;
  }

  public void setPowerState(int value) throws JposException {
    powerState = value;
  }

  public int getPowerState() throws JposException {
    return powerState;
  }

  public int getPowerNotify() throws JposException {
    return powerNotify;
  }

  public void setPowerNotify(int value) throws JposException {
    // Power notification can only be changed while the device is disabled.
    if (deviceEnabled)
      throw new JposException(JPOS_E_ILLEGAL, "OpenServiceLD-NoHW");
    else
      powerNotify = value;
  }

  public boolean getCapCompareFirmwareVersion() {
    return capCompareFirmwareVersion;
  }

  public boolean getCapStatisticsReporting() {
    return capStatisticsReporting;
  }

  public boolean getCapUpdateFirmware() {
    return capUpdateFirmware;
  }

  public boolean getCapUpdateStatistics() {
    return capUpdateStatistics;
  }

  public void compareFirmwareVersion(String firmwareFileName, int[] result) throws
      JposException {
    throwException(JPOS_E_FAILURE, "Not implemented", "setPOSID");
  }

  public void updateFirmware(String arg) throws JposException {
    throwException(JPOS_E_FAILURE, "Not implemented", "setPOSID");
  }

  public void resetStatistics(String arg) throws JposException {
    throwException(JPOS_E_FAILURE, "Not implemented", "setPOSID");
  }

  public void retrieveStatistics(String[] arg) throws JposException {
    throwException(JPOS_E_FAILURE, "Not implemented", "setPOSID");
  }

  public void updateStatistics(String arg) throws JposException {
    throwException(JPOS_E_FAILURE, "Not implemented", "setPOSID");
  }

  /**
   * Queues when events are frozen or no callbacks are set; otherwise dispatches by type. An object
   * of none of the five event types is neither queued nor dispatched.
   */
  public void fireEvent(Object event) {
    if (freezeEvents || eventCallbacks == null) {
      eventQueue.add(event);
    }
    else {
      if (event instanceof DataEvent) {
        eventCallbacks.fireDataEvent((DataEvent) event);
      }
      else if (event instanceof DirectIOEvent) {
        eventCallbacks.fireDirectIOEvent((DirectIOEvent) event);
      }
      else if (event instanceof ErrorEvent) {
        eventCallbacks.fireErrorEvent((ErrorEvent) event);
      }
      else if (event instanceof OutputCompleteEvent) {
        eventCallbacks.fireOutputCompleteEvent((OutputCompleteEvent) event);
      }
      else if (event instanceof StatusUpdateEvent) {
        eventCallbacks.fireStatusUpdateEvent((StatusUpdateEvent) event);
      }
    }
  }

  /**
   * Copies the queue and installs a fresh list before dispatching. If an event is queued again
   * during the replay (for example when callbacks are null), it goes into the new list, not the
   * one being walked.
   */
  private void fireQueuedEvents() {
    List queuedList = new ArrayList(eventQueue);
    eventQueue = new ArrayList();
    Iterator i = queuedList.iterator();
    while (i.hasNext()) {
      Object obj = i.next();
      i.remove();
      fireEvent(obj);
    }
  }
}
