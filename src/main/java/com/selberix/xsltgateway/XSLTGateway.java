/*
 * Serves XSLT requests that arrive as gateway messages: processRequest reads the request type and
 * a fixed argument list, pulls any raw XSL and XML payloads from follow-up messages, then
 * compiles, transforms or releases a style sheet and sends one reply. Compiled style sheets live
 * per instance in templateMap under a caller-supplied id, so a compile request must come before
 * any compiled-transform request naming that id. The instance is also the JAXP error listener and
 * URI resolver, so warnings, errors and URI lookups raised during a transform become extra
 * messages to the caller, and lookups wait for its answer. The static evaluate overloads give
 * style sheets the same round trip through the static inMessage and outMessage of the latest
 * request. The Saxon factory is built on an instance's first request.
 */
package com.selberix.xsltgateway;

import com.selberix.gateway.JavaGateway;
import com.selberix.jdbc.CacheBufferRO;
import com.selberix.jdbc.CacheListReader;
import com.selberix.jdbc.InStream;
import com.selberix.jdbc.LogFileStream;
import com.selberix.jdbc.OutStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.XMLReader;

/**
* Java gateway class for serving XSLT requests.
*/

public class XSLTGateway implements ErrorListener, URIResolver {
    
    // Message types
    private static final int SUCCESS = 1;
    /**
     * Ids 2, 3 and 9 to 14 arrive as request types, while 4 to 8 are sent out during a request; a
     * successful transform replies with its own request id as the header type, and SUCCESS is the
     * header for compile and release replies.
     */
    private static final int COMPILE_FILE = 2;
    private static final int COMPILE_STREAM = 3;
    private static final int INVOKE_CALLBACK = 4;
    private static final int RESOLVE_ENTITY = 5;
    private static final int WARNING = 6;
    private static final int ERROR = 7;
    private static final int FATAL_ERROR = 8;
    private static final int TRANSFORM_FILE_FILE_FILE = 9;
    private static final int TRANSFORM_FILE_COMPILED_FILE = 10;
    private static final int TRANSFORM_STREAM_STREAM_STREAM = 11;
    private static final int TRANSFORM_STREAM_COMPILED_STREAM = 12;
    private static final int TRANSFORM_STRING_COMPILED_STRING = 13;
    private static final int RELEASE_COMPILED_XSLT = 14;
    /**
     * Reflective handle on Saxon's Controller.setMessageEmitter; it is assigned only if every
     * lookup in initSaxonMessageEmitter succeeded, and each transform method tests it before use.
     */
    private static Method setMessageEmitter;
    private static Class controllerClass;
    private static Object messageWarner;
    
    
    // Persistent JAXP TransformerFactory
    private static TransformerFactory transformerFactory;
    /**
     * Rebuilt for each transform request, either from the factory with a fresh XSL source or from
     * a cached Templates; setParameters and the transform methods all work on this one object.
     */
    private Transformer transformer;
    
    /**
     * Keyed by the caller's style sheet id; entries last as long as this instance, and a null id
     * is an allowed HashMap key.
     */
    private Map<String, Templates> templateMap;
    /**
     * Static so the static evaluate callbacks can reach the current request's streams; each
     * processRequest overwrites both.
     */
    private static InStream inMessage;
    private static OutStream outMessage;
    /**
     * Static for the same reason; it is the first value written into every INVOKE_CALLBACK
     * message.
     */
    private static String callbackHandle;
    private String errorHandler;
    private String entityResolver;
    /**
     * Name and value string pairs read by setParameters; reading advances the list, so the pairs
     * are consumed once.
     */
    private CacheListReader parameters;
    /**
     * A size above zero means one extra inbound message carries that many payload bytes; zero
     * means no payload of that kind.
     */
    private int xmlSize;
    private int xslSize;
    
    /**
     * Paths for the file-based requests; fileTarget is created or overwritten by the transform.
     */
    private String fileSource;
    private String fileXSL;
    private String fileTarget;
    /**
     * Raw payload bytes read in processRequest: streamXSL feeds the stream compile and stream
     * transform requests, streamSource the stream transform.
     */
    private byte[] streamSource;
    private byte[] streamXSL;
    /**
     * Id used as the templateMap key by compile, compiled-transform and release requests.
     */
    private String compiledStyleSheetXSL;
    private String stringSource;
    private Boolean isInitialized = false;
    
