/*
 * Shared test driver that starts the whole environment once per JVM and then talks to the server
 * over its TCP protocol. avvia creates the SoftHSM tokens, launches the stub services process on a
 * free port, starts MTSist.main in a daemon thread and connects to it; inizializza sends Init and
 * InitSlot; cmd sends one command and reads its length-prefixed reply. ricetta, riga, farmaco,
 * righe and ck build CKArray parameters, where later (position, value) pairs override earlier
 * ones. The socket, reader and URL are static and shared, so cmd is synchronized.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Prepara, una volta per JVM, il token SoftHSM (stubs/softhsm-token.sh), lo stand-in dei servizi
 * (stubs/ServiziRegionali.java) e MTSist.main, poi parla con MTSist come il gestionale: il comando
 * e i suoi parametri in una sola scrittura, la risposta preceduta dalla sua lunghezza.
 */
class Cliente {
	static final String PIN = "1234";
	/**
	 * Slot numbers read from the token script output: the first number printed belongs to the
	 * token with the signing keys, the last to the empty token.
	 */
	static String SLOT;
	static String SLOT_SENZA_CHIAVI;
	/**
	 * Base URL of the stub services; it is assigned last in avvia, so it doubles as the flag that
	 * start-up completed.
	 */
	static String URL;
	/**
	 * Single connection reused by every command; replies are read from the shared reader in.
	 */
	private static Socket socket;
	private static BufferedReader in;

	/**
	 * Synchronized and guarded by URL, so concurrent or repeated calls start the environment only
	 * once.
	 */
	static synchronized void avvia() throws Exception {
		if (URL != null) return;
		// il token della carta, poi un secondo token senza chiavi (SoftHSM legge i token all'avvio)
		Process token = new ProcessBuilder("bash", "-c", "rm -rf target/token && bash stubs/softhsm-token.sh target/token " + PIN
				+ " && softhsm2-util --init-token --free --label Altro --so-pin " + PIN + PIN + " --pin " + PIN + " | grep -o '[0-9]*$'")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// grep keeps the trailing digits of each output line, so the split yields slot numbers;
		// the output is read fully before waitFor so the process cannot block on a full pipe.
		String[] slot = new String(token.getInputStream().readAllBytes()).trim().split("\\s+");
		SLOT = slot[0];
		// With a single number in the output both slots would be the same.
		SLOT_SENZA_CHIAVI = slot[slot.length - 1];
		// Checked after reading, so a failed script is reported even if it printed something.
		if (token.waitFor() != 0) throw new IllegalStateException("token non creato");

		int porta;
		// Binds port 0 to obtain a free port and closes it at once so the stub can bind the same
		// number.
		try (ServerSocket s = new ServerSocket(0)) {
			porta = s.getLocalPort();
		}
		Process stub = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"stubs/ServiziRegionali.java", String.valueOf(porta)).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// The stub is destroyed when the test JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
		// Blocks until the stub prints its first line, so no request is sent before that.
		new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();

