/*
 * Holds the serial line settings a connection is opened with. The constructor loads them once from
 * the first JposElderexSetting element of jposElderexSettings.xml in the working directory. Each
 * attribute named by an ElderexJPOSHelper constant overrides its field. The flow control getters
 * ignore the file, and attempt has no setter, so only the file can change it.
 */
package elderex.jpos.protocol;

import elderex.jpos.helper.ElderexEcrDefine;
import elderex.jpos.helper.ElderexJPOSHelper;

import gnu.io.SerialPort;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The serial line settings, read from the JposElderexSetting element of jposElderexSettings.xml
 * (the file ElderexLogger reads). A missing attribute keeps its default: 38400 baud, 8 data bits,
 * 1 stop bit, no parity, no flow control, 3 attempts.
 */
public class SerialParameters {

    private String portName;
    private int baudRate = ElderexEcrDefine.SERIAL_BAUD_RATE;
    private int databits = SerialPort.DATABITS_8;
    private int stopbits = SerialPort.STOPBITS_1;
    private int parity = SerialPort.PARITY_NONE;
    private int attempt = 3;

    public SerialParameters() {
        try {
            // Any failure is printed and swallowed: a missing file, bad XML or a non-numeric
            // value. Fields assigned before the failing attribute keep their new values and the
            // later ones keep their defaults, so a bad dataBits leaves the baud rate as read but
            // stop bits, parity and attempt at their defaults.
            NodeList settings = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse("jposElderexSettings.xml").getElementsByTagName("JposElderexSetting");
            if (settings.getLength() == 0)
                return;
            Element setting = (Element) settings.item(0);
            // Without a comPort attribute, portName stays null.
            if (setting.hasAttribute(ElderexJPOSHelper.comPort))
                portName = setting.getAttribute(ElderexJPOSHelper.comPort);
            baudRate = intSetting(setting, ElderexJPOSHelper.baudRate, baudRate);
            databits = intSetting(setting, ElderexJPOSHelper.dataBits, databits);
            stopbits = intSetting(setting, ElderexJPOSHelper.stopBits, stopbits);
            parity = intSetting(setting, ElderexJPOSHelper.parity, parity);
            attempt = intSetting(setting, ElderexJPOSHelper.attempt, attempt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static int intSetting(Element setting, String name, int defaultValue) {
        // DOM getAttribute returns an empty string for a missing attribute, which selects the
        // default. A value of only spaces is not empty, trims to nothing and fails
        // Integer.parseInt.
        String value = setting.getAttribute(name);
        return value.length() == 0 ? defaultValue : Integer.parseInt(value.trim());
    }

    public String getPortName() {
        return portName;
    }

    public void setPortName(String portName) {
        this.portName = portName;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public int getDatabits() {
        return databits;
    }

    public void setDatabits(int databits) {
        this.databits = databits;
    }

    public int getStopbits() {
        return stopbits;
    }

    public void setStopbits(int stopbits) {
        this.stopbits = stopbits;
    }

    public int getParity() {
        return parity;
    }

    public void setParity(int parity) {
        this.parity = parity;
    }

    public int getFlowControlIn() {
        return SerialPort.FLOWCONTROL_NONE;
    }

    public int getFlowControlOut() {
        return SerialPort.FLOWCONTROL_NONE;
    }

    public int getAttempt() {
        return attempt;
    }
}