    public XSLTGateway() {
        templateMap = new HashMap<String, Templates>();
    }
    
    /**
     * Creates the factory, installs the Saxon message emitter and registers this instance as
     * listener and resolver; the isInitialized check makes it run once per instance. On failure
     * the message and stack trace are logged and the original throwable is rethrown, leaving
     * isInitialized false so the next request tries again.
     */
    private void initialize(LogFileStream logFile) throws Exception {
        
        try {
            if (isInitialized) {
                return;
            }
            
            // Set static JAXP TransformerFactory
            System.setProperty("javax.xml.transform.TransformerFactory","net.sf.saxon.TransformerFactoryImpl");
            transformerFactory = TransformerFactory.newInstance();
            
            // Set up a message emitter
            initSaxonMessageEmitter();
            // Set error listener
            setErrorListener();
            isInitialized = true;
        }
		catch (Throwable e) {
            if (logFile != null ) {
                String errMsg = e.getMessage();
                logFile.logApi(" <<XSLTGatewayException: "+errMsg+" >>");
                // Matches the exact text of the provider lookup failure to add a classpath hint;
                // any other message gets only the generic log lines.
                if ("Provider net.sf.saxon.TransformerFactoryImpl not found".equals(errMsg)) {
                    logFile.logApi(" <<Check that Saxon 9 jar has been added to the classpath>>");
                }
                // The stack trace is captured into a string so it goes into the API log instead of
                // standard error.
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                e.printStackTrace(new PrintStream(bs));
                logFile.logApi(bs.toString());
            }
            throw e;
        }
    }
    