		// The server runs inside this JVM; exceptions from main are only printed, and the connect
		// loop below then fails after its retries.
		Thread server = new Thread(() -> {
			try {
				MTSist.main(new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// Daemon, so the server thread does not keep the JVM alive after the tests end.
		server.setDaemon(true);
		server.start();
		// Retries every 100 ms and rethrows the last error after about a hundred attempts, roughly
		// ten seconds, while the server starts.
		for (int i = 0; socket == null; i++) {
			try {
				socket = new Socket("127.0.0.1", 12390);
			} catch (Exception e) {
				if (i > 100) throw e;
				Thread.sleep(100);
			}
		}
		in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		// Set only after every step succeeded, so a failed start is retried on the next call.
		URL = "http://127.0.0.1:" + porta;
	}

	/** Init (URL e alias di firma dati) e InitSlot sul token. */
	static void inizializza(String url, String aliasFirma) throws Exception {
		// Init receives its parameters in a fixed positional order; the card PIN and the given URL
		// and alias vary, the rest are fixed test values.
		avvia();
		// InitSlot is sent only if Init answered OK; on failure the exception carries the server's
		// LastError.
		if (!cmd("Init", PIN, url, "RSSMRA70A01A662X", "MMG", "STR001", "160114", "CNS0", aliasFirma).equals("OK")
				|| !cmd("InitSlot", SLOT).equals("OK"))
			throw new IllegalStateException(cmd("LastError"));
	}

	static void inizializza() throws Exception {
		avvia();
		inizializza(URL, "Firma_CNS");
	}

	/** Il comando risponde OK: torna LastResponse, che deve contenere ogni testo atteso. */
	static String risposta(String[] righe, String... attesi) throws Exception {
		// A KO reply fails the test with both LastError and LastErrorDebug; on OK the raw response
		// is checked for every expected fragment.
		if (!cmd(righe).equals("OK")) fail(righe[0] + ": " + cmd("LastError") + " / " + cmd("LastErrorDebug"));
		String risposta = cmd("LastResponse");
		for (String atteso : attesi)
			assertTrue(risposta.contains(atteso), atteso + " non in " + risposta);
		return risposta;
	}

	/** Una ricetta CKArray: i campi di base, poi le coppie (posizione, valore) date. */
	static String ricetta(Object... coppie) {
		// Base fields come first and the caller's pairs after them, so ck lets a caller override
		// any base position, including with an empty string.
		return ck(unisci(new Object[] {1, "20261215103000", 2, "3", 3, "0", 6, "1", 15, "NN", 25, "Bianchi", 26, "Anna", 27, "F",
				28, "19800101", 31, "Bari", 32, "Via Lecce", 33, "7", 34, "70100", 35, "BA", 36, "BNCNNA80A41A662Y", 39, "160114",
				42, "80380001", 52, "M123"}, coppie));
	}

	/** Una riga di prescrizione CKArray: esame (Tipo 2) di base, poi le coppie date. */
	static String riga(Object... coppie) {
		// Base row of an exam; position 24 holds its code and 3 its description in the tests
		// below.
		return ck(unisci(new Object[] {0, "E1", 1, "2", 2, "1", 3, "Emocromo", 5, "0", 7, "0", 11, "0", 24, "90623"}, coppie));
	}

	/** Un farmaco (Tipo 1), poi le coppie date. */
	static String farmaco(Object... coppie) {
		// Passes its own overrides to riga, so priority is caller over farmaco over riga; position
		// 24 is cleared so the row carries no exam code.
		return riga(unisci(new Object[] {0, "AIC042", 1, "1", 2, "2", 3, "Tachipirina: 500 mg", 24, ""}, coppie));
	}

	/**
	 * Wraps already serialized rows as fields 0, 1, 2 and so on of an outer CKArray.
	 */
	static String righe(String... righe) {
		Object[] coppie = new Object[righe.length * 2];
		for (int i = 0; i < righe.length; i++) {
			coppie[2 * i] = i;
			coppie[2 * i + 1] = righe[i];
		}
		return ck(coppie);
	}

	/**
	 * Concatenates two pair arrays, keeping a before b so b's pairs win in ck.
	 */
	private static Object[] unisci(Object[] a, Object[] b) {
		Object[] r = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/**
	 * Synchronized because all callers share one socket and reader; each request and its reply
	 * must not interleave.
	 */
	static synchronized String cmd(String... righe) throws Exception {
		avvia();
		OutputStream out = socket.getOutputStream();
		// The command and all its parameters go out in one write, one per line with a trailing
		// newline, using the default charset.
		out.write((String.join("\n", righe) + "\n").getBytes());
		out.flush();
		// The reply starts with a line holding its length, which counts two characters beyond the
		// text: a reply "4" followed by "OK" yields 4 - 2 = 2 characters read.
		int lunghezza = Integer.parseInt(in.readLine().trim());
		// A length below 2 makes this array size negative and throws.
		char[] testo = new char[lunghezza - 2];
		// read may return fewer characters than asked, so it loops until the text is complete.
		for (int letti = 0; letti < testo.length;)
			letti += in.read(testo, letti, testo.length - letti);
		// Consumes the rest of the reply line so the next command starts on a fresh line.
		in.readLine();
		return new String(testo);
	}

	/** Un campo CKArray per coppia (posizione, valore), in Base64 e separati da virgole. */
	static String ck(Object... coppie) {
		// Positions may be sparse and unordered; missing positions stay empty, and a repeated
		// position keeps its last value. For example, pairs at 0 and 2 give three fields with the
		// middle one empty.
		List<String> campi = new ArrayList<>();
		for (int i = 0; i < coppie.length; i += 2) {
			int pos = (Integer) coppie[i];
			while (campi.size() <= pos) campi.add("");
			// Values are encoded with the default charset before Base64.
			campi.set(pos, Base64.getEncoder().encodeToString(((String) coppie[i + 1]).getBytes()));
		}
		return String.join(",", campi);
	}
}
