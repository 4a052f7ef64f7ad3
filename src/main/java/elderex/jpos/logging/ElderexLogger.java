package elderex.jpos.logging;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This is a process-wide logger reached through getInstance. The logging flag comes from
 * jposElderexSettings.xml and the log setup from logging.properties.
 */
public class ElderexLogger {
    private LogManager logManager;
    private Logger logger;
    private boolean enabled;

    private static ElderexLogger instance;

    /**
     * Both files are opened by relative path, so they resolve against the working directory. A
     * missing or unreadable file only prints a stack trace, and the object is still built.
     */
    private ElderexLogger() {
        evaluateEnableLogging();
        logManager = LogManager.getLogManager();
        try (FileInputStream properties = new FileInputStream("logging.properties")) {
            logManager.readConfiguration(properties);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        logger = Logger.getLogger("ElderexLogger");
    }

    public void write(String msg) {
        logger.log(ElderexLevel.DEFAULT, msg);
    }

    /**
     * params holds name/value pairs, with names at even indexes and their values at odd indexes.
     * An odd length throws ArrayIndexOutOfBoundsException, and a null element is written as
     * "null". For example, {"port","COM1","rate",9600} logs "Starting with
     * parameters --> port : COM1 - rate : 9600".
     */
    public void entryMethod(String sourceClass, String sourceMethod, Object[] params) {
        StringBuffer msgBuilder = new StringBuffer("Starting with parameters --> ");
        if (params != null) {
            for (int i = 0; i < params.length; i += 2) {
                msgBuilder.append(params[i] + " : " + params[i + 1] + " - ");
            }
            // This drops the trailing " - " left after the last pair.
            msgBuilder.delete(msgBuilder.length() - 3, msgBuilder.length());
        } else {
            msgBuilder.append("void");
        }
        logger.logp(ElderexLevel.ENTRYMETHOD, sourceClass, sourceMethod, msgBuilder.toString());
    }

    public void write(String sourceClass, String sourceMethod, String msg, Level level) {
        logger.logp(level, sourceClass, sourceMethod, msg);
    }

    public void write(Level level, String msg) {
        logger.log(level, msg);
    }

    public void exception (String sourceClass, String sourceMethod, String msg){
        write(sourceClass,sourceMethod,msg, ElderexLevel.EXCEPTION);
    }

    /**
     * The instance is created on the first call, and later calls return the same object.
     */
    public static ElderexLogger getInstance() {
        if (instance == null)
            instance = new ElderexLogger();
        return instance;
    }

    private void evaluateEnableLogging() {
        try {
            // newInstance is the static factory inherited from DocumentBuilderFactory, so the
            // standard JAXP lookup chooses the implementation.
            DocumentBuilderFactory dbf = DocumentBuilderFactoryImpl.newInstance();
            // no external entities or DTDs while reading the settings file
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // A parser that rejects this feature throws ParserConfigurationException, which leaves
            // enabled at false.
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document dom = db.parse("jposElderexSettings.xml");
            NodeList nodeList = dom.getElementsByTagName("JposElderexSetting");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                Attr attribute = (Attr) node.getAttributes().getNamedItem("logging");
                if (attribute != null) {
                    // parseBoolean gives true only for "true" in any letter case, and any other
                    // value turns logging off. Only the first JposElderexSetting with a logging
                    // attribute counts.
                    enabled = Boolean.parseBoolean(attribute.getNodeValue());
                    break;//we only need that attribute
                }
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }

    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