    /**
     * Handles one request end to end; being synchronized, calls on one instance run one at a time
     * over its fields. Arguments are read before the payload messages, and the default SUCCESS
     * header is written before dispatch, so compile and release requests reply with an empty
     * success.
     */
    public synchronized void processRequest(InStream inStream, OutStream outStream, LogFileStream logFile) throws Exception {
        // Clears sizes, paths, payloads and the style sheet id left by the previous request, so a
        // request that omits them never sees old values.
        reset();
        
        inMessage = inStream;
        outMessage = outStream;
        
        if (logFile != null) {
            logFile.logApi(" >> MESSAGE: ");
        }
        
        // Determine the request id
        int requestType = inMessage.wire.getID();
        
        if (logFile!= null) {
            logFile.logApi("  Request type: " + requestType);
        }
        
        // Reads the argument list from the message already received; the read order in
        // readArguments is the wire layout.
        readArguments(inMessage.wire);
        
        // Default response: ID=1 and return null
        outMessage.wire.writeHeader(SUCCESS, JavaGateway.MESSAGE_XSLT);
        
        // Determine if style sheet has been previously compiled
        Templates template = templateMap.get(compiledStyleSheetXSL);
        
        // Get any uncompiled XSL and XML stream data
        if (xslSize > 0) {
            // Each payload comes in its own follow-up message, so readMessage must be called
            // before taking the raw bytes; the XSL payload is read before the XML one.
            inStream.readMessage();
            streamXSL = inStream.wire.getRawBytes(xslSize);
        }
        
        if (xmlSize > 0) {
            inStream.readMessage();
            streamSource = inStream.wire.getRawBytes(xmlSize);
        }
        
        // Do Transformation
        
        try {
            // Initialization failures fall into the catch below and are reported to the caller as
            // FATAL_ERROR.
            if (!isInitialized) {
                initialize(logFile);
            }
            
            switch (requestType) {
                case COMPILE_FILE:
                    // An existing entry under the same id is replaced.
                    templateMap.put(compiledStyleSheetXSL, compile(new StreamSource(new File(fileXSL))));
                    break;
                    
                case COMPILE_STREAM:
                    templateMap.put(compiledStyleSheetXSL, compile(new StreamSource(new ByteArrayInputStream(streamXSL))));
                    break;
                    
                case TRANSFORM_FILE_FILE_FILE:
                    // Uncompiled path: the XSL is parsed for this one transform and is not cached.
                    transformer = transformerFactory.newTransformer(parserSource(new StreamSource(new File(fileXSL))));
                    transformFile(requestType);
                    break;
                    
                case TRANSFORM_FILE_COMPILED_FILE:
                    if (!checkTemplateValid(template)) {
                        // The error has already been sent; returning skips the send and the closing
                        // log line.
                        return;
                    }
                    transformer = template.newTransformer();
                    transformFile(requestType);
                    break;
                    
                case TRANSFORM_STREAM_STREAM_STREAM:
                    transformer = transformerFactory.newTransformer(parserSource(new StreamSource(new ByteArrayInputStream(streamXSL))));
                    transformStream(requestType);
                    break;
                    
                case TRANSFORM_STREAM_COMPILED_STREAM:
                    if (!checkTemplateValid(template)) {
                        return;
                    }
                    transformer = template.newTransformer();
                    transformStream(requestType);
                    break;
                    
                case TRANSFORM_STRING_COMPILED_STRING:
                    if (!checkTemplateValid(template)) {
                        return;
                    }
                    transformer = template.newTransformer();
                    transformString(requestType);
                    break;
                    
                case RELEASE_COMPILED_XSLT:
                    // Removing an unknown id changes nothing and still replies SUCCESS.
                    templateMap.remove(compiledStyleSheetXSL);
                    break;
                    
                default:
                    // fatalError sends the report itself, so returning skips both the SUCCESS
                    // reply and the closing log line.
                    fatalError(new TransformerException("Request type not recognized."));
                    return;
            }
        }
        catch (Throwable e) {
            // Any failure, including a failed initialize, is sent as FATAL_ERROR with the full
            // stack trace, and the prepared reply is never sent, so that report ends the exchange.
            reportError(e, FATAL_ERROR);
            if (logFile != null) {
                logFile.logApi(" << MESSAGE");
            }
            return;
        }
        
        // send response
        
        outMessage.send(JavaGateway.PROTOCOL_VERSION);
        
        if (logFile != null ) {
            logFile.logApi(" << MESSAGE");
        }
    }
    
    
    /**
     * Warnings are forwarded and processing continues; if the send fails, the failure is rethrown
     * as a TransformerException for the processor.
     */
    @Override
    public void warning(TransformerException exception) throws TransformerException {
        try {
            reportWarning(exception);
        }
        catch (Exception ex) {
            throw new TransformerException (ex.getMessage());
        }
    }
    
    /**
     * Recoverable errors are forwarded with type ERROR and the full stack trace.
     */
    @Override
    public void error(TransformerException exception) throws TransformerException {
        try {
            reportError(exception, ERROR);
        }
        catch (Exception ex) {
            throw new TransformerException(ex.getMessage());
        }
    }
    
    /**
     * Also called directly by processRequest and checkTemplateValid to send FATAL_ERROR reports
     * that did not come from the processor.
     */
    @Override
    public void fatalError(TransformerException exception) throws TransformerException {
        try {
            reportError(exception, FATAL_ERROR);
        }
        catch (Exception ex) {
            throw new TransformerException (ex.getMessage());
        }
    }
    
    /**
     * Callback method implemented from URIResolver
     */
	@Override
    public Source resolve(String href, String base) throws TransformerException {
        // Turns each URI lookup into a round trip: sends the resolver name and href joined to base
        // with no separator, waits for the caller's next message, and parses the returned bytes as
        // the source.
        try {
            outMessage.wire.writeHeader(RESOLVE_ENTITY, JavaGateway.MESSAGE_XSLT);
            outMessage.wire.set(entityResolver);
            outMessage.wire.set(href.concat(base));
            
            outMessage.send(JavaGateway.PROTOCOL_VERSION);
            // Writes the default SUCCESS header again after the send, matching the state
            // processRequest set before dispatch.
            outMessage.wire.writeHeader(SUCCESS, JavaGateway.MESSAGE_XSLT);
            
            inMessage.readMessage();
            byte[] retVal = inMessage.wire.getByteArray();
            
            return new StreamSource(new ByteArrayInputStream(retVal));
        }
        catch (Exception ex) {
            throw new TransformerException(ex.getMessage());
        }
    }
    
