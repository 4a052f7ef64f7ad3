package elderex.jpos.config;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;

import org.xml.sax.SAXException;

/**
 * The JDK's own SAX parser, registered in META-INF/services. The JavaPOS loader sets the JAXP 1.5
 * property accessExternalDTD on the parser that reads jpos.xml, and the xercesImpl parser that
 * ElderexLogger brings onto the class path refuses it, so no entry would load.
 */
public class JdkSAXParserFactory extends SAXParserFactory {

    private final SAXParserFactory jdk = SAXParserFactory.newInstance(
            "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl", null);

    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        return jdk.newSAXParser();
    }

    public void setNamespaceAware(boolean awareness) {
        jdk.setNamespaceAware(awareness);
    }

    public void setValidating(boolean validating) {
        jdk.setValidating(validating);
    }

    public void setSchema(Schema schema) {
        jdk.setSchema(schema);
    }

    public void setFeature(String name, boolean value) throws ParserConfigurationException,
            org.xml.sax.SAXNotRecognizedException, org.xml.sax.SAXNotSupportedException {
        jdk.setFeature(name, value);
    }

    public boolean getFeature(String name) throws ParserConfigurationException,
            org.xml.sax.SAXNotRecognizedException, org.xml.sax.SAXNotSupportedException {
        return jdk.getFeature(name);
    }
}
