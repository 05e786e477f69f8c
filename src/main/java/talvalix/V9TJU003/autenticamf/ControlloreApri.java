/*
 * Tells whether a file is a compressed receipts file by checking that characters 5–9 of its first
 * line are RICEV, RICE1, RICE2, RICE3 or ELEN1. doControlli returns that check's result. Only an
 * exception, such as a missing file or a line shorter than 10 characters, sets the message read
 * through getError and writes it to the log and console. A readable file with any other code
 * returns false and leaves the message unchanged.
 */
package talvalix.V9TJU003.autenticamf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Project Autenticamf
 * ControlloreApri
 */
public class ControlloreApri {
	
  private static String FS = File.separator;

	private String msgerr = "";	
	private PrintWriter fileLog;	

	private static final int ERR_NOK = 1;
	
	public ControlloreApri(PrintWriter fileLog) {
		this.fileLog = fileLog;
	}

	public boolean doControlli(String filePath) {
	    try {
	       	   	  
           // An empty file returns false without any error message.
           return(leggiCompresse(filePath));
	    	
	    	
	    } catch (Throwable e) {
	    	setError(ERR_NOK, filePath);
	    }
	    return false;
	}
/////////////////////////////////////////////////
	
	public String getError(){
		return msgerr;
	}	

/////////////////////////////////////////////////

	private boolean leggiCompresse(String nomeFile) throws IOException {
        BufferedReader br = null;
        boolean risultato = false;
		
		br = new BufferedReader(new FileReader(nomeFile));
		try {
		String riga = br.readLine();
		
		if(riga == null)
		{
		    br.close();
		    return risultato;
		} 
	
               	//leggo il codice trasmissione 
        final String ctr = riga.substring(5,10);

		if(!ctr.equals("RICEV") && !ctr.equals("RICE1") && !ctr.equals("RICE2") && !ctr.equals("RICE3") && !ctr.equals("ELEN1"))
            risultato = false;
        else
            risultato = true;
			
		br.close();
	
		return risultato;
		} finally {
			// chiusura anche in caso di errore
			br.close();
		}
	}

/////////////////////////////////////////////////

	private void setError(int i, String percorso) {
		// The previous message is cleared before the new one is set, so getError shows only the
		// latest failure.
		this.msgerr = "";	
		
		switch(i){
			
			case ERR_NOK:
				msgerr = "Il file " + percorso + " non e' un file di ricevute compresso.\n";	
				break;
		}
		fileLog.println(msgerr);
		System.out.println(msgerr);
	}
	
/////////////////////////////////////////////////



}
