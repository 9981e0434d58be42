/*
 * Runs a command server reachable only from this machine, which drives card-authenticated calls
 * made by the request classes named in the commands. main accepts each connection on the loopback
 * interface and starts one Handler thread for it. A Handler reads a command name as one line,
 * reads that command's parameters from the lines that follow, and answers with a length line
 * followed by the reply text. Configuration and the Last* result fields are static and shared by
 * every connection, so each command runs while holding the MTSist class lock. A client must send a
 * complete Init before any service command; service commands answer only OK or KO, and their
 * payload is then fetched with LastResponse, LastError or LastErrorDebug.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class MTSist {
	/**
	 * Fixed listening port; main binds it to the loopback address, so only processes on this host
	 * can connect.
	 */
	private static final int PORT = 12390;

	// Dati del medico
	// MEDICO_CF	= Codice Fiscale del medico (DA VALORIZZARE)
	// MEDICO_RUOLO	= Ruolo del medico (DA VALORIZZARE)
	// MEDICO_STRUTTURA = Struttura del medico (DA VALORIZZARE)
	// MEDICO_CODREG	= Codice regionale del medico (DA VALORIZZARE)
	static String MEDICO_CF=""; 	
	/**
	 * These four fields and CARD_PIN start empty. The gate in run treats any of them, or URL, that
	 * still equals the empty string as not initialized, and only Init writes them.
	 */
	static String MEDICO_RUOLO="";
	static String MEDICO_STRUTTURA="";
	static String MEDICO_CODREG="";

	// Autenticazione alla CNS del medico
	// CARD_PIN			= Stringa del Pin di accesso del medico alla CNS (DA VALORIZZARE)
	// SIGN_ALIAS		= Chiave di accesso alla Card, default=CNS0  
	// SIGN_ALIAS_FIRMA = Chiave di accesso alla Card per firmare i documenti inviati, default=Firma_CNS
	// CARD_SLOT 		= Numero dello slot del lettore di CNS, default=0 
	static String CARD_PIN=""; 
	/**
	 * Every request object receives SIGN_ALIAS; only the two RegistraPrescrizione commands also
	 * receive SIGN_ALIAS_FIRMA. Init overwrites both defaults with whatever two lines the client
	 * sends last.
	 */
	static String SIGN_ALIAS="CNS0";
	static String SIGN_ALIAS_FIRMA="Firma_CNS";
	/**
	 * Init never touches CARD_SLOT, so it keeps this default or the last InitSlot value across
	 * later Init commands.
	 */
	static String CARD_SLOT="0"; 
	
	// Variabili di definizione del servizio DA CARICARE
	// URL = indirizzo WSDL 
	static String URL="";                      
	
	// Gestione variabili condivise del Server
	static String LastRequest="";
	/**
	 * The result of the most recent command from any connection. Each service method empties all
	 * four and then fills them from its request object, so a command from one client overwrites
	 * what another client's command left. The LastResponse, LastError and LastErrorDebug commands
	 * return these fields.
	 */
	static String LastResponse="";
	static String LastError="";
	static String LastErrorDebug="";
	
    /**
     * Never returns normally: it accepts connections forever and hands each one to its own Handler
     * thread.
     */
    public static void main(String[] args) throws Exception {
        System.out.println("The MTSist server is running.");
        // Solo connessioni locali: i comandi non sono autenticati e usano la carta del medico
        ServerSocket listener = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
        // Accepting in a loop and starting a thread per socket lets new clients connect while
        // others are busy, although their commands still run one at a time under the class lock in
        // run.
        try {
            while (true) {
                new Handler(listener.accept()).start();
            }
        } finally {
            // Reached only when accept throws, because the loop has no other exit.
            listener.close();
        }
    }

    /**
     * Serves one connection. The in, out and cmd fields belong to this connection, while all
     * configuration and results live in MTSist's statics. The private command methods read their
     * parameter lines from in, so they work only when run calls them after in has been opened.
     */
    private static class Handler extends Thread {
        private String cmd;
        private Socket socket;
        private BufferedReader in;
        private PrintWriter out;

        public Handler(Socket socket) {
            this.socket = socket;
        }

        public void run() {
    		// ret becomes the reply body and st records success. st is not reset per command, but
    		// every branch of the dispatch switch assigns it.
    		String ret="";
        	Boolean st=false;

    		try {
    			in  = new BufferedReader(new InputStreamReader(socket.getInputStream())) {
    				// I parametri possono arrivare dopo la riga del comando (scritture o segmenti TCP
    				// separati): prima di darli per mancanti li si attende fino a mezzo secondo
    				public boolean ready() throws IOException {
    					// Polls up to 50 times with 10 ms sleeps, so a parameter counts as missing
    					// only after about half a second. For example, a line that arrives 200 ms
    					// after the command is seen on about the 21st poll. An interrupt ends the
    					// wait early. A true result means only that some data is buffered, and the
    					// next readLine still blocks until that line's end arrives.
    					for (int i = 0; i < 50 && !super.ready(); i++)
    						try { Thread.sleep(10); } catch (InterruptedException e) { break; }
    					return super.ready();
    				}
    			};
    			// Autoflush is on, so each println is sent at once; the explicit flush after the
    			// reply repeats this.
    			out = new PrintWriter(socket.getOutputStream(),true);
	            while (true) {
	            	// One loop pass handles one command, whose name must be a whole line. readLine
	            	// gives null once the client has closed its side, and that ends the loop and
	            	// the connection.
	            	cmd=in.readLine();
	            	if (cmd==null) break;
	        		System.out.println("Command: "+cmd+"\r\n");
	            	// Reset for every command. Only the three Last* queries put text here, so
	            	// every other command answers just OK or KO.
	            	ret="";
	            	// Un comando alla volta: configurazione e campi Last* sono condivisi tra le connessioni
	            	synchronized (MTSist.class) {
	            	// Gate. The five names listed below run without configuration. Any other name,
	            	// including InitSlot and unknown names, is rewritten to NoInit while any of
	            	// the six required values is still empty. For example, Assistibili sent before
	            	// Init becomes NoInit and answers KO, with LastError explaining why.
	            	switch(cmd) {
		            	// Funzioni non condizionate ad una previa Init
	            		case "Test": 
	            			break;
	            		case "Init": 
	            			break;
	            		case "LastResponse": 
	            			break;
	            		case "LastError": 
	            			break;
	            		case "LastErrorDebug":
	            			break;
		            	// Fuzioni condizionate dall'Init
			            default:
			            	if (MEDICO_CF.equals("") ||
			            			MEDICO_RUOLO.equals("") ||
			            			MEDICO_STRUTTURA.equals("") ||
			            			MEDICO_CODREG.equals("") ||
			            			CARD_PIN.equals("") ||
			            			URL.equals("")) {
			            		cmd = "NoInit";
			            	}
	    		}
	            	// Dispatch on the name, possibly rewritten by the gate. Each service method
	            	// leaves its outcome in the shared Last* fields and returns only success or
	            	// failure.
	            	switch (cmd) {
	            		// Funzioni non condizionate ad una previa Init
	            		case "Test":           				st=true; LastResponse="OK"; break;
	            		// These three return text stored by the previous command as the reply
	            		// body. They clear nothing, so they can be repeated, and reading LastError
	            		// after LastResponse still reports the same command.
	            		case "LastResponse": 				st=true; ret=LastResponse; break;
	            		case "LastError":				 	st=true; ret=LastError; break;
	            		case "LastErrorDebug":				st=true; ret=LastErrorDebug; break;
	                    // Init does not depend on earlier configuration, so it can be sent again
	                    // at any time to replace the stored values.
	                    case "Init": 						st=Init(); break;
	            		// Funzioni condizionate da una previa Init
	                    case "InitSlot": 					st=InitSlot(); break;
	                    // Reads and discards the parameter lines sent with the refused command for
	                    // as long as more keep arriving, so that they are not taken as the next
	                    // commands. Each check can wait up to the half second of ready().
	                    case "NoInit": 						while (in.ready()) in.readLine(); st=false; LastError="Servizio non inizializzato"; break;
		            	case "Assistibili":           		st=Assistibili(); break;
		            	case "AssistibileInAnagrafe":     	st=AssistibileInAnagrafe(); break;
                    	case "EsenzioniAttive": 			st=EsenzioniAttive(); break;
                    	case "ListaAssistitiMedico": 		st=ListaAssistitiMedico(); break;
                    	case "ListaEsenti": 				st=ListaEsenti(); break;
                    	case "ListaScelteRevoche": 			st=ListaScelteRevoche(); break;
                    	case "PrescrizioneFirmata": 		st=PrescrizioneFirmata(); break;
	                    case "PrescrizioneIdentificata": 	st=PrescrizioneIdentificata(); break;
	                    case "PrescrizioniIdentificate": 	st=PrescrizioniIdentificate(); break;
	                    case "RuoliStruttureOperatore": 	st=RuoliStruttureOperatore(); break;
	                    case "ChkPrescrizione": 			st=ChkPrescrizione(); break;
	                    case "ChkPrescrizioneNSSN": 		st=ChkPrescrizioneNSSN(); break;
	                    case "AnnullaPrescrizione": 		st=AnnullaPrescrizione(); break;
	                    case "AnnullaPrescrizioneNSSN": 	st=AnnullaPrescrizioneNSSN(); break;
	                    case "RegistraPrescrizione": 		st=RegistraPrescrizione(); break;
	                    case "RegistraPrescrizioneNSSN": 	st=RegistraPrescrizioneNSSN(); break;
	            		// Sistema di acquisizione delle scelte/revoche del consenso FSE
	                    case "getAgreements":           	st=getAgreements(); break;
	                    case "setAgreements":           	st=setAgreements(); break;
	                    case "setPreviousAgreement":        st=setPreviousAgreement(); break;
                        // Sistema di gestione del registro vaccinale
                        case "setVaccinazione":             st=setVaccinazione(); break;
	                    case "updateVaccinazione":          st=updateVaccinazione(); break;
	                    case "deleteVaccinazione":          st=deleteVaccinazione(); break;
	                    case "getVaccinazioni":           	st=getVaccinazioni(); break;
	                    // Reached only by unlisted names once the gate is open; no parameter lines
	                    // are read for them.
	                    default: 							st=false; LastError="Bad request"; break;
	            	}
	            	if (st) {
        		        // A successful command whose body is still the empty value set before the
        		        // switch replies OK. Examples are Test and a successful Assistibili, whose
        		        // data must then be fetched with LastResponse.
        		        if (ret=="") ret="OK";
		   	        }
   		        	else ret="KO";
	            	}
	            	// Framing: a line holding the body length plus 2, then CRLF, then the body,
	            	// ended by println's line separator. For example, a KO reply is sent as 4,
	            	// CRLF, KO. This happens after the lock is released, so a slow reader does not
	            	// hold up other connections.
	            	out.println(Integer.toString(ret.length() + 2)+"\r\n"+ret);
	            	out.flush();
	            }
	        } catch (IOException e) {
	            System.out.println("Main Error\n");
	            System.out.println(e);
	        } finally {
	            // Always closes this client's socket, whether the client disconnected or an I/O
	            // error ended the loop.
	            try {socket.close();} 
	            catch (IOException e) {}
	        }
        }
    
        /**
         * Called first by every command method except Test and the Last* queries. A command that
         * fails before any request object reports back therefore leaves no value from an earlier
         * command behind.
         */
        private void ClearResponse() {
        	MTSist.LastRequest="";
        	MTSist.LastResponse="";
        	MTSist.LastError="";
        	MTSist.LastErrorDebug=""; 
        }

        /**
         * Reads eight lines in a fixed order: PIN, URL, doctor CF, role, structure, regional code,
         * sign alias, signature alias. Each value goes into the shared static as soon as it is
         * read, so a short Init updates the earlier fields and leaves the later ones as they were.
         * Empty lines are accepted here, but the gate stays closed while a required value is
         * empty.
         */
        private Boolean Init() {	    		
        	Boolean ret=true;
        	ClearResponse();

        	try {
	            // ready() is called before ret is tested, so after the first missing line every
	            // remaining field still waits. For example, sending only six lines makes the
	            // seventh and eighth checks wait about half a second each, and Init replies KO
	            // after about one second without reading any later line.
	            if(in.ready() && ret == true) MTSist.CARD_PIN  			= in.readLine(); else ret=false; // CARD_PIN
	 	        if(in.ready() && ret == true) MTSist.URL        	   	= in.readLine(); else ret=false; // URL
 	        	if(in.ready() && ret == true) MTSist.MEDICO_CF  		= in.readLine(); else ret=false; // MEDICO_CF
	        	if(in.ready() && ret == true) MTSist.MEDICO_RUOLO  		= in.readLine(); else ret=false; // MEDICO_RUOLO
	        	if(in.ready() && ret == true) MTSist.MEDICO_STRUTTURA 	= in.readLine(); else ret=false; // MEDICO_STRUTTURA
	        	if(in.ready() && ret == true) MTSist.MEDICO_CODREG 		= in.readLine(); else ret=false; // MEDICO_CODREG
	            if(in.ready() && ret == true) MTSist.SIGN_ALIAS 		= in.readLine(); else ret=false; // SIGN_ALIAS
	        	if(in.ready() && ret == true) MTSist.SIGN_ALIAS_FIRMA 	= in.readLine(); else ret=false; // SIGN_ALIAS_FIRMA
        		// One message covers any number of missing parameters; it does not say which one
        		// was absent.
        		if (!ret) LastError="Parametri insufficenti";
        	}
        	catch (IOException e) {
				// An I/O error while reading parameters still returns normally with KO, keeping
				// the connection open; only the dispatch loop's own reads end it.
				ret=false;
				LastError="Errore I/O non previsto";
				LastErrorDebug=e.getMessage(); 
			}

        	return(ret);
        }

        /**
         * Sets CARD_SLOT from one line. The gate treats InitSlot like a service command, so it
         * takes effect only after a complete Init, and a later Init keeps the slot it set.
         */
        private Boolean InitSlot() {	    		
        	Boolean ret=true;
        	ClearResponse();

        	try {
	            if(in.ready() && ret == true) MTSist.CARD_SLOT = in.readLine(); else ret=false; // CARD_SLOT
        		if (!ret) LastError="Parametri insufficenti";
        	}
        	catch (IOException e) {
				ret=false;
				LastError="Errore I/O non previsto";
				LastErrorDebug=e.getMessage(); 
			}

        	return(ret);
        }

        /**
         * Reads no parameter lines: the request gets only the stored URL, PIN, slot, alias and
         * doctor CF. Any exception from building or calling it replaces the result with a fixed
         * LastError and the exception message in LastErrorDebug, and the request's own fields are
         * not copied.
         */
        private Boolean RuoliStruttureOperatore() {
        	Boolean ret=true;
        	ClearResponse();
        	try{
				RuoliStruttureOperatore req = new RuoliStruttureOperatore(MTSist.URL,MTSist.CARD_PIN,MTSist.CARD_SLOT,MTSist.SIGN_ALIAS,MTSist.MEDICO_CF);
				ret=req.getRuoliStruttureOperatore();
				// The copy comes after the call returns, so the shared fields always hold either
				// all four values reported by this request or the cleared values plus the
				// catch-block error.
				MTSist.LastRequest=req.LastRequest;
				MTSist.LastResponse=req.LastResponse;
				MTSist.LastError=req.LastError;
				MTSist.LastErrorDebug=req.LastErrorDebug;
			}
			catch(Exception exc) { 
				ret=false;
				LastError="Errore non previsto RuoliStruttureOperatore";
				LastErrorDebug=exc.getMessage();
			}
        	return(ret);
        }

        /**
         * Reads no parameter lines. Like ListaEsenti and ListaScelteRevoche, it also passes the
         * stored regional code, which the other requests don't receive.
         */
        private Boolean ListaAssistitiMedico() {
        	Boolean ret=true;
        	ClearResponse();
        	try{
				ListaAssistitiMedico req = new ListaAssistitiMedico(MTSist.URL,MTSist.CARD_PIN,MTSist.CARD_SLOT,MTSist.SIGN_ALIAS,MTSist.MEDICO_CF,MTSist.MEDICO_RUOLO,MTSist.MEDICO_STRUTTURA,MTSist.MEDICO_CODREG);
				ret=req.getListaAssistitiMedico();
				MTSist.LastRequest=req.LastRequest;
				MTSist.LastResponse=req.LastResponse;
				MTSist.LastError=req.LastError;
				MTSist.LastErrorDebug=req.LastErrorDebug;
			}
			catch(Exception exc) { 
				ret=false;
				LastError="Errore non previsto ListaAssistitiMedico";
				LastErrorDebug=exc.getMessage();
			}
        	return(ret);
        }
        
        /**
         * Same flow as ListaAssistitiMedico with its own request class: no parameter lines, all
         * four stored doctor values passed.
         */
        private Boolean ListaEsenti() {
        	Boolean ret=true;
        	ClearResponse();
        	try{
				ListaEsenti req = new ListaEsenti(MTSist.URL,MTSist.CARD_PIN,MTSist.CARD_SLOT,MTSist.SIGN_ALIAS,MTSist.MEDICO_CF,MTSist.MEDICO_RUOLO,MTSist.MEDICO_STRUTTURA,MTSist.MEDICO_CODREG);
				ret=req.getListaEsenti();
				MTSist.LastRequest=req.LastRequest;
				MTSist.LastResponse=req.LastResponse;
				MTSist.LastError=req.LastError;
				MTSist.LastErrorDebug=req.LastErrorDebug;
			}
			catch(Exception exc) { 
				ret=false;
				LastError="Errore non previsto ListaEsenti";
				LastErrorDebug=exc.getMessage();
			}
        	return(ret);
        }
        
        /**
         * Uses the two-phase pattern shared by all commands that take parameters: first read every
         * line into locals, then build and call the request only if all lines arrived. It expects
         * the patient CF and then a reference date.
         */
        private Boolean AssistibileInAnagrafe() {	    		
        	Boolean ret=true;
        	String ASS_CF = "";							// DA VALORIZZARE
        	String DATA_RIF = "";						// DA VALORIZZARE
        	ClearResponse();

        	try {
	            // Each parameter must fit on one line, because readLine stops at the first line
	            // break; an empty line is a valid value and is passed on as an empty string.
	            if(in.ready() && ret == true) ASS_CF = in.readLine(); else ret=false; // ASS_CF
	            if(in.ready() && ret == true) DATA_RIF = in.readLine(); else ret=false; // DATA_RIF
        		if (!ret) LastError="Parametri insufficenti";
        	}
        	catch (IOException e) {
				ret=false;
				LastError="Errore I/O non previsto in AssistibileInAnagrafe";
				LastErrorDebug=e.getMessage(); 
			}
        	// The request is never built when a line was missing or reading failed, so LastError
        	// keeps the message from the reading phase.
        	if (ret) {
				try{
					AssistibileInAnagrafe req = new AssistibileInAnagrafe(MTSist.URL,MTSist.CARD_PIN,MTSist.CARD_SLOT,MTSist.SIGN_ALIAS,MTSist.MEDICO_CF,MTSist.MEDICO_RUOLO,MTSist.MEDICO_STRUTTURA);
					ret=req.getAssistibileInAnagrafe(ASS_CF,DATA_RIF);
					MTSist.LastRequest=req.LastRequest;
					MTSist.LastResponse=req.LastResponse;
					MTSist.LastError=req.LastError;
					MTSist.LastErrorDebug=req.LastErrorDebug;
				}
				catch(Exception exc) { 
					ret=false;
					LastError="Errore non previsto AssistibileInAnagrafe";
					LastErrorDebug=exc.getMessage();
				}
        	}
        	return(ret);
        }

        /**
         * Expects seven lines in the order CF, card, ISTAT birth code, surname, birth date, name,
         * sex. All seven must be sent even when unused: an empty line passes an empty filter,
         * while a missing line fails the whole command.
         */
        private Boolean Assistibili() {	    		
        	Boolean ret=true;
        	String ASS_CF =	"";							// Nulla da filtrare
        	String ASS_TESSERA = "";					// Nulla da filtrare
        	String ASS_ISTAT_NASCITA = "";				// Nulla da filtrare
        	String ASS_COGNOME = "";					// Nulla da filtrare
        	String ASS_DATA_NASCITA = "";				// Nulla da filtrare
        	String ASS_NOME = "";						// Nulla da filtrare
        	String ASS_SESSO = "";						// Nulla da filtrare
        	ClearResponse();

        	try {
	            if(in.ready() && ret == true) ASS_CF = in.readLine(); else ret=false; // ASS_CF
	            if(in.ready() && ret == true) ASS_TESSERA = in.readLine(); else ret=false; // ASS_TESSERA
	            if(in.ready() && ret == true) ASS_ISTAT_NASCITA = in.readLine(); else ret=false; // ASS_ISTAT_NASCITA
	            if(in.ready() && ret == true) ASS_COGNOME = in.readLine(); else ret=false; // ASS_COGNOME
	            if(in.ready() && ret == true) ASS_DATA_NASCITA = in.readLine(); else ret=false; // ASS_DATA_NASCITA
	            if(in.ready() && ret == true) ASS_NOME = in.readLine(); else ret=false; // ASS_NOME
	            if(in.ready() && ret == true) ASS_SESSO = in.readLine(); else ret=false; // ASS_SESSO
        		if (!ret) LastError="Parametri insufficenti";
        	}
        	catch (IOException e) {
				ret=false;
				LastError="Errore I/O non previsto in Assistibili";
				LastErrorDebug=e.getMessage(); 
			}
        	if (ret) {
				try{
					Assistibili req = new Assistibili(MTSist.URL,MTSist.CARD_PIN,MTSist.CARD_SLOT,MTSist.SIGN_ALIAS,MTSist.MEDICO_CF,MTSist.MEDICO_RUOLO,MTSist.MEDICO_STRUTTURA);
					// Arguments are passed in the same order as they were read from the wire.
					ret=req.getAssistibili(ASS_CF,ASS_TESSERA,ASS_ISTAT_NASCITA,ASS_COGNOME,ASS_DATA_NASCITA,ASS_NOME,ASS_SESSO);
					MTSist.LastRequest=req.LastRequest;
					MTSist.LastResponse=req.LastResponse;
					MTSist.LastError=req.LastError;
					MTSist.LastErrorDebug=req.LastErrorDebug;
				}
				catch(Exception exc) { 
					ret=false;
					LastError="Errore non previsto Assistibili";
					LastErrorDebug=exc.getMessage();
				}
        	}
        	return(ret);
        }

        /**
         * Expects a single line, the patient CF; the regional code is not passed to this request.
         */
        private Boolean EsenzioniAttive() {	    		
        	Boolean ret=true;
        	String ASS_CF = "";							// DA VALORIZZARE
        	ClearResponse();

        	try {
	            if(in.ready() && ret == true) ASS_CF = in.readLine(); else ret=false; // ASS_CF
        		if (!ret) LastError="Parametri insufficenti";
        	}
        	catch (IOException e) {
				ret=false;
				LastError="Errore I/O non previsto in EsenzioniAttive";
				LastErrorDebug=e.getMessage(); 
			}
        	if (ret) {
				try{
					EsenzioniAttive req = new EsenzioniAttive(MTSist.URL,MTSist.CARD_PIN,MTSist.CARD_SLOT,MTSist.SIGN_ALIAS,MTSist.MEDICO_CF,MTSist.MEDICO_RUOLO,MTSist.MEDICO_STRUTTURA);
					ret=req.getEsenzioniAttive(ASS_CF);
					MTSist.LastRequest=req.LastRequest;
					MTSist.LastResponse=req.LastResponse;
					MTSist.LastError=req.LastError;
					MTSist.LastErrorDebug=req.LastErrorDebug;
				}
				catch(Exception exc) { 
					ret=false;
					LastError="Errore non previsto EsenzioniAttive";
					LastErrorDebug=exc.getMessage();
				}
        	}
        	return(ret);
        }

        /**
         * Expects the start date and then the end date, passed through as text without any parsing
         * here; the stored regional code is also passed.
         */
        private Boolean ListaScelteRevoche() {	    		
        	Boolean ret=true;
        	String DATA_INIZIO = "";					// dalla data
        	String DATA_FINE = ""; 						// alla data
        	ClearResponse();

        	try {
	            if(in.ready() && ret == true) DATA_INIZIO = in.readLine(); else ret=false; // DATA_INIZIO
	            if(in.ready() && ret == true) DATA_FINE = in.readLine();   else ret=false; // DATA_FINE
        		if (!ret) LastError="Parametri insufficenti";
        	}
        	catch (IOException e) {
				ret=false;
				LastError="Errore I/O non previsto in ListaScelteRevoche";
				LastErrorDebug=e.getMessage(); 
			}
        	if (ret) {
				try{
					ListaScelteRevoche req = new ListaScelteRevoche(MTSist.URL,MTSist.CARD_PIN,MTSist.CARD_SLOT,MTSist.SIGN_ALIAS,MTSist.MEDICO_CF,MTSist.MEDICO_RUOLO,MTSist.MEDICO_STRUTTURA,MTSist.MEDICO_CODREG);
					ret=req.getListaScelteRevoche(DATA_INIZIO,DATA_FINE);
					MTSist.LastRequest=req.LastRequest;
					MTSist.LastResponse=req.LastResponse;
					MTSist.LastError=req.LastError;
					MTSist.LastErrorDebug=req.LastErrorDebug;
				}
				catch(Exception exc) { 
					ret=false;
					LastError="Errore non previsto ListaScelteRevoche";
					LastErrorDebug=exc.getMessage();
				}
        	}
        	return(ret);
        }

        /**
         * The CATALOGO_2024 line comes first on the wire, before RICETTA and PRESCRIZIONI. It goes
         * to the constructor rather than the check call: lines A, B, C become constructor argument
         * A and getChkPrescrizione(B, C).
         */
        private Boolean ChkPrescrizione() {	    		
        	Boolean ret=true;
        	String RICETTA = "";						// Da valorizzare
        	String PRESCRIZIONI = "";					// Da valorizzare
        	String CATALOGO_2024 = "";					// Catalogo 2024
        	ClearResponse();

        	try {
	            if(in.ready() && ret == true) CATALOGO_2024 = in.readLine(); else ret=false; // CATALOGO_2024
	            if(in.ready() && ret == true) RICETTA = in.readLine(); else ret=false; // RICETTA
	            if(in.ready() && ret == true) PRESCRIZIONI = in.readLine(); else ret=false; // PRESCRIZIONI
        		if (!ret) LastError="Parametri insufficenti";
        	}
        	catch (IOException e) {
				ret=false;
				LastError="Errore I/O non previsto in ChkPrescrizione";
				LastErrorDebug=e.getMessage(); 
			}
        	if (ret) {
				try{
					ChkPrescrizione req = new ChkPrescrizione(MTSist.URL,MTSist.CARD_PIN,MTSist.CARD_SLOT,MTSist.SIGN_ALIAS,MTSist.MEDICO_CF,MTSist.MEDICO_RUOLO,MTSist.MEDICO_STRUTTURA,CATALOGO_2024);
					ret=req.getChkPrescrizione(RICETTA,PRESCRIZIONI);
					MTSist.LastRequest=req.LastRequest;
					MTSist.LastResponse=req.LastResponse;
					MTSist.LastError=req.LastError;
					MTSist.LastErrorDebug=req.LastErrorDebug;
				}
				catch(Exception exc) { 
					ret=false;
					LastError="Errore non previsto ChkPrescrizione";
					LastErrorDebug=exc.getMessage();
				}
        	}
        	return(ret);
        }

        /**
         * Like ChkPrescrizione without the catalogue line: exactly two lines, RICETTA then
         * PRESCRIZIONI, and a constructor with seven arguments.
         */
        private Boolean ChkPrescrizioneNSSN() {	    		
        	Boolean ret=true;
        	String RICETTA = "";						// Da valorizzare
        	String PRESCRIZIONI = "";					// Da valorizzare
        	ClearResponse();

        	try {
	            if(in.ready() && ret == true) RICETTA = in.readLine(); else ret=false; // RICETTA
	            if(in.ready() && ret == true) PRESCRIZIONI = in.readLine(); else ret=false; // PRESCRIZIONI
        		if (!ret) LastError="Parametri insufficenti";
        	}
        	catch (IOException e) {
				ret=false;
				LastError="Errore I/O non previsto in ChkPrescrizione";
				LastErrorDebug=e.getMessage(); 
			}
        	if (ret) {
				try{
					ChkPrescrizioneNSSN req = new ChkPrescrizioneNSSN(MTSist.URL,MTSist.CARD_PIN,MTSist.CARD_SLOT,MTSist.SIGN_ALIAS,MTSist.MEDICO_CF,MTSist.MEDICO_RUOLO,MTSist.MEDICO_STRUTTURA);
					ret=req.getChkPrescrizioneNSSN(RICETTA,PRESCRIZIONI);
					MTSist.LastRequest=req.LastRequest;
					MTSist.LastResponse=req.LastResponse;
					MTSist.LastError=req.LastError;
					MTSist.LastErrorDebug=req.LastErrorDebug;
				}
				catch(Exception exc) { 
					ret=false;
					LastError="Errore non previsto ChkPrescrizioneNSSN";
					LastErrorDebug=exc.getMessage();
				}
        	}
        	return(ret);
        }

        /**
         * Expects one line, the prescription code, and calls the request's set method rather than
         * a get method; the outcome arrives through the same four copied fields.
         */
        private Boolean AnnullaPrescrizione() {	    		
        	Boolean ret=true;
        	String CODICE = "";						// Da valorizzare
        	ClearResponse();

        	try {
	            if(in.ready() && ret == true) CODICE = in.readLine(); else ret=false; // CODICE
        		if (!ret) LastError="Parametri insufficenti";
        	}
        	catch (IOException e) {
				ret=false;
				LastError="Errore I/O non previsto in AnnullaPrescrizione";
				LastErrorDebug=e.getMessage(); 
			}
        	if (ret) {
				try{
					AnnullaPrescrizione req = new AnnullaPrescrizione(MTSist.URL,MTSist.CARD_PIN,MTSist.CARD_SLOT,MTSist.SIGN_ALIAS,MTSist.MEDICO_CF,MTSist.MEDICO_RUOLO,MTSist.MEDICO_STRUTTURA);
					ret=req.setAnnullaPrescrizione(CODICE);
					MTSist.LastRequest=req.LastRequest;
					MTSist.LastResponse=req.LastResponse;
					MTSist.LastError=req.LastError;
					MTSist.LastErrorDebug=req.LastErrorDebug;
				}
				catch(Exception exc) { 
					ret=false;
					LastError="Errore non previsto AnnullaPrescrizione";
					LastErrorDebug=exc.getMessage();
				}
        	}
        	return(ret);
        }
        
        /**
         * Expects two lines, CODICE then COD_PAZIENTE, passed to the call in that order.
         */
        private Boolean AnnullaPrescrizioneNSSN() {	    		
        	Boolean ret=true;
        	String CODICE = "";						// Da valorizzare
        	String COD_PAZIENTE = "";
        	ClearResponse();

        	try {
	            if(in.ready() && ret == true) CODICE = in.readLine(); else ret=false; // CODICE
	            if(in.ready() && ret == true) COD_PAZIENTE = in.readLine(); else ret=false; // COD_PAZIENTE
        		if (!ret) LastError="Parametri insufficenti";
        	}
        	catch (IOException e) {
				ret=false;
				LastError="Errore I/O non previsto in AnnullaPrescrizioneNSSN";
				LastErrorDebug=e.getMessage(); 
			}
        	if (ret) {
				try{
					AnnullaPrescrizioneNSSN req = new AnnullaPrescrizioneNSSN(MTSist.URL,MTSist.CARD_PIN,MTSist.CARD_SLOT,MTSist.SIGN_ALIAS,MTSist.MEDICO_CF,MTSist.MEDICO_RUOLO,MTSist.MEDICO_STRUTTURA);
					ret=req.setAnnullaPrescrizioneNSSN(CODICE,COD_PAZIENTE);
					MTSist.LastRequest=req.LastRequest;
					MTSist.LastResponse=req.LastResponse;
					MTSist.LastError=req.LastError;
					MTSist.LastErrorDebug=req.LastErrorDebug;
				}
				catch(Exception exc) { 
					ret=false;
					LastError="Errore non previsto AnnullaPrescrizioneNSSN";
					LastErrorDebug=exc.getMessage();
				}
        	}
        	return(ret);
        }
        
        /**
         * Expects three lines: CDA2_RICETTA, OSCURATO and SALVA_NEL_FASCICOLO. Because each is
         * read with readLine, a document containing line breaks would be split and its rest would
         * be read as later parameters or commands. Along with its NSSN counterpart, this is the
         * only command that passes SIGN_ALIAS_FIRMA.
         */
        private Boolean RegistraPrescrizione() {	    		
        	Boolean ret=true;
        	String CDA2_RICETTA = "";						// Da valorizzare
        	String OSCURATO = "";
        	String SALVA_NEL_FASCICOLO = "";
        	ClearResponse();

        	try {
	            if(in.ready() && ret == true) CDA2_RICETTA = in.readLine(); else ret=false; // CDA2_RICETTA
	            if(in.ready() && ret == true) OSCURATO = in.readLine(); else ret=false; // OSCURATO
	            if(in.ready() && ret == true) SALVA_NEL_FASCICOLO = in.readLine(); else ret=false; // SALVA_NEL_FASCICOLO
        		if (!ret) LastError="Parametri insufficenti";
        	}
        	catch (IOException e) {
				ret=false;
				LastError="Errore I/O non previsto in RegistraPrescrizione";
				LastErrorDebug=e.getMessage(); 
			}
        	if (ret) {
				try{
					RegistraPrescrizione req = new RegistraPrescrizione(MTSist.URL,MTSist.CARD_PIN,MTSist.CARD_SLOT,MTSist.SIGN_ALIAS,MTSist.SIGN_ALIAS_FIRMA,MTSist.MEDICO_CF,MTSist.MEDICO_RUOLO,MTSist.MEDICO_STRUTTURA);
					ret=req.setRegistraPrescrizione(CDA2_RICETTA,OSCURATO,SALVA_NEL_FASCICOLO);
					MTSist.LastRequest=req.LastRequest;
					MTSist.LastResponse=req.LastResponse;
					MTSist.LastError=req.LastError;
					MTSist.LastErrorDebug=req.LastErrorDebug;
				}
				catch(Exception exc) { 
					ret=false;
					LastError="Errore non previsto RegistraPrescrizione";
					LastErrorDebug=exc.getMessage();
				}
        	}
        	return(ret);
        }
        
        /**
         * Same three lines and the same signature alias as RegistraPrescrizione, sent through the
         * NSSN request class.
         */
        private Boolean RegistraPrescrizioneNSSN() {	    		
        	Boolean ret=true;
        	String CDA2_RICETTA = "";						// Da valorizzare
        	String OSCURATO = "";
        	String SALVA_NEL_FASCICOLO = "";
        	ClearResponse();

        	try {
	            if(in.ready() && ret == true) CDA2_RICETTA = in.readLine(); else ret=false; // CDA2_RICETTA
	            if(in.ready() && ret == true) OSCURATO = in.readLine(); else ret=false; // OSCURATO
	            if(in.ready() && ret == true) SALVA_NEL_FASCICOLO = in.readLine(); else ret=false; // SALVA_NEL_FASCICOLO
        		if (!ret) LastError="Parametri insufficenti";
        	}
        	catch (IOException e) {
				ret=false;
				LastError="Errore I/O non previsto in RegistraPrescrizioneNSSN";
				LastErrorDebug=e.getMessage(); 
			}
        	if (ret) {
				try{
					RegistraPrescrizioneNSSN req = new RegistraPrescrizioneNSSN(MTSist.URL,MTSist.CARD_PIN,MTSist.CARD_SLOT,MTSist.SIGN_ALIAS,MTSist.SIGN_ALIAS_FIRMA,MTSist.MEDICO_CF,MTSist.MEDICO_RUOLO,MTSist.MEDICO_STRUTTURA);
					ret=req.setRegistraPrescrizioneNSSN(CDA2_RICETTA,OSCURATO,SALVA_NEL_FASCICOLO);
					MTSist.LastRequest=req.LastRequest;
					MTSist.LastResponse=req.LastResponse;
					MTSist.LastError=req.LastError;
					MTSist.LastErrorDebug=req.LastErrorDebug;
				}
				catch(Exception exc) { 
					ret=false;
					LastError="Errore non previsto RegistraPrescrizioneNSSN";
					LastErrorDebug=exc.getMessage();
				}
        	}
        	return(ret);
        }

        /**
         * The wire order is CF, TESSERA, CODICE, while the locals are declared CF, CODICE,
         * TESSERA. The call receives them in wire order, so clients must follow the read order
         * below.
         */
        private Boolean PrescrizioneIdentificata() {	    		
        	Boolean ret=true;
        	String ASS_CF = "";							// Da valorizzare
        	String CODICE = "";							// Da valorizzare
        	String TESSERA = "";						// Da valorizzare
        	ClearResponse();

        	try {
	            if(in.ready() && ret == true) ASS_CF = in.readLine(); else ret=false; // ASS_CF
	            if(in.ready() && ret == true) TESSERA = in.readLine(); else ret=false; // TESSERA
	            if(in.ready() && ret == true) CODICE = in.readLine(); else ret=false; // CODICE
        		if (!ret) LastError="Parametri insufficenti";
        	}
        	catch (IOException e) {
				ret=false;
				LastError="Errore I/O non previsto in PrescrizioneIdentificata";
				LastErrorDebug=e.getMessage(); 
			}
        	if (ret) {
				try{
					PrescrizioneIdentificata req = new PrescrizioneIdentificata(MTSist.URL,MTSist.CARD_PIN,MTSist.CARD_SLOT,MTSist.SIGN_ALIAS,MTSist.MEDICO_CF,MTSist.MEDICO_RUOLO,MTSist.MEDICO_STRUTTURA);
					ret=req.getPrescrizioneIdentificata(ASS_CF,TESSERA,CODICE);
					MTSist.LastRequest=req.LastRequest;
					MTSist.LastResponse=req.LastResponse;
					MTSist.LastError=req.LastError;
					MTSist.LastErrorDebug=req.LastErrorDebug;
				}
				catch(Exception exc) { 
					ret=false;
					LastError="Errore non previsto PrescrizioneIdentificata";
					LastErrorDebug=exc.getMessage();
				}
        	}
        	return(ret);
        }

        /**
         * Same three lines and order as PrescrizioneIdentificata (CF, TESSERA, CODICE), handled by
         * the PrescrizioneFirmata request class.
         */
        private Boolean PrescrizioneFirmata() {	    		
        	Boolean ret=true;
        	String ASS_CF = "";							// Da valorizzare
        	String CODICE = "";							// Da valorizzare
        	String TESSERA = "";						// Da valorizzare
        	ClearResponse();

        	try {
	            if(in.ready() && ret == true) ASS_CF = in.readLine(); else ret=false; // ASS_CF
	            if(in.ready() && ret == true) TESSERA = in.readLine(); else ret=false; // TESSERA
	            if(in.ready() && ret == true) CODICE = in.readLine(); else ret=false; // CODICE
        		if (!ret) LastError="Parametri insufficenti";
        	}
        	catch (IOException e) {
				ret=false;
				LastError="Errore I/O non previsto in PrescrizioneFirmata";
				LastErrorDebug=e.getMessage(); 
			}
        	if (ret) {
				try{
					PrescrizioneFirmata req = new PrescrizioneFirmata(MTSist.URL,MTSist.CARD_PIN,MTSist.CARD_SLOT,MTSist.SIGN_ALIAS,MTSist.MEDICO_CF,MTSist.MEDICO_RUOLO,MTSist.MEDICO_STRUTTURA);
					ret=req.getPrescrizioneFirmata(ASS_CF,TESSERA,CODICE);
					MTSist.LastRequest=req.LastRequest;
					MTSist.LastResponse=req.LastResponse;
					MTSist.LastError=req.LastError;
					MTSist.LastErrorDebug=req.LastErrorDebug;
				}
				catch(Exception exc) { 
					ret=false;
					LastError="Errore non previsto PrescrizioneFirmata";
					LastErrorDebug=exc.getMessage();
				}
        	}
        	return(ret);
        }

        /**
         * Expects nine lines in this order: STRUTTURA_EROG, ASS_CF, PRESCRITTORE, STATO, TIPO,
         * then the two DATA_EM bounds and the two DATA_ER bounds. All of them are passed through
         * in the same order.
         */
        private Boolean PrescrizioniIdentificate() {	    		
        	Boolean ret=true;
        	String STRUTTURA_EROG = "";					// Da valorizzare
        	String ASS_CF = "";							// Da valorizzare
        	String PRESCRITTORE = "";					// Da valorizzare
        	String STATO = "";							// Stato della prescrizione
        	String TIPO = "";							// Tipo di prescrizione
        	String DALLA_DATA_EM = "";					// Da valorizzare
        	String ALLA_DATA_EM = "";					// Da valorizzare
        	String DALLA_DATA_ER = "";					// Da valorizzare
        	String ALLA_DATA_ER = "";					// Da valorizzare
        	ClearResponse();

        	try {
	            if(in.ready() && ret == true) STRUTTURA_EROG = in.readLine(); else ret=false; // STRUTTURA_EROG
	            if(in.ready() && ret == true) ASS_CF = in.readLine(); else ret=false; // ASS_CF
	            if(in.ready() && ret == true) PRESCRITTORE = in.readLine(); else ret=false; // PRESCRITTORE
	            if(in.ready() && ret == true) STATO = in.readLine(); else ret=false; // STATO
	            if(in.ready() && ret == true) TIPO = in.readLine(); else ret=false; // TIPO
	            if(in.ready() && ret == true) DALLA_DATA_EM = in.readLine(); else ret=false; // DALLA_DATA_EM
	            if(in.ready() && ret == true) ALLA_DATA_EM = in.readLine(); else ret=false; // ALLA_DATA_EM
	            if(in.ready() && ret == true) DALLA_DATA_ER = in.readLine(); else ret=false; // DALLA_DATA_ER
	            if(in.ready() && ret == true) ALLA_DATA_ER = in.readLine(); else ret=false; // ALLA_DATA_ER
        		if (!ret) LastError="Parametri insufficenti";
        	}
        	catch (IOException e) {
				ret=false;
				LastError="Errore I/O non previsto in PrescrizioneFirmata";
				LastErrorDebug=e.getMessage(); 
			}
        	if (ret) {
				try{
					PrescrizioniIdentificate req = new PrescrizioniIdentificate(MTSist.URL,MTSist.CARD_PIN,MTSist.CARD_SLOT,MTSist.SIGN_ALIAS,MTSist.MEDICO_CF,MTSist.MEDICO_RUOLO,MTSist.MEDICO_STRUTTURA);
					ret=req.getPrescrizioniIdentificate(STRUTTURA_EROG,ASS_CF,PRESCRITTORE,STATO,TIPO,DALLA_DATA_EM,ALLA_DATA_EM,DALLA_DATA_ER,ALLA_DATA_ER);
					MTSist.LastRequest=req.LastRequest;
					MTSist.LastResponse=req.LastResponse;
					MTSist.LastError=req.LastError;
					MTSist.LastErrorDebug=req.LastErrorDebug;
				}
				catch(Exception exc) { 
					ret=false;
					LastError="Errore non previsto PrescrizioniIdentificate";
					LastErrorDebug=exc.getMessage();
				}
        	}
        	return(ret);
        }

        /**
         * The ASL, province and regional codes come from the command's lines, not from Init. The
         * local MEDICO_CODREG hides the static one, so the unqualified name at the constructor is
         * the client's value, while MEDICO_CF is still the stored doctor's. Stored role and
         * structure are not used.
         */
        private Boolean getAgreements() {	    		
        	Boolean ret=true;
        	String CF = "";						// CF dell'assistito
        	String AUT_CF = "";					// CF operatore
        	String AUT_ROLE = "";				// Ruolo operatore
        	String MEDICO_ASL = "";				// Codice ASL
        	String MEDICO_PROV = "";			// Codice Provincia
        	String MEDICO_CODREG = "";			// Codice Regionale
        	ClearResponse();

        	try {
 	            if(in.ready() && ret == true) CF = in.readLine(); else ret=false; // CF
 	            if(in.ready() && ret == true) AUT_CF = in.readLine(); else ret=false; // AUT_CF
	            if(in.ready() && ret == true) AUT_ROLE = in.readLine(); else ret=false; // AUT_ROLE
	            if(in.ready() && ret == true) MEDICO_ASL = in.readLine(); else ret=false; // MEDICO_ASL
	            if(in.ready() && ret == true) MEDICO_PROV = in.readLine(); else ret=false; // MEDICO_PROV
	            if(in.ready() && ret == true) MEDICO_CODREG = in.readLine(); else ret=false; // MEDICO_CODREG
        		if (!ret) LastError="Parametri insufficenti";
        	}
        	catch (IOException e) {
				ret=false;
				LastError="Errore I/O non previsto in getAgreements";
				LastErrorDebug=e.getMessage(); 
			}
        	if (ret) {
				try{
					// Only URL, PIN, slot, alias and doctor CF are qualified with MTSist; the
					// other three constructor arguments are locals read just above.
					Agreements req = new Agreements(MTSist.URL,MTSist.CARD_PIN,MTSist.CARD_SLOT,MTSist.SIGN_ALIAS,MTSist.MEDICO_CF,MEDICO_ASL,MEDICO_PROV,MEDICO_CODREG);
					ret=req.getAgreements(CF,AUT_CF,AUT_ROLE);
					MTSist.LastRequest=req.LastRequest;
					MTSist.LastResponse=req.LastResponse;
					MTSist.LastError=req.LastError;
					MTSist.LastErrorDebug=req.LastErrorDebug;
				}
				catch(Exception exc) { 
					ret=false;
					LastError="Errore non previsto getAgreements";
					LastErrorDebug=exc.getMessage();
				}
        	}
        	return(ret);
        }
        
        /**
         * Expects eleven lines: CF, AUT_CF, AUT_ROLE, ASL, province, regional code, then C1,
         * C1_DATE, C2, C2_DATE and INFORMATIVA. This wire order differs from the order in which
         * the locals are declared.
         */
        private Boolean setAgreements() {	    		
        	Boolean ret=true;
        	String CF = "";						// CF dell'assistito
        	String AUT_CF = "";					// CF operatore
        	String AUT_ROLE = "";				// Ruolo operatore
        	String C1 = "";						// Consenso C1
        	String C2 = "";						// Consenso C2
        	String C1_DATE = "";				// Data e ora di creazione del consenso C1
        	String C2_DATE = "";				// Data e ora di creazione del consenso C2
        	String INFORMATIVA = "";			// URL informativa
        	String MEDICO_ASL = "";				// Codice ASL
        	String MEDICO_PROV = "";			// Codice Provincia
        	String MEDICO_CODREG = "";			// Codice Regionale
        	ClearResponse();

        	try {
 	            if(in.ready() && ret == true) CF = in.readLine(); else ret=false; // CF
 	            if(in.ready() && ret == true) AUT_CF = in.readLine(); else ret=false; // AUT_CF
	            if(in.ready() && ret == true) AUT_ROLE = in.readLine(); else ret=false; // AUT_ROLE
	            if(in.ready() && ret == true) MEDICO_ASL = in.readLine(); else ret=false; // MEDICO_ASL
	            if(in.ready() && ret == true) MEDICO_PROV = in.readLine(); else ret=false; // MEDICO_PROV
	            if(in.ready() && ret == true) MEDICO_CODREG = in.readLine(); else ret=false; // MEDICO_CODREG
	            if(in.ready() && ret == true) C1 = in.readLine(); else ret=false; // C1
	            if(in.ready() && ret == true) C1_DATE = in.readLine(); else ret=false; // C1_DATE
	            if(in.ready() && ret == true) C2 = in.readLine(); else ret=false; // C2
	            if(in.ready() && ret == true) C2_DATE = in.readLine(); else ret=false; // C2_DATE
	            if(in.ready() && ret == true) INFORMATIVA = in.readLine(); else ret=false; // INFORMATIVA
        		if (!ret) LastError="Parametri insufficenti";
        	}
        	catch (IOException e) {
				ret=false;
				LastError="Errore I/O non previsto in setAgreements";
				LastErrorDebug=e.getMessage(); 
			}
        	if (ret) {
				try{
					Agreements req = new Agreements(MTSist.URL,MTSist.CARD_PIN,MTSist.CARD_SLOT,MTSist.SIGN_ALIAS,MTSist.MEDICO_CF,MEDICO_ASL,MEDICO_PROV,MEDICO_CODREG);
					// The consent values go to the call in the order C1, C1_DATE, C2, C2_DATE,
					// INFORMATIVA, and the three codes go to the constructor.
					ret=req.setAgreements(CF,AUT_CF,AUT_ROLE,C1,C1_DATE,C2,C2_DATE,INFORMATIVA);
					MTSist.LastRequest=req.LastRequest;
					MTSist.LastResponse=req.LastResponse;
					MTSist.LastError=req.LastError;
					MTSist.LastErrorDebug=req.LastErrorDebug;
				}
				catch(Exception exc) { 
					ret=false;
					LastError="Errore non previsto setAgreements";
					LastErrorDebug=exc.getMessage();
				}
        	}
        	return(ret);
        }

        /**
         * Expects seven lines in the same order as getAgreements with C3 appended last; the three
         * codes again hide the stored values for this call only.
         */
        private Boolean setPreviousAgreement() {	    		
        	Boolean ret=true;
        	String CF = "";						// CF dell'assistito
        	String AUT_CF = "";					// CF operatore
        	String AUT_ROLE = "";				// Ruolo operatore
        	String C3 = "";						// Consenso C3
        	String MEDICO_ASL = "";				// Codice ASL
        	String MEDICO_PROV = "";			// Codice Provincia
        	String MEDICO_CODREG = "";			// Codice Regionale
        	ClearResponse();

        	try {
 	            if(in.ready() && ret == true) CF = in.readLine(); else ret=false; // CF
 	            if(in.ready() && ret == true) AUT_CF = in.readLine(); else ret=false; // AUT_CF
	            if(in.ready() && ret == true) AUT_ROLE = in.readLine(); else ret=false; // AUT_ROLE
	            if(in.ready() && ret == true) MEDICO_ASL = in.readLine(); else ret=false; // MEDICO_ASL
	            if(in.ready() && ret == true) MEDICO_PROV = in.readLine(); else ret=false; // MEDICO_PROV
	            if(in.ready() && ret == true) MEDICO_CODREG = in.readLine(); else ret=false; // MEDICO_CODREG
	            if(in.ready() && ret == true) C3 = in.readLine(); else ret=false; // C3
        		if (!ret) LastError="Parametri insufficenti";
        	}
        	catch (IOException e) {
				ret=false;
				LastError="Errore I/O non previsto in setPreviousAgreement";
				LastErrorDebug=e.getMessage(); 
			}
        	if (ret) {
				try{
					Agreements req = new Agreements(MTSist.URL,MTSist.CARD_PIN,MTSist.CARD_SLOT,MTSist.SIGN_ALIAS,MTSist.MEDICO_CF,MEDICO_ASL,MEDICO_PROV,MEDICO_CODREG);
					ret=req.setPreviousAgreement(CF,AUT_CF,AUT_ROLE,C3);
					MTSist.LastRequest=req.LastRequest;
					MTSist.LastResponse=req.LastResponse;
					MTSist.LastError=req.LastError;
					MTSist.LastErrorDebug=req.LastErrorDebug;
				}
				catch(Exception exc) { 
					ret=false;
					LastError="Errore non previsto setPreviousAgreement";
					LastErrorDebug=exc.getMessage();
				}
        	}
        	return(ret);
        }

        /**
         * Expects one line holding the whole vaccination payload. A new Vaccinazioni object is
         * built for every command, so set, update, delete and get share nothing but the stored
         * configuration.
         */
        private Boolean setVaccinazione() {	    		
        	Boolean ret=true;
        	String VACCINAZIONE = "";			// Vaccinazione
        	ClearResponse();

        	try {
 	            if(in.ready() && ret == true) VACCINAZIONE = in.readLine(); else ret=false; // VACCINAZIONE
        		if (!ret) LastError="Parametri insufficenti";
        	}
        	catch (IOException e) {
				ret=false;
				LastError="Errore I/O non previsto in setVaccinazione";
				LastErrorDebug=e.getMessage(); 
			}
        	if (ret) {
				try{
					Vaccinazioni req = new Vaccinazioni(MTSist.URL,MTSist.CARD_PIN,MTSist.CARD_SLOT,MTSist.SIGN_ALIAS,MTSist.MEDICO_CF,MTSist.MEDICO_RUOLO,MTSist.MEDICO_STRUTTURA);
					ret=req.setVaccinazione(VACCINAZIONE);
					MTSist.LastRequest=req.LastRequest;
					MTSist.LastResponse=req.LastResponse;
					MTSist.LastError=req.LastError;
					MTSist.LastErrorDebug=req.LastErrorDebug;
				}
				catch(Exception exc) { 
					ret=false;
					LastError="Errore non previsto ChkPrescrizione";
					LastErrorDebug=exc.getMessage();
				}
        	}
        	return(ret);
        }
        
        /**
         * Expects idVaccinazione and then the new payload, each on its own line.
         */
        private Boolean updateVaccinazione() {	    		
        	Boolean ret=true;
        	String idVaccinazione = "";         // Identificativo riferimento entry vaccinale
        	String VACCINAZIONE = "";			// Vaccinazione
        	ClearResponse();

        	try {
 	            if(in.ready() && ret == true) idVaccinazione = in.readLine(); else ret=false; // idVaccinazione
 	            if(in.ready() && ret == true) VACCINAZIONE = in.readLine(); else ret=false; // VACCINAZIONE
        		if (!ret) LastError="Parametri insufficenti";
        	}
        	catch (IOException e) {
				ret=false;
				LastError="Errore I/O non previsto in updateVaccinazione";
				LastErrorDebug=e.getMessage(); 
			}
        	if (ret) {
				try{
					Vaccinazioni req = new Vaccinazioni(MTSist.URL,MTSist.CARD_PIN,MTSist.CARD_SLOT,MTSist.SIGN_ALIAS,MTSist.MEDICO_CF,MTSist.MEDICO_RUOLO,MTSist.MEDICO_STRUTTURA);
					ret=req.updateVaccinazione(idVaccinazione,VACCINAZIONE);
					MTSist.LastRequest=req.LastRequest;
					MTSist.LastResponse=req.LastResponse;
					MTSist.LastError=req.LastError;
					MTSist.LastErrorDebug=req.LastErrorDebug;
				}
				catch(Exception exc) { 
					ret=false;
					LastError="Errore non previsto updateVaccinazione";
					LastErrorDebug=exc.getMessage();
				}
        	}
        	return(ret);
        }
        
        /**
         * Expects idVaccinazione and then the CF of the vaccinator making the deletion. That CF
         * comes from the client, separate from the stored doctor CF also given to the constructor.
         */
        private Boolean deleteVaccinazione() {	    		
        	Boolean ret=true;
        	String idVaccinazione = "";         	  // Identificativo riferimento entry vaccinale
        	String codiceFiscaleVaccinatore = ""; // Codice fiscale vaccinatore estensore della cancellazione
        	ClearResponse();

        	try {
 	            if(in.ready() && ret == true) idVaccinazione = in.readLine(); else ret=false; // idVaccinazione
 	            if(in.ready() && ret == true) codiceFiscaleVaccinatore = in.readLine(); else ret=false; // codiceFiscaleVaccinatore
        		if (!ret) LastError="Parametri insufficenti";
        	}
        	catch (IOException e) {
				ret=false;
				LastError="Errore I/O non previsto in deleteVaccinazione";
				LastErrorDebug=e.getMessage(); 
			}
        	if (ret) {
				try{
					Vaccinazioni req = new Vaccinazioni(MTSist.URL,MTSist.CARD_PIN,MTSist.CARD_SLOT,MTSist.SIGN_ALIAS,MTSist.MEDICO_CF,MTSist.MEDICO_RUOLO,MTSist.MEDICO_STRUTTURA);
					ret=req.deleteVaccinazione(idVaccinazione,codiceFiscaleVaccinatore);
					MTSist.LastRequest=req.LastRequest;
					MTSist.LastResponse=req.LastResponse;
					MTSist.LastError=req.LastError;
					MTSist.LastErrorDebug=req.LastErrorDebug;
				}
				catch(Exception exc) { 
					ret=false;
					LastError="Errore non previsto deleteVaccinazione";
					LastErrorDebug=exc.getMessage();
				}
        	}
        	return(ret);
        }
        
        /**
         * Expects three lines: caller CF, provider type, patient CF. The result is returned
         * through LastResponse, like every other service command.
         */
        private Boolean getVaccinazioni() {	    		
        	Boolean ret=true;
        	String codiceFiscaleInvocante = "";         // Codice fiscale vaccinatore invocante
        	String tipologiaErogatore = "";             // Tipologia erogatore
        	String codiceFiscaleAssistito = "";         // Codice fiscale dell'assistito
        	ClearResponse();

        	try {
 	            if(in.ready() && ret == true) codiceFiscaleInvocante = in.readLine(); else ret=false; // codiceFiscaleInvocante
 	            if(in.ready() && ret == true) tipologiaErogatore = in.readLine(); else ret=false; // tipologiaErogatore
 	            if(in.ready() && ret == true) codiceFiscaleAssistito = in.readLine(); else ret=false; // codiceFiscaleAssistito
        		if (!ret) LastError="Parametri insufficenti";
        	}
        	catch (IOException e) {
				ret=false;
				LastError="Errore I/O non previsto in getVaccinazioni";
				LastErrorDebug=e.getMessage(); 
			}
        	if (ret) {
				try{
					Vaccinazioni req = new Vaccinazioni(MTSist.URL,MTSist.CARD_PIN,MTSist.CARD_SLOT,MTSist.SIGN_ALIAS,MTSist.MEDICO_CF,MTSist.MEDICO_RUOLO,MTSist.MEDICO_STRUTTURA);
					// A false result from the request means KO even when no exception occurred;
					// the request's own LastError is then copied so the client can read the
					// reason.
					ret=req.getVaccinazioni(codiceFiscaleInvocante,tipologiaErogatore,codiceFiscaleAssistito);
					MTSist.LastRequest=req.LastRequest;
					MTSist.LastResponse=req.LastResponse;
					MTSist.LastError=req.LastError;
					MTSist.LastErrorDebug=req.LastErrorDebug;
				}
				catch(Exception exc) { 
					ret=false;
					LastError="Errore non previsto getVaccinazioni";
					LastErrorDebug=exc.getMessage();
				}
        	}
        	return(ret);
        }
        
    }
}