    /**
     * Callback method invoked from XSLT
     */
    public static String evaluate(String part1) throws Exception {
        // One overload for each count from one to ten strings, so a style sheet can pass any of
        // those counts; each forwards its arguments unchanged to invokeEvaluate.
        return invokeEvaluate(part1);
    }
    
    /**
     * Callback method invoked from XSLT
     */
    public static String evaluate(String part1, String part2) throws Exception {
        return invokeEvaluate(part1, part2);
    }
    
	/**
     * Callback method invoked from XSLT
     */
    public static String evaluate(String part1, String part2, String part3) throws Exception {
        return invokeEvaluate(part1, part2, part3);
    }
    
    /**
     * Callback method invoked from XSLT
     */
    public static String evaluate(String part1, String part2, String part3, String part4) throws Exception {
        return invokeEvaluate(part1, part2, part3, part4);
    }
    
    /**
     * Callback method invoked from XSLT
     */
    public static String evaluate(String part1, String part2, String part3, String part4, String part5) throws Exception {
        return invokeEvaluate(part1, part2, part3, part4, part5);
    }
    
    public static String evaluate(String part1, String part2, String part3, String part4, String part5, String part6) throws Exception {
        return invokeEvaluate(part1, part2, part3, part4, part5, part6);
    }
    
    /**
     * Callback method invoked from XSLT
     */
    public static String evaluate(String part1, String part2, String part3, String part4, String part5, String part6, String part7) throws Exception {
        return invokeEvaluate(part1, part2, part3, part4, part5, part6, part7);
    }
    
    /**
     * Callback method invoked from XSLT
     */
    public static String evaluate(String part1, String part2, String part3, String part4, String part5, String part6, String part7, String part8) throws Exception {
        return invokeEvaluate(part1, part2, part3, part4, part5, part6, part7, part8);
    }
    
    public static String evaluate(String part1, String part2, String part3, String part4, String part5, String part6, String part7, String part8, String part9) throws Exception {
        return invokeEvaluate(part1, part2, part3, part4, part5, part6, part7, part8, part9);
    }

    public static String evaluate(String part1, String part2, String part3, String part4, String part5, String part6, String part7, String part8, String part9, String part10) throws Exception {
        // Ten strings is the largest count with a matching overload.
        return invokeEvaluate(part1, part2, part3, part4, part5, part6, part7, part8, part9, part10);
    }
    
    
    /**
     * Must run after transformerFactory exists; it covers errors and URI lookups during
     * compilation, and each transform method sets the listener again on its own transformer.
     */
    public void setErrorListener() {
        transformerFactory.setErrorListener(this);
        transformerFactory.setURIResolver(this);
    }
    
    /**
     * Invoke a callback as a request and then waits for a response  
     */
    private static String invokeEvaluate(String ... args) throws Exception {
        
        // All arguments are passed as strings
        outMessage.wire.writeHeader(INVOKE_CALLBACK, JavaGateway.MESSAGE_XSLT);
        // Message layout is handle, argument count, then each argument; for example evaluate("a",
        // "b") sends the handle, 2, "a" and "b".
        outMessage.wire.set(callbackHandle);
        outMessage.wire.set(args.length);
        for (int i = 0; i < args.length; i++) {
            outMessage.wire.set(args[i]);
        }
        outMessage.send(JavaGateway.PROTOCOL_VERSION);
        outMessage.wire.writeHeader(SUCCESS, JavaGateway.MESSAGE_XSLT);
        // Blocks on the next inbound message and returns its first string as the function result,
        // so the transform waits for the caller's answer.
        inMessage.readMessage();
        return inMessage.wire.getString();
    }
    
    /**
     * If style sheet is not found by id in the list of compiled XSLTs,
     * send a fatal error response to Cache and return false.
     */
    private boolean checkTemplateValid(Templates template) throws Exception {
        if (template == null) {
            fatalError(new TransformerException("Compiled style sheet not found."));
            // After the error has been sent, the default SUCCESS header is written again, as
            // processRequest set it before dispatch.
            outMessage.wire.writeHeader(SUCCESS, JavaGateway.MESSAGE_XSLT);
            return false;
        }
        return true;
    }
    
