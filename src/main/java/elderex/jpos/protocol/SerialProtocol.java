package elderex.jpos.protocol;

import elderex.jpos.helper.ElderexEcrDefine;

import gnu.io.CommPortIdentifier;
import gnu.io.CommPortOwnershipListener;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import jpos.JposConst;
import jpos.JposException;

public class SerialProtocol
	implements	ElderexEcrDefine,
				JposConst,
				BasicProtocol,
				Runnable,
				SerialPortEventListener,
				CommPortOwnershipListener {

	private SerialParameters parameters;
	private OutputStream os;
	private InputStream is;
	private CommPortIdentifier portId;
	private boolean FireEvents = false;
	private boolean open; // The connection to the device is open
	private String m_strAppName;
	private Protocol m_stDataReceiver;
	private int m_nTimeout;

	//Thread and Synchronization
	private boolean running = true;
	private SerialPort sPort;
	private Thread t;

	Object hWaitComm;		//Evento da cui si sveglia l'automa
	Object hStatusEnq;		//Evento con cui si comunica l'esecuzione di GetIStatus finita
	Object hStatusEnqExt;	//Evento con cui si comunica l'esecuzione di GetIStatusExt finita
	Object hSendData;		//Evento con cui si comunica l'esecuzione della SendData finita
	Object hWaitAnswer;		//Usato per intercettare il waitcommEvent
	int FAttempt;
	Object hOverIO;
	
	private boolean activateAutomaton = false;

	//Frame Management
	public volatile boolean answerFl = false;
	private MyBuffer answer;
	
	
	private MyBuffer FFileExtEnq;
	private boolean FFileExtEnqFl;
	private MyBuffer FFileExtUpd;
	private boolean FFileExtUpdFl;
	private MyBuffer FDataX;
	private boolean FDataXFl;
	private MyBuffer FDataY;
	private boolean FDataYFl;
	private MyBuffer FInteractive;
	private boolean FInteractiveFl;
	private MyBuffer FEcrError;
	private boolean FEcrErrorFl;

	
	private boolean R1B;
	private boolean W1B;
	private boolean FFlagExtEnq;
	private boolean FExtendedState;
	
	private int StAut;
	private MyTemp FBuffer = new MyTemp();
	private char[] FSBuffer = new char[400];
	private int FSLen;
	private char FNum;
	private char InternalState;
	private char InternalStateEx;
    private int FLastID;
    private long _error;
    private String _errorExt;
    private int FCommPortStatus;
    private boolean StatusEnq;
    private boolean StatusEnqEx;
    private boolean FInitOK;
    private boolean TxData;
    private boolean RxData;
    private long FStatusMask;
    	
	
	//Automa di ricezione del frame: DLE STX dati DLE ETX CRC
	//Stati: 0 idle, 1 DLE, 2 STX, 3 DLE2, 4 ETX, 100 skip
	//OUTPUT: _error	Lo stato in cui ha terminato la ricezione
	private void automaton() {
		
		char[] In = new char[1];
		char Crc = 0;

		activateAutomaton = false;

		while (true) {
			
			//LEGGO IL BYTE DALLA CVCOM
			if (!read1Byte(In)) {
				//Caso: Se la read1Byte non ha letto anche un solo carattere		
				waitNoChar();
				StAut = ST_IDLE;
				return;
			}

			switch (StAut) {
				case ST_IDLE:
					//Caso: Fase di inizializzazione automa
					//Controllo se il carattere ricevuto è il DLE
					if (In[0] == DLE) {
						StAut = ST_RX_DLE;
						RxData = true;
					} else {
						//Caso: Il carattere in ingresso è diverso da DLE
						setError(MP_E_FRAME, MP_E_FRAME_E);
						waitNoChar();
						return;
					}
				break;
				
				case ST_RX_DLE:
					//Caso: Ho ricevuto un DLE e devo ad ora controllare se ricevo lo STX
					if (In[0] == STX) {

						StAut = ST_RX_DATA;
						FBuffer.len = 0;
						Crc = 0;
						RxData = true;

					} else {
						//Caso: Non è lo STX che mi aspettavo
						setError(MP_E_FRAME, MP_E_FRAME_E);
						waitNoChar();
					
						StAut = ST_IDLE;
						return;
					}
				break;
				
				case ST_RX_DATA:
					//Caso: Stato 2, ligicamente mi trovo fra lo STX e l'ETX
					
					if (In[0] == DLE) {
						StAut = ST_RX_DLEINT;
						break;
					}
					
					//Caso: Ho ricevuto il dato che non è il DLE
					FBuffer.logicData[FBuffer.len++] = In[0];  //AGGIUNGO IL CARATTERE AL BUFFER

					if (FBuffer.len > 205) //Dati + Addr+Stx+cmdDef+etx
						FBuffer.len--;
					
					Crc = (char) (Crc ^ In[0]);
				break;

				case ST_RX_DLEINT:
					Crc = (char) (Crc ^ In[0]);
					if (In[0] == ETX) {
						In[0] = ACK;
						StAut = ST_RX_EOT;
					} else {
						// Caso: Non ho ricevuto ETX
						FBuffer.logicData[FBuffer.len++] = In[0];
						if (FBuffer.len > 205) //Dati + Addr+Stx+cmdDef+etx
							FBuffer.len--;
						StAut = ST_RX_DATA;
					}
				break;

				case ST_RX_EOT:
					// Caso: Ho ricevuto un carattere ETX, dovrebbe essere stato l'ultimo			
					if (Crc == In[0]) {
						/* Controllo se il comando ricevuto ha uguale ID
						* dell'ultimo buffer ricevuto.	
						* Senza ispezionare il contenuto visto che non ho i parametri d'uscita dell'updateBuffer
						*/
						if (FBuffer.logicData[0] != FLastID) {
							//Caso: Il checksum è OK e ho che è diverso dal precedente buffer superiore da ACK
							if (!updateBuffer()) {
								In[0] = SKIP;
							} else {
								FLastID = FBuffer.logicData[0];
								In[0] = ACK;
							}
						} else {
							//Caso : Il checksum è OK, ma il buffer è uguale al precedente
							In[0] = ACK;
						}
					} else {
						//Caso: Il checksum è errato
						In[0] = NAK;
					}
					StAut = ST_IDLE;
					RxData = false;
					write1Byte(In[0]);
					return;
				
				case ST_RX1BYTE:
					//Caso: dovrei andare in skip a quanto pare questo stato non si usa
					StAut = ST_IDLE;
					
					synchronized(hSendData) {
							hSendData.notify();
					}
					
				break;
			}
		}
	}
	
	
	private void doAutomaActivation(long Attempt) {

		synchronized (hWaitComm) {
				hWaitComm.notify();
		}

	}
	
	
	
	// INPUT: FSBUFFER
	//	 FAttempt	Numero di tentativi da effettuare se errore
	// OUTPUT:_error Settato
	//        input buffer Ack,Nack o altra risposta
	private void sendChar() throws IOException {
			
		int Count = FAttempt;
		char[] In = new char[1];

		do {

			// SCRIVO
			try {
				sendData(FSBuffer);
			} catch (IOException _e) {
				setError(MP_E_WRITE, MP_E_WRITE_E);
				
				synchronized(hSendData) {
					hSendData.notify();
				}
				
				throw _e;
			}
			
			
			// After the send inform the thread to go read the incoming data
			try {
					synchronized(hWaitAnswer) {
						hWaitAnswer.wait(1000);
					}
			} catch (InterruptedException e) {	}
			
			
			activateAutomaton = true;
			if(!read1Byte(In)) {
				//read1Byte ha gia' settato l'errore, sveglio la sendData
				synchronized(hSendData) {
					hSendData.notify();
				}
				return;
			}
	
			
			switch (In[0]) {
			case ACK:
				setError(MP_NO_ERRORS, MP_NO_ERRORS_E);
				synchronized(hSendData) {
					hSendData.notify();
				}
				return;
			case ERR:
				setError(MP_E_ERR_SNDCH, MP_E_ERR_SNDCH_E);
				synchronized(hSendData) {
					hSendData.notify();
				}
				return;
			case NAK:
				waitNoChar();
				setError(MP_E_NACK_SNDCH, MP_E_NACK_SNDCH_E);
			break;
			case DLE:
				setError(MP_E_DLE_SNDCH, MP_E_DLE_SNDCH_E);
				waitNoChar();
				synchronized(hSendData) {
					hSendData.notify();
				}
				return;
			case SKIP:
				setError(MP_E_SKIP_SNDCH, MP_E_SKIP_SNDCH_E);
				synchronized(hSendData) {
					hSendData.notify();
				}
				return;
			default:
				waitNoChar();
				setError(MP_E_UNEXP_SNDCH, MP_E_UNEXP_SNDCH_E);
				break;
			}
		} while (0 != Count--);

		synchronized(hSendData) {
			hSendData.notify();
		}
	
	}



	// #  ===========================================================================
	// #
	// #
	// #           OUTPUT: _error ->How ends
	// #                   EcrIStatus ->
	// #  ===========================================================================
	private void readIStatus() {
	
		int Count = 3;
		char[] In = new char[1];
		
		In[0] = RSTA;
			
		if (StAut != ST_IDLE) { //Check se l'automa non è in Idle siamo in cantina
			
			setError(MP_E_NOT_IDLE, MP_E_NOT_IDLE_E);
			InternalState = '\u0018';
			
			
			StatusEnq = false;	//Risveglio il la funzione utente
			synchronized(hStatusEnq) {
				hStatusEnq.notify();
			}
			return;
		}
	
		
		//Fase 2: Scrivo il carattere
		if (!write1Byte(In[0])) {
			
			InternalState = '\u0014';
			
			StatusEnq = false;	//Risveglio il la funzione utente
			synchronized(hStatusEnq) {
				hStatusEnq.notify();
			}
			return;
			
		}
		
		
		//Fase 3: Attendo la risposta dalla cpu
		try {
			synchronized(hWaitAnswer) {
				hWaitAnswer.wait(1000);
			}
		} catch (InterruptedException e) { }

		
		//Fase 4: Leggo il primo carattere in ingresso
		if(!read1Byte(In)) {
			
			InternalState = '\u0014';
			
			StatusEnq = false;	//Risveglio il la funzione utente
			synchronized(hStatusEnq) {
				hStatusEnq.notify();
			}
			return;
			
		}  
		
		
		if (In[0] == DLE)
			StAut = ST_RX_DLE;
		
		
		InternalState = In[0];
		
		setError(MP_NO_ERRORS, MP_NO_ERRORS_E);
		
		StatusEnq = false;	//Risveglio il la funzione utente
		synchronized(hStatusEnq) {
				hStatusEnq.notify();
		}
		
		return;

	}


	// #  ===========================================================================
	// #
	// #
	// #           
	// #  ===========================================================================
	private void readIStatusExt()  {
	
		
		int Count = 3;
		char Crc = 0;
		int NrOfChar;
		char[] In = new char[1];
			
		In[0] = RSTAE;
		
		
		//Check se l'automa non è in Idle siamo in cantina
		if (StAut != ST_IDLE) { 
			
			setError(MP_E_NOT_IDLE, MP_E_NOT_IDLE_E);
			InternalStateEx = 0;
			
			StatusEnqEx = false;
			synchronized(hStatusEnqExt) {
				hStatusEnqExt.notify();
			}
			return;
			
		}  
		
		//Fase 0 Inizio il ciclo
		do {
			
			Crc = 0;
			In[0] = RSTAE;
	
			//Fase 2: Scrivo il carattere
			if (!write1Byte(In[0])) {
				
				InternalStateEx = '\u00ff';
	
				StatusEnqEx = false;
				synchronized(hStatusEnqExt) {
					hStatusEnqExt.notify();
				}
				return;
			}
			
			
			//Fase 3: Attendo la risposta dalla cpu
			try {
				synchronized(hWaitAnswer) {
					hWaitAnswer.wait(1000);
				}
			} catch(InterruptedException e) { }
			

			
			//Fase 4: Leggo il primo carattere in ingresso
			if(!read1Byte(In)) {
				
				InternalStateEx = '\u00ff';
				
				StatusEnqEx = false;
				synchronized(hStatusEnqExt) {
					hStatusEnqExt.notify();
				}
				return;
				
			}  
			
			
			//Mi sono trovato un DLE
			if (In[0] == DLE) {
				
				StAut = ST_RX_DLE;
				InternalStateEx = 0;
				
				StatusEnqEx = false;
				synchronized(hStatusEnqExt) {
					hStatusEnqExt.notify();
				}
				
				return;
			}
	
			// Get Num_Byte Response
			NrOfChar = In[0];
	
			// Get Ext Status Byte
			for (int i = 0; i < NrOfChar; i++) {
				
				try {
					synchronized(hWaitAnswer) {
							hWaitAnswer.wait(1000);
					}
				} catch(InterruptedException e) { }
				
				//Fase 4: Leggo il carattere in ingresso
				if(!read1Byte(In)) {
	
					InternalStateEx = '\u00ff';
					
					StatusEnqEx = false;
					synchronized(hStatusEnqExt) {
						hStatusEnqExt.notify();
					}
					return;
				}  
				
				// Let's calculate Response CheckSum
				Crc = (char) (Crc ^ In[0]);
				
				if (i == 5)
					InternalStateEx = In[0];
	
			} //End For
			
		} while (0 != (--Count) && Crc != NrOfChar);
	
		
		if (Crc != NrOfChar) {
		
			setError(MP_E_READ, MP_E_READ_E);
			
			InternalStateEx = '\u00ff';
	
		}  
			
		StatusEnqEx = false;
		synchronized(hStatusEnqExt) {
			hStatusEnqExt.notify();
		}
		
		return;

	}

	
	// OUTPUT:In
	//        _error Settato
	// Attende un carattere in ingresso fino al timeout
	private boolean read1Byte(char[] In) {
		
		byte[] buffer = new byte[1];
		int len = 0;
		int i, nLoop;
		
		R1B = true;
		
		//Timeout in caso di mancata risposta
		nLoop = 10; //cicli da 10mS

		try {
			synchronized(is) {

				for(i=0; i<=(nLoop+1); i++) {
					
					//Se c'è qualcosa nel buffer lo leggo
					if(is.available() > 0) {
						//Leggi e copia il buffer
						len = is.read(buffer,0,1);
						if(len > 0) {
							setError(MP_NO_ERRORS, MP_NO_ERRORS_E);
							R1B = false;
							In[0] = (char) buffer[0];
							return true;
						}
						else {
							setError(MP_E_READ, MP_E_READ_E);
							R1B = false;
							return false;
						}
					}
							
					//Se è out della sequenza
					if(i>nLoop) {
						setError(MP_E_READ, MP_E_READ_E);
						R1B = false;
						return false;
					}
						
					//Sleep di 10mS e poi si ritenta
					try {
							synchronized(hWaitAnswer) {
								hWaitAnswer.wait(10);
							}
					} catch (InterruptedException e) {	}
								
				
				}
					
			}
		} catch (IOException _e) {
			setError(MP_E_READ, MP_E_READ_E);
			R1B = false;
			return false;
		}
		return false;
		
	}

	// INPUT:
	// _error Settato
	// Scrivo un carattere
	private boolean write1Byte(char In) {

		W1B = true;
		
		try {
			sendData(In);
		} catch (IOException _e) {
			setError(MP_E_WRITE, MP_E_WRITE_E);
			W1B = false;
			return false;
		}
		
		W1B = false;
		
		return true;

	}

	// INPUT:
	// _error Settato
	// Aggiorno l'errore interno del driver
	private void setError(int Error, String ErrorExt) {

		_error = Error;
		_errorExt = ErrorExt;
		if (Error > 0 && FireEvents) {
			m_stDataReceiver.fireMyEvent(new MyEvent(this,
					new MyBuffer((char) Error, null, (char) 0, (char) 0,
							(char) 0, (char) 0, 0)));
		}
	}

	
	//Aggiorno il buffer in arrivo
	private boolean updateBuffer() {

		//Caso : Filtro if the command is DLE command.
		if (FBuffer.logicData[4] == 'I') {
			//Caso: Se il comando è I
			if ((FBuffer.len > 5) && (FBuffer.logicData[6] == 0)) {
				//sposta le informazioni dall'array all'inizio
				FBuffer.len -= 5;
				for (int i = 0; i < FBuffer.len; i++) {
					FBuffer.logicData[i] = FBuffer.logicData[i + 5];
				}
			}else return true;
			
			
		}

		switch (FBuffer.logicData[4]) {
		case 'B': //Info
			if (!FInteractiveFl) {
				FInteractive = new MyBuffer(FBuffer);
				FInteractiveFl = true;
				m_stDataReceiver.fireMyEvent(new MyEvent(this,FInteractive));
				return true;
			} else {
				return false;
			}
		case 'O':
		case 'C':
		case 'H':
		case 'S':
		case 'D':
		case 'T':
		case 'U':
			if (!answerFl) {
				answer = new MyBuffer(FBuffer);
				answerFl = true;
				return true;
			} else {
				return false;
			}

		case 'X':
			if (!FDataXFl) {
				FDataX = new MyBuffer(FBuffer);
				FDataXFl = true;
				m_stDataReceiver.fireMyEvent(new MyEvent(this,FDataX));
				return true;
			} else {
				return false;
			}
		case 'Y':
			if (!FDataYFl) {
				FDataY = new MyBuffer(FBuffer);
				FDataYFl = true;
				m_stDataReceiver.fireMyEvent(new MyEvent(this,FDataY));
				return true;
			} else {
				return false;
			}
			
		case 'E':
			if (FFlagExtEnq) {
				if (!FEcrErrorFl) {
					FEcrError = new MyBuffer(FBuffer);
					FEcrErrorFl = true;
					m_stDataReceiver.fireMyEvent(new MyEvent(this,FEcrError));
					return true;
				} else {
					return false;
				}
			}
			//Senza richiesta di stato esteso è una risposta normale
			if (!answerFl) {
				answer = new MyBuffer(FBuffer);
				answerFl = true;
				return true;
			} else {
				return false;
			}
		case 'F':
		if (!FFileExtEnqFl) {
			FFileExtEnq = new MyBuffer(FBuffer);
			FFileExtEnqFl = true;
			m_stDataReceiver.fireMyEvent(new MyEvent(this,FFileExtEnq));
			return true;
		} else {
			return false;
		}
		case 'G':
			if (!FFileExtUpdFl) {
				FFileExtUpd = new MyBuffer(FBuffer);
				FFileExtUpdFl = true;
				m_stDataReceiver.fireMyEvent(new MyEvent(this,FFileExtUpd));
				return true;
			} else {
			return false;
			}
		default:return false;
		}
	}
	
	
	
	private void waitNoChar() {
		byte[] buffer = new byte[1];
		try {
			synchronized(is) {
				while(is.available() > 0) {
					is.read(buffer,0,1);
				}
			}
				
		}
		catch(IOException _e) {
			setError(MP_E_READ, MP_E_READ_E);
		}
	}
	
	public void run() {
		while(running && t == Thread.currentThread()) {
			
			//Waiting for action
			//Thread drop in waiting until the serialEvent is generated
			try {

				synchronized(hWaitComm) {
					hWaitComm.wait(50);
				}
			} catch (InterruptedException _e) { }

			
			//Se ci sono dei dati disponibili attiva l'automa
			
			try {
				synchronized(is) {
					if(is.available() > 0) {
						automaton();
					}
				}
							
			} catch(IOException _e) { }
			
			//Controllo se devo aggiornare il buffer interno
			
			if(StatusEnq) {
				readIStatus();
			}	
			if(StatusEnqEx) {
				readIStatusExt();
			}
			
			//Controllo se devo inviare qualche buffer
			if(TxData) {
				TxData = false;
				try {
					sendChar();
				} catch (IOException _e) { }	
			}
				
		}
	}

	public void stopThread() {
		running = false;
	}
	
	
	public void startThread() {
		running = true;
		t = new Thread(this);
		t.start();
	}
	

	private SerialParameters init(String _strDeviceName) {
		SerialParameters stParam = new SerialParameters();
		if (stParam.getPortName() == null)
			stParam.setPortName(_strDeviceName);

		return stParam;
	}

	public SerialProtocol(String _strDeviceName, String _strAppName) {
		// Attribute Init
		parameters = init("COM1");
		FAttempt = parameters.getAttempt();
		FExtendedState = true;
		m_strAppName = new String(_strAppName);
		open = false;	
		
		//Event Init
		hWaitComm = new Object(); 			//Evento da cui si sveglia l'automa
		hStatusEnq  = new Object();			//Evento con cui si comunica l'esecuzione di GetIStatus finita
		hStatusEnqExt = new Object();		//Evento con cui si comunica l'esecuzione di GetIStatusExt finita
		hSendData = new Object();			//Evento con cui si comunica l'esecuzione della SendData finita
		hWaitAnswer = new Object();		//Evento usato per l'esecuzione della read
	}

	/*
	 * This method will set the default configuration
	 */
	public void setConnectionParameters() throws JposException {
		int oldBaudRate = sPort.getBaudRate();
		int oldDatabits = sPort.getDataBits();
		int oldStopbits = sPort.getStopBits();
		int oldParity = sPort.getParity();
		@SuppressWarnings("unused")
		int oldFlowControl = sPort.getFlowControlMode();

		try {
			sPort.setSerialPortParams(parameters.getBaudRate(), parameters
					.getDatabits(), parameters.getStopbits(), parameters
					.getParity());
		} catch (UnsupportedCommOperationException e) {
			parameters.setBaudRate(oldBaudRate);
			parameters.setDatabits(oldDatabits);
			parameters.setStopbits(oldStopbits);
			parameters.setParity(oldParity);
			throw new JposException(JPOS_E_ILLEGAL, "Unsupported parameter", e);
		}

		/*
		 * Set flow control, then set the notifications and the lines to false.
		 */
		try {
			sPort.setFlowControlMode(parameters.getFlowControlIn()
					| parameters.getFlowControlOut());
		} catch (UnsupportedCommOperationException e) {
			throw new JposException(JPOS_E_ILLEGAL, "Unsupported flow control",
					e);
		}

		sPort.notifyOnDSR(false);
		sPort.notifyOnCTS(false);
		sPort.notifyOnRingIndicator(false);
		sPort.notifyOnCarrierDetect(false);
		sPort.setDTR(false);
		sPort.setRTS(false);
	}

	/**
	 * Sends a break for 1 second.
	 */
	public void sendBreak() {
		sPort.sendBreak(1000);
	}

	public boolean isOpen() {
		return open;
	}

	// Interface: SerialPortEventListener
	public void serialEvent(SerialPortEvent e) {

		switch (e.getEventType()) {

		case SerialPortEvent.DATA_AVAILABLE:

			//Risveglio l'automa
			doAutomaActivation(10);
			
			//Di la alla read1Byte eci siamo!
			synchronized(hWaitAnswer) {
				hWaitAnswer.notify();
			}
			
		break;

		}
	}

	// Interface: CommPortOwnershipListener
	public void ownershipChange(int type) {
	}

	private void sendData(char _cData) throws IOException {
		
		try {
			os.write(_cData);
		} catch (IOException _e) {
			throw _e;
		}
	}

	private void sendData(char[] _sData) throws IOException {
		
		try {
			//Array di byte d'appoggio
			byte[] bTmp = new byte[FSLen]; 
			
			for(int i = 0; i < FSLen; i++)
				bTmp[i] = (byte)_sData[i];

			os.write(bTmp, 0, FSLen);
		
		} catch (IOException _e) {
			throw _e;
		}
	}

	// sendData
	//
	// Prepara il frame e lo passa al thread per l'invio
	//
	// INPUT: _id next fiscal cmd
	// _strData Data string
	//
	// OUTPUT: FSBuffer Buffer full formatted
	// FSLen length of the frame
	// _error Settato
	//
	// Throws on error
	public synchronized void sendData(int _id, String _strData)
			throws JposException {
		
		if(TxData) {
		
			if(R1B)		setError(MP_E_RX_LOCK, MP_E_RX_LOCK_E);
			if(W1B)		setError(MP_E_TX_LOCK, MP_E_TX_LOCK_E);
			setError(MP_E_DATATOSEND, MP_E_DATATOSEND_E);
			
			throw new JposException(JPOS_E_FAILURE, "senddata:Prior data to send");
		}

		FSLen = 0;

		FSBuffer[FSLen++] = DLE;
		FSBuffer[FSLen++] = STX;
		FSBuffer[FSLen++] = FNum;
		char Crc = FNum;
		
		// Look if it is a DLE command.
		//&0xff make a  C (unsigned char): = (int) & 0xff
		if ((FNum & 0xff) == DLE) //Se è un dle
			FSBuffer[FSLen++] = DLE;

		FSBuffer[FSLen++] = (char)0;
		FSBuffer[FSLen++] = (char)0;
		FSBuffer[FSLen++] = (char)0;

		//Extended State Enquiry
		switch (_strData.charAt(0)) {
	      	case 'F':
	      	case 'M':
	      	case 'N':
	        	FFlagExtEnq = true;
	        	break;
	      	default:
	        	FFlagExtEnq = false;
	        	break;
	    }
			
		
		//Prende tutti i caratteri e calcola dinnamicamente il CRC
		//Ricopiando tutto su FSBufferr
		for (int i = 0; i < _strData.length(); i++) {
			FSBuffer[FSLen++] = _strData.charAt(i);
			Crc = (char) (Crc ^ _strData.charAt(i));
			if (_strData.charAt(i) == DLE)
				FSBuffer[FSLen++] = DLE;
		}

		Crc = (char) (Crc ^ ETX);
		FSBuffer[FSLen++] = DLE;
		FSBuffer[FSLen++] = ETX;
		FSBuffer[FSLen++] = Crc;

		try {
			// the worker cannot notify before this thread waits
			synchronized(hSendData) {
				TxData = true;
				doAutomaActivation(FAttempt);
				FNum++;
				hSendData.wait();
			}
		} catch (InterruptedException _e) {
			if(R1B)		setError(MP_E_RX_LOCK, MP_E_RX_LOCK_E);
			if(W1B)		setError(MP_E_TX_LOCK, MP_E_TX_LOCK_E);
			setError(MP_E_AUTOMA, MP_E_AUTOMA_E);
			throw new JposException(JPOS_E_FAILURE, "senddata:Thread sync fail");
		}
			
		//Legge il risultato errore
		if(_error != 0) {
			throw new JposException(JPOS_E_FAILURE, "senddata");
		}
	
	}

	public synchronized void sendData(int _id, byte[] _btData, int _len)
			throws JposException {
		int Count = FAttempt * 2;

		if(TxData) {
			if(R1B)		setError(MP_E_RX_LOCK, MP_E_RX_LOCK_E);
			if(W1B)		setError(MP_E_TX_LOCK, MP_E_TX_LOCK_E);
			setError(MP_E_DATATOSEND, MP_E_DATATOSEND_E);
			
			throw new JposException(JPOS_E_FAILURE, "senddata");
		}

		FSLen = 0;

		FSBuffer[FSLen++] = DLE;
		FSBuffer[FSLen++] = STX;
		FSBuffer[FSLen++] = FNum;
		char Crc = FNum;

		if ((FNum & 0xff) == DLE)
			FSBuffer[FSLen++] = DLE;

		FSBuffer[FSLen++] = (char) 0;
		FSBuffer[FSLen++] = (char) 0;
		FSBuffer[FSLen++] = (char) 0;
		
		//Extended State Enquiry
		switch ((char)_btData[0]) {
	      	case 'F':
	      	case 'M':
	      	case 'N':
	        	FFlagExtEnq = true;
	        	break;
	      	default:
	        	FFlagExtEnq = false;
	        	break;
	    }
		
		
		
		for (int i = 0; i < _len; i++) {
			FSBuffer[FSLen++] = (char)_btData[i];
			Crc = (char) (Crc ^ _btData[i]);
			if ((char)_btData[i] == DLE)
				FSBuffer[FSLen++] = DLE;
		}

		Crc = (char) (Crc ^ ETX);
		FSBuffer[FSLen++] = DLE;
		FSBuffer[FSLen++] = ETX;
		FSBuffer[FSLen++] = Crc;

		do {
			
			try {
				// the worker cannot notify before this thread waits
				synchronized(hSendData) {
					TxData = true;
					doAutomaActivation(FAttempt);
					FNum++;
					hSendData.wait();
				}
			} catch (InterruptedException _e) {
				if(R1B)		setError(MP_E_RX_LOCK, MP_E_RX_LOCK_E);
				if(W1B)		setError(MP_E_TX_LOCK, MP_E_TX_LOCK_E);
				setError(MP_E_AUTOMA, MP_E_AUTOMA_E);
				throw new JposException(JPOS_E_FAILURE, "senddata:Thread sync fail");
			}
				
			//Legge il risultato errore
			switch((int)(_error)) {
				
				case MP_NO_ERRORS:
					return;
				
				case MP_E_SKIP_SNDCH:
				case MP_E_DLE_SNDCH:
					
					try {
						Thread.sleep(100);
					} catch (InterruptedException _e) {
						if(R1B)		setError(MP_E_RX_LOCK, MP_E_RX_LOCK_E);
						if(W1B)		setError(MP_E_TX_LOCK, MP_E_TX_LOCK_E);
						setError(MP_E_AUTOMA, MP_E_AUTOMA_E);
						throw new JposException(JPOS_E_FAILURE, "senddata:Thread sleep fail");
					}
				
					if (Count-- <= 0) {
					throw new JposException(JPOS_E_FAILURE, "senddata");
					}
				break;
				
				default:
					throw new JposException(JPOS_E_FAILURE, "senddata");
					
			}
			
		} while (true);
			
		
	}

	public synchronized void closeConnection() throws JposException {
		
		stopThread();
		doAutomaActivation(10);
		
		// Do a few sanity checks
		if (!open)
			return;
		if (sPort != null) {
			// Close the i/o streams
			try {
				os.close();
				is.close();
			} catch (IOException e) {
				System.err.println(e);
			}

			// Remove the listeners
			sPort.removeEventListener();
			// Close the port
			sPort.close();
		}

		open = false;
	}
	
	
	public void openConnection(int _nTimeout, Protocol _stReceiver)
			throws JposException {

		//Attribute Init
		StatusEnq = false;
	    TxData = false;
		StAut = ST_IDLE;
		answerFl = false;
		FFileExtEnqFl = false;
		FFileExtUpdFl = false;
		FDataXFl = false;
		FDataYFl = false;
		FInteractiveFl = false;

	    FLastID = -256;
	    FNum = 1;
	    FFlagExtEnq = false;

	    
	    
		m_nTimeout = _nTimeout;
		
	
	
		// Input parameters check
		if (_stReceiver == null)
			throw new JposException(JPOS_E_ILLEGAL, "Illegal parameter");
		m_stDataReceiver = _stReceiver;
	
	
		try {
			portId = CommPortIdentifier.getPortIdentifier(parameters.getPortName());

		} catch (NoSuchPortException e) {
			throw new JposException(JPOS_E_NOEXIST, "Device "+ parameters.getPortName() + " not found", e);
		}
		
		try {
			sPort = (SerialPort) portId.open(m_strAppName, m_nTimeout);
		} catch (PortInUseException e) {
			
			throw new JposException(JPOS_E_CLAIMED, "Port in use ", e);
		}
		
		// Set the connection parameters
		try {
			
			setConnectionParameters();
		} catch (JposException e) {
			sPort.close();
			throw e;
		}

		// Get the i/o streams
		try {
			os = sPort.getOutputStream();
			is = sPort.getInputStream();
		} catch (IOException e) {
			sPort.close();
			throw new JposException(JPOS_E_FAILURE, "Error opening i/o streams", e);
		}

		// Handle this event
		try {
			sPort.addEventListener(this);
		} catch (TooManyListenersException e) {
		
		// If this error occurs then close the port
			sPort.close();
			throw new JposException(JPOS_E_FAILURE, "too many listeners added",e);
		}
		
		// Set notifyOnDataAvailable
		sPort.notifyOnDataAvailable(true);

		// Set notifyOnBreakInterrup
		sPort.notifyOnBreakInterrupt(true);

		// Set receive timeout to a value
		try {
			sPort.enableReceiveTimeout(m_nTimeout);
		} catch (UnsupportedCommOperationException e) {
			sPort.close();
			throw new JposException(JPOS_E_FAILURE, "Enable receive timeout error ", e);
		}
		
		//Start Thread Serial
		startThread();
		
		open = true;
	}
	

	public synchronized void getIStatusExt(int _id, long[] _EcrIStatusExt)
			throws JposException {
		
		if(FExtendedState) {
			try {
				// the worker cannot notify before this thread waits
				synchronized(hStatusEnqExt) {
					StatusEnqEx = true;
					doAutomaActivation(FAttempt);
					hStatusEnqExt.wait();
				}
			} catch(InterruptedException _e) {
				throw new JposException(JPOS_E_FAILURE, "Protocol: getIStatusExt");
			}

		_EcrIStatusExt[0] = InternalStateEx;
		
		if(_error != 0) {
			throw new JposException(JPOS_E_FAILURE, "Protocol: getIStatusExt");
		}
		} else {
				//E' Inibito.....
				_EcrIStatusExt[0] = 0;
		}
		
	}
	
	
	
	public synchronized void getIStatus(int _id, long[] _EcrIStatus)
			throws JposException {

		try {
			// the worker cannot notify before this thread waits
			synchronized(hStatusEnq) {
				StatusEnq = true;
				doAutomaActivation(FAttempt);
				hStatusEnq.wait();
			}
		} catch(InterruptedException _e) {
			throw new JposException(JPOS_E_FAILURE, "Protocol: getIStatus");
		}
		
		_EcrIStatus[0] = InternalState;
		
		if(_error != 0) {
			throw new JposException(JPOS_E_FAILURE, "Protocol: getIStatus");
		}

	}
		
	
	public synchronized void readData(int _id, byte[] _btData, int _len)
			throws JposException {
	}

	
	
	public synchronized MyBuffer getAnswer() {
		MyBuffer Temp = answer;
		answerFl = false;
		return Temp;
	}

	public synchronized boolean getAnswerFl() {
		return answerFl;
	}

}
