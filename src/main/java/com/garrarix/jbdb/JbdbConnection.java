/*
 * Drives a subprocess through a binary request/response protocol over its standard streams. A
 * request is a name byte, then typed fields ('i' plus an int, 's' plus a string) separated by
 * commas, then ';'. A response echoes the name byte, then '!' for success or '?' with error
 * details, then typed values, then ';'. Subclasses supply the three streams and the exit wait, and
 * initialize must run before any send or receive. Sessions made here sit in a map keyed by id, and
 * exit stops them before sending 'X'.
 */
package com.garrarix.jbdb;

import com.garrarix.jbdb.datatypes.JbdbArray;
import com.garrarix.jbdb.datatypes.JbdbBoolean;
import com.garrarix.jbdb.datatypes.JbdbDate;
import com.garrarix.jbdb.datatypes.JbdbInteger;
import com.garrarix.jbdb.datatypes.JbdbInterval;
import com.garrarix.jbdb.datatypes.JbdbLong;
import com.garrarix.jbdb.datatypes.JbdbNull;
import com.garrarix.jbdb.datatypes.JbdbRaw;
import com.garrarix.jbdb.datatypes.JbdbReal;
import com.garrarix.jbdb.datatypes.JbdbString;
import com.garrarix.jbdb.datatypes.JbdbTimestamp;
import com.garrarix.jbdb.datatypes.JbdbType;
import com.garrarix.jbdb.datatypes.JbdbValue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public abstract class JbdbConnection implements SQLCommand.EntryPoint {
    

    /**
     * Unchecked error for a byte that breaks the protocol grammar; the input stream is left just
     * after the offending byte, so later reads are not realigned.
     */
    public static class JbdbProtocolException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        /**
         * Shows the byte both as a character and in hex; because toHexString gets a sign-extended
         * int, byte 0x3B prints as "(0x3b)" but byte -1 prints as "(0xffffffff)".
         */
        public JbdbProtocolException(String expected, byte b) {
            this("expected " + expected + " but got byte '" + ((char) b) + "' (0x" + Integer.toHexString(b) + ")");
        }

        public JbdbProtocolException(String string, Throwable ex) {
            super(string, ex);
        }

        public JbdbProtocolException(String string) {
            this(string, null);
        }
    }

    /**
     * Count of live stderr-reading threads, read and written only under the class lock; initialize
     * raises it before starting a thread and the thread lowers it in its final block.
     */
    static int                 _NrGobblers = 0;

    /**
     * Spins, taking the class lock on each pass, until every started gobbler thread has reached
     * end of stream on stderr; returns at once if none were started.
     */
    static void waitForGobblersForTest() {
        for (;;) {
            synchronized (JbdbConnection.class) {
                if (_NrGobblers == 0) {
                    return;
                }
            }
        }
    }

    /**
     * Sent with both the 'I' handshake and the 'V' version request.
     */
    private final int          _protocolVersion = 3;

    /**
     * Maps an Integer session id to its JbdbSession; createSession adds entries and unlinkSession
     * removes them.
     */
    private final Map          _sessions = new HashMap();
    private DataOutputStream   _stdin = null;
    private DataInputStream    _stdout = null;
    private DataInputStream    _stderr = null;
    private char               _language;
    private String             _portingSetVersion = null;
    private String             _applicationUserName = null;
    private String             _packageCombination = null;
    private boolean            _hasExited = false;
    /**
     * Error from the last '?' reply, held until receiveEndOfResponse has read the ';' and can
     * throw it with the stream aligned.
     */
    private SQLException       _exception = null;
    private final int          _id;
    /**
     * Written only by throwSQLException.
     */
    private SQLException       _sqlException = null;

    public JbdbConnection(int id) {
        _id = id;
    }

    public int getId() {
        return _id;
    }
    
    /**
     * Copies the keys into a TreeSet so sessions print in ascending id order, since HashMap
     * iteration order is unspecified.
     */
    public final void printObjectTree() {
        Iterator iter = _sessions.keySet().iterator();
        SortedSet sortedKeys = new TreeSet();
        
        while (iter.hasNext()) sortedKeys.add(iter.next());
        
        iter = sortedKeys.iterator();
        
        while (iter.hasNext()) {
            JbdbSession session = (JbdbSession) _sessions.get(iter.next());
            
            System.out.println("    session id: " + session.getId());
            session.printObjectTree();
        }
    }

    /**
     * The connection object itself serves as the lock.
     */
    public Object getSynchronizationObject() {
        return this;
    }

    public String getEntryPointDescription() {
        return "connection id " + _id;
    }

    /**
     * Must run once before any protocol call, because the three stream fields stay null until
     * here; it also starts a daemon thread that copies stderr into the logger.
     */
    public void initialize() throws SQLException, IOException {
        _stdin = new DataOutputStream(getOutputStream());
        _stdout = new DataInputStream(getInputStream());
        _stderr = new DataInputStream(getErrorStream());
        
        Thread stderrGobbler = new Thread() {
            public void run() {
                try {
                    try {
                        // Decodes stderr with the platform default charset and logs each line
                        // tagged with this connection's id.
                        BufferedReader in = new BufferedReader(new InputStreamReader(_stderr));
                        
                        String line;
                        
                        while ((line = in.readLine()) != null) {
                            JbdbDatabase.getSingleton().getLogger().logError("CONN_ID '" + _id + "', " + line);
                        }
                    }
                    finally {
                        _stderr.close();
                    }
                }
                catch (IOException e) {
                    JbdbDatabase.getSingleton().getLogger().logError("I/O problem while communicating with subprocess, " + e.getMessage());
                } 
                finally {
                    synchronized (JbdbConnection.class) {
                        _NrGobblers--;
                    }
                }
            }
        };

        // Daemon, so a subprocess that never closes stderr does not keep the JVM alive; the
        // counter is raised before start so a thread that ends quickly cannot bring it below zero.
        stderrGobbler.setDaemon(true);
        synchronized (JbdbConnection.class) {
            _NrGobblers++;
        }

        stderrGobbler.start();
    }

    /**
     * Handshake: sends 'I', the protocol version, a comma and the porting set name, flushes, and
     * expects the 'I' echo. On success four comma-separated strings follow; on error none are read
     * and receiveEndOfResponse throws the stored exception.
     */
    public void init(String odbcIniPortingSetName) throws SQLException {
        try {
            sendRequestName('I');
            sendInt(_protocolVersion);
            sendComma();
            sendString(odbcIniPortingSetName);
            sendEndOfRequest();
            flush();
            receiveCheckByte('I');
            
            if (receiveSQLException() == null) {
                _portingSetVersion = receiveTypedString();
                receiveCheckComma();
                // Only the first character of the language string is kept; an empty string makes
                // charAt throw StringIndexOutOfBoundsException.
                _language = receiveTypedString().charAt(0);
                receiveCheckComma();
                _packageCombination = receiveTypedString();
                receiveCheckComma();
                _applicationUserName = receiveTypedString();
            }
            
            receiveEndOfResponse();
        }
        catch (IOException e) {
            // I/O failures become SQLExceptions here, while an SQLException thrown by
            // receiveEndOfResponse passes through unchanged.
            throw Util.ToSQLException("could not initialize connection", e);
        }
    }

    /**
     * The id comes from the database singleton, and the session is registered both in this
     * connection's map and with the database; unlinkSession removes only the local entry.
     */
    public int createSession(String sessionName, String sessionOptions) throws SQLException, IOException {
        int id = JbdbDatabase.getSingleton().getNextId();
        JbdbSession session = new JbdbSession(id, this, sessionName, sessionOptions);
        _sessions.put(new Integer(id), session);
        JbdbDatabase.getSingleton().addJbdbObject(id, session);
        
        return id;
    }

    public void unlinkSession(int id) {
        _sessions.remove(new Integer(id));
    }

    /**
     * Consumes exactly one byte, so a mismatch both throws and leaves that byte consumed.
     */
    public void receiveCheckByte(char expectedByte) throws IOException {        
        byte b = stdoutReadByte();
        
        if (b != expectedByte) {
            throw new JbdbProtocolException("check character '" + expectedByte + "'", b);
        }
    }

    // abstract methods for remote connections

    public abstract OutputStream getOutputStream() throws IOException;

    public abstract InputStream getInputStream() throws IOException;

    public abstract InputStream getErrorStream() throws IOException;

    public abstract int waitFor() throws IOException, InterruptedException;

    /**
     * writeChars emits each char as two bytes, high byte first, matching how receiveString reads
     * them back with readChar.
     */
    private void sendCharacters(String str) throws IOException {
        assert str != null;
        _stdin.writeChars(str);
    }

    public void sendRequestName(char requestName) throws IOException {
        sendByte(requestName);
    }

    public void sendByte(char c) throws IOException {
        // The char-to-byte cast keeps only the low 8 bits, so names and markers must be
        // single-byte characters.
        _stdin.writeByte((byte) c);
    }

    /**
     * The length prefix counts chars, not bytes: "ab" is sent as 's', 'i', 00 00 00 02, then 00 61
     * 00 62.
     */
    public void sendString(String str) throws IOException {
        assert str != null;
        sendByte('s');
        sendInt(str.length());
        sendCharacters(str);
    }

    /**
     * Tag 'i' followed by four big-endian bytes.
     */
    public void sendInt(int i) throws IOException {
        sendByte('i');
        _stdin.writeInt(i);
    }

    /**
     * Accepts any typed value and converts it through getInteger, so the sender may use another
     * tag if JbdbValue converts it.
     */
    public int receiveTypedInt() throws IOException {
        return receiveAny().getInteger();
    }

    private long receiveTypedLong() throws IOException {
        return receiveAny().getLong();
    }

    /**
     * The exception is both returned and stored; the caller uses the return value to decide
     * whether to read the payload, and receiveEndOfResponse later throws the stored copy.
     */
    public SQLException receiveSQLException() throws IOException {
        byte b = stdoutReadByte();
        
        switch (b) {
            case '!':
                return null;
            case '?': 
                String reason = receiveTypedString();
                String sqlState = receiveTypedString();
                int errorCode = receiveTypedInt();
                _exception = new SQLException(reason, sqlState, errorCode);
                return _exception;
            default:
                throw new JbdbProtocolException("error-or-correct", b);
        }
    }

    public String receiveTypedString() throws IOException {
        return receiveAny().getString();
    }

    public void sendEmptyList() throws IOException {
        sendByte('.');
    }

    /**
     * A list is a run of ':'-prefixed elements closed by '.': for ": x : y ." this returns true,
     * true, then false, and an empty list is a lone '.'.
     */
    public boolean receiveListPart() throws IOException {
        byte b = stdoutReadByte();
        
        switch (b) {
            case '.' :
                return false;
            case ':':
                return true;            
            default:
                throw new JbdbProtocolException("a list element or end-of-list", b);
        }
    }

    public boolean receiveTypedBoolean() throws IOException {
        return receiveAny().getBoolean();
    }

    /**
     * The terminator is consumed before throwing so the next response starts at its name byte; the
     * field is cleared so the same error is not thrown again.
     */
    public void receiveEndOfResponse() throws SQLException, IOException {
        receiveCheckByte(';');
        
        if (_exception != null) {
            SQLException result = _exception;
            _exception = null;
            throw result;
        }
    }

    public void sendEndOfRequest() throws IOException {
        sendByte(';');
    }

    public void sendComma() throws IOException {
        sendByte(',');
    }

    public void receiveCheckComma() throws IOException {
        receiveCheckByte(',');
    }

    public char getLanguage() {
        return _language;
    }

    public String getApplicationUserName() {
        return _applicationUserName;
    }

    public String getPackageCombination() {
        return _packageCombination;
    }

    public JbdbValue receiveAny() throws IOException {
        return receiveAnyUntraced();
    }

    /**
     * Dispatches on one tag byte, with '-' standing for SQL null; an unknown tag throws without
     * reading further.
     */
    public JbdbValue receiveAnyUntraced() throws IOException {
        byte b = stdoutReadByte();
        
        switch (b) {
            case '-':
                return JbdbNull.INSTANCE;
            case 'a':
                return receiveArray();
            case 'b':
                return receiveBoolean();
            case 'd':
                return receiveDate();
            case 'i':
                return receiveInteger();
            case 'l':
                return receiveLong();
            case 'r':
                return receiveReal();
            case 's':
                return receiveString();
            case 't':
                return receiveInterval();
            case 'u':
                return receiveTimestamp();
            case 'w':
                return receiveByteArray();
            default:
                throw new JbdbProtocolException("start of a typed value", b);
        }
    }

    private byte stdoutReadByte() throws IOException {
        return _stdout.readByte();
    }

    /**
     * Each of the three parts carries its own 'i' tag, so a date is 'd' followed by three tagged
     * ints.
     */
    private JbdbValue receiveDate() throws IOException {
        int year = receiveTypedInt();
        int month = receiveTypedInt();
        int day = receiveTypedInt();
        return new JbdbDate(year, month, day);
    }

    /**
     * A second byte picks the unit: 's' takes a typed long of seconds, 'd' a typed int of days.
     */
    private JbdbValue receiveInterval() throws IOException {
        byte b = stdoutReadByte();
        
        switch (b) {
            case 's':
                long seconds = receiveTypedLong();
                return JbdbInterval.createSeconds(seconds);
            case 'd':
                int days = receiveTypedInt();
                return JbdbInterval.createDays(days);
            default:
                throw new JbdbProtocolException("interval value", b);
        }
    }

    /**
     * A typed length, then that many raw bytes; readFully blocks until all of them arrive or
     * throws EOFException, and a negative length makes the array allocation throw.
     */
    private JbdbValue receiveByteArray() throws IOException {
        int length = receiveTypedInt();
        byte bytes[] = new byte[length];
        stdoutRead(length, bytes);
        return new JbdbRaw(bytes);
    }

    private void stdoutRead(int length, byte[] bytes) throws IOException {
        _stdout.readFully(bytes, 0, length);
    }

    /**
     * Milliseconds arrive as a typed long, not as the bare eight bytes that receiveLong reads.
     */
    private JbdbValue receiveTimestamp() throws IOException {
        long milliSeconds = receiveTypedLong();
        return new JbdbTimestamp(milliSeconds);
    }

    /**
     * Each element goes through receiveAny, so arrays can nest and mix element types.
     */
    private JbdbValue receiveArray() throws IOException {
        final JbdbArray result = new JbdbArray();
        
        while (receiveListPart()) {
            result.add(receiveAny());
        }
        
        return result;
    }

    /**
     * The double follows the 'r' tag directly as eight IEEE bytes, with no inner type tag.
     */
    private JbdbValue receiveReal() throws IOException {
        return new JbdbReal(stdoutReadDouble());
    }

    private double stdoutReadDouble() throws IOException {
        return _stdout.readDouble();
    }

    /**
     * The length is a char count and each char takes two bytes, so length 3 consumes six bytes
     * after the length field.
     */
    private JbdbValue receiveString() throws IOException {
        int length = receiveTypedInt();
        StringBuffer buf = new StringBuffer();
        
        for (int i = 0; i < length; i++) {
            buf.append(stdoutReadChar());
        }
        
        return new JbdbString(buf.toString());
    }

    private char stdoutReadChar() throws IOException {
        return _stdout.readChar();
    }

    private JbdbValue receiveInteger() throws IOException {
        return new JbdbInteger(stdoutReadInt());
    }

    private int stdoutReadInt() throws IOException {
        return _stdout.readInt();
    }

    private JbdbValue receiveLong() throws IOException {
        return new JbdbLong(stdoutReadLong());
    }

    private long stdoutReadLong() throws IOException {
        return _stdout.readLong();
    }

    /**
     * A second byte gives the value: 't' or 'f'.
     */
    private JbdbValue receiveBoolean() throws IOException {
        byte b = stdoutReadByte();
        
        switch (b) {
            case 'f':
                return JbdbBoolean.FALSE;
            case 't':
                return JbdbBoolean.TRUE;
            default:
                throw new JbdbProtocolException("boolean value", b);
        }
    }

    /**
     * Returns at once once an exit has succeeded; the flag is set only after the 'X' reply is
     * fully read, so an exit that failed can be tried again. Sessions are stopped from an array
     * copy, so the loop is unaffected if stopping changes the map, and their failures are ignored.
     */
    public void exit() throws SQLException, IOException, InterruptedException {
        if (_hasExited) {
            return;
        }

        Object[] sessions = _sessions.values().toArray();
        
        for (int i = 0; i < sessions.length; i++) {
            final JbdbSession session = (JbdbSession) sessions[i];
            try {
                session.stop();
            }
            catch (Exception e) {
                // ignore failures while stopping a session
            }
        }

        sendRequestName('X');
        sendEndOfRequest();
        flush();
        receiveCheckByte('X');
        
        // The result is not needed here: a stored error is thrown by the next call, which leaves
        // the flag false and skips waitFor.
        receiveSQLException();
        
        receiveEndOfResponse();
        _hasExited = true;
        // Blocks until the subprocess ends; a nonzero exit code is logged and printed but not
        // thrown.
        int result = waitFor();

        if (result != 0) {
            JbdbDatabase.getSingleton().getLogger().logConnectionLine(_id, "Exit code of process was " + result);
            System.err.println("Exit code of process was " + result);
        }
    }

    public void flush() throws IOException {
        _stdin.flush();
    }

    /**
     * '+' means an optional part follows and '-' means it is absent.
     */
    public boolean receiveOptional() throws IOException {
        byte b = stdoutReadByte();
        
        switch (b) {
            case '+':
                return true;
            case '-':
                return false;
            default:
                throw new JbdbProtocolException("optional value indicator", b);
        }
    }

    /**
     * Type descriptors differ from values: an array gives an element count and then its element
     * type recursively, and string and raw give an optional length, 0 when absent. For example
     * 'a', 'i' 00 00 00 05, 's', '+', 'i' 00 00 00 0A gives ArrayType(StringType(10), 5). Tags 'b'
     * and 'l' are not accepted here.
     */
    public JbdbType receiveTypeName() throws IOException {
        byte b = stdoutReadByte();
        
        switch (b) {
            case 'a':
                int nrElements = receiveTypedInt();
                JbdbType subType = receiveTypeName();
                return new JbdbType.ArrayType(subType, nrElements);
            case 'w':
                if (receiveOptional()) {
                    int len = receiveTypedInt();
                    return new JbdbType.RawType(len);
                } else {
                    return new JbdbType.RawType(0);
                }
            case 'd':
                return JbdbType.DateType.INSTANCE;
            case 'i':
                return JbdbType.IntegerType.INSTANCE;
            case 'r':
                return JbdbType.RealType.INSTANCE;
            case 's':
                if (receiveOptional()) {
                    int len = receiveTypedInt();
                    return new JbdbType.StringType(len);
                } else {
                    return new JbdbType.StringType(0);
                }
            case 't':
                return receiveIntervalSubTypeName();
            case 'u':
                return JbdbType.TimestampType.INSTANCE;
            default:
                throw new JbdbProtocolException("start of a type name", b);
        }
    }

    private JbdbType receiveIntervalSubTypeName() throws IOException {
        byte b = stdoutReadByte();
        
        switch (b) {
            case 'd':
                return JbdbType.IntervalType.DAYS;
            case 's':
                return JbdbType.IntervalType.SECONDS;
            default:
                throw new JbdbProtocolException("an interval type", b);
        }
    }

    /**
     * Written before each list element, matching the ':' that receiveListPart reads.
     */
    public void sendListItem() throws IOException {
        sendByte(':');
    }

    /**
     * Builds a new JbdbTable on every call; nothing is cached per name.
     */
    public JbdbTable getTable(String name) throws SQLException, IOException {
        return new JbdbTable(this, name);
    }

    /**
     * The 'V' request goes out only while no version is known, that is, when init did not succeed
     * and no earlier 'V' request did. On an error reply the field stays null and
     * receiveEndOfResponse throws.
     */
    public String getPortingSetVersion() throws SQLException, IOException {
        if (_portingSetVersion == null) {
            sendRequestName('V');
            sendInt(_protocolVersion);
            sendEndOfRequest();
            flush();
            receiveCheckByte('V');
            
            if (receiveSQLException() == null) {
                _portingSetVersion = receiveTypedString();
            }
            
            receiveEndOfResponse();
        }
        
        return _portingSetVersion;
    }
    
    /**
     * Always throws, after first storing the exception in the field.
     */
    public void throwSQLException(String errorMsg) throws SQLException {
        _sqlException = new SQLException(errorMsg);
        throw _sqlException;
    }

}