    /**
     * Transform a source file directly into a target file using a given XSLT style sheet.
     */
    
	private void transformFile(int requestType) throws Exception {
        // Parameters and the listener must be set on this transformer before transform;
        // try-with-resources closes both file streams even when the transform throws.
        setParameters();
        transformer.setErrorListener(this);
        // Only when initSaxonMessageEmitter found Saxon's classes; otherwise xsl:message output
        // goes to System.err.
        if (setMessageEmitter != null)
            setMessageEmitter.invoke(controllerClass.cast(transformer), messageWarner);
        
        try (FileInputStream fileSourceStream = new FileInputStream(fileSource);
			FileOutputStream fileTargetStream = new FileOutputStream(fileTarget); ){
			transformer.transform(parserSource(new StreamSource(fileSourceStream)), new StreamResult(fileTargetStream));
		}
        // The header is written only after a successful transform, and the reply has no body
        // because the output went to fileTarget.
        outMessage.wire.writeHeader(requestType, JavaGateway.MESSAGE_XSLT);
    }
    
    
    /**
     * Output is buffered in memory and sent as its byte length followed by the raw bytes; for
     * example a 512-byte result is sent as 512 and then those 512 bytes.
     */
    private void transformStream(int requestType) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        setParameters();
        transformer.setErrorListener(this);
        if (setMessageEmitter != null)
            setMessageEmitter.invoke(controllerClass.cast(transformer), messageWarner);
        
        // Do the transformation
        transformer.transform(parserSource(new StreamSource(new ByteArrayInputStream(streamSource))), new StreamResult(output));
        
