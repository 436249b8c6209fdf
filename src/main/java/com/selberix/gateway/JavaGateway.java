/*
 * Serves a socket protocol through which a remote server creates Java objects, calls their methods
 * and fields, loads classes and extends the classpath, with each accepted connection handled on
 * its own thread. main parses the command line, binds a listening socket and starts a JMSGateway
 * per connection. run then loops: it reads a message code and dispatches through processMessage to
 * a handler that reads its arguments from inMessage.wire, writes a reply header and values to
 * outMessage.wire, and sends it. Java objects live in orefRegistry under string orefs that the
 * server allocates on request, while reflection lookups are cached in static maps shared by all
 * connections. CONNECT has to come first, because it sets the encoding, the connection info and
 * the output redirection that later replies rely on.
 */
package com.selberix.gateway;

import com.selberix.jdbc.CacheBufferWrite;
import com.selberix.jdbc.ConnectionInfo;
import com.selberix.jdbc.InStream;
import com.selberix.jdbc.LogFileStream;
import com.selberix.jdbc.OutStream;
import com.selberix.jdbcgateway.JDBCGateway;
import com.selberix.jdbcgateway.JDBCGatewayHelper;
import com.selberix.xsltgateway.XSLTGateway;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.xml.bind.DatatypeConverter;

/**
 * Extends Thread so each accepted socket runs its own message loop. Per-connection state lives in
 * instance fields, while the reflection caches are static and shared by every thread.
 */
public class JavaGateway extends Thread {
	/**
	 * Version passed to every outMessage.send call. It is fixed at 0 and separate from the
	 * protocolVersion that connect reads and echoes.
	 */
	public static final int PROTOCOL_VERSION = 0;
	
	/** Message headers. */
	static final byte[] MESSAGE_CONNECT = { (byte) 'Y', (byte) '0' };
	/**
	 * Each header is two bytes, 'Y' followed by a code character. writeHeader puts one at the
	 * start of a reply or outbound request, and each handler answers with the header named like
	 * its operation.
	 */
	static final byte[] MESSAGE_EXECUTE_METHOD = { (byte) 'Y', (byte) '1' };
	static final byte[] MESSAGE_GENERATE_CLASSES = { (byte) 'Y', (byte) '2' };
	static final byte[] MESSAGE_GET_JAVA_PROXY = { (byte) 'Y', (byte) '3' };
	static final byte[] MESSAGE_DISCONNECT = { (byte) 'Y', (byte) '4' };
	static final byte[] MESSAGE_EXCEPTION_RAISED = { (byte) 'Y', (byte) '5' };
	static final byte[] MESSAGE_SHUTDOWN = { (byte) 'Y', (byte) '6' };
	static final byte[] MESSAGE_JAVA_OBJECT_CREATED = { (byte) 'Y', (byte) '9' };
	static final byte[] MESSAGE_GET_AVAILABLE_CLASSES = { (byte) 'Y', (byte) 'C' };
	static final byte[] MESSAGE_JMS_GET_MESSAGE = { (byte) 'Y', (byte) 'G' };
	static final byte[] MESSAGE_LOAD_COS_CLASS = { (byte) 'Y', (byte) 'L' };
	static final byte[] MESSAGE_JMS_MESSAGE_ALERT = { (byte) 'Y', (byte) 'N' };
	static final byte[] MESSAGE_GET_TIMESTAMP = { (byte) 'Y', (byte) 'T' };
	static final byte[] MESSAGE_LOAD_JAVA_CLASS = { (byte) 'Y', (byte) 'Z' };
	static final byte[] MESSAGE_LOAD_JAVA_CLASS_SYNCH = { (byte) 'Y', (byte) 'W' };
	static final byte[] MESSAGE_ADD_TO_CURRENT_CLASSPATH = { (byte) 'Y', (byte) 'P' };
	static final byte[] MESSAGE_PING = { (byte) 'Y', (byte) 'Q' };
	static final byte[] MESSAGE_FETCH_OBJECT = { (byte) 'Y', (byte) 'F' };
	static final byte[] MESSAGE_SEND_OBJECT = { (byte) 'Y', (byte) 'S' };
	static final byte[] MESSAGE_SERVICE_CALL = { (byte) 'Y', (byte) 'K' };
	static final byte[] MESSAGE_REGISTER_ON_DESTRUCT_CALLBACK = { (byte) 'Y', (byte) 'R' };

	/**
	 * Public, so these two are reachable from outside the package, unlike the package-private
	 * headers above.
	 */
	public static final byte[] MESSAGE_JDBC_GATEWAY = { (byte) 'Y', (byte) 'M' };
	public static final byte[] MESSAGE_XSLT = { (byte) 'Y', (byte) 'X' };

	/** Message and operation constants. */
	static final int CONNECT = 0;
	/**
	 * Codes that processMessage switches on, as returned by inMessage.readMessage. upToDate also
	 * compares a readMessage result against GET_TIMESTAMP.
	 */
	static final int EXECUTE_METHOD = 1;
	static final int GENERATE_CLASSES = 2;
	static final int GET_JAVA_PROXY = 3;
	static final int DISCONNECT = 4;
	static final int EXCEPTION_RAISED = 5;
	static final int SHUTDOWN = 6;
	static final int JAVA_OBJECT_CREATED = 9;
	static final int GET_AVAILABLE_CLASSES = 19;
	static final int FETCH_OBJECT = 22;
	static final int JMS_GET_MESSAGE = 23;
	static final int GET_TIMESTAMP = 36;
	static final int XSLT_REQUEST = 40;
	static final int LOAD_JAVA_CLASS = 42;
	static final int LOAD_JAVA_CLASS_SYNCH = 39;
	static final int ADD_TO_CURRENT_CLASSPATH = 32;
	static final int PING = 33;
	static final int SERVICE_CALL = 27;
	static final int LOAD_COS_CLASS = 28;
	static final int JDBC_GATEWAY_MESSAGE = 29;
	static final int REGISTER_ON_DESTRUCT_CALLBACK = 34;
	static final int SEND_OBJECT = 35;
	/**
	 * Modes for findMember. FIND_ANY looks for a method and then a get/set field accessor, unless
	 * the member name equals the class name. FIND_CONSTRUCTOR goes straight to the constructors.
	 */
	static final int FIND_ANY = 0;
	static final int FIND_CONSTRUCTOR = 1;
	/**
	 * Maps Java type names to the remote type tags that marshalReturnValue writes before a value
	 * or an oref. It is filled once from TypeMap in the static block.
	 */
	static Map<String, String> cacheTypes;
	/**
	 * Resolved members, keyed by class name and then member name. A value is a Method, a
	 * Constructor, a Field, or an ArrayList when several overloads share the name. Every
	 * connection thread shares this map, hence the concurrent maps.
	 */
	static Map<String, Map<String, Object>> calledCache = new ConcurrentHashMap<String, Map<String, Object>>();
	/**
	 * Per-class results of getMethods and getConstructors, kept so overload resolution does not
	 * repeat the reflective scan on each call.
	 */
	static Map<String, Method[]> allMethods;
	static Map<String, Constructor[]> allConstructors;
	/**
	 * Set from the third command-line argument. It stays 0 when that argument is missing or not a
	 * number.
	 */
	static int systemClassLevel = 0;

	static {
		cacheTypes = TypeMap.getCacheTypes();
		allMethods = new ConcurrentHashMap<String, Method[]>();
		allConstructors = new ConcurrentHashMap<String, Constructor[]>();
	}

	/**
	 * Maps objects to a public no-argument method. That method runs when the object's oref is
	 * released or when the connection is cleaned up. The map is created on the first registration.
	 */
	Map<Object, Method> onDestructRegistry;

	/** Redirection and other non-persistent datastructures. */
	private JGPrintStream outputRedirect;
	/**
	 * Capture streams installed as System.out and System.err while redirection is on.
	 * redirectOutput appends what they caught to each method reply.
	 */
	private JGPrintStream errorRedirect;
	/**
	 * The streams that setRedirect replaced, kept so cleanUp can put them back.
	 */
	private PrintStream originalOutputStream;
	private PrintStream originalErrorStream;
	/**
	 * Read during CONNECT. When true, nothing is redirected and every method reply carries two
	 * undefined output slots.
	 */
	private boolean disableOutputRedirect;
	/**
	 * Set by findMethod when any overload with the requested name returns a value. A void overload
	 * then still writes an undefined return slot, so the reply layout for that name never changes.
	 */
	private boolean overloadHasReturnValue = false;
	/**
	 * Class-name prefixes that isExcluded and exclude match against. Each GENERATE_CLASSES request
	 * replaces the list.
	 */
	private List<String> exclusions;

	/** Per thread connection related data. */
	String cacheJobNumber = "-1";
	LogFileStream logFile = null;
	InStream inMessage = null;
	OutStream outMessage = null;
	Socket socket = null;
	/**
	 * Protocol version from CONNECT. It is clamped to 0 when negative and echoed back in the
	 * CONNECT reply.
	 */
	int protocolVersion;
	int port;
	/**
	 * Created with each gateway and cleared in cleanUp.
	 */
	Map<String, String> alreadyGenerated; // java classnames
	Map<String, Object> orefRegistry; // maps orefs to java objects
	Map<String, String> orefToClassMap; // maps orefs to java classnames;
										// allowing multiple orefs from the same
										// java class type
	Map<String, Method> serviceMethods = new HashMap<String, Method>();
	Map<String, Object> services = new HashMap<String, Object>();

	/** JDBC gateway */
	private JDBCGateway jdbcGateway = null;
	
	/** XSLT gateway */
	private static XSLTGateway xsltGateway = null;
	
	/**
	 * Set when the passphrase check fails or the peer drops during it. run then disconnects before
	 * reading any message.
	 */
	private boolean rundown = false;

	/**
	 * Creates a gateway for an accepted connection. When a passphrase hash is
	 * given, the connection is checked against it and marked for rundown if the
	 * check fails.
	 * 
	 * @exception Exception
	 *                contains error message
	 */
	JavaGateway(Socket sock, int portNumber, LogFileStream log, byte[] hash) throws Exception {
		socket = sock;
		port = portNumber;
		alreadyGenerated = new HashMap<String, String>();
		orefRegistry = new HashMap<String, Object>();
		orefToClassMap = new HashMap<String, String>();
		logFile = log;
		// Both streams wrap this socket and share the log, so every read and reply of the
		// connection goes through them.
		outMessage = new OutStream(socket.getOutputStream(), logFile);
		inMessage = new InStream(socket.getInputStream(), logFile);
		disableOutputRedirect = false;
		// A non-null hash means main was given a passphrase. A false result from checkSHeader
		// keeps the gateway only long enough for run to disconnect it.
		if (hash != null) {
			try {
				if (inMessage.checkSHeader(hash, socket) == false) {
					rundown = true;
					if (logFile != null)
						logFile.logApi(" >> Bad Passphrase used!");
				}
			} catch (Exception ex) {
				String msg = ex.getMessage();
				
				// These messages mean the peer closed during the check, which is treated like a
				// bad passphrase so the thread still starts and disconnects. Any other failure is
				// rethrown; main logs it and starts no thread for this socket.
				if (msg.contentEquals("Server closed communication device") ||
					msg.contentEquals("Communication error: Server closed communication device") ||
					msg.contentEquals("Connection reset")) {
					rundown = true;
					if (logFile != null)
						logFile.logApi(" >> Bad Passphrase used! Remote disconnect");

				} else {
					throw new GatewayException(msg);
				}
			}
		}
	}

