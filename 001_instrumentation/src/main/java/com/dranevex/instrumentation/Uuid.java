/*
 * Creates and checks 36-character identifiers in the 8-4-4-4-12 hex layout, and supplies
 * unscramble for the section classes' tag and attribute names. A generated value packs the current
 * milliseconds, a per-millisecond counter and a random 12-bit salt into its first three groups,
 * then adds a clock-sequence group fixed at class load and a 12-digit node. The no-argument
 * constructor takes its node from AgentProvider or random bytes, generate draws a fresh random
 * node per call, and the String constructor accepts only text passing isValid. Equality and
 * hashing go by the string.
 */
package com.dranevex.instrumentation;

import java.util.Random;

public class Uuid {
    private static final Random random = new Random();

    private static final char[] hexDigits = new char[] {
            '0', '1', '2', '3',
            '4', '5', '6', '7',
            '8', '9', 'a', 'b',
            'c', 'd', 'e', 'f' };

    /**
     * Chosen once per class load: the random value is masked with 0x3FFF and ORed with 0x8000, so
     * its top two bits are 10 and the group lies between 8000 and bfff; 0xFFFE, for example,
     * becomes 0xBFFE, written bffe. The string also serves as the lock in the private constructor.
     */
    private static final String clockSeqPrefix =
            appendShort(new StringBuffer(),
                    (short) (random.nextInt(0xFFFF) & 0x3FFF | 0x8000)).toString();

    /**
     * Shared by all instances and changed only while holding the lock on clockSeqPrefix.
     */
    private static long lastTimeMillis = System.currentTimeMillis();
    private static short clockSeq = 0;

    private static final int seedSalt = random.nextInt() & 0xFFF;

    private static final String defaultNode;

    static {
        // When AgentProvider gives no node address, six random bytes are used instead.
        byte[] node = AgentProvider.getInstance().getNodeAddress();
        defaultNode = toHexNode(node == null ? randomNode() : node);
    }

    public static Uuid generate()
    {
        return new Uuid(true, toHexNode(randomNode()));
    }

    /**
     * The length is checked first, so isHexRange never reads past the end; Character.digit accepts
     * upper- and lowercase hex letters.
     */
    public static boolean isValid(String str)
    {
        // Check length.
        if (str == null || str.length() != 36)
        {
            return false;
        }

        // Check format.
        return isHexRange(str, 0, 8) &&
        str.charAt(8) == '-' &&
        isHexRange(str, 9, 4) &&
        str.charAt(13) == '-' &&
        isHexRange(str, 14, 4) &&
        str.charAt(18) == '-' &&
        isHexRange(str, 19, 4) &&
        str.charAt(23) == '-' &&
        isHexRange(str, 24, 12);

    }


    private final String value;

    public Uuid()
    {
        this(true, defaultNode);
    }

    public Uuid(String value)
    {
        if (!isValid(value))
        {
            throw new IllegalArgumentException();
        }

        this.value = value;
    }

    public String toString()
    {
        return value;
    }

    public int hashCode()
    {
        return value.hashCode();
    }

    public boolean equals(Object obj)
    {
        // Comparison is on the exact string, so the same value in upper and in lower case is not
        // equal.
        return obj instanceof Uuid && value.equals(obj.toString());
    }

