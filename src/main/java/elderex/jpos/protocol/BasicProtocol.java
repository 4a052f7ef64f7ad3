/*
 * Lists what an ECR connection must offer: opening with a timeout and the owning Protocol, and
 * sending a command code with string or byte data. It must also read status into long arrays and
 * data into byte arrays, close, and expose the last answer and its flag.
 */
package elderex.jpos.protocol;

public interface BasicProtocol {

    public void sendData(int ecrCmd, String data) throws jpos.JposException;

    public void sendData(int ecrCmd, byte[] data, int len) throws jpos.JposException;

    public void closeConnection() throws jpos.JposException;

    public void openConnection(int timeout, Protocol protocol) throws jpos.JposException;

    public void getIStatusExt(int waitCommEv, long[] ext) throws jpos.JposException;

    public void getIStatus(int waitCommEv, long[] ext) throws jpos.JposException;

    public void readData(int waitCommEv, byte[] ext, int Len) throws jpos.JposException;

    public MyBuffer getAnswer();

    public boolean getAnswerFl();
}