	/**
	 * Creates a gateway for an accepted connection without passphrase check.
	 * 
	 * @exception Exception
	 *                contains error message
	 */
	JavaGateway(Socket sock, int portNumber, LogFileStream log) throws Exception {
		this(sock, portNumber, log, null);
	}

	/**
	 * Creates a gateway without a connection.
	 * 
	 * @exception Exception
	 *                contains error message
	 */
	JavaGateway() throws Exception {
		// Only the registries are created here. Socket and streams stay null, so no handler that
		// reads or replies can run on this instance.
		alreadyGenerated = new HashMap<String, String>();
		orefRegistry = new HashMap<String, Object>();
		orefToClassMap = new HashMap<String, String>();
	}

	/**
	 * After a thread completes, free up any references so precious system
	 * resources can be reused.
	 * 
	 * @exception Exception
	 *                contains error message
	 */
	private void cleanUp() throws Exception {
		// Releases resources in order: JDBC first, then pending destruct callbacks while
		// orefRegistry still holds the objects, then the registries, and finally the standard
		// streams and the capture streams.
		if (jdbcGateway != null)
			jdbcGateway.closeAll();

		inMessage = null;
		outMessage = null;
		// An exception from a callback propagates out of cleanUp, and the steps after this one are
		// not reached.
		if (onDestructRegistry != null) {
			if (onDestructRegistry.size() > 0)
				clearDestructRegistry();
		}

		if (orefRegistry != null) {
			orefRegistry.clear();
			orefRegistry = null;
		}
		if (orefToClassMap != null) {
			orefToClassMap.clear();
			orefToClassMap = null;
		}
		if (alreadyGenerated != null) {
			alreadyGenerated.clear();
			alreadyGenerated = null;
		}
		if (exclusions != null) {
			exclusions.clear();
			exclusions = null;
		}
		// Puts back the JVM-wide streams only if redirection was on. The null checks cover a
		// gateway that never ran setRedirect.
		if (!disableOutputRedirect) {
			if (originalOutputStream != null) {
				System.setOut(originalOutputStream);
			}

			if (originalErrorStream != null) {
				System.setErr(originalErrorStream);
			}
		}

		if (outputRedirect != null) {
			outputRedirect.close();
			outputRedirect = null;
		}

		if (errorRedirect != null) {
			errorRedirect.close();
			errorRedirect = null;
		}

	}

	/**
	 * This is the service initiator.
	 * 
	 * @param args
	 *            port, log file, system class level, host and secret
	 * @exception Exception
	 *                contains error message
	 */
	public static void main(String args[]) throws Exception {
		// Arguments are positional: port, log file, system class level, host and passphrase. Only
		// the port is required.
		int port = getPortNumber(args);
		LogFileStream logFile = getLogFile(args);
		setSystemClassLevel(args);
		String host = getHost(args);
		byte[] secretHash = getSecret(args);

		try {
			ServerSocket serverSocket = new ServerSocket();
			// Address reuse is turned off on Windows and on elsewhere. It is set before bind,
			// because setReuseAddress only takes effect on an unbound socket.
			if (System.getProperty("os.name").startsWith("Windows"))
				serverSocket.setReuseAddress(false);
			else
				serverSocket.setReuseAddress(true);
			// forces DriverManager initialization
			DriverManager.getLoginTimeout();

			serverSocket.bind(new InetSocketAddress(InetAddress.getByName(host), port), 50);

			while (true) {
				// Each accepted socket has Nagle's algorithm turned off, so small replies are sent
				// at once, and gets its own gateway thread.
				Socket sock = serverSocket.accept();
				sock.setTcpNoDelay(true);

				try {
					// create the JavaGateway Class and start the thread for
					// processing
					new JMSGateway(sock, port, logFile, secretHash).start();
				} catch (Exception e) {
					// A failure to build one connection's gateway is only logged, and the accept
					// loop goes on serving other connections.
					if (logFile != null) {
						logFile.logApi("[JavaGateway] Error in creating Gateway class or starting the thread!");
						logFile.logApi(e.getMessage());
					}
				}
			}
		} catch (Exception e) {
			// Reached only when binding or accepting fails. The server then stops with a
			// GatewayException.
			e.printStackTrace();
			throw new GatewayException("[Java Gateway] Communication link failure: " + e.getMessage());
		}
	}

	/**
	 * Get the port number from the arguments passed.
	 * 
	 * @param args
	 *            is used to retrieve port number
	 * @exception GatewayException
	 *                contains error message
	 */
	static int getPortNumber(String args[]) throws GatewayException {
		// A non-numeric port makes parseInt throw NumberFormatException.
		if (args.length == 0) {
			throw new GatewayException("Port number must be supplied as the first command line argument");
		}

		return Integer.parseInt(args[0]);
	}

	/**
	 * Get the log file if specified.
	 * 
	 * @param args
	 *            specifies the log file and location
	 * @exception Exception
	 *                contains error message
	 */
	static LogFileStream getLogFile(String args[]) throws Exception {
		// An empty second argument also means no logging. Every logging call in this class checks
		// logFile for null.
		if ((args.length > 1) && (args[1].length() > 0)) {
			return new LogFileStream(args[1]);
		}

		return null;
	}

	static void setSystemClassLevel(String args[]) {

		if (args.length > 2) {
			try {
				JavaGateway.systemClassLevel = Integer.parseInt(args[2]);
			} catch (Exception ex) {
				;
			}
		}

	}

	private static String getHost(String args[]) {

		if (args.length > 3) {
			return args[3];
		}
		return "0.0.0.0";

	}

	private static byte[] getSecret(String args[]) throws GatewayException{

		// Takes at most the first 16 hex characters of the fifth argument. They are decoded to at
		// most 8 bytes and copied into a zero-filled 8-byte array, whose SHA-256 digest is the
		// hash every connection is checked against. For example, "0A1B2C" gives the bytes 0A 1B 2C
		// followed by five zero bytes.
		if (args.length > 4) {
			String secureStr = args[4];
			int numberChars = secureStr.length();
			if( numberChars > 0 ) {
				if (numberChars > 16)
					numberChars = 16;

				byte[] bytes = DatatypeConverter.parseHexBinary( secureStr.substring(0, numberChars) ) ;
				byte[] eightBytes = new byte[8];
				for (int i = 0; i < numberChars/2; i++)
				         eightBytes[i] = bytes[i];
				try {
					// the JDBC driver must support the secured header check
					InStream.class.getMethod("checkSHeader", byte[].class, Socket.class);
					return MessageDigest.getInstance("SHA-256").digest(eightBytes);

				} catch (NoSuchAlgorithmException ex) {
					throw new GatewayException("Secure password cannot be supported, missing MessageDigest for SHA-256");
				} catch (NoSuchMethodException ex) {
					throw new GatewayException("Secure password cannot be supported, need newer version of jdbc driver!");
				} catch (SecurityException ex) {
					throw new GatewayException("Secure password cannot be supported, need newer version of jdbc driver!");
				}
			}
		}
		return null;

	}

	/**
	 * This method is the wrapper for the Java Gateway.
	 */
	public synchronized void run() {
		// With false, an unknown message code raises an exception that ends the loop and closes
		// the socket.
		run(false);
	}

