/*
 * Builds the fiscal printer service for the JavaPOS loader. The entry must carry the reportType
 * property, whose value becomes a report type from 0 to 3, with 3 as the default. The service
 * class named in ElderexJPOSHelper is then instantiated by reflection through its (Controller,
 * Integer) constructor, with the shared Controller instance and that report type.
 */
package elderex.jpos.factories;

import elderex.jpos.controller.Controller;
import elderex.jpos.helper.ElderexJPOSHelper;

import java.lang.reflect.Constructor;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

public class ElderexFiscalPrinterFactory implements JposServiceInstanceFactory
{

    @Override
    public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException
    {

        // Runs before any reflection, so an entry without reportType fails before a class is
        // loaded.
        verifyJposEntry(entry);

        JposServiceInstance serviceInstance = null;

        try
        {
            // get a Class object of the service class
            Class serviceClass = Class.forName(ElderexJPOSHelper.FiscalPrinterServiceClass);

            // get the controller object
            Controller controller = Controller.getInstance();

            // get a Constructor object
            Class[] parameters = new Class[2];

            parameters[0] = Class.forName(ElderexJPOSHelper.ControllerClass);
            // The second parameter type is the boxed Integer class, so the service must declare a
            // constructor taking Integer, not int.
            parameters[1] = Class.forName("java.lang.Integer");

            // If the property's value is null, the call throws inside the try and the failure
            // surfaces as JPOS_E_NOSERVICE.
            String reportTypeString = entry.getProp(ElderexJPOSHelper.reportType).getValue().toString();
            int reportType=3;
            // The comparisons accept a string whose first character is 0 to 3. For example, "2"
            // gives 2 and "35" gives 3, while "4" or "abc" keep the default 3.
            if((reportTypeString!="") && (reportTypeString.compareTo("0")>=0) && (reportTypeString.compareTo("4")<0))            
            {
                // the first digit (0 to 3) is taken as report type
                reportType=reportTypeString.charAt(0)-48;
            }

            Constructor ctor = serviceClass.getConstructor(parameters);

            // create an array of arguments to pass
            Object[] args = new Object[2];
            args[0] = controller;
            // The int is autoboxed to Integer, matching parameters[1].
            args[1] = reportType;

            // create the object
            serviceInstance = (JposServiceInstance) ctor.newInstance(args);
        }
        catch (Exception ex)
        {
            // Every failure in the try is replaced by this single JPOS_E_NOSERVICE exception,
            // including class loading, the property lookup, constructor lookup and construction.
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "Errore during instantiation service object");
        }

        return serviceInstance;
    }

    private void verifyJposEntry(JposEntry entry) throws JposException
    {
        // A missing reportType property is rejected with JPOS_E_NOSERVICE.
        if (!entry.hasPropertyWithName(ElderexJPOSHelper.reportType))
        {
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "The JposEntry does not contain the 'serviceClass' property reportType");
        }
    }
}
