/*
 * Reads a signed, encoded XML token and answers date and property questions about it. The getToken
 * overloads accept a file, a Reader or Base64 text, turn every failure into null, and pass the
 * decoded bytes to the private constructor. The constructor transforms the bytes, parses the XML
 * and enforces the element and date rules. It then checks a MAC or signature over the element text
 * and a second signature over the data element, and only after that stores the id and dates. Date
 * queries compare against fetchServerDate, the latest of the local clock and the Date headers from
 * two HTTP servers.
 */
package com.dranevex.instrumentation;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class Token {

    /**
     * When true, each getToken overload prints the stack trace of a failure to System.err before
     * returning null.
     */
    public static boolean DEBUG;
    
    private static final String errorMessage = Uuid.unscramble("");
    private static final String signatureErrorMessage = Uuid.unscramble("");
    private static final String charset = Uuid.unscramble("");
    private static final String macAlgorithm = Uuid.unscramble("");
    
    private static final byte[] keyMaterialA;
    private static final byte[] keyMaterialB;
    private static final byte[] macKeyMaterial;
    private static final byte[] keyMaterialC;
    private static final byte[] keyMaterialD;

    private static final String httpMethod = Uuid.unscramble("");
    
    private static final String rootElementName = Uuid.unscramble("");
    private static final String saltElementName = Uuid.unscramble("");
    private static final String nonceElementName = Uuid.unscramble("");
    private static final String digestElementName = Uuid.unscramble("");
    private static final String idElementName = Uuid.unscramble("");
    private static final String checksumElementName = Uuid.unscramble("");
    private static final String dataElementName = Uuid.unscramble("");
    
    private static final String warningDateElementName = Uuid.unscramble("");
    private static final String warningDaysElementName = Uuid.unscramble("");
    private static final String expirationDateElementName = Uuid.unscramble("");
    private static final String expirationDaysElementName = Uuid.unscramble("");
    
    private static final String propertyElementName = Uuid.unscramble("");
    private static final String propertyValueElementName = Uuid.unscramble("");
    private static final String propertyNameElementName = Uuid.unscramble("");
    
    // elements left out of the signed text
    private static final TreeSet<String> ignoredElementNames = new TreeSet<>();
    /**
     * Two fetchers, one per date server, shared by every fetchServerDate call.
     */
    private static final DateFetcher[] dateSources = 
        new DateFetcher[] { new DateFetcher(Uuid.unscramble("")), 
                            new DateFetcher(Uuid.unscramble("")) };

    /**
     * Parses the expiration and warning date elements; one instance is shared by all Token
     * constructions.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(Uuid.unscramble(""));
    private static final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    
    /**
     * Holds the transformed data element bytes, which have already passed the certificate
     * signature check.
     */
    private final transient byte[] tokenId;
    private final transient Date expirationDate;
    private final transient Date warningDate;
    /**
     * Filled by readProperty during construction; getProperties only ever hands out copies.
     */
    private final transient Properties properties = new Properties();
    
    public boolean hasWarningDate() {
        return warningDate != null;
    }
    
    /**
     * Returns a copy so callers cannot change the stored date.
     */
    public Date getWarningDate() {
        return (warningDate == null)
                ? null
                : new Date(warningDate.getTime());
    }
    
    /**
     * Returns a copy; expirationDate is never null here, because the constructor throws when no
     * expiration is found.
     */
    public Date getExpirationDate() {
        return new Date(expirationDate.getTime());
    }
    
    /**
     * True once the warning date has been reached; a warning date equal to the server date already
     * counts.
     */
    public boolean isInWarning() {
        return (warningDate == null)
            ? false
            : !warningDate.after(fetchServerDate());
    }

    /**
     * Strictly before, so an expiration equal to the server date is not yet expired; each call may
     * wait on the network through fetchServerDate.
     */
    public boolean isExpired() {
        return expirationDate.before(fetchServerDate());
    }
    
    /**
     * Decodes the transformed data bytes with charset; an unsupported charset becomes a
     * RuntimeException.
     */
    public String getID() {
        try {
            return new String(tokenId, charset);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public int getDaysTillExpiration() {
        Date date = fetchServerDate();
        truncateTime(date);
        if (date.before(expirationDate)) {
            // When the expiration is also at midnight, 10 days is 864000000 ms, plus 1000 gives
            // 864001000, and dividing by 86400000 gives 10. truncateTime keeps milliseconds, so
            // the difference can be up to 999 ms short: 863999001 plus 1000 is 864000001, which
            // still gives 10 rather than 9. A part day is dropped, so 9.5 days gives 9.
            return (int)((expirationDate.getTime() - date.getTime() + 1000L) / 86400000L);
        } else {
            return 0;
        }
    }
    
    /**
     * Returns a new Properties on each call, so changes made by the caller never reach the token.
     */
    public Properties getProperties() {
        Properties p = new Properties();
        if (!properties.isEmpty()) {
            p.putAll(properties);
        }
        return p;
    }
    
    /**
     * A null file gives null; otherwise the token loads with no nowOverride, so one that gives its
     * expiration as a day count comes back null.
     */
    public static Token getToken(File tokenFile) {
        return (tokenFile == null)
                ? null
                : getToken(null, tokenFile);
    }
    
    /**
     * A missing file gives null; readAll closes the FileReader once it has been read.
     */
    public static Token getToken(Date nowOverride, File tokenFile) {
        try {
            return (tokenFile == null)
                    ? null
                    : getToken(nowOverride, new FileReader(tokenFile));
        } catch (FileNotFoundException e) {
            if (DEBUG) {
                e.printStackTrace(System.err);
            }
            return null;
        }
    }
    
    /**
     * Reads and closes the reader, then decodes the text as Base64; a read error gives null.
     */
    public static Token getToken(Reader reader) {
        try {
            return (reader == null)
                    ? null
                    : getToken(null, readAll(reader));
        } catch (IOException e) {
            if (DEBUG) {
                e.printStackTrace(System.err);
            }
            return null;
        }
    }
    
    public static Token getToken(Date nowOverride, Reader reader) {
        try {
            return (reader == null)
                    ? null
                    : getToken(nowOverride, readAll(reader));
        } catch (IOException e) {
            if (DEBUG) {
                e.printStackTrace(System.err);
            }
            return null;
        }
    }
    
    /**
     * With no nowOverride, a token that gives its expiration as a day count cannot load and gives
     * null.
     */
    public static Token getToken(String base64EncodedFileText) {
        return getToken(null, base64EncodedFileText);
    }
    
    /**
     * Decoding and parsing failures, a bad day count (NumberFormatException is an
     * IllegalArgumentException), a missing start date for addDays, and every
     * GeneralSecurityException all give null. The RuntimeException thrown for parser setup is not
     * caught.
     */
    public static Token getToken(Date nowOverride, String base64EncodedFileText) {
        try {
            return new Token(nowOverride, Base64Codec.decode(base64EncodedFileText));
        } catch (IllegalArgumentException e) {
            if (DEBUG) {
                e.printStackTrace(System.err);
            }
            return null;
        } catch (IOException e) {
            if (DEBUG) {
                e.printStackTrace(System.err);
            }
            return null;
        } catch (GeneralSecurityException e) {
            if (DEBUG) {
                e.printStackTrace(System.err);
            }
            return null;
        }
    }
    
    private Token(Date nowOverride, byte[] tokenData) throws GeneralSecurityException {
        try {
            // Changes the caller's nowOverride in place to midnight of its day (milliseconds
            // excepted), so day counts below are measured from that midnight; a null override is
            // left alone.
            truncateTime(nowOverride);
            // Runs CryptoUtil.transform with first argument false over the whole token. It passes
            // keyMaterialA through hashRepeatedly with count 42, cut to 32 bytes, and keyMaterialB
            // with count 81, cut to 16 bytes; the result is then parsed as XML.
            tokenData = CryptoUtil.transform(false,
                    CryptoUtil.truncateBytes(
                        CryptoUtil.hashRepeatedly(keyMaterialA, 42), 32
                    ),
                    CryptoUtil.truncateBytes(
                        CryptoUtil.hashRepeatedly(keyMaterialB, 81), 16
                    ),
                    tokenData);
            DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
            Element rootElement = builder.parse(new ByteArrayInputStream(tokenData))
                                         .getDocumentElement();
            // A root with any other name rejects the token before its children are read.
            if (!rootElement.getNodeName().equals(rootElementName)) {
                throw new GeneralSecurityException(errorMessage);
            }
            
            byte[] certificate = null;
            byte[] tokenReference = null;
            byte[] salt = null;
            byte[] nonce = null;
            byte[] digest = null;
            byte[] idBool = null;
            Date expirationDate = null;
            Date warningDate = null;
            
            // Walks only the root's direct children, skipping text nodes and unknown elements. A
            // repeated id, data, checksum, salt, nonce or digest element replaces the earlier
            // value; only the date elements reject repeats.
            NodeList children = rootElement.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node node = children.item(i);
                String name = node.getNodeName();
                if (name.equals(idElementName)) {
                    certificate = Base64Codec.decode(getNodeText(node));
                } else if (name.equals(dataElementName)) {
                    // The data element gets its own transform, using keyMaterialC and keyMaterialD
                    // with the same counts and lengths as the outer one.
                    idBool = CryptoUtil.transform(false,
                            CryptoUtil.truncateBytes(
                                CryptoUtil.hashRepeatedly(keyMaterialC, 42), 32
                            ),
                            CryptoUtil.truncateBytes(
                                CryptoUtil.hashRepeatedly(keyMaterialD, 81), 16
                            ),
                            Base64Codec.decode(getNodeText(node)));
                } else if (name.equals(checksumElementName)) {
                    tokenReference = Base64Codec.decode(getNodeText(node));
                } else if (name.equals(expirationDateElementName)) {
                    // An expiration may appear only once, either as a date or as a day count; a
                    // second one of either kind throws.
                    if (expirationDate != null) {
                        throw new GeneralSecurityException(errorMessage);
                    }
                    expirationDate = dateFormat.parse(getNodeText(node));
                } else if (name.equals(expirationDaysElementName)) {
                    if (expirationDate != null) {
                        throw new GeneralSecurityException(errorMessage);
                    }
                    // Integer.parseInt throws NumberFormatException on bad text, which getToken
                    // catches as IllegalArgumentException and turns into null.
                    int expirationDays = Integer.parseInt(getNodeText(node));
                    if(expirationDays < 0) {
                        throw new GeneralSecurityException(errorMessage);
                    }
                    // Counts from the truncated nowOverride; a token loaded without one makes
                    // addDays throw, and getToken returns null.
                    expirationDate = addDays(nowOverride, expirationDays);
                } else if (name.equals(warningDateElementName)) {
                    // An empty warning element is skipped and does not count towards the
                    // one-warning rule.
                    String s = getNodeText(node);
                    if (s == null || s.length() <= 0) {
                        ;   // empty warning date element -- ignore it
                    } else if (warningDate != null) {
                        throw new GeneralSecurityException(errorMessage);
                    } else {
                        warningDate = dateFormat.parse(s);
                    }
                } else if (name.equals(warningDaysElementName)) {
                    String s = getNodeText(node);
                    if (s == null || s.length() <= 0) {
                        ;   /* empty warning days element -- ignore it */
                    } else if (warningDate != null) {
                        throw new GeneralSecurityException(errorMessage);
                    } else {
                        int warningDays = Integer.parseInt(s);
                        if (warningDays < 0) {
                            throw new GeneralSecurityException(errorMessage);
                        }
                        // Counts back from expirationDate, so the expiration element must come
                        // earlier in the document, otherwise addDays gets null and throws. For
                        // example, 14 days subtracts 1209600000 ms.
                        warningDate = addDays(expirationDate, -warningDays);
                    }
                } else if (name.equals(saltElementName)) {
                    salt = Base64Codec.decode(getNodeText(node));
                } else if (name.equals(nonceElementName)) {
                    nonce = Base64Codec.decode(getNodeText(node));
                } else if (name.equals(digestElementName)) {
                    digest = Base64Codec.decode(getNodeText(node));
                } else if (name.equals(propertyElementName)) {
                    readProperty(node);
                }
            }
            // The id, checksum, data and an expiration are always required; beyond that, a token
            // needs either a digest with no salt, or both a salt and a nonce.
            if (certificate == null ||
                    tokenReference == null ||
                    idBool == null ||
                    expirationDate == null) {
                throw new GeneralSecurityException(errorMessage);
            } else if (salt == null) {
                if (digest == null) {
                    throw new GeneralSecurityException(errorMessage);
                }
            } else if (nonce == null) {
                throw new GeneralSecurityException(errorMessage);
            }
            
            // A warning date after the expiration is rejected; equal dates pass.
            if (warningDate != null  &&  warningDate.after(expirationDate)) {
                throw new GeneralSecurityException(errorMessage);
            }
            
            // The collected text is encoded with charset for both the MAC check and the signature
            // check, so both depend on the same bytes.
            String text = collectText(rootElement, new StringBuffer()).toString();
            if (salt == null) { // without a salt the text is checked against a MAC digest
                Mac mac = Mac.getInstance(macAlgorithm);
                // The MAC key is macKeyMaterial passed through hashRepeatedly with count 81 and
                // cut to 32 bytes.
                mac.init(new SecretKeySpec(
                    CryptoUtil.truncateBytes(
                        CryptoUtil.hashRepeatedly(macKeyMaterial, 81), 32
                    ),
                    macAlgorithm));
                // The earlier checks guarantee digest is non-null here; any differing byte rejects
                // the token with signatureErrorMessage.
                if (!Arrays.equals(digest, mac.doFinal(text.getBytes(charset)))) {
                    throw new GeneralSecurityException(signatureErrorMessage);
                }
            } else if (!CryptoUtil.verifyCertificateSignature(salt, text.getBytes(charset), nonce)) {
                // When a salt is present, verifyCertificateSignature checks the text using the
                // salt and nonce instead of the MAC.
                throw new GeneralSecurityException(signatureErrorMessage);
            }
            // Separately from the text check, the transformed data bytes must verify against
            // certificate and tokenReference.
            if (!CryptoUtil.verifyCertificateSignature(certificate, idBool, tokenReference)) {
                throw new GeneralSecurityException(signatureErrorMessage);
            }
            
            // The fields are set only after every check passes; properties was filled during the
            // walk, but the object is discarded if a later check throws.
            this.tokenId = idBool;
            this.expirationDate = expirationDate;
            this.warningDate = warningDate;
            
        } catch (ParserConfigurationException e) {
            // A ParserConfigurationException means no parser can be built at all, which is a setup
            // problem rather than a bad token, so it leaves as an unchecked exception.
            throw new RuntimeException(e);
        } catch (SAXException e) {
            // Parse errors become a GeneralSecurityException with the original as cause, which
            // getToken turns into null.
            throw withCause(new GeneralSecurityException(errorMessage), e);
        } catch (IOException e) {
            throw withCause(new GeneralSecurityException(errorMessage), e);
        } catch (DOMException e) {
            throw withCause(new GeneralSecurityException(errorMessage), e);
        } catch (ParseException e) {
            throw withCause(new GeneralSecurityException(errorMessage), e);
        }
    }
        
    /**
     * days * 86400000L is computed as a long, so large counts do not overflow int; 30 days adds
     * 2592000000 ms, beyond the int range. A null start throws IllegalArgumentException.
     */
    private Date addDays(Date nowOverride, int days) {
        if (nowOverride == null) {
            throw new IllegalArgumentException(Uuid.unscramble(""));
        }
        return new Date(nowOverride.getTime() + (days * 86400000L));
    }
    
    /**
     * Uses the deprecated Date setters, which work in the default time zone and leave milliseconds
     * unchanged; it changes the given object rather than returning a copy.
     */
    private static void truncateTime(Date date) {
        if (date != null) {
            date.setHours(0);
            date.setMinutes(0);
            date.setSeconds(0);
        }
    }
    
    /**
     * Reads the name and value children of one property element; a later name or value child
     * replaces an earlier one.
     */
    private void readProperty(Node node) throws GeneralSecurityException {
        String name = null;
        String value = null;
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            node = children.item(i);
            String nodeName = node.getNodeName();
            if (nodeName.equals(propertyNameElementName)) {
                name = getNodeText(node);
            } else if (nodeName.equals(propertyValueElementName)) {
                value = getNodeText(node);
            }
        }
        // The name must be non-empty, while the value only has to be present, so a childless value
        // element gives an empty string.
        if (name == null || name.length() == 0 || value == null) {
            throw new GeneralSecurityException(errorMessage);
        }
        // A repeated property name overwrites the earlier value.
        properties.setProperty(name, value);
    }
        
    /**
     * Concatenates, without separators and in document order, the text of every element whose only
     * child is a text node, skipping whole subtrees named in ignoredElementNames.
     */
    private StringBuffer collectText(Node node, StringBuffer buffer) {
        if (!ignoredElementNames.contains(node.getNodeName())) {
            node.normalize();
            NodeList children = node.getChildNodes();
            // normalize first merges adjacent text nodes so that split text counts as one child.
            // Text and whitespace nodes between elements add nothing, because they have no
            // children and the loop below runs zero times.
            if (children.getLength() == 1 && children.item(0).getNodeType() == Node.TEXT_NODE) {
                buffer.append(getNodeText(node));
            } else {
                for (int i = 0; i < children.getLength(); i++) {
                    collectText(children.item(i), buffer);
                }
            }
        }
        return buffer;
    }
    
    // the latest of the local clock and the dates reported by the servers
    protected static Date fetchServerDate() {
        
        // Starts one thread per source, waits up to 2 seconds on each join in turn, and then keeps
        // the latest date seen. A source whose serverDate is null is skipped.
        int sourceCount = dateSources.length;
        Thread[] fetchers = new Thread[sourceCount];
        
        for (int i = 0; i < sourceCount; i++) {
            fetchers[i] = new Thread(dateSources[i]);
        }
        
        // Read before the threads start; a server date replaces it only when it is later.
        Date now = new Date();
        
        for (int i = 0; i < sourceCount; i++) {
            fetchers[i].start();
        }
        for (int i = 0; i < sourceCount; i++) {
            try {
                // An interrupt ends that wait early and is otherwise ignored; the joins run one
                // after another, so with two sources the total wait can reach about 4 seconds.
                fetchers[i].join(2000L);
            } catch (InterruptedException e) {
                ;   /* ignore */
            }
        }
        for (int i = 0; i < sourceCount; i++) {
            // With no Date header, getDate gives 0, which becomes the epoch and never replaces
            // now.
            Date sourceDate = dateSources[i].serverDate;
            if (sourceDate == null) {
                ;   // no setting
            } else if (sourceDate.after(now)) {
                now = sourceDate;
            } else {
                ;   // no update
            }
        }
        return now;
    }
    
    /**
     * Reads in 256-character chunks until end of stream and always closes the reader, ignoring a
     * close that fails.
     */
    private static String readAll(Reader reader) throws IOException {
        try {
            StringBuffer s = new StringBuffer();
            char[] a = new char[256];
            int n;
            while((n = reader.read(a)) != -1) {
                s.append(a, 0, n);
            }
            return s.toString();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                ;   /* ignore */
            }
        }
    }
    
    /**
     * initCause returns Throwable, so this helper hands back the GeneralSecurityException type
     * that the throw statements need.
     */
    private static GeneralSecurityException withCause(GeneralSecurityException e, final Throwable x) {
        e.initCause(x);
        return e;
    }
    
    /**
     * An attribute node gives its value and a childless element gives an empty string. A single
     * text child gives that text, a single non-text child is followed down, and several children
     * have all their descendant text joined by appendNodeText.
     */
    private static String getNodeText(Node node) throws DOMException {
        String result = "";
        if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
            result = node.getNodeValue();
        } else {
            Node firstChild = node.getFirstChild();
            if (firstChild == null) {
                // do nothing, already initialized to ""
            } else if (firstChild.getNextSibling() == null) {
                if (firstChild.getNodeType() == Node.TEXT_NODE) {
                    result = firstChild.getNodeValue();
                } else {
                    result = getNodeText(firstChild);
                }
            } else {
                StringBuffer s = new StringBuffer();
                appendNodeText(node, s);
                result = s.toString();
            }
        }
        return result;
    }
    
    /**
     * Depth-first: appends text nodes in document order and recurses into every other child.
     */
    private static void appendNodeText(Node node, StringBuffer s) throws DOMException {
        Node child = node.getFirstChild();
        while(child != null) {
            if (child.getNodeType() == Node.TEXT_NODE) {
                s.append(child.getNodeValue());
            } else {
                appendNodeText(child, s);
            }
            child = child.getNextSibling();
        }
    }
    
    
    static {
        
        // Runs after the static field initializers above, so charset is already set when the key
        // material is encoded; an unsupported charset stops class loading with an Error.
        try {
            keyMaterialA = Uuid.unscramble("").getBytes(charset);
            keyMaterialB = Uuid.unscramble("").getBytes(charset);
            keyMaterialC = Uuid.unscramble("").getBytes(charset);
            keyMaterialD = Uuid.unscramble("").getBytes(charset);
            macKeyMaterial = Uuid.unscramble("").getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            throw new Error(e);
        }

        // Namespace-aware and non-validating, with entity expansion off and, where the parser
        // supports the features, external entities and external DTD loading off too.
        documentBuilderFactory.setNamespaceAware(true);
        documentBuilderFactory.setValidating(false);
        documentBuilderFactory.setExpandEntityReferences(false);
        try {
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            ;   /* parser does not support these features */
        }
        
        // The nonce and digest elements carry the values being checked, so collectText leaves them
        // out of the text they check.
        ignoredElementNames.add(nonceElementName);
        ignoredElementNames.add(digestElementName);
        
    }
    
    /**
     * Fetches one server's HTTP Date header on its own thread and leaves the result in serverDate,
     * or null on failure.
     */
    private static class DateFetcher implements Runnable {
        
        private final String url;
        
        /**
         * Written by the fetcher thread and read by fetchServerDate after the join.
         */
        Date serverDate;
        
        DateFetcher(String url) {
            this.url = url;
        }
        
        public void run() {
            try {
                URL dateUrl = new URL(url);
                HttpURLConnection connection = 
                    (HttpURLConnection)dateUrl.openConnection();
                // One second each for connecting and reading, so a stalled server fails after
                // about a second per stage.
                connection.setConnectTimeout(1000);
                connection.setReadTimeout(1000);
                connection.setAllowUserInteraction(false);
                connection.setRequestMethod(Token.httpMethod);
                try {
                    // getDate returns the Date header in milliseconds, or 0 when there is none;
                    // disconnect runs even if reading fails.
                    this.serverDate = new Date(connection.getDate());
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                // Also covers a malformed URL, because MalformedURLException is an IOException.
                this.serverDate = null;
            }
        }
        
    }
    
}
