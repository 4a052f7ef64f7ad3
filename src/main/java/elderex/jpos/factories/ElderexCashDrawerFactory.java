package elderex.jpos.factories;

import elderex.jpos.controller.Controller;
import elderex.jpos.helper.ElderexJPOSHelper;

import java.lang.reflect.Constructor;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/**
 * Creates the cash drawer service by reflection and hands it the shared Controller instance.
 */
public class ElderexCashDrawerFactory implements JposServiceInstanceFactory {

	/* (non-Javadoc)
	 * @see jpos.loader.JposServiceInstanceFactory#createInstance(java.lang.String, jpos.config.JposEntry)
	 */
	public JposServiceInstance createInstance(String logicalName, JposEntry entry)
			throws JposException {

		verifyJposEntry (entry);
		
		JposServiceInstance serviceInstance = null;
		
		try
		{
	    	// get a Class object of the service class
			Class serviceClass = Class.forName( ElderexJPOSHelper.CashDrawerServiceClass );

			// get the controller object
			Controller controller = Controller.getInstance();

	        // get a Constructor object
	        Class[] parameters = new Class[ 1 ];

	        parameters[ 0 ] = Class.forName( ElderexJPOSHelper.ControllerClass );

			// The service class needs a public constructor taking exactly one Controller.
			Constructor ctor = serviceClass.getConstructor( parameters );
	
			// create an array of arguments to pass
			Object[] args      = new Object[ 1 ];
			args[ 0 ]          = controller;
	
			// create the object
			serviceInstance = (JposServiceInstance) ctor.newInstance( args );
		}
		catch (Exception ex)
		{
			// Any failure, such as a missing class, a missing constructor or a constructor that
			// throws, becomes JPOS_E_NOSERVICE and the cause is not kept.
			throw new JposException( JposConst.JPOS_E_NOSERVICE, "Errore during instantiation service object" );
		}
		
		return serviceInstance;
	}

	private void verifyJposEntry(JposEntry entry) throws JposException
	{

	}
}