        // Send transformation results to Cache
        outMessage.wire.writeHeader(requestType, JavaGateway.MESSAGE_XSLT);
        byte[] result = output.toByteArray();
        outMessage.wire.set(result.length);
        outMessage.wire.append(result);
    }
    
    
    private void transformString(int requestType) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        setParameters();
        transformer.setErrorListener(this);
        if (setMessageEmitter != null)
            setMessageEmitter.invoke(controllerClass.cast(transformer), messageWarner);
        
        // Do the transformation
        byte[] stringByteArr = stringSource.getBytes(StandardCharsets.UTF_8);
        // The source string is turned into UTF-8 bytes and parsed from those bytes.
        transformer.transform(parserSource(new StreamSource(new ByteArrayInputStream(stringByteArr))), new StreamResult(output));
        
        // Send transformation results to Cache
        outMessage.wire.writeHeader(requestType, JavaGateway.MESSAGE_XSLT);
        // Sends the byte count of the output, then the output decoded as UTF-8; for non-ASCII text
        // the count exceeds the string length, so "é" is sent as 2 followed by a one-character
        // string.
        outMessage.wire.set(output.size());
        String result = output.toString(StandardCharsets.UTF_8);
        outMessage.wire.set(result);
    }
    
    
    /**
     * Compiles through parserSource, so style sheets are parsed with the same reader settings as
     * source documents.
     */
    private Templates compile(StreamSource source) throws Exception {
        return transformerFactory.newTemplates(parserSource(source));
    }
    
    
    /**
     * Wraps a stream source in a SAX source whose namespace-aware reader is set not to load
     * external general entities, external parameter entities or external DTDs; a new parser
     * factory is made on each call. setFeature throws if the parser in use does not recognize a
     * feature name.
     */
    private static Source parserSource(StreamSource source) throws Exception {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        XMLReader reader = spf.newSAXParser().getXMLReader();
        return new SAXSource(reader, SAXSource.sourceToInputSource(source));
    }
    
    
    /**
     * The reads follow the wire layout: callback handle, entity resolver name, parameter list,
     * error handler name, XML size, XSL size, source file, XSL file, target file, style sheet id,
     * source string. From processRequest, inWire and inMessage.wire are the same buffer.
     */
    private void readArguments(CacheBufferRO inWire) throws Exception {
        callbackHandle = inWire.getString();
        entityResolver = inWire.getString();
        parameters = inWire.getInnerList();
        errorHandler = inWire.getString();
        xmlSize = inMessage.wire.getInt();
        xslSize = inMessage.wire.getInt();
        fileSource = inMessage.wire.getString();
        fileXSL = inMessage.wire.getString();
        fileTarget = inMessage.wire.getString();
        compiledStyleSheetXSL = inMessage.wire.getString();
        stringSource = inMessage.wire.getString();
    }
    
    
    /**
     * A null list means no parameters; otherwise pairs are read until the list ends, and a later
     * pair with the same name replaces the earlier value.
     */
    private void setParameters() throws Exception {
        if (parameters == null) {
            return;
        }
        while (!parameters.isEnd()) {
            String name = parameters.getString();
            String value = parameters.getString();
            transformer.setParameter(name, value);
        }
    }
    
	/*
	 * Warnings and errors are sent back to the caller's error handler.
	 */
    private void reportWarning(TransformerException exception) throws Exception {
        // Warnings carry only the message plus CRLF, while reportError sends the full stack trace;
        // both go to the error handler named in the request.
        outMessage.wire.writeHeader(WARNING, JavaGateway.MESSAGE_XSLT);
        outMessage.wire.set(errorHandler);
        outMessage.wire.set(exception.getMessage()+"\r\n");
        outMessage.send(JavaGateway.PROTOCOL_VERSION);
    }
    
    
    /**
     * Serves both ERROR and FATAL_ERROR; the type argument becomes the message header so the
     * caller can tell them apart.
     */
    private void reportError(Throwable exception, int type) throws Exception {
        outMessage.wire.writeHeader(type, JavaGateway.MESSAGE_XSLT);
        outMessage.wire.set(errorHandler);
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        exception.printStackTrace(new PrintStream(bs));
        outMessage.wire.set(bs.toString());
        outMessage.send(JavaGateway.PROTOCOL_VERSION);
    }
    
    
    
    /**
     * Only the per-request inputs are cleared; templateMap and the transformer are left as they
     * are.
     */
    private void reset() {
        xmlSize = 0;
        xslSize = 0;
        fileSource = null;
        fileXSL = null;
        fileTarget = null;
        streamSource = null;
        stringSource = null;
        streamXSL = null;
        compiledStyleSheetXSL = null;
    }
    
    
	/**
	 * Uses reflection, so the Saxon classes need not be present at compile time. Any failure skips
	 * the remaining steps silently, so setMessageEmitter is assigned only if every earlier step
	 * worked; the one MessageWarner writes to System.err and is reused by every transform.
	 */
	private static void initSaxonMessageEmitter(){
		try
         {
            // set the Saxon message listener
            Class receiverClass = Class.forName("net.sf.saxon.event.Receiver");
            Class messageWarnerClass = Class.forName("net.sf.saxon.event.MessageWarner");
            controllerClass = Class.forName("net.sf.saxon.Controller");
            messageWarner = messageWarnerClass.newInstance();
            Method setOutputStream = messageWarnerClass.getMethod("setOutputStream", 
                                         new Class[] {OutputStream.class});
            setOutputStream.invoke(messageWarner, new Object[] {System.err});
            setMessageEmitter = controllerClass.getMethod("setMessageEmitter",
                                                           new Class[] {receiverClass});
        }
         catch (Exception ex)
         {
            // IGNORE
         }
	}
    
    // For testing purposes only
    public static void main(String[] args) throws Exception {
        
        String source = "C:/Projects/XSLT/HS/doe, jane.xml" ;
        String xsl = "C:/Projects/XSLT/HS/HITSP_C32-compiled.xsl";
        String target = "C:/Projects/XSLT/HS/target.xml";
        
        
        // Runs outside the gateway: initializes the factory without a log, then transforms one
        // file into another with no parameters, callbacks or messages.
        new XSLTGateway().initialize(null);
        // Uses the factory's own parsing instead of parserSource.
        Transformer transformer = transformerFactory.newTransformer(new StreamSource(new File(xsl)));
        transformer.transform(new StreamSource(new File(source)), new StreamResult(new File(target)));
    }
}
