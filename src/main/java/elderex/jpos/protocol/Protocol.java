/*
 * Wraps one BasicProtocol connection, which the constructor builds and opens, and forwards each
 * call under this object's lock so that threads reach the connection one at a time. Each
 * forwarding method except getAnswer and isAnswerFl rethrows a JposException unchanged. Any other
 * exception is wrapped in a JposException with JPOS_E_FAILURE and a message naming the method. It
 * also keeps MyEventListener objects that fireMyEvent calls in registration order.
 */
package elderex.jpos.protocol;

import elderex.jpos.helper.ElderexEcrDefine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import jpos.JposConst;
import jpos.JposException;

public class Protocol implements JposConst, ElderexEcrDefine {
    private BasicProtocol myConnection = null;
    /**
     * Elements are stored as Object and cast back in fireMyEvent. Field initializers run before
     * the constructor body, so the list already exists when openConnection receives this.
     */
    List<Object> listenersList = Collections.synchronizedList(new ArrayList<Object>());

    public synchronized void addMyEventListener(MyEventListener listener) {
        listenersList.add(listener);
    }

    public synchronized void removeMyEventListener(MyEventListener listener) {
        listenersList.remove(listener);
    }

    /**
     * Each listener runs on the calling thread while this thread holds both the Protocol lock and
     * the list lock, so no synchronized call such as sendData can run meanwhile. A listener that
     * throws stops delivery to the rest. A listener that adds or removes listeners inside its
     * callback changes the list under the iterator, and the next step throws
     * ConcurrentModificationException.
     */
    public synchronized void fireMyEvent(MyEvent event) {
        synchronized (listenersList) {
            Iterator iterator = listenersList.iterator();
            while (iterator.hasNext()) {
                MyEventListener listener = (MyEventListener) iterator.next();
                listener.myEventOccurred(event);
            }
        }
    }

    public Protocol() throws JposException{
        try {
            this.myConnection = new SerialProtocol("serial","JavaPosElderex");
            if (myConnection == null)
                throw new JposException(JPOS_E_FAILURE, "Protocol: protocol");
            // Opens with a fixed timeout of 30 and passes this before construction has finished.
            this.myConnection.openConnection(30, this);
        } catch (JposException e) {
            throw e;
        } catch (Exception e) {
            throw new JposException(JPOS_E_FAILURE, "Protocol: protocol", e);
        }
    }

    /**
     * Only protocolType 1 creates a connection. Any other value, e.g. 2, leaves myConnection null
     * and ends in a JposException with JPOS_E_FAILURE and "Protocol: protocol".
     */
    public Protocol(int protocolType, int timeout) throws JposException{
        try {
            switch (protocolType){
                case 1:
                    this.myConnection = new SerialProtocol("serial","JavaPosElderex");
            }
            if (myConnection == null)
                throw new JposException(JPOS_E_FAILURE, "Protocol: protocol");
            this.myConnection.openConnection(timeout, this);
        } catch (JposException e) {
            throw e;
        } catch (Exception e) {
            throw new JposException(JPOS_E_FAILURE, "Protocol: protocol", e);
        }
    }

    public synchronized void sendData(int ecrCmd, String data) throws jpos.JposException {
        try {
            this.myConnection.sendData(ecrCmd, data);
        } catch (JposException e) {
            throw e;
        } catch (Exception e) {
            throw new JposException(JPOS_E_FAILURE, "Protocol: sendData", e);
        }
    }

    public synchronized void sendData(int ecrCmd, byte[] data, int len) throws jpos.JposException {
        try {
            this.myConnection.sendData(ecrCmd, data, len);
        } catch (JposException e) {
            throw e;
        } catch (Exception e) {
            throw new JposException(JPOS_E_FAILURE, "Protocol: sendData", e);
        }
    }

    public synchronized void closeConnection() throws jpos.JposException {
        try {
            this.myConnection.closeConnection();
        } catch (JposException e) {
            throw e;
        } catch (Exception e) {
            throw new JposException(JPOS_E_FAILURE, "Protocol: closeConnection", e);
        }
    }

    public synchronized void getIStatusExt(int waitCommEv, long[] ext) throws jpos.JposException {
        try {
            this.myConnection.getIStatusExt(waitCommEv, ext);
        } catch (JposException e) {
            throw e;
        } catch (Exception e) {
            throw new JposException(JPOS_E_FAILURE, "Protocol: getIStatusExt", e);
        }
    }

    public synchronized void getIStatus(int waitCommEv, long[] ext) throws jpos.JposException {
        try {
            this.myConnection.getIStatus(waitCommEv, ext);
        } catch (JposException e) {
            throw e;
        } catch (Exception e) {
            throw new JposException(JPOS_E_FAILURE, "Protocol: getIStatus", e);
        }
    }

    public synchronized void readData(int waitCommEv, byte[] ext, int Len) throws jpos.JposException {
        try {
            this.myConnection.readData(waitCommEv, ext, Len);
        } catch (JposException e) {
            throw e;
        } catch (Exception e) {
            throw new JposException(JPOS_E_FAILURE, "Protocol: readData", e);
        }
    }

    /**
     * Neither getter is wrapped in try, so a runtime exception from the connection reaches the
     * caller as it is.
     */
    public synchronized MyBuffer getAnswer() {
        return this.myConnection.getAnswer();
    }

    public synchronized boolean isAnswerFl() {
        return this.myConnection.getAnswerFl();
    }
}
