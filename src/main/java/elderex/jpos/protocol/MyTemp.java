package elderex.jpos.protocol;

/**
 * The frame SerialProtocol's receiving automaton is filling: id, 3 address bytes, code, data.
 */
public class MyTemp {

    public int len;
    public char[] logicData = new char[206];
}