    private Uuid(boolean ok, String node)
    {
        if (!ok)
        {
            throw new IllegalArgumentException();
        }

        long timeLow, timeMid, timeHiAndVer;

        short clockSeq = 0;

        synchronized (clockSeqPrefix)
        {
            long now = System.currentTimeMillis();
            // Calls within the same millisecond bump the shared counter and use it; a new
            // millisecond resets it, and this value gets 0.
            if (now == lastTimeMillis)
            {
                clockSeq = ++Uuid.clockSeq;
            }
            else
            {
                lastTimeMillis = now;
                Uuid.clockSeq = 0;
            }

            // For now = 0x123456789, counter 0 and salt 0xabc: bits 20 to 31 give 0x234, ORed with
            // 0x1000 to 0x1234; bits 4 to 19 give 0x5678; the low four bits moved to the top plus
            // the salt give 0x90000abc, so the value starts 90000abc-5678-1234-.
            timeHiAndVer = (short) ((now >> 20) & 0xFFF | 0x1000);
            timeMid = (short) (now >> 4);
            timeLow = (int) now << 28 | ((int) clockSeq) << 12 | seedSalt;
        }

        StringBuffer buf = new StringBuffer();

        appendInt(buf, (int) timeLow).append('-');
        appendShort(buf, (short) timeMid).append('-');
        appendShort(buf, (short) timeHiAndVer).append('-');
        buf.append(clockSeqPrefix).append('-');
        buf.append(node);

        value = buf.toString();
    }

    /**
     * Writes two hex digits per byte until 12 digits are reached, so longer arrays are cut to six
     * bytes and shorter ones are topped up with random digits; a four-byte address gives eight
     * digits plus four random ones.
     */
    private static String toHexNode(byte[] node)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < node.length && buf.length() < 12; ++i)
        {
            appendByte(buf, node[i]);
        }

        // Pad with random.
        while (buf.length() < 12)
        {
            buf.append(hexDigits[random.nextInt(0x10)]);
        }

        return buf.toString();
    }

    // -------------------- StringBuffer Append Utility Methods --------------------

    private static StringBuffer appendByte(StringBuffer b, byte v)
    {
        // Masking each nibble with 0x0F undoes sign extension, so (byte) -1 prints as ff.
        return b.append(hexDigits[(v >> 4) & 0x0F]).append(hexDigits[v & 0x0F]);
    }

    /**
     * Prints fixed-width hex, most significant nibble first and keeping leading zeros: short
     * 0x0a1b gives 0a1b.
     */
    private static StringBuffer appendShort(StringBuffer b, short v)
    {
        return b.append(hexDigits[(v >> 12) & 0x0F]).append(hexDigits[(v >> 8) & 0x0F])
        .append(hexDigits[(v >> 4) & 0x0F]).append(hexDigits[v & 0x0F]);
    }

    private static StringBuffer appendInt(StringBuffer b, int v)
    {
        return b.append(hexDigits[(v >> 28) & 0x0F]).append(hexDigits[(v >> 24) & 0x0F]).append(hexDigits[(v >> 20) & 0x0F])
        .append(hexDigits[(v >> 16) & 0x0F]).append(hexDigits[(v >> 12) & 0x0F]).append(hexDigits[(v >> 8) & 0x0F])
        .append(hexDigits[(v >> 4) & 0x0F]).append(hexDigits[v & 0x0F]);
    }

    // -------------------- Utility Methods --------------------

    private static byte[] randomNode()
    {
        byte[] node = new byte[6];
        for (int i = 0; i < node.length; ++i)
        {
            node[i] = (byte) random.nextInt(0x100);
        }

        // Set least significant byte of address (i.e. node[0]) bit 0,
        // which is reserved for indicating multicast addresses.
        // This indicates that the address was randomly generated.
        node[0] |= 1;

        return node;
    }

    /**
     * Stops at the first non-hex character; the caller must keep offset plus length within the
     * string.
     */
    private static boolean isHexRange(String s, int offset, int length)
    {
        boolean result = true;
        for (int i = offset, n = offset + length; result && i < n; ++i)
        {
            result = Character.digit(s.charAt(i), 16) >= 0;
        }
        return result;
    }

    // -------------------- String Unscramble Utility Methods --------------------

    public static String unscramble(String str)
    {
        // Each character c at index i becomes (c - 1) XOR i, since subtraction binds tighter than
        // ^: 0x62 at index 1 gives 0x61 ^ 1 = 0x60. The result is interned, so equal results share
        // one String.
        char[] chars = str.toCharArray();
        for (int i = 0, n = chars.length; i != n; ++i)
        {
            chars[i] = (char)(chars[i] - 1 ^ i);
        }
        return String.valueOf(chars).intern();
    }
}
