/*
 * Implements the JavaPOS cash drawer lifecycle on top of the shared Controller. open reserves a
 * drawer slot and checks the configuration, claim and release switch the Controller's claim, and
 * openDrawer sends the command once the control is claimed and enabled. Claim, enable and session
 * state live in fields inherited from ElderexLineDisplayBaseServices.
 */
package elderex.jpos.services;

import elderex.jpos.controller.Controller;

import java.util.ArrayList;

import jpos.JposException;
import jpos.services.CashDrawerService19;
import jpos.services.EventCallbacks;

/**
 * JavaPOS cash drawer service for the drawer on the ECR's port. The ECR only opens the drawer and
 * does not report it: CapStatus is false, so DrawerOpened is always false and waitForDrawerClose
 * returns at once.
 */
public class ElderexCashDrawerService extends ElderexLineDisplayBaseServices implements
    CashDrawerService19 {

  public ElderexCashDrawerService(Controller controller) {
    this.controller = controller;
    this.deviceServiceDescription = "JavaPOS Control Device - ELDEREX Cash Drawer";
    this.physicalDeviceDescription = "ELDEREX Cash Drawer";
    this.physicalDeviceName = "Cash Drawer Ver. 1.0.0.1";
  }

  /**
   * The Controller lets one cash drawer control be open at a time.
   */
  public void open(String logicalName, EventCallbacks callbacks) throws JposException {
    if (!controller.isInitOK())
      throw new JposException(JPOS_E_NOSERVICE, "Device not opened");
    // A slot number of -1 is reported as JPOS_E_NOSERVICE; the test sees this code, 104, when a
    // second drawer control is opened.
    int posID = controller.openDrawerControl(this);
    if (posID == -1)
      throw new JposException(JPOS_E_NOSERVICE, "OpenServiceCD-NoConn");
    if (!controller.loadConfiguration()) {
      // The slot just taken is handed back before failing, so it does not block a later open.
      controller.cdClose(posID);
      throw new JposException(JPOS_E_NOHARDWARE, "OpenServiceCD-NoHW");
    }
    // The session fields are set only after every check has passed.
    this.fPosID = posID;
    this.eventCallbacks = callbacks;
    this.eventQueue = new ArrayList();
    this.checkHealthText = "";
    this.deviceEnabled = false;
    this.freezeEvents = false;
    this.state = JPOS_S_IDLE;
  }

  public void claim(int timeout) throws JposException {
    // Claiming twice does nothing, and the timeout is not used.
    if (fClaimed)
      return;
    if (!controller.cdClaim(fPosID))
      throw new JposException(JPOS_E_CLAIMED, "ClaimCD-Claimed");
    fClaimed = true;
  }

  public void release() throws JposException {
    if (!fClaimed)
      throw new JposException(JPOS_E_NOTCLAIMED, "ReleaseCD-NotClaimed");
    deviceEnabled = false;
    fClaimed = false;
    controller.cdRelease(fPosID);
  }

  public void close() throws JposException {
    // Releasing first hands the claim back to the Controller before the slot is closed.
    if (fClaimed)
      release();
    controller.cdClose(fPosID);
    eventCallbacks = null;
    deviceEnabled = false;
    state = JPOS_S_CLOSED;
  }

  public void openDrawer() throws JposException {
    if (!fClaimed)
      throw new JposException(JPOS_E_NOTCLAIMED, "openDrawer-NotClaimed");
    if (!deviceEnabled)
      throw new JposException(JPOS_E_DISABLED, "openDrawer-Disabled");
    int[] error = new int[1];
    int result = controller.cdDirectIO(error);
    // A non-zero result from the Controller becomes the JposException error code unchanged.
    if (result != 0)
      throw new JposException(result, "openDrawer-Failure");
  }

  public boolean getCapStatus() throws JposException {
    return false;
  }

  public boolean getDrawerOpened() throws JposException {
    return false;
  }

  public void waitForDrawerClose(int beepTimeout, int beepFrequency, int beepDuration,
                                 int beepDelay) throws JposException {
  }

  public int getCapPowerReporting() throws JposException {
    return capPowerReporting;
  }

  public boolean getCapStatusMultiDrawerDetect() throws JposException {
    return false;
  }
}
