package elderex.jpos.helper;

/**
 * One command for the ECR and the answer it gives back, as the services hand them to the
 * Controller (fpDirectIO, lDDirectIO).
 */
public class Data {

    private char[] send;
    private char[] receive;

    public Data(char[] send) {
        this.send = send;
    }

    public char[] getSend() {
        return send;
    }

    public char getSend(int index) {
        return send[index];
    }

    public void setReceive(char[] receive) {
        this.receive = receive;
    }

    public char[] getReceive() {
        return receive;
    }

    public char getReceive(int index) {
        return receive[index];
    }
}