	/**
	 * This method is the wrapper for the Java Gateway.
	 */
	public synchronized void run(boolean allowUnknownMessage) {
		// Loops until DISCONNECT, a closed link or an error. Any Throwable ends the thread, after
		// the socket is closed and cleanUp has run.
		try {
			int messageType;

			while (true) {
				// get a message from Cache
				try {
					// Checked on every pass, so a connection that failed the passphrase check is
					// disconnected before any message is read.
					if (rundown) {
						disconnect();
						return;
					}
					messageType = inMessage.readMessage();

				} catch (Exception ex) {
					String message = ex.getMessage();
					// These two messages are the normal ways the peer drops the link. The socket
					// is closed, and the thread returns without cleanUp. Any other read failure is
					// rethrown to the outer catch.
					if (message.equals("Server closed communication device")
							|| message.equals("Connection reset"))/* expected */{
						if (logFile != null) {
							logFile.logApi(" <<Closing socket/Exiting thread: " + message + " >>");
						}
						socket.close();
						return;
					} else {
						if (logFile != null) {
							logFile.logApi(" <<GatewayException: " + ex.getMessage() + " >>");
						}
						throw new GatewayException(ex.getMessage());
					}
				}

				// A true result means DISCONNECT was handled or an unknown code was accepted, and
				// the loop ends.
				if (processMessage(messageType, allowUnknownMessage)) {
					return;
				}

			}
		} catch (Throwable t) {
			t.printStackTrace();
			try {
				// cleanUp runs here only when the socket was still open. An already closed socket
				// leaves the registries as they are.
				if (!socket.isClosed()) {
					socket.close();
					cleanUp();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each handler reads its own arguments from inMessage.wire and sends its own reply. A new
	 * message needs a case here plus a handler that reads fields in the order the server writes
	 * them.
	 */
	boolean processMessage(int messageType, boolean allowUnknownMessage) throws Throwable {
		// process the message

		switch (messageType) {
		case EXECUTE_METHOD:
			executeMethod();
			break;
		case GET_JAVA_PROXY:
			callConstructor();
			break;
		case GENERATE_CLASSES:
			generateClasses();
			break;
		case DISCONNECT:
			disconnect();
			return true; // break out of main loop
		case SHUTDOWN:
			shutdown();
			break;
		case CONNECT:
			connect();
			break;
		case JMS_GET_MESSAGE:
			((JMSGateway) this).getJMSMessage();
			break;
		case GET_AVAILABLE_CLASSES:
			getAvailableClasses();
			break;
		case FETCH_OBJECT:
			fetchObject();
			break;
		case XSLT_REQUEST:
			xsltRequest();
			break;
		case LOAD_JAVA_CLASS_SYNCH:
			loadJavaClassSynch();
			break;
		case LOAD_JAVA_CLASS:
			loadJavaClass();
			break;
		case ADD_TO_CURRENT_CLASSPATH:
			addToCurrentClasspath();
			break;
		case PING:
			ping();
			break;
		case JDBC_GATEWAY_MESSAGE:
			getJDBCGatewayMessage();
			break;
		case REGISTER_ON_DESTRUCT_CALLBACK:
			registerOnDestructCallback();
			break;
		case SEND_OBJECT:
			sendObject();
			break;
		case SERVICE_CALL:
			serviceCall();
			break;
		default:
			// Lets a caller of run(true) stop the loop on a code this switch does not handle,
			// instead of failing.
			if (allowUnknownMessage)
				return true;
			throw new GatewayException("Unknown Message: " + messageType);
		}
		return false;
	}

	/**
	 * Ends the whole JVM, not just this connection, once its socket is closed. cleanUp runs for no
	 * gateway.
	 */
	private void shutdown() throws Exception {
		if (logFile != null)
			logFile.logApi(" >> SHUTDOWN << ");
		socket.close();
		System.exit(0);
	}

	/**
	 * Sends a DISCONNECT reply while the socket is still open, then closes it. cleanUp runs only
	 * once CONNECT has set a job number, because only CONNECT installs the redirection that
	 * cleanUp undoes.
	 */
	private void disconnect() throws Exception {
		if (!"-1".equals(cacheJobNumber)) {
			if (logFile != null) {
				logFile.logApi(" >> DISCONNECT");
			}

			if (!disableOutputRedirect) {
				System.setOut(System.out);
				System.setErr(System.err);
			}
		}
		if (!socket.isClosed()) {
			outMessage.wire.writeHeader(MESSAGE_DISCONNECT);
			outMessage.send(PROTOCOL_VERSION);
		}
		if (!"-1".equals(cacheJobNumber) && logFile != null) {
			logFile.logApi(" << DISCONNECT");
		}

		socket.close();
		if (!"-1".equals(cacheJobNumber)) {
			cleanUp();
		}
	}

	private void connect() throws Exception {
		try {
			// Objects from an earlier CONNECT on this gateway are dropped, so orefs start fresh.
			orefRegistry.clear();
			orefToClassMap.clear();

			// Fields are read in the exact order the server writes them: protocol version, unicode
			// flag, server encoding, job number, a skipped string, the classpath list, the
			// redirect flag, a skipped boolean, and the server-side protocol version.
			protocolVersion = inMessage.wire.getInt();

			boolean isUnicodeServer = inMessage.wire.getInt() == 1;
			String serverLocale = inMessage.wire.readServerEncoding();

			cacheJobNumber = inMessage.wire.getString();
			// Read and discarded to stay aligned with the fields that follow.
			inMessage.wire.getString();
			// Reads the classpath entries that come next in the message and adds them to the
			// system class loader.
			setAdditionalClassPath(null);

			disableOutputRedirect = inMessage.wire.getBoolean();
			// The capture streams must exist before any method runs, since every method reply ends
			// with the two redirect slots.
			setRedirect();

			inMessage.wire.getBoolean();

			int dbsrvProtocolVersion = inMessage.wire.getInt();

			if (logFile != null) {
				logFile.logApi(" >> CONNECT");
			}

			// A negative version becomes 0, both in ConnectionInfo and in the echoed reply.
			if (protocolVersion < 0)
				protocolVersion = 0;

			// create connection info
			ConnectionInfo connectionInfo = new ConnectionInfo(protocolVersion, serverLocale, isUnicodeServer);
			// The reader and the writer both switch to the server's encoding, so later strings are
			// decoded and encoded the same way.
			inMessage.setLocale(serverLocale, isUnicodeServer);

			outMessage.wire.setConnectionInfo(connectionInfo);

			outMessage.wire.writeHeader(MESSAGE_CONNECT);
			outMessage.wire.set(protocolVersion);
			outMessage.wire.set(dbsrvProtocolVersion);
			outMessage.send(PROTOCOL_VERSION);

			if (logFile != null) {
				logFile.logApi(" << CONNECT");
			}
		} catch (Throwable e) {
			processException(e);
		}
	}

	private void registerOnDestructCallback() throws Exception {
		try {
			// The named method must be public and take no arguments, as getMethod with no
			// parameter types requires. Registering again for the same object replaces the earlier
			// method. The callback fires in updateOrefRegistry when the oref is released, or in
			// cleanUp.
			String oref = inMessage.wire.getString();
			String methodName = inMessage.wire.getString();

			if (logFile != null) {
				logFile.logApi(" >> REGISTER_ON_DESTRUCT_CALLBACK");
			}

			Object javaObject = orefRegistry.get(oref);
			if (javaObject == null) {
				throw new GatewayException("Unable to register destruct callback - no matching object was found");
			}
			Method method = javaObject.getClass().getMethod(methodName, (Class[]) null);
			if (onDestructRegistry == null) {
				onDestructRegistry = new HashMap<Object, Method>();
			}
			onDestructRegistry.put(javaObject, method);
			outMessage.send(PROTOCOL_VERSION);

			if (logFile != null) {
				logFile.logApi(" << REGISTER_ON_DESTRUCT_CALLBACK");
			}
		} catch (Throwable e) {
			processException(e);
		}
	}

	private void clearDestructRegistry() throws Exception {
		Method method;
		Object obj;
		// Invokes every registered callback but leaves the map filled. The first callback that
		// throws stops the loop with an InvocationTargetException.
		Iterator<Object> i = onDestructRegistry.keySet().iterator();

		while (i.hasNext()) {
			obj = i.next();
			method = onDestructRegistry.get(obj);
			method.invoke(obj, (Object[]) null);
		}
	}

	private void setAdditionalClassPath(String currentJarFile) throws Exception {
		// Consumes the path count and that many path strings from the current message, so the
		// reads that follow stay aligned. A count of 0 with no jar returns after consuming only
		// the count.
		int pathCount = inMessage.wire.getInt();

		if (pathCount == 0 && currentJarFile == null)
			return;

		// The cast requires the system class loader to be a URLClassLoader, as it is up to Java 8.
		// addURL is protected, hence setAccessible.
		URLClassLoader systemLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();

		Method addToPath = URLClassLoader.class.getDeclaredMethod("addURL", new Class[] { URL.class });
		addToPath.setAccessible(true);

		for (int i = 0; i < pathCount; i++) {
			String pathName = inMessage.wire.getString();
			// Paths become file URLs, so a relative name resolves against the gateway's working
			// directory.
			addToPath.invoke(systemLoader, new Object[] { new File(pathName).toURI().toURL() });
		}

		if (currentJarFile != null) {
			addToPath.invoke(systemLoader, new Object[] { new File(currentJarFile).toURI().toURL() });
		}

	}

	private synchronized void getAvailableClasses() throws Exception {
		try {
			String name = inMessage.wire.getString();

			if (logFile != null) {
				logFile.logApi(" >> GET_AVAILABLE_CLASSES: " + name);
			}

			String[] classes = new String[0];
			// A null or empty jar name yields an empty list rather than an error. The reply is a
			// count followed by that many class names.
			if ((name != null) && (!name.equals(""))) {
				classes = getClassNamesFromJar(name);
			}

			outMessage.wire.writeHeader(MESSAGE_GET_AVAILABLE_CLASSES);
			outMessage.wire.set(classes.length);
			for (int i = 0; i < classes.length; i++) {
				outMessage.wire.set(classes[i]);
			}

			outMessage.send(PROTOCOL_VERSION);

			if (logFile != null) {
				logFile.logApi(" << GET_AVAILABLE_CLASSES");
			}

		} catch (Throwable e) {
			processException(e);
		}
	}

	private synchronized void generateClasses() throws Exception {
		try {
			String className = inMessage.wire.getString();

			// A jar name is added to the classpath after the listed entries, so its classes can be
			// loaded during generation. The path list is read in both cases to keep the message
			// aligned.
			if (className.endsWith(".jar"))
				setAdditionalClassPath(className);
			else
				setAdditionalClassPath(null);

			// Starts from the TypeMap defaults each time, then adds the prefixes sent with this
			// request.
			exclusions = TypeMap.getInitialExclusions();
			int ceCount = inMessage.wire.getInt();
			for (int i = 0; i < ceCount; i++) {
				exclusions.add(inMessage.wire.getString());
			}

			if (logFile != null) {
				logFile.logApi(" >> GENERATE_CLASSES: " + className);
			}

			// A jar is expanded into every class it contains. Any other name generates just that
			// class.
			if (className.endsWith(".jar"))
				generateJar(className);
			else
				new Generator(this).generate(className);

			outMessage.wire.writeHeader(MESSAGE_GENERATE_CLASSES);
			outMessage.send(PROTOCOL_VERSION);

			if (logFile != null) {
				logFile.logApi(" << GENERATE_CLASSES");
			}
		} catch (Throwable e) {
			processException(e);
		}
	}

	private void generateJar(String jarFileName) throws Throwable {
		// One Generator handles all the jar's classes in entry order, and the first failure stops
		// the rest.
		String[] classes = getClassNamesFromJar(jarFileName);

		Generator generator = new Generator(this);

		for (int i = 0; i < classes.length; i++) {
			generator.generate(classes[i]);
		}
	}

	void updateOrefRegistry(int count) throws Throwable {
		String oref;
		Object obj;
		Method method;

		// Reads count orefs of proxies the server has released. For each one, a registered
		// destruct callback runs once and is removed, and then the object is dropped from
		// orefRegistry. orefToClassMap keeps its entry.
		for (int i = 0; i < count; i++) {
			oref = inMessage.wire.getString();
			if (onDestructRegistry != null) {
				if (onDestructRegistry.size() > 0) {
					obj = orefRegistry.get(oref);
					method = onDestructRegistry.remove(obj);
					if (method != null) {
						method.invoke(obj, (Object[]) null);
					}
				}
			}
			orefRegistry.remove(oref);
		}
	}

	/**
	 * Resolves a name on a class to a single Method, Constructor or Field, or to an ArrayList when
	 * several overloads share the name. The result is stored in calledCache so later calls skip
	 * reflection. For example, a class with no method named getCount has getCount resolved to its
	 * public field Count, by dropping the first three characters.
	 */
	private Object findMember(String className, String methodName,
			int whatToLookFor) throws Throwable {
		Object member = null;
		Constructor[] constructors;
		ArrayList<Method> methodArray;
		ArrayList<Constructor> constructorList;
		Field field;

		// first check cache
		Map<String, Object> methodMap = calledCache.get(className);
		// A cache hit returns at once, whatever whatToLookFor asks for, because the key is only
		// the member name.
		if (methodMap != null) {
			member = methodMap.get(methodName);
			if (member != null)
				return member;
		} else {
			methodMap = new ConcurrentHashMap<String, Object>();
			calledCache.put(className, methodMap);
		}

		Class clazz = loadClass(className);
		if (clazz == null) {
			throw new GatewayException("Class not found: " + className);
		}

		if ((whatToLookFor == FIND_CONSTRUCTOR) || (className.equals(methodName))) {

			// try to find constructor
			constructors = allConstructors.get(className);
			if (constructors == null) {
				constructors = clazz.getConstructors();
				allConstructors.put(className, constructors);
			}
			if ((constructors == null) || (constructors.length == 0)) {
				throw new GatewayException("Constructor not found: " + className);
			}

			// A single public constructor is returned directly. With several, the list tells the
			// caller to resolve by argument types.
			if (constructors.length == 1) {
				methodMap.put(methodName, constructors[0]);
				return constructors[0];
			}

			constructorList = new ArrayList<Constructor>(constructors.length);
			for (int i = 0; i < constructors.length; i++)
				constructorList.add(constructors[i]);
			methodMap.put(methodName, constructorList);
			return constructorList;
		}

		Method[] methods = allMethods.get(className);
		if (methods == null) {
			// getMethods includes inherited public methods, so overloads from superclasses are
			// candidates too.
			methods = clazz.getMethods();
			allMethods.put(className, methods);
		}

		// try to find method
		methodArray = new ArrayList<Method>();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(methodName)) {
				methodArray.add(methods[i]);
			}
		}

		if (methodArray.size() == 1) {
			methodMap.put(methodName, methodArray.get(0));
			return methodArray.get(0);
		}

		if (methodArray.size() > 1) {
			methodMap.put(methodName, methodArray);
			return methodArray;
		}

		// try to find field
		if ((methodName.startsWith("get")) || (methodName.startsWith("set"))) {
			// getField throws NoSuchFieldException when no public field has that name, and that
			// exception reaches the client. A found field is cached under the accessor name.
			field = clazz.getField(methodName.substring(3, methodName.length()));
			methodMap.put(methodName, field);
			return field;
		}

		// neither a method nor a field accessor
		throw new GatewayException("Member not found: " + methodName);
	}

	private void executeMethod() throws Throwable {
		try {
			String methodName, oref;
			Object javaObject;
			Class<?> loadedClass, joClass;
			String className, joClassName;
			int closedProxyCount;

			// Released proxies are handled before the target is read. The class then comes from
			// orefToClassMap or, for an oref that was never mapped, from the oref string itself.
			closedProxyCount = inMessage.wire.getInt();
			if (closedProxyCount > 0) {
				updateOrefRegistry(closedProxyCount);
			}
			oref = inMessage.wire.getString();
			methodName = inMessage.wire.getString();

			if (logFile != null) {
				logFile.logApi(" >> EXECUTE_METHOD: " + methodName);
			}

			className = orefToClassMap.get(oref);
			if (className == null) {
				className = oref; // this will happen for Object oref's
			}
			Object member;

			javaObject = orefRegistry.get(oref);

			loadedClass = loadClass(className);

			joClass = null;
			joClassName = null;
			if (javaObject != null) {
				joClass = javaObject.getClass();
				joClassName = joClass.getName();
			}

			// The runtime class is used instead of the recorded one only when it is public, not
			// nested, and unrelated to the recorded class in both directions. In every other case
			// the recorded class decides which members are looked up.
			if ((javaObject != null) && (!className.equals(joClassName))
					&& (joClassName.indexOf("$") == -1)
					&& (Modifier.isPublic(joClass.getModifiers()))
					&& (!joClass.isAssignableFrom(loadedClass))
					&& (!loadedClass.isAssignableFrom(joClass)))
				member = findMember(joClassName, methodName, FIND_ANY);
			else
				member = findMember(className, methodName, FIND_ANY);

			// The member's kind picks the path: a single method, a lone constructor, a public
			// field accessor, or overload resolution by argument types when findMember returned a
			// list.
			if (member instanceof Method) {
				executeInstanceMethod((Method) member, methodName, oref,
						javaObject);
			} else if (member instanceof Constructor) {
				executeConstructor((Constructor) member, oref);
			} else if (member instanceof Field) {
				// A get writes the field's type and value. A set reads one value of the field's
				// type and writes nothing after the header.
				javaObject = orefRegistry.get(oref);
				outMessage.wire.writeHeader(MESSAGE_EXECUTE_METHOD);
				if (methodName.startsWith("get")) {
					marshalReturnValue(((Field) member).getType(),
							((Field) member).get(javaObject));
				} else if (methodName.startsWith("set")) {
					executeSetter((Field) member, javaObject);
				}
			} else if (member instanceof ArrayList) {
				executeOverloadedMethod(methodName, oref);
			}

			// Sends whatever the chosen path left in the buffer, so each path writes its own
			// header first.
			outMessage.send(PROTOCOL_VERSION);

			if (logFile != null) {
				logFile.logApi(" << EXECUTE_METHOD");
			}
		} catch (Throwable ex) {
			processException(ex);
		}
	}

	void executeInstanceMethod(Method method, String methodName, String oref,
			Object javaObject) throws Throwable {
		int cardinality;
		Object ret;
		Object[] args;
		Class[] parameterTypes = null;
		Class returnType;

		// Static methods run without an object. Instance methods need an earlier constructor call
		// to have registered one under this oref.
		if ((javaObject == null) && !Modifier.isStatic(method.getModifiers())) {
			throw new Exception(
					"Corresponding Java object not found: make sure you called a constructor");
		}

		// A cardinality of -1 asks for one argument per declared parameter, each read with the
		// type from the method signature.
		cardinality = inMessage.wire.getInt();

		if (cardinality == -1) {
			parameterTypes = method.getParameterTypes();
			cardinality = parameterTypes.length;
		}

		args = null;
		if (cardinality == 0) {
			try {
				ret = method.invoke(javaObject, (Object[]) null);
			} catch (InvocationTargetException e) {
				// The target's own exception is rethrown, so the client sees it rather than the
				// reflection wrapper.
				throw e.getCause();
			}
		} else {
			args = unmarshalParameters(cardinality, parameterTypes);
			try {
				ret = method.invoke(javaObject, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}

		outMessage.wire.writeHeader(MESSAGE_EXECUTE_METHOD);

		returnType = method.getReturnType();
		// A method declared to return Object is described by the runtime class. Dynamic proxies
		// are the exception, because their generated class is not a type the client knows.
		if ((ret != null) && (returnType == Object.class)
				&& !Proxy.isProxyClass(ret.getClass())) {
			returnType = ret.getClass();
		}
		// Void methods write no return slot. The reply then holds any echoed arguments and the two
		// redirect slots.
		if (!returnType.getName().equals("void")) {
			marshalReturnValue(returnType, ret);
		}

		// proxy writes back values for arguments passed
		if (args != null)
			marshalArguments(args);

		redirectOutput();
	}

	/**
	 * Writes one slot per argument, so the client can match them by position. Arrays of data types
	 * are written back with their possibly changed contents, and every other argument becomes
	 * undefined.
	 */
	private void marshalArguments(Object[] args) throws Throwable {
		String componentType;

		for (int i = 0; i < args.length; i++) {
			if ((args[i] == null) || (!args[i].getClass().isArray())) {
				outMessage.wire.setUndefined();
				continue;
			}

			componentType = args[i].getClass().getComponentType().getName();

			if (TypeMap.isJavaDataType(componentType)) {
				marshalArray(outMessage.wire, args[i], componentType);
			} else {
				outMessage.wire.setUndefined();
			}
		}
	}

	private void executeOverloadedMethod(String methodName, String oref)
			throws Throwable {
		// Every argument arrives with its type name, so the types read from the wire decide
		// between overloads. A member name equal to the class name builds and registers an object.
		// Any other name invokes the matching method and writes its result, the echoed arguments
		// and the redirected output.
		Object ret;

		Object javaObject = orefRegistry.get(oref);
		String className = orefToClassMap.get(oref);
		if (className == null) {
			className = oref; // this will happen for Object oref's
		}
		Class clazz = loadClass(className);

		Method method;
		Class returnType;
		Class[] parameterTypes;
		int cardinality;
		Object[] args;
		Constructor constructor;

		cardinality = inMessage.wire.getInt();

		// -1 would mean using the declared signature, which is ambiguous when several overloads
		// exist.
		if (cardinality == -1) {
			throw new Exception("Method not found: " + methodName);
		} else if (cardinality == 0) {
			parameterTypes = null;
			args = null;
		} else {
			parameterTypes = new Class[cardinality];
			args = unmarshalOverloadParameters(cardinality, parameterTypes);
		}

		if (methodName.equals(className)) {
			constructor = findConstructor(clazz, parameterTypes, args);
			if (constructor == null) {
				// With no arguments, a missing public no-argument constructor falls through to
				// newInstance. With arguments, no match at all is an error.
				if (parameterTypes != null)
					throw new Exception("No mathching constructor found");
				else {
					try {
						javaObject = clazz.newInstance();
					} catch (InstantiationException e) {
						throw e.getCause();
					}
				}
			} else {
				try {
					javaObject = constructor.newInstance(args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
			// Orefs containing "@%Library" are never registered, here or anywhere else in this
			// class.
			if ((oref != null) && (!oref.contains("@%Library"))) {
				orefRegistry.put(oref, javaObject);
			}
			outMessage.wire.writeHeader(MESSAGE_GET_JAVA_PROXY);

		} else {

			outMessage.wire.writeHeader(MESSAGE_EXECUTE_METHOD);

			// Cleared before findMethod sets it for this call, so an earlier call's value cannot
			// change this reply.
			overloadHasReturnValue = false;
			method = findMethod(clazz, methodName, parameterTypes, args);
			if (method == null) {
				throw new Exception("Method not found: " + methodName);
			}

			if (javaObject == null
					&& !Modifier.isStatic(method.getModifiers())) {
				throw new Exception(
						"Corresponding Java object not found: make sure you called a constructor");
			}

			try {
				ret = method.invoke(javaObject, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}

			returnType = method.getReturnType();
			if ((ret != null) && (returnType == Object.class)
					&& !Proxy.isProxyClass(ret.getClass())) {
				returnType = ret.getClass();
			}
			if (!returnType.getName().equals("void")) {
				marshalReturnValue(returnType, ret);
			} else {
				// This keeps the reply shape fixed for a name whose other overloads return a
				// value.
				if (overloadHasReturnValue)
					outMessage.wire.setUndefined();
			}

			// proxy writes back values for arguments passed
			if (args != null)
				marshalArguments(args);
		}

		redirectOutput();
	}

	private Constructor findConstructor(Class<?> clazz, Class[] parameterTypes,
			Object[] args) throws Exception {
		// Tries an exact public constructor match first. Otherwise it keeps the constructors with
		// as many parameters as arguments, each parameter accepting the wire type under
		// compareTypes. Exactly one survivor is required, and its arguments are converted in place
		// by recastArgument. For example, an int argument matches both Foo(long) and Foo(String),
		// which gives the ambiguity error.
		Constructor constructor = null;
		Constructor[] constructors;

		try {
			if (parameterTypes == null) {
				constructor = clazz.getConstructor();
			} else {
				constructor = clazz.getConstructor(parameterTypes);
			}
			return constructor;
		} catch (NoSuchMethodException ex) {
			// No arguments and no public no-argument constructor: returning null lets the caller
			// try newInstance.
			if (parameterTypes == null) {
				return null;
			}
		}

		constructors = allConstructors.get(clazz.getName());
		if (constructors == null) {
			constructors = clazz.getConstructors();
			allConstructors.put(clazz.getName(), constructors);
		}

		List<Constructor> allMatchingConstructors = new ArrayList<Constructor>();

		int i, j;
		Class[] types;
		int matches;

		for (i = 0; i < constructors.length; i++) {
			matches = 0;
			types = constructors[i].getParameterTypes();
			if (types.length != parameterTypes.length) {
				continue;
			}
			for (j = 0; j < parameterTypes.length; j++) {
				if (compareTypes(parameterTypes[j], types[j])) {
					matches++;
				}
			}
			if (matches == parameterTypes.length) {
				allMatchingConstructors.add(constructors[i]);
			}
		}
		if (allMatchingConstructors.isEmpty())
			return null;
		if (allMatchingConstructors.size() == 1) {
			constructor = allMatchingConstructors.get(0);
			// recast
			types = constructor.getParameterTypes();
			for (i = 0; i < types.length; i++) {
				if (args[i].getClass() != types[i]) {
					args[i] = recastArgument(args[i], types[i]);
				}
			}
			return constructor;
		} else {
			throw new Exception("Constructor not found: ambiguous parameter types");
		}
	}

	private Method findMethod(Class<?> clazz, String methodName,
			Class[] parameterTypes, Object[] args) throws Exception {
		// The exact lookup is tried first. The scan below still runs even on a hit, so
		// overloadHasReturnValue reflects every overload with this name.
		Method method = null;
		Method[] methods;
		List<Method> possibleMatches;
		List<Method> allMatchingMethods;
		int i, j;
		int parameterCount;
		Class[] types;
		int matches;

		try {
			method = clazz.getMethod(methodName, parameterTypes);
		} catch (NoSuchMethodException ex) {
		}

		parameterCount = 0;
		if (parameterTypes != null) {
			parameterCount = parameterTypes.length;
		}

		methods = allMethods.get(clazz.getName());
		if (methods == null) {
			methods = clazz.getMethods();
			allMethods.put(clazz.getName(), methods);
		}

		possibleMatches = new ArrayList<Method>();

		for (i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(methodName)) {
				if (!methods[i].getReturnType().getName().equals("void")) {
					overloadHasReturnValue = true;
				}
				// Only overloads with the same number of parameters can match.
				if (methods[i].getParameterTypes().length == parameterCount) {
					possibleMatches.add(methods[i]);
				}
			}
		}
		if (method != null) {
			return method;
		}
		if (possibleMatches.isEmpty())
			return null;
		// Loose matching as in findConstructor. Exactly one match is needed, and parameters
		// declared as Object keep the argument unchanged.
		allMatchingMethods = new ArrayList<Method>();
		for (i = 0; i < possibleMatches.size(); i++) {
			matches = 0;
			types = possibleMatches.get(i).getParameterTypes();
			for (j = 0; j < parameterCount; j++) {
				if (compareTypes(parameterTypes[j], types[j])) {
					matches++;
				}
			}
			if (matches == parameterCount) {
				allMatchingMethods.add(possibleMatches.get(i));
			}
		}

		possibleMatches.clear();

		if (allMatchingMethods.isEmpty())
			return null;
		if (allMatchingMethods.size() == 1) {
			method = allMatchingMethods.get(0);
			// recast
			types = method.getParameterTypes();
			for (i = 0; i < types.length; i++) {
				if (types[i] == Object.class) // do not convert objects
					continue;
				if (args[i].getClass() != types[i]) {
					args[i] = recastArgument(args[i], types[i]);
				}
			}
			return method;
		} else {
			throw new Exception("Multiple matches found for overloaded method: " + methodName);
		}
	}

	private Object recastArgument(Object arg, Class<?> type) throws Exception {
		// Converts an argument read as one wire type to the type the chosen parameter declares.
		// Only Integer values are converted, to short, long, float, double, String or boolean: 7
		// becomes "7" for a String, and any non-zero value becomes true. A String becomes a loaded
		// Class for a Class parameter. Anything else is returned unchanged, for reflection to
		// accept or reject.
		Class<?> argClass = arg.getClass();
		if (type.isAssignableFrom(argClass)) {
			return arg;
		}

		if (arg.getClass() == Integer.class) {
			int i = (Integer) arg;
			if ((type == Short.class) || (type == short.class)) {
				return Short.valueOf((short) i);
			}
			if ((type == Long.class) || (type == long.class)) {
				return Long.valueOf(i);
			}
			if ((type == Float.class) || (type == float.class)) {
				return Float.valueOf(i);
			}
			if ((type == Double.class) || (type == double.class)) {
				return Double.valueOf(i);
			}
			if (type == String.class) {
				return arg.toString();
			}
			if ((type == Boolean.class) || (type == boolean.class)) {
				return Boolean.valueOf(i != 0);
			}
		} else if (type == Class.class) {
			return loadClass((String) arg);
		}

		return arg;
	}

	private boolean compareTypes(Class guessedType, Class<?> actualType) {
		// Decides whether a value read as guessedType may be passed to a parameter of actualType.
		// Assignable types always match. An int from the wire also matches the other numeric types
		// and their wrappers, String, boolean, Boolean and Object, and a String matches Class.
		// These pairs line up with the conversions in recastArgument.
		if (actualType.isAssignableFrom(guessedType))
			return true;

		if (guessedType == int.class) {
			if ((actualType == long.class) || (actualType == float.class)
					|| (actualType == double.class)
					|| (actualType == Integer.class)
					|| (actualType == short.class)
					|| (actualType == Short.class) || (actualType == Long.class)
					|| (actualType == Float.class)
					|| (actualType == Double.class) || (actualType == String.class)
					|| (actualType == boolean.class)
					|| (actualType == Boolean.class) || (actualType == Object.class)) {
				return true;
			}
		} else if ((guessedType == String.class) && (actualType == Class.class)) {
			return true;
		}

		return false;
	}

	private void executeConstructor(Constructor constructor, String oref)
			throws Throwable {
		Object ret;
		Object[] args;
		Class[] parameterTypes;

		// With -1 the arguments follow the constructor's declared types. Otherwise each argument
		// carries its own type name. The reply carries only the GET_JAVA_PROXY header and the two
		// redirect slots.
		int cardinality = inMessage.wire.getInt();

		if (cardinality == -1) {
			parameterTypes = constructor.getParameterTypes();
			cardinality = parameterTypes.length;
			args = unmarshalParameters(cardinality, parameterTypes);
		} else {
			parameterTypes = new Class[cardinality];
			args = unmarshalOverloadParameters(cardinality, parameterTypes);
		}
		try {
			ret = constructor.newInstance(args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}

		outMessage.wire.writeHeader(MESSAGE_GET_JAVA_PROXY);

		if ((oref != null) && (!oref.contains("@%Library"))) {
			orefRegistry.put(oref, ret);
		}
		redirectOutput();
	}

	private void executeSetter(Field field, Object javaObject)
			throws Exception {
		// Reads one value shaped by the field's declared type and assigns it. Field.set unboxes it
		// for primitive fields.
		field.set(javaObject, unmarshalParameter(field.getType()));
	}

	private void callConstructor() throws Throwable {
		try {
			String oref, className;
			Object member;
			int closedProxyCount;

			// The oref's class is recorded before the object is built, so later EXECUTE_METHOD
			// calls on this oref resolve members against it. A single public constructor is called
			// directly; several go through overload resolution with typed arguments.
			closedProxyCount = inMessage.wire.getInt();
			if (closedProxyCount > 0) {
				updateOrefRegistry(closedProxyCount);
			}
			oref = inMessage.wire.getString();
			className = inMessage.wire.getString();

			if (logFile != null) {
				logFile.logApi(" >> CALL_JAVA_CONSTRUCTOR");
			}

			member = findMember(className, className, FIND_CONSTRUCTOR);
			orefToClassMap.put(oref, className);

			if (member instanceof Constructor) {
				executeConstructor((Constructor) member, oref);
			} else if (member instanceof ArrayList) {
				executeOverloadedMethod(className, oref);
			} else {
				throw new GatewayException("Constructor not found");
			}
			outMessage.send(PROTOCOL_VERSION);
			if (logFile != null) {
				logFile.logApi(" << CALL_JAVA_CONSTRUCTOR");
			}
		} catch (Throwable e) {
			processException(e);
		}
	}

	Class loadClass(String className) throws ClassNotFoundException {
		Class javaClass;
		// Resolves a name in three steps: a plain Class.forName, then the two stream names that
		// map to byte[] and char[], then one retry that treats the last dot as a nested-class
		// separator. For example, "a.b.Outer.Inner" is retried as "a.b.Outer$Inner". Deeper
		// nesting is not retried, and a failed retry rethrows the first exception.
		try {
			javaClass = Class.forName(className);
		} catch (ClassNotFoundException ex) {
			// stream classes map to byte and char arrays
			if( className.equals("%GlobalBinaryStream") || className.equals("%Library.GlobalBinaryStream") )
				return Class.forName("[B");

			if( className.equals("%GlobalCharacterStream") || className.equals("%Library.GlobalCharacterStream") )
				return Class.forName("[C");

			// retry as a nested class
			int i = className.lastIndexOf('.');
			if (i == -1) {
				throw ex;
			}

			className = className.substring(0, i) + "$"
					+ className.substring(i + 1, className.length());
			try {
				javaClass = Class.forName(className);
			} catch (ClassNotFoundException cnfe) {
				throw ex;
			}
		}
		return javaClass;
	}

	private void ping() throws Throwable {
		try {
			// Replies with just the PING header. Logging is skipped when bSkipLogging is set,
			// keeping frequent pings out of the log.
			if (logFile != null && logFile.bSkipLogging == false) {
				logFile.logApi(" >> PING");
			}

			outMessage.wire.writeHeader(MESSAGE_PING);
			outMessage.send(PROTOCOL_VERSION);

			if (logFile != null && logFile.bSkipLogging == false) {
				logFile.logApi(" << PING");
			}
		} catch (Throwable e) {
			processException(e);
		}
	}

	private void addToCurrentClasspath() throws Throwable {
		try {
			if (logFile != null) {
				logFile.logApi(" >> ADD_TO_CURRENT_CLASSPATH");
			}

			// Reads the path list from this message and adds it to the system class loader before
			// acknowledging.
			setAdditionalClassPath(null);

			// reply back
			outMessage.wire.writeHeader(MESSAGE_ADD_TO_CURRENT_CLASSPATH);
			outMessage.send(PROTOCOL_VERSION);

			if (logFile != null) {
				logFile.logApi(" << ADD_TO_CURRENT_CLASSPATH");
			}
		} catch (Throwable e) {
			processException(e);
		}
	}

	private void loadJavaClassSynch() throws Throwable {
		try {
			String className = inMessage.wire.getString();
			if (logFile != null) {
				logFile.logApi(" >> LOAD_JAVA_CLASS_SYNCH: " + className);
			}

			// Class.forName loads and initializes the class while the DriverManager class lock is
			// held, so its static initializers never overlap with other code holding that lock.
			synchronized (DriverManager.class) {
				Class.forName(className);
			}

			// reply back
			outMessage.wire.writeHeader(MESSAGE_LOAD_JAVA_CLASS_SYNCH);
			outMessage.send(PROTOCOL_VERSION);

			if (logFile != null) {
				logFile.logApi(" << LOAD_JAVA_CLASS_SYNCH");
			}
		} catch (Throwable e) {
			processException(e);
		}
	}

	private void loadJavaClass() throws Throwable {
		try {
			String className = inMessage.wire.getString();
			if (logFile != null) {
				logFile.logApi(" >> LOAD_JAVA_CLASS: " + className);
			}

			// Same as the synchronized variant but without the lock. Class.forName still runs
			// static initializers.
			Class.forName(className);

			// reply back
			outMessage.wire.writeHeader(MESSAGE_LOAD_JAVA_CLASS);
			outMessage.send(PROTOCOL_VERSION);

			if (logFile != null) {
				logFile.logApi(" << LOAD_JAVA_CLASS");
			}
		} catch (Throwable e) {
			processException(e);
		}
	}

	private void marshalArray(CacheBufferWrite wire, Object ret, String javaType)
			throws Exception {
		int length;
		String componentType;

		// Writes a type tag, a length and the elements. A null array becomes "%ListOfDataTypes"
		// with length -1, which unmarshalArray reads back as null.
		if (ret == null) {
			wire.set("%ListOfDataTypes");
			wire.set(-1);
			return;
		}

		length = Array.getLength(ret);

		componentType = ret.getClass().getComponentType().getName();
		
		// For any component type other than Object, the component type name replaces javaType.
		if (!componentType.equals("java.lang.Object"))
			javaType = componentType;

		if (TypeMap.isJavaDataType(javaType)) {
			// byte and char arrays are sent as raw bytes under the two stream tags; char arrays
			// pass through String.getBytes with the default charset.
			if (javaType.equals("byte") )
				wire.set("%GlobalBinaryStream");
			else if (javaType.equals("char") )
				wire.set("%GlobalCharacterStream");
			else
				wire.set("%ListOfDataTypes");
			wire.set(length);
		}

		if (javaType.equals("java.lang.String")) {
			for (int i = 0; i < length; i++) {
				wire.set(((String[]) ret)[i]);
			}
		} else if (javaType.equals("int")) {
			for (int i = 0; i < length; i++) {
				wire.set(((int[]) ret)[i]);
			}
		} else if (javaType.equals("java.lang.Integer")) {
			for (int i = 0; i < length; i++) {
				wire.set(((Integer[]) ret)[i]);
			}
		} else if (javaType.equals("double")) {
			for (int i = 0; i < length; i++) {
				wire.set(((double[]) ret)[i]);
			}
		} else if (javaType.equals("java.lang.Double")) {
			for (int i = 0; i < length; i++) {
				wire.set(((Double[]) ret)[i]);
			}
		} else if (javaType.equals("float")) {
			for (int i = 0; i < length; i++) {
				wire.set(((float[]) ret)[i]);
			}
		} else if (javaType.equals("java.lang.Float")) {
			for (int i = 0; i < length; i++) {
				wire.set(((Float[]) ret)[i]);
			}
		} else if (javaType.equals("boolean")) {
			for (int i = 0; i < length; i++) {
				wire.set(((boolean[]) ret)[i]);
			}
		} else if (javaType.equals("java.lang.Boolean")) {
			for (int i = 0; i < length; i++) {
				wire.set(((Boolean[]) ret)[i]);
			}
		} else if (javaType.equals("long")) {
			for (int i = 0; i < length; i++) {
				wire.set(((long[]) ret)[i]);
			}
		} else if (javaType.equals("java.lang.Long")) {
			for (int i = 0; i < length; i++) {
				wire.set(((Long[]) ret)[i]);
			}
		} else if (javaType.equals("short")) {
			for (int i = 0; i < length; i++) {
				wire.set(((short[]) ret)[i]);
			}
		} else if (javaType.equals("java.lang.Short")) {
			for (int i = 0; i < length; i++) {
				wire.set(((Short[]) ret)[i]);
			}
		} else if (javaType.equals("java.sql.Date")) {
			for (int i = 0; i < length; i++) {
				wire.set(((Date[]) ret)[i]);
			}
		} else if (javaType.equals("java.sql.Time")) {
			for (int i = 0; i < length; i++) {
				wire.set(((Time[]) ret)[i]);
			}
		} else if (javaType.equals("java.sql.Timestamp")) {
			for (int i = 0; i < length; i++) {
				wire.set(((Timestamp[]) ret)[i]);
			}
		} else if (javaType.equals("byte")) {
			wire.append((byte[]) ret);
		} else if (javaType.equals("char")) {
			wire.append(new String((char[]) ret).getBytes());
		} else if (!TypeMap.isJavaDataType(javaType)) {
			// getOrefs may send a request to the server through outMessage.wire, so the reply
			// header is written again before the list of orefs.
			String[] orefs = getOrefs(javaType, ret, length);

			// reset header for next call
			outMessage.wire.writeHeader(MESSAGE_EXECUTE_METHOD);
			wire.set("%ListOfObjects");
			wire.set(length);
			for (int i = 0; i < length; i++)
				wire.set(orefs[i]);

		} else {
			throw new GatewayException("Unsupported base array type: "
					+ javaType);
		}
	}
	                                                                              
	private Object unmarshalArray(Class baseClass) throws Exception {
		int len;
		
		// Mirrors marshalArray by reading a type name, a length and the elements. "other" means
		// taking the type from the parameter's declared array class.
		String javaType = inMessage.wire.getString();

		if (javaType.equals("other"))
			javaType = baseClass.getName();
		
		len = inMessage.wire.getInt();
		// A length of -1 gives null, and byte and char give null for 0 as well.
		if (len == -1)
			return null;
		
		if (!javaType.equals("byte") && !javaType.equals("char")) {
			// Other names are array class names whose component type picks the branch below. For
			// example, "[I" selects int.
			javaType = loadClass(javaType).getComponentType().getName();
		}
		
		if (javaType.equals("java.lang.String")) {
			String[] array = new String[len];
			for (int i = 0; i < len; i++) {
				array[i] = inMessage.wire.getString();
			}
			return array;
		} else if (javaType.equals("int")) {
			int[] array = new int[len];
			for (int i = 0; i < len; i++) {
				array[i] = inMessage.wire.getInt();
			}
			return array;
		} else if (javaType.equals("java.lang.Integer")) {
			Integer[] array = new Integer[len];
			for (int i = 0; i < len; i++) {
				array[i] = Integer.valueOf(inMessage.wire.getInt());
			}
			return array;
		} else if (javaType.equals("double")) {
			double[] array = new double[len];
			for (int i = 0; i < len; i++) {
				array[i] = inMessage.wire.getDouble();
			}
			return array;
		} else if (javaType.equals("java.lang.Double")) {
			Double[] array = new Double[len];
			for (int i = 0; i < len; i++) {
				array[i] = Double.valueOf(inMessage.wire.getDouble());
			}
			return array;
		} else if (javaType.equals("float")) {
			float[] array = new float[len];
			for (int i = 0; i < len; i++) {
				array[i] = inMessage.wire.getFloat();
			}
			return array;
		} else if (javaType.equals("java.lang.Float")) {
			Float[] array = new Float[len];
			for (int i = 0; i < len; i++) {
				array[i] = Float.valueOf(inMessage.wire.getFloat());
			}
			return array;
		} else if (javaType.equals("boolean")) {
			boolean[] array = new boolean[len];
			for (int i = 0; i < len; i++) {
				array[i] = inMessage.wire.getBoolean();
			}
			return array;
		} else if (javaType.equals("java.lang.Boolean")) {
			Boolean[] array = new Boolean[len];
			for (int i = 0; i < len; i++) {
				array[i] = Boolean.valueOf(inMessage.wire.getBoolean());
			}
			return array;
		} else if (javaType.equals("long")) {
			long[] array = new long[len];
			for (int i = 0; i < len; i++) {
				array[i] = inMessage.wire.getLong();
			}
			return array;
		} else if (javaType.equals("java.lang.Long")) {
			Long[] array = new Long[len];
			for (int i = 0; i < len; i++) {
				array[i] = Long.valueOf(inMessage.wire.getLong());
			}
			return array;
		} else if (javaType.equals("short")) {
			short[] array = new short[len];
			for (int i = 0; i < len; i++) {
				array[i] = inMessage.wire.getShort();
			}
			return array;
		} else if (javaType.equals("java.lang.Short")) {
			Short[] array = new Short[len];
			for (int i = 0; i < len; i++) {
				array[i] = Short.valueOf(inMessage.wire.getShort());
			}
			return array;
		} else if (javaType.equals("java.sql.Date")) {
			Date[] array = new Date[len];
			for (int i = 0; i < len; i++) {
				array[i] = inMessage.wire.getDate();
			}
			return array;
		} else if (javaType.equals("java.sql.Time")) {
			Time[] array = new Time[len];
			for (int i = 0; i < len; i++) {
				array[i] = inMessage.wire.getTime();
			}
			return array;
		} else if (javaType.equals("java.sql.Timestamp")) {
			Timestamp[] array = new Timestamp[len];
			for (int i = 0; i < len; i++) {
				array[i] = inMessage.wire.getTimestamp();
			}
			return array;
		} else if (javaType.equals("byte")) {
			if (len == 0)
				return (null);
			else
				return inMessage.wire.getRawBytes(len);
		} else if (javaType.equals("char")) {
			if (len == 0)
				return (null);
			else
				return (new String(inMessage.wire.getRawBytes(len)).toCharArray());
		} else if (!TypeMap.isJavaDataType(javaType)) {
			Object array = Array.newInstance(loadClass(javaType), len);
			for (int i = 0; i < len; i++) {
				// Elements are looked up by oref, so an unknown oref leaves null in that slot.
				Array.set(array, i, orefRegistry.get(inMessage.wire.getString()));
			}
			return array;
		} else {
			throw new GatewayException("Unsupported base array type: " + javaType);
		}
	}

	private String orefRegistryLookup(Object javaObject) {
		// Finds the oref already held for this exact object by a linear scan on identity, so equal
		// but distinct objects get separate orefs.
		Iterator<String> iterator = orefRegistry.keySet().iterator();
		String key;

		while (iterator.hasNext()) {
			key = iterator.next();
			if (orefRegistry.get(key) == javaObject) {
				return key;
			}
		}

		return null;
	}

	private String[] getOrefs(String javaType, Object ret, int length)
			throws Exception {
		Object javaObject;
		String oref;
		int i, j;
		String[] orefs;
		List<Object> newObjects;

		// Reuses known orefs and asks the server for as many new orefs as there are unknown
		// elements, in one JAVA_OBJECT_CREATED request. The new orefs fill the empty slots in
		// order. For example, with three elements of which only the second is known, the two
		// returned orefs fill positions 0 and 2.
		j = 0;
		orefs = new String[length];
		newObjects = new ArrayList<Object>();
		for (i = 0; i < length; i++) {
			javaObject = Array.get(ret, i);
			oref = orefRegistryLookup(javaObject);
			if (oref == null) {
				newObjects.add(javaObject);
				continue;
			}
			orefs[i] = oref;
		}
		if (newObjects.isEmpty()) {
			return orefs;
		}

		outMessage.wire.writeHeader(MESSAGE_JAVA_OBJECT_CREATED);
		outMessage.wire.set(newObjects.size());
		outMessage.wire.set(TypeMap.getCacheClassName(javaType));
		outMessage.send(PROTOCOL_VERSION);

		// The server's reply carries the new orefs in the same order as newObjects.
		inMessage.readMessage();

		for (i = 0; i < newObjects.size(); i++, j++) {
			oref = inMessage.wire.getString();
			// the new objects fill the positions that no known oref took
			while (orefs[j] != null)
				j++;
			// An oref containing "@%Library" is neither registered nor stored, and its slot stays
			// null.
			if ((oref != null) && (!oref.contains("@%Library"))) {
				orefRegistry.put(oref, newObjects.get(i));
				orefToClassMap.put(oref, javaType);
				orefs[j] = oref;
			}
		}
		return orefs;
	}

	private String getOref(String javaType, Object javaObject) throws Exception {
		// ask the server to allocate an oref for this java object

		String oref;

		// Returns the registered oref, or has the server allocate one. Afterwards the
		// EXECUTE_METHOD header and the type tag passed in as javaType are written again, because
		// the buffer has carried the request since marshalReturnValue wrote that tag.
		oref = orefRegistryLookup(javaObject);
		if (oref != null) {
			return oref;
		}

		outMessage.wire.writeHeader(MESSAGE_JAVA_OBJECT_CREATED);
		outMessage.wire.set(1);
		outMessage.wire.set(TypeMap.getCacheClassName(javaType));
		outMessage.send(PROTOCOL_VERSION);

		// this will read the oref
		inMessage.readMessage();

		oref = inMessage.wire.getString();

		if ((oref != null) && (!oref.contains("@%Library"))) {
			orefRegistry.put(oref, javaObject);
			orefToClassMap.put(oref, javaType);
		}

		// reset buffer for next call
		outMessage.wire.writeHeader(MESSAGE_EXECUTE_METHOD);
		outMessage.wire.set(javaType);

		return oref;
	}

	void processException(Throwable e) throws Exception {
		ByteArrayOutputStream bs;

		// Sends the full stack trace text as an EXCEPTION_RAISED reply in place of the normal
		// reply, and the message loop keeps running. If that send fails, the original message is
		// thrown as a GatewayException, which ends the connection's loop.
		try {
			// send the stack trace back to the server
			bs = new ByteArrayOutputStream();
			e.printStackTrace(new PrintStream(bs));

			outMessage.wire.writeHeader(MESSAGE_EXCEPTION_RAISED);

			outMessage.wire.set(bs.toString());
			outMessage.send(PROTOCOL_VERSION);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new GatewayException(e.getMessage());
		}
	}

	List<String> getDependencies(Class cls) {
		// Lists class names used in public method signatures, without duplicates and in first-seen
		// order. Array types count as their element type. Primitives, wrappers, String, the SQL
		// date types, void and excluded prefixes are skipped.
		List<String> types = new ArrayList<String>();
		Method[] methods = cls.getMethods();

		for (int i = 0; i < methods.length; i++) {
			Method m = methods[i];
			if (!Modifier.isPublic(m.getModifiers())) {
				continue;
			}
			addType(m.getReturnType(), types);
			Class[] args = m.getParameterTypes();
			for (int j = 0; j < args.length; j++) {
				addType(args[j], types);
			}
		}
		return types;
	}

	private void addType(Class clazz, List<String> types) {
		// strip out any arrays
		while (clazz.isArray()) {
			clazz = clazz.getComponentType();
		}

		// After stripping, int[][] is reduced to int, which is then skipped.
		if ((isPrimitiveOrWrapper(clazz)) || (clazz == void.class)) {
			return;
		}

		String typeName = clazz.getName();

		if (isExcluded(typeName)) {
			return;
		}

		if (!types.contains(typeName)) {
			types.add(typeName);
		}
	}

	private boolean isExcluded(String name) {
		// Prefix match, so one entry excludes every name starting with it. exclusions must have
		// been set by a GENERATE_CLASSES request.
		for (int i = 0; i < exclusions.size(); i++) {
			if (name.startsWith(exclusions.get(i))) {
				return true;
			}
		}
		return false;
	}

	private String getClassLastCompiled(String className,
			String unqualifiedClassName) {
		try {
			// Timestamps the file that holds the class: the class file itself, or the jar when the
			// resource URL has a "!" separator. For "file:/lib/a.jar!/p/A.class", the part before
			// "!" loses its "file:" prefix, giving "/lib/a.jar". Any failure, and likewise a
			// missing file, yields the string for time 0.
			String path = loadClass(className).getResource(
					unqualifiedClassName + ".class").getPath();
			String[] parts = path.split("!");
			if (parts.length > 1) {
				path = parts[0].substring(5, parts[0].length()); // skip first 5,
															// "file:"
			}
			return new Timestamp(new File(path).lastModified()).toString();
		} catch (Exception e) {
			return new Timestamp(0).toString();
		}
	}

	String upToDate(String className, String unqualifiedClassName)
			throws Exception {
		// determine if the class has been compiled since what we were given
		int message;
		String clientTimestamp, serverTimestamp;

		// Compares the local modification time with the one the server holds for the mapped class
		// name. It returns null when the two are equal and the local timestamp otherwise. Any
		// reply other than GET_TIMESTAMP is an error.
		clientTimestamp = getClassLastCompiled(className, unqualifiedClassName);

		// Write class timestamp request to Cache
		outMessage.wire.writeHeader(MESSAGE_GET_TIMESTAMP);
		outMessage.wire.set(TypeMap.getCacheClassName(className));
		outMessage.send(PROTOCOL_VERSION);

		// Read return message from Cache
		// should be a timestamp message
		message = inMessage.readMessage();

		if (message != GET_TIMESTAMP) {
			throw new GatewayException("Invalid timestamp for class: "
					+ className);
		}

		serverTimestamp = inMessage.wire.getString();

		if (clientTimestamp.equals(serverTimestamp)) {
			return null;
		}

		return clientTimestamp;
	}

	private Object[] unmarshalOverloadParameters(int cardinality,
			Class[] parameters) throws Exception {
		// Each argument is preceded by its type name, mapped through TypeMap or else loaded as a
		// Java class. The resolved types are written into the caller's array, so findMethod and
		// findConstructor can match on them.
		Object[] arguments = new Object[cardinality];
		String cosType;
		Class javaType;

		for (int i = 0; i < cardinality; i++) {
			cosType = inMessage.wire.getString();
			javaType = TypeMap.getJavaClass(cosType);
			if (javaType == null) {
				javaType = loadClass(cosType);
			}
			parameters[i] = javaType;
			arguments[i] = unmarshalParameter(javaType);
		}
		return arguments;
	}

	private Object[] unmarshalParameters(int cardinality, Class[] parameters)
			throws Exception {
		// Reads one argument per parameter, using types the caller already knows.
		Object[] arguments = new Object[cardinality];

		for (int i = 0; i < cardinality; i++) {
			arguments[i] = unmarshalParameter(parameters[i]);
		}
		return arguments;
	}

	private Object unmarshalParameter(Class javaType) throws Exception {
		// Picks the wire read by Java type. Numeric and boolean values come back boxed from
		// GetParameter, and a char takes the first character of a string. Any other type is read
		// as an oref and replaced by the registered object, or returned as the oref string when
		// none is registered.
		if (javaType.isArray()) {
			return unmarshalArray(javaType);
		} else if (javaType == String.class) {
			return inMessage.wire.getString();
		} else if (javaType == int.class) {
			return inMessage.wire.GetParameter("Int");
		} else if (javaType == Integer.class) {
			return inMessage.wire.GetParameter("Int");
		} else if (javaType == long.class) {
			return inMessage.wire.GetParameter("Long");
		} else if (javaType == Long.class) {
			return inMessage.wire.GetParameter("Long");
		} else if (javaType == short.class) {
			return inMessage.wire.GetParameter("Short");
		} else if (javaType == Short.class) {
			return inMessage.wire.GetParameter("Short");
		} else if (javaType == double.class) {
			return inMessage.wire.GetParameter("Double");
		} else if (javaType == Double.class) {
			return inMessage.wire.GetParameter("Double");
		} else if (javaType == float.class) {
			return inMessage.wire.GetParameter("Float");
		} else if (javaType == Float.class) {
			return inMessage.wire.GetParameter("Float");
		} else if (javaType == boolean.class) {
			return inMessage.wire.GetParameter("Boolean");
		} else if (javaType == Boolean.class) {
			return inMessage.wire.GetParameter("Boolean");
		} else if (javaType == byte.class) {
			return inMessage.wire.getByteArray();
		} else if (javaType == char.class) {
			return inMessage.wire.getString().toCharArray()[0];
		} else if (javaType == StringBuffer.class) {
			return new StringBuffer(inMessage.wire.getString());
		} else if (javaType == Date.class) {
			return inMessage.wire.getDate();
		} else if (javaType == Time.class) {
			return inMessage.wire.getTime();
		} else if (javaType == Timestamp.class) {
			return inMessage.wire.getTimestamp();
		} else {
			String oref = inMessage.wire.getString();
			Object javaObject = orefRegistry.get(oref);
			if (javaObject == null) {
				return oref; // otherwise assume the parameter is an oref
			}
			return javaObject;
		}
	}

	void marshalReturnValue(Class returnType, Object ret)
			throws Exception {
		String cosType;
		String typeName;

		// Writes a type tag and then the value. Arrays go through marshalArray. Any other object
		// writes its mapped tag and then either the null marker or an oref, which the server
		// allocates when the object is new.
		typeName = returnType.getName();
		if ((ret != null) && typeName.equals("java.lang.Object")
				&& !Proxy.isProxyClass(ret.getClass())) {
			typeName = ret.getClass().getName();
		}
		// map some of the base data types first to avoid expensive calls
		// to more detailed checks
		if (TypeMap.isJavaDataType(typeName)) {
			// The tag is written here once for every data type, and the branches below write only
			// the value.
			cosType = cacheTypes.get(typeName);
			outMessage.wire.set(cosType);
		}
		if (typeName.equals("int")) {
			outMessage.wire.set((Integer) ret);
		} else if (typeName.equals("double")) {
			outMessage.wire.set((Double) ret);
		} else if (typeName.equals("float")) {
			outMessage.wire.set((Float) ret);
		} else if (typeName.equals("boolean")) {
			outMessage.wire.set((Boolean) ret);
		} else if (typeName.equals("short")) {
			outMessage.wire.set((Short) ret);
		} else if (typeName.equals("long")) {
			outMessage.wire.set((Long) ret);
		} else if (typeName.equals("java.lang.String")) {
			outMessage.wire.set((String) ret);
		} else if (typeName.equals("java.lang.Integer")) {
			outMessage.wire.set((Integer) ret);
		} else if (typeName.equals("java.lang.Boolean")) {
			outMessage.wire.set((Boolean) ret);
		} else if (typeName.equals("java.lang.Double")) {
			outMessage.wire.set((Double) ret);
		} else if (typeName.equals("java.lang.Float")) {
			outMessage.wire.set((Float) ret);
		} else if (typeName.equals("java.lang.Long")) {
			outMessage.wire.set((Long) ret);
		} else if (typeName.equals("java.lang.Short")) {
			outMessage.wire.set((Short) ret);
		} else if (typeName.equals("java.sql.Date")) {
			outMessage.wire.set((Date) ret);
		} else if (typeName.equals("java.sql.Time")) {
			outMessage.wire.set((Time) ret);
		} else if (typeName.equals("java.sql.Timestamp")) {
			outMessage.wire.set((Timestamp) ret);
		} else if (typeName.equals("byte")) {
			outMessage.wire.set(new byte[] { (Byte) ret });
		} else if (typeName.equals("char")) {
			outMessage.wire.set(((Character) ret).toString());
		} else if (returnType.isArray()) {
			marshalArray(outMessage.wire, ret, typeName);
		} else {
			// A JMS message is tagged by the specific message type JMSGateway reports for its
			// class.
			if ((ret != null) && typeName.equals("javax.jms.Message")) {
				typeName = JMSGateway.getSpecificMessageType(ret.getClass());
			}
			cosType = cacheTypes.get(typeName);

			outMessage.wire.set(cosType);

			if (ret == null) {
				outMessage.wire.setNull();
			} else {
				// Without a mapped tag, the Java class name is passed to getOref as the type.
				if ((cosType == null) || (cosType.equals(""))) {
					cosType = typeName;
				}
				outMessage.wire.set(getOref(cosType, ret));
			}
		}
	}

	boolean exclude(String name) {
		// Same prefix test as isExcluded, but visible to other classes in the package.
		for (int i = 0; i < exclusions.size(); i++) {
			if (name.startsWith(exclusions.get(i))) {
				return true;
			}
		}
		return false;
	}

	private void getJDBCGatewayMessage() throws Exception {
		// The JDBC gateway is created on first use and kept for the connection. cleanUp closes it.
		if (jdbcGateway == null) {
			jdbcGateway = new JDBCGateway();
		}
		try {
			JDBCGatewayHelper.processMessage(jdbcGateway, inMessage.wire, outMessage, logFile);
		} catch (Throwable e) {
			processException(e);
		}
	}

	void redirectOutput() throws Exception {
		// Appends two slots to the reply, stdout and then stderr. Each is undefined unless
		// redirection is on and the capture stream was written to. CONNECT must have run
		// setRedirect first, since the capture streams are null until then.
		if (disableOutputRedirect || !outputRedirect.wasWrittenTo()) {
			outMessage.wire.setUndefined();
		} else {
			outMessage.wire.set(outputRedirect.getWire());
		}

		if (disableOutputRedirect || !errorRedirect.wasWrittenTo()) {
			outMessage.wire.setUndefined();
		} else {
			outMessage.wire.set(errorRedirect.getWire());
		}

	}

	void setRedirect() throws Exception {
		// System.setOut and System.setErr replace the JVM-wide streams. The originals are saved
		// for cleanUp.
		if (!disableOutputRedirect) {
			outputRedirect = new JGPrintStream();
			originalOutputStream = System.out;
			System.setOut(outputRedirect);

			errorRedirect = new JGPrintStream();
			originalErrorStream = System.err;
			System.setErr(errorRedirect);
		}

	}

	public static boolean isPrimitiveOrWrapper(Class type) {
		// Also counts String and the three java.sql date and time types as plain values, which is
		// how addType skips them.
		return type.equals(java.lang.Integer.class)
				|| type.equals(java.lang.Integer.TYPE)
				|| type.equals(java.lang.Long.class)
				|| type.equals(java.lang.Long.TYPE)
				|| type.equals(java.lang.Short.class)
				|| type.equals(java.lang.Short.TYPE)
				|| type.equals(java.lang.Float.class)
				|| type.equals(java.lang.Float.TYPE)
				|| type.equals(java.lang.Double.class)
				|| type.equals(java.lang.Double.TYPE)
				|| type.equals(java.lang.Character.class)
				|| type.equals(java.lang.Character.TYPE)
				|| type.equals(java.lang.Byte.class)
				|| type.equals(java.lang.Byte.TYPE)
				|| type.equals(java.lang.Boolean.class)
				|| type.equals(java.lang.Boolean.TYPE)
				|| type.equals(java.lang.String.class)
				|| type.equals(java.sql.Date.class)
				|| type.equals(java.sql.Time.class)
				|| type.equals(java.sql.Timestamp.class);
	}

	private static List<Field> getAllFields(Class clazz) {
		// Collects public fields but leaves out those that are both static and final unless
		// synthetic, so constants are not sent with the object's state.
		List<Field> fields = new ArrayList<Field>();
		Field[] allFields = clazz.getFields();
		Field field;
		int modifier;

		for (int i = 0; i < allFields.length; i++) {
			field = allFields[i];
			modifier = field.getModifiers();
			if (Modifier.isPublic(modifier)) {
				if ((!Modifier.isFinal(modifier))
						|| (!Modifier.isStatic(modifier))
						|| (field.isSynthetic())) {
					fields.add(allFields[i]);
				}
			}
		}
		return fields;
	}

	private void fetchObject() throws Exception {
		try {
			String oref;
			Object javaObject;

			// Released proxies are handled first. The target oref must be registered: an unknown
			// one makes javaObject null, and the resulting exception goes back through
			// processException.
			int closedProxyCount = inMessage.wire.getInt();
			if (closedProxyCount > 0) {
				updateOrefRegistry(closedProxyCount);
			}
			oref = inMessage.wire.getString();

			if (logFile != null) {
				logFile.logApi(" >> FETCH_OBJECT: " + oref);
			}

			javaObject = orefRegistry.get(oref);
			List<Field> fields = getAllFields(javaObject.getClass());
			Field field;

			// The reply is built in a separate buffer, because marshalField may allocate orefs
			// through outMessage.wire. The finished buffer then replaces outMessage.wire, and it
			// holds the field count followed by each name and value.
			CacheBufferWrite tempWire = new CacheBufferWrite(null);
			tempWire.writeHeader(MESSAGE_FETCH_OBJECT);
			tempWire.set(fields.size());

			for (int i = 0; i < fields.size(); i++) {
				field = fields.get(i);
				tempWire.set(field.getName());
				marshalField(tempWire, field.get(javaObject));
			}

			outMessage.wire = tempWire;

			outMessage.send(PROTOCOL_VERSION);

			if (logFile != null) {
				logFile.logApi(" << FETCH_OBJECT");
			}
		} catch (Throwable e) {
			processException(e);
		}
	}

	private void sendObject() throws Exception {
		try {
			String oref, name;
			Object javaObject;
			int closedProxyCount;

			closedProxyCount = inMessage.wire.getInt();
			if (closedProxyCount > 0) {
				updateOrefRegistry(closedProxyCount);
			}
			oref = inMessage.wire.getString();

			if (logFile != null) {
				logFile.logApi(" >> SEND_OBJECT: " + oref);
			}

			javaObject = orefRegistry.get(oref);
			// Assigns public fields by name, reading each value shaped by the field's type. A name
			// with no public field raises NoSuchFieldException, and fields already set keep their
			// new values.
			int count = inMessage.wire.getInt();
			Field field;

			for (int i = 0; i < count; i++) {
				name = inMessage.wire.getString();

				field = javaObject.getClass().getField(name);

				field.set(javaObject, unmarshalParameter(field.getType()));
			}

			outMessage.wire.writeHeader(MESSAGE_SEND_OBJECT);
			outMessage.send(PROTOCOL_VERSION);

			if (logFile != null) {
				logFile.logApi(" << SEND_OBJECT");
			}
		} catch (Throwable e) {
			processException(e);
		}
	}

	private void marshalField(CacheBufferWrite wire, Object value)
			throws Exception {
		String oref;

		// Each value is preceded by a kind flag: 0 for a plain value or null, 1 for an oref, 2 for
		// an array. A null writes flag 0 and then the null marker.
		if (value == null) {
			wire.set(0);
			wire.setNull();
			return;
		}

		Class type = value.getClass();

		if (type.isArray()) {
			wire.set(2);
			marshalArray(wire, value, type.getName());
		} else if (type == java.lang.Integer.TYPE) {
			wire.set(0);
			wire.set((Integer) value);
		} else if (type == java.lang.Double.TYPE) {
			wire.set(0);
			wire.set((Double) value);
		} else if (type == java.lang.Float.TYPE) {
			wire.set(0);
			wire.set((Float) value);
		} else if (type == java.lang.Boolean.TYPE) {
			wire.set(0);
			wire.set((Boolean) value);
		} else if (type == java.lang.Short.TYPE) {
			wire.set(0);
			wire.set((Short) value);
		} else if (type == java.lang.Long.TYPE) {
			wire.set(0);
			wire.set((Long) value);
		} else if (type == java.lang.String.class) {
			wire.set(0);
			wire.set((String) value);
		} else if (type == java.lang.Integer.class) {
			wire.set(0);
			wire.set((Integer) value);
		} else if (type == java.lang.Boolean.class) {
			wire.set(0);
			wire.set((Boolean) value);
		} else if (type == java.lang.Double.class) {
			wire.set(0);
			wire.set((Double) value);
		} else if (type == java.lang.Float.class) {
			wire.set(0);
			wire.set((Float) value);
		} else if (type == java.lang.Long.class) {
			wire.set(0);
			wire.set((Long) value);
		} else if (type == java.lang.Short.class) {
			wire.set(0);
			wire.set((Short) value);
		} else if (type == java.sql.Date.class) {
			wire.set(0);
			wire.set((Date) value);
		} else if (type == java.sql.Time.class) {
			wire.set(0);
			wire.set((Time) value);
		} else if (type == java.sql.Timestamp.class) {
			wire.set(0);
			wire.set((Timestamp) value);
		} else if (type == java.lang.Byte.class) {
			wire.set(0);
			wire.set(new byte[] { (Byte) value });
		} else if (type == Character.class) {
			wire.set(0);
			wire.set(((Character) value).toString());
		} else {
			oref = getOrefShort(value.getClass().getName(), value);
			wire.set(1);
			wire.set(oref);
		}

	}

	private String getOrefShort(String javaType, Object javaObject)
			throws Exception {
		String oref;

		// Same allocation round trip as getOref, but it leaves outMessage.wire as the request left
		// it, because fetchObject writes its reply to a separate buffer.
		oref = orefRegistryLookup(javaObject);
		if (oref != null) {
			return oref;
		}

		// ask the server to allocate an oref for this java object

		outMessage.wire.writeHeader(MESSAGE_JAVA_OBJECT_CREATED);
		outMessage.wire.set(1);
		outMessage.wire.set(TypeMap.getCacheClassName(javaType));
		outMessage.send(PROTOCOL_VERSION);

		// this will read the oref
		inMessage.readMessage();

		oref = inMessage.wire.getString();

		if ((oref != null) && (!oref.contains("@%Library"))) {
			orefRegistry.put(oref, javaObject);
			orefToClassMap.put(oref, javaType);
		}

		return oref;
	}

	void loadCOSClass(String javaName, String cosName, String text)
			throws Exception {
		try {
			if (logFile != null) {
				logFile.logApi(" >> LOAD COS CLASS");
			}

			outMessage.wire.writeHeader(MESSAGE_LOAD_COS_CLASS);
			outMessage.wire.set(javaName);
			outMessage.wire.set(cosName);

			int chunks = 0;

			// Sends the text in pieces of at most 16000 characters, preceded by the piece count.
			// For example, 40000 characters give (40000 + 15999) / 16000 = 3 pieces of 16000,
			// 16000 and 8000, while exactly 16000 characters give one piece.
			if (text.length() < 16000) {
				outMessage.wire.set(1);
				outMessage.wire.set(text);
			} else {
				chunks = (text.length() + 15999) / 16000;
				outMessage.wire.set(chunks);
				while (text.length() > 16000) {
					outMessage.wire.set(text.substring(0, 16000));
					text = text.substring(16000);
				}
				if (text.length() > 0) {
					outMessage.wire.set(text);
				}
			}

			outMessage.send(PROTOCOL_VERSION);

			if (logFile != null) {
				logFile.logApi(" << LOAD COS CLASS");
			}
		} catch (Throwable e) {
			processException(e);
		}
	}

	private static String[] getClassNamesFromJar(String jarFileName)
			throws Exception {
		// Turns every non-directory .class entry into a dotted class name: "p/q/A.class" becomes
		// "p.q.A", and "p/A$B.class" becomes "p.A$B". The stream is closed even when reading
		// fails.
		JarInputStream jarFile = new JarInputStream(new FileInputStream(
				jarFileName));
		JarEntry jarEntry;
		String name;
		List<String> classNames = new ArrayList<String>();

		try {
			while (true) {
				jarEntry = jarFile.getNextJarEntry();
				if (jarEntry == null) {
					break;
				}
				if ((jarEntry.isDirectory())
						|| (!(name = jarEntry.getName()).endsWith(".class"))) {
					continue;
				}
				name = name.substring(0, name.length() - 6);
				name = name.replaceAll("/", "\\.");
				classNames.add(name);
			}
		} finally {
			jarFile.close();
		}
		return classNames.toArray(new String[classNames.size()]);
	}
	
	private void xsltRequest() throws Exception {
		try {
			// one XSLTGateway serves every connection, one request at a time
			synchronized (JavaGateway.class) {
				if (xsltGateway == null)
					xsltGateway = new XSLTGateway();
			}
			
			// The shared XSLT gateway reads the request from this connection's input stream and
			// writes the reply to its output stream.
			xsltGateway.processRequest(inMessage, outMessage, logFile);
		}  catch (Throwable e) {
			processException(e);
		}
	}

	private void serviceCall() throws Throwable {
		try {
			Method service;
			Object serviceObject;
			Class serviceClass;
			byte[] arguments, result;

			String serviceName = inMessage.wire.getString();
			arguments = inMessage.wire.getByteArray();

			if (logFile != null) {
				logFile.logApi(" >> SERVICE_CALL: " + serviceName);
			}

			// A name's first call loads the class, creates one instance with newInstance, and
			// caches it with its declared execute(byte[]) method for this connection. Later calls
			// reuse both, and the byte[] result is sent back as it is.
			service = serviceMethods.get(serviceName);
			if (service == null) {
				serviceClass = loadClass(serviceName);
				serviceObject = serviceClass.newInstance();
				services.put(serviceName, serviceObject);
				service = serviceClass.getDeclaredMethod("execute",
						new Class[] { byte[].class });
				serviceMethods.put(serviceName, service);
			} else {
				serviceObject = services.get(serviceName);
			}
			result = (byte[]) service
					.invoke(serviceObject, new Object[] { arguments });
			outMessage.wire.writeHeader(MESSAGE_SERVICE_CALL);
			outMessage.wire.set(result);
			outMessage.send(PROTOCOL_VERSION);

			if (logFile != null) {
				logFile.logApi(" << SERVICE_CALL");
			}
		} catch (InvocationTargetException ite) {
			// Exceptions thrown by the service itself are unwrapped, so the client sees their own
			// stack trace.
			processException(ite.getTargetException());
		} catch (Exception e) {
			processException(e);
		}
	}
}
