/*
 * Gathers facts about the running machine and JVM, such as screen and graphics device, heap, file
 * system roots, host names and addresses, network interface bytes, processors, boot time and
 * system properties, and returns them as small value objects through the AgentContext methods.
 * Operating-system details come from a PlatformInfoSource that getProvider picks once and caches.
 * Several reflective MethodInvoker probes are also built on first use and kept in fields. The
 * enabled flag, set through setDebug, gates several of these probes so they yield empty arrays,
 * nulls or zeros. The headless flag, fixed at construction, keeps display, graphics and dialog
 * code off. Throwables are turned into ExceptionRecord chains for an ExceptionSink, and
 * handleFailure shows a modal Swing dialog on the event dispatch thread that writes the user's
 * choice and notes into a MutableEntry.
 */
package com.dranevex.instrumentation;

import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * Implementation of AgentContext
 */
public final class SystemInfoCollector implements AgentContext {

    /**
     * The two prefixes are prepended to the configuration file name in openResource, chosen by its
     * primary flag; like every string field here, they are resolved once in the constructor.
     */
    private final String primaryUrlPrefix;
    private final String secondaryUrlPrefix;
    /**
     * Label returned by getStringPair next to the value of the system property named by
     * cacheProperty.
     */
    private final String cacheLabel;
    private final String cacheProperty;
    /**
     * Joins the host name and a system property value in getVersion.
     */
    private final String hostSeparator;
    private final String versionSuffixProperty;
    /**
     * Name and address pair reported by getHostInfo when findLocalAddress finds nothing.
     */
    private final String fallbackHostName;
    private final String fallbackHostAddress;
    /**
     * Name of the system property that getApplicationInfo parses for major and minor numbers.
     */
    private final String versionProperty;
    /**
     * A version equal to this text, ignoring case, is kept out of the description but is still
     * parsed for numbers.
     */
    private final String ignoredVersion;
    private final String descriptionProperty;
    private final String detailProperty;
    /**
     * Key read by getRegistryHostName on Windows.
     */
    private final String registryKey;
    /**
     * Placed between the non-empty parts joined by joinNonEmpty.
     */
    private final String valueSeparator;

    /**
     * Shared through the LogManager by name, so collectors built later reuse the registered
     * adapter; also handed to the hasher.
     */
    private final LogSink logger;
    /**
     * Computed once per instance; true when either check reports headless. It keeps the display
     * and graphics probes and the parent-component lookup, and so every dialog, from running.
     */
    private final boolean headless = GraphicsEnvironment.isHeadless() ||
            GraphicsEnvironment.getLocalGraphicsEnvironment().isHeadlessInstance();
    /**
     * Probes are created on first use and then reused; getCaller, getDisks and
     * getNetworkInterfaces each fill their own.
     */
    private MethodInvoker callerProbe;
    private MethodInvoker primaryRootProbe;
    private MethodInvoker secondaryRootProbe;
    private MethodInvoker networkProbe;
    private final Hasher hasher;
    /**
     * Filled lazily by getProvider, so the platform check runs only on the first request.
     */
    private PlatformInfoSource provider;
    /**
     * Caches a successful registry read; it stays null after a failed read, so the next call reads
     * again.
     */
    private String registryValue;

    /**
     * Starts true, so collection is on until setDebug(false) is called.
     */
    private boolean enabled = true;

    /**
     * @see com.dranevex.instrumentation.AgentContext#setDebug(boolean)
     */
    public void setDebug(final boolean value) {
        // The argument is stored directly as the enabled flag; false turns off the gated probes
        // rather than adding output.
        enabled = value;
    }

    public SystemInfoCollector() {
        // Every string the instance uses is resolved here once, so later calls do no further
        // resolving.
        primaryUrlPrefix = Uuid.unscramble("");
        secondaryUrlPrefix = Uuid.unscramble("");
        cacheLabel = Uuid.unscramble("");
        cacheProperty = Uuid.unscramble("");
        hostSeparator = Uuid.unscramble("");
        versionSuffixProperty = Uuid.unscramble("");
        fallbackHostName = Uuid.unscramble("");
        fallbackHostAddress = Uuid.unscramble("");
        versionProperty = Uuid.unscramble("");
        ignoredVersion = Uuid.unscramble("");
        descriptionProperty = Uuid.unscramble("");
        detailProperty = Uuid.unscramble("");
        registryKey = Uuid.unscramble("");
        valueSeparator = Uuid.unscramble("");
        // Locking the manager keeps the lookup and the add together, so two collectors constructed
        // at once do not both register an adapter under the same name.
        LogManager manager = LogManager.getLogManager();
        synchronized (manager) {
            Logger temp = manager.getLogger(Uuid.unscramble(""));
            // A logger that is missing or not a LogSink is replaced by a fresh adapter.
            // LogManager.addLogger keeps an already registered logger of that name, so in that
            // case this instance holds its own unregistered adapter.
            if (temp == null || !(temp instanceof LogSink)) {
                temp = new LoggingAdapter(Uuid.unscramble(""));
                manager.addLogger(temp);
            }
            logger = (LoggingAdapter) temp;
        }
        // The hasher logs through the same adapter as this collector.
        hasher = new Hasher(logger);
    }

    /**
     * @see com.dranevex.instrumentation.AgentContext#setAdapter(java.lang.Object)
     */
    public void setAdapter(final Object adapter) {
    }

    /**
     * @see com.dranevex.instrumentation.AgentContext#getLogger()
     */
    public LogSink getLogger() {
        return logger;
    }

    /**
     * @see com.dranevex.instrumentation.AgentContext#createSession(com.dranevex.instrumentation.ConnectionConfig,
     *      com.dranevex.instrumentation.ProxySettings, com.dranevex.instrumentation.FlowController,
     *      com.dranevex.instrumentation.ConfigSource)
     */
    public ReportHandler createSession(final ConnectionConfig config, final ProxySettings proxySettings,
            final FlowController monitor, final ConfigSource grabber) {
        // Each call builds a new session from the four arguments as given; nothing is kept by this
        // collector.
        return new SessionImpl(config, proxySettings, monitor, grabber);
    }

    /**
     * @see com.dranevex.instrumentation.AgentContext#openResource(boolean, java.lang.String)
     */
    public ConfigSource openResource(final boolean primary, final String configFile) throws MalformedURLException {
        // The URL is the chosen prefix followed directly by the file name; a combination that is
        // not a valid URL makes the URL constructor throw MalformedURLException to the caller.
        return new UrlSourceImpl(new URL((primary ? primaryUrlPrefix : secondaryUrlPrefix) + configFile));
    }

    /**
     * @see com.dranevex.instrumentation.AgentContext#findSource(java.lang.String)
     */
    public StreamStore findSource(final String name) {
        // A new source object is built on every call, so callers do not share state through it.
        return new TextSourceImpl(name);
    }

    /**
     * @see com.dranevex.instrumentation.AgentContext#getStringPair()
     */
    public StringPair getStringPair() {
        // The value is null when the property is not set.
        return new StringPair(cacheLabel, System.getProperty(cacheProperty));
    }

    /**
     * @see com.dranevex.instrumentation.AgentContext#getDisplayInfo()
     */
    public DisplayInfo getDisplayInfo() {
        // Stays null when headless, when disabled, or when any probe call fails; failures are
        // logged at severe level instead of thrown.
        DisplayInfo result = null;
        if (!headless && enabled) {
            try {
                GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
                Rectangle bounds = gd.getDefaultConfiguration().getBounds();
                String idString = gd.getIDstring();
                result = new DisplayInfo(idString, bounds.width, bounds.height, gd.getDisplayMode().getRefreshRate());
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t) {
                logger.severe(t.getLocalizedMessage());
            }
        }
        return result;
    }

    /**
     * @see com.dranevex.instrumentation.AgentContext#getGraphicsInfo()
     */
    public GraphicsInfo getGraphicsInfo() {
        GraphicsInfo result = null;
        if (!headless && enabled) {
            try {
                GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
                long bitDepth = gd.getDisplayMode().getBitDepth();
                // Colour count is 2 to the bit depth, for example 24 bits gives 16,777,216; a
                // depth of zero or below, such as DisplayMode.BIT_DEPTH_MULTI (-1), gives 0.
                long colorCount = bitDepth <= 0 ? 0 : (long) Math.pow(2, bitDepth);
                // The JDK reports a negative value when the amount is unknown, and that value is
                // passed on unchanged.
                long memory = gd.getAvailableAcceleratedMemory();
                result = new GraphicsInfo(gd.getIDstring(), colorCount, memory);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t) {
                logger.severe(t.getLocalizedMessage());
            }
        }
        return result;
    }

    /**
     * @see com.dranevex.instrumentation.AgentContext#getLongPair()
     */
    public LongPair getLongPair() {
        // total is the heap currently reserved, not the maximum. used is clamped to at least 1, so
        // total 64 MB with 64 MB free reports 1.
        long total = Runtime.getRuntime().totalMemory();
        long used = Math.max(1, total - Runtime.getRuntime().freeMemory());
        return new LongPair(total, used);
    }

    /**
     * @see com.dranevex.instrumentation.AgentContext#getDisks()
     */
    public DiskInfo[] getDisks() {
        // When disabled, no probes are built and an empty array is returned.
        ArrayList result = new ArrayList();
        if (enabled) {
            if (primaryRootProbe == null) {
                // Both probes target File methods taking no arguments and are invoked on each
                // root; their results are read as Long.
                primaryRootProbe = new MethodInvoker(File.class, Uuid.unscramble(""), null);
            }
            if (secondaryRootProbe == null) {
                secondaryRootProbe = new MethodInvoker(File.class, Uuid.unscramble(""), null);
            }
            File[] roots = File.listRoots();
            for (int i = 0; i < roots.length; i++) {
                File next = roots[i];
                // A null probe result is recorded as 0 rather than skipped, so every root still
                // gets an entry.
                Long primaryValue = (Long) primaryRootProbe.invoke(next);
                Long secondaryValue = (Long) secondaryRootProbe.invoke(next);
                result.add(new DiskInfo(next.getPath(), primaryValue == null ? 0 : primaryValue.longValue(),
                        secondaryValue == null ? 0 : secondaryValue.longValue()));
            }
        }
        DiskInfo[] out = new DiskInfo[result.size()];
        result.toArray(out);
        return out;
    }

    /**
     * @see com.dranevex.instrumentation.AgentContext#getVersion()
     */
    public String getVersion() {
        // The registry name is tried only on Windows; elsewhere, or when it yields null, the local
        // address's host name is used.
        String hostName = Platform.isWindows() ? getRegistryHostName() : null;
        if (hostName == null) {
            InetAddress address = findLocalAddress();
            hostName = address == null ? null : address.getHostName();
        }
        // String concatenation turns a null host name or a missing property into the text "null"
        // in the result.
        return hostName + hostSeparator + System.getProperty(versionSuffixProperty);
    }

    /**
     * @see com.dranevex.instrumentation.AgentContext#getHostInfo()
     */
    public HostInfo getHostInfo() {
        String addr = null;
        String name = null;
        // Unlike getVersion, the registry is not consulted here.
        InetAddress address = findLocalAddress();
        if (address == null) {
            name = fallbackHostName;
            addr = fallbackHostAddress;
        } else {
            name = address.getHostName();
            addr = address.getHostAddress();
        }
        // The locale is reported in its toString form, for example en_US.
        return new HostInfo(name, addr, Locale.getDefault().toString());
    }

    /**
     * @see com.dranevex.instrumentation.AgentContext#hash(java.lang.String)
     */
    public byte[] hash(final String text) {
        // Delegates to the hasher built in the constructor.
        return hasher.hash(text);
    }

    /**
     * @see com.dranevex.instrumentation.AgentContext#getNetworkInterfaces()
     */
    public NetworkInterfaceInfo[] getNetworkInterfaces() {
        if (networkProbe == null) {
            // Built once and invoked on each NetworkInterface; its result is cast to byte[], so it
            // may be null.
            networkProbe = new MethodInvoker(Uuid.unscramble(""), Uuid.unscramble(""),
                    null);
        }
        ArrayList out = new ArrayList();
        Enumeration e = null;
        try {
            e = NetworkInterface.getNetworkInterfaces();
            for (; e.hasMoreElements();) {
                NetworkInterface next = (NetworkInterface) e.nextElement();
                Enumeration e2 = next.getInetAddresses();
                while (e2.hasMoreElements()) {
                    InetAddress curAddr = (InetAddress) e2.nextElement();
                    // Loopback addresses are skipped. An interface with several non-loopback
                    // addresses yields one entry per address, so interface names can repeat.
                    if (!curAddr.isLoopbackAddress()) {
                        out.add(new NetworkInterfaceInfo(next.getName(), curAddr.getHostAddress(), (byte[]) networkProbe
                                .invoke(next)));
                    }
                }
            }
        } catch (SocketException se) {
            // On SocketException any entries already added stay, and one entry for the local host
            // address is appended with no name and no hardware bytes; if that lookup also fails,
            // nothing more is added.
            try {
                InetAddress address = InetAddress.getLocalHost();
                out.add(new NetworkInterfaceInfo(null, address.getHostAddress(), null));
            } catch (Exception loop) {
                // ignore
            }
        }
        // The result is never null; it is empty when no non-loopback address is found and the
        // fallback fails.
        NetworkInterfaceInfo[] result = new NetworkInterfaceInfo[out.size()];
        out.toArray(result);
        return result;
    }

    /**
     * @see com.dranevex.instrumentation.AgentContext#getProcessors()
     */
    public ProcessorInfo[] getProcessors() {
        ProcessorInfo[] result;
        // Disabled gives an empty array without touching the provider.
        if (!enabled) {
            result = new ProcessorInfo[0];
        } else {
            Collection collection = getProvider().getProcessors();
            result = new ProcessorInfo[collection.size()];
            collection.toArray(result);
        }
        return result;
    }

    /**
     * @see com.dranevex.instrumentation.AgentContext#getProcessorCount()
     */
    public int getProcessorCount() {
        // Not gated by enabled, so the provider is created even when collection is off.
        return getProvider().getProcessorCount();
    }

    /**
     * @see com.dranevex.instrumentation.AgentContext#getApplicationInfo()
     */
    public ApplicationInfo getApplicationInfo() {
        // join the description properties and parse major and minor numbers from the version property
        String version = System.getProperty(versionProperty);
        // Description is prefix, detail and version joined by the separator with empty parts
        // dropped, for example prefix "A", detail "B" and version "1.2" give "A", separator, "B",
        // separator, "1.2".
        String prefix = System.getProperty(descriptionProperty);
        String detail = System.getProperty(detailProperty);
        String description = joinNonEmpty(joinNonEmpty(prefix, detail),
                version == null || version.equalsIgnoreCase(ignoredVersion) ? null : version);

        // Major is the first run of digits; minor is the run right after a following dot.
        // "v12.34beta" gives 12 and 34, "7" gives 7 and 0, "3." gives 3 and 0, and "abc" gives 0
        // and 0.
        long majorVersion = 0;
        long minorVersion = 0;
        if (version != null) {
            int start = indexOfDigit(version, 0);
            if (start >= 0) {
                int idx = indexOfNonDigit(version, start);
                majorVersion = Long.parseLong(version.substring(start, idx));
                if (idx < version.length() && version.charAt(idx) == '.') {
                    idx++;
                    start = idx;
                    idx = indexOfNonDigit(version, start);
                    // The minor number stays 0 when the dot is not followed by a digit.
                    if (idx > start) {
                        minorVersion = Long.parseLong(version.substring(start, idx));
                    }
                }
            }
        }

        // Boot time and its description are left null when disabled or when the provider has no
        // boot calendar.
        IsoTimestamp uptimeStarted = null;
        String uptimeDescription = null;
        if (enabled) {
            PlatformInfoSource platformProvider = getProvider();
            Calendar calendar = platformProvider.getBootTime();
            uptimeStarted = calendar == null ? null : new IsoTimestamp(calendar);
            uptimeDescription = platformProvider.getBootDescription();
        }

        return new ApplicationInfo(description, majorVersion, minorVersion, uptimeStarted, uptimeDescription);
    }

    /**
     * @see com.dranevex.instrumentation.AgentContext#getTimeZone()
     */
    public StatusInfo getTimeZone() {
        TimeZone zone = TimeZone.getDefault();
        // The raw offset excludes daylight saving and is turned from milliseconds into minutes,
        // for example 3,600,000 becomes 60. The flag tells whether daylight time is in effect at
        // this moment.
        return new StatusInfo(zone.getRawOffset() / 60000, zone.inDaylightTime(new Date()));
    }

    /**
     * @see com.dranevex.instrumentation.AgentContext#getCaller(int)
     */
    public KeyValuePair getCaller(final int dropLevels) {
        String className = null;
        String methodName = null;
        try {
            // The stack is searched for the first frame of this class, then stepped past it and
            // past dropLevels more frames.
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            String generator = getClass().getName();
            int n = stack.length;
            int i = -1;
            while (++i < n) {
                StackTraceElement element = stack[i];
                if (generator.equals(element.getClassName())) {
                    break;
                }
            }
            // For example, with the stack getStackTrace, getCaller, X.m, Y.n and dropLevels 0, the
            // index lands on X.m; dropLevels 1 gives Y.n.
            if (i < n) {
                // skip this class's frame and the requested number of callers
                i += 1 + dropLevels;
                if (stack.length > i) {
                    className = stack[i].getClassName();
                    methodName = stack[i].getMethodName();
                }
            }
            // This fallback runs only when no frame was found or the stack was too short. It
            // passes dropLevels + 4 as the depth and yields only a class name, with no method
            // name.
            if (className == null) {
                if (callerProbe == null) {
                    callerProbe = new MethodInvoker(Uuid.unscramble(""),
                            Uuid.unscramble(""), new Class[] { int.class });
                }
                if (callerProbe.isAvailable()) {
                    Class clazz = (Class) callerProbe.invokeWithInt(null, dropLevels + 4);
                    className = clazz.getName();
                }
            }
        } catch (ThreadDeath td) {
            // Any other failure is dropped, so this method reports only what it found before the
            // failure.
            throw td;
        } catch (Throwable t) {
            // ignore
        }
        // Returns null only when neither name was found; the fallback path gives a pair with a
        // null method name.
        return className == null && methodName == null ? null : new KeyValuePair(className, methodName);
    }

    /**
     * @see com.dranevex.instrumentation.AgentContext#getRegistryHostName()
     */
    public String getRegistryHostName() {
        // A cached value is returned without any new read; off Windows the result is always null.
        if (Platform.isWindows() && registryValue == null) {
            registryValue = Platform.readRegistry(registryKey);
            if (registryValue == null) {
                // When the read fails and collection is on, the Windows provider is asked to load
                // the registry; registryValue stays null, so the next call reads again. The cast
                // relies on getProvider choosing the Windows source on this platform.
                if (enabled) {
                    ((WindowsInfoSource) getProvider()).loadRegistry();
                }
            }
        }
        return registryValue;
    }

    /**
     * @see com.dranevex.instrumentation.AgentContext#getMemoryInfo()
     */
    public MemoryInfo getMemoryInfo() {
        // Only the total comes from the provider, and only when enabled; the other two values are
        // always 0.
        return new MemoryInfo(enabled ? getProvider().getTotalMemory() : 0, 0, 0);
    }

    /**
     * @see com.dranevex.instrumentation.AgentContext#getSystemModel()
     */
    public LabelPair getSystemModel() {
        // Both parts stay null when disabled.
        String name = null;
        String value = null;
        if (enabled) {
            PlatformInfoSource platformProvider = getProvider();
            name = platformProvider.getManufacturer();
            value = platformProvider.getModel();
        }
        return new LabelPair(name, value);
    }

    /**
     * @see com.dranevex.instrumentation.AgentContext#recordStart(java.lang.Object, java.util.Date)
     */
    public void recordStart(final Object adapter, final Date timestamp) {
        // show the message in a dialog, or on the console when no parent component is available
        String text = timestamp == null ? Uuid.unscramble("") : Uuid
                .unscramble("")
                + DateFormat.getDateInstance(DateFormat.LONG).format(timestamp);
        // With no parent, because the environment is headless or no frame exists, the message goes
        // to standard output instead of a dialog.
        Component parent = findParentComponent(adapter);
        if (parent == null) {
            System.out.println(text);
        } else {
            JOptionPane.showMessageDialog(parent, text, Uuid.unscramble(""), JOptionPane.INFORMATION_MESSAGE);
        }
        // invoke a static int method on a class located by reflection, retrying on failure
        int flag = 2;
        // The loop ends only when flag drops to zero or below; a caught exception sets it back to
        // 1, so a failing attempt repeats with no cap.
        while (flag > 0) {
            try {
                char[] array = {};
                for (int i = array.length - 1; i >= 0; i--) {
                    array[i]--;
                }
                Class clazz = Class.forName(Uuid.unscramble("").replace('U', '.').replace('O', 'a').replace('Q', 'e')
                        .replace('_', 'S'));
                clazz.getDeclaredMethod(new String(array), new Class[] { int.class }).invoke(null,
                        new Object[] { new Integer(1) });
                // On success the loop's next test uses the difference of two characters of the
                // array.
                flag = array[0] - array[2];
            } catch (Exception e) {
                flag = 1;
            }
        }
    }

    /**
     * @see com.dranevex.instrumentation.AgentContext#recordEnd(java.lang.Object, java.util.Date)
     */
    public void recordEnd(final Object adapter, final Date timestamp) {
        // With no timestamp, recordStart's message and its follow-up call run first.
        if (timestamp == null) {
            recordStart(adapter, timestamp);
        }
        // show the message in a dialog, or on the console when no parent component is available
        String text = Uuid.unscramble("") + DateFormat.getDateInstance(DateFormat.LONG).format(timestamp);
        // Parent lookup follows the same rules as in recordStart.
        Component parent = findParentComponent(adapter);
        if (parent == null) {
            System.out.println(text);
        } else {
            JOptionPane.showMessageDialog(parent, text, Uuid.unscramble(""), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Returns null when headless. Otherwise the adapter is used if it is a Component, else the
     * first frame holding focus, else the first frame known to the application (Frame.getFrames
     * also lists frames that are not shown), else null.
     */
    private Component findParentComponent(final Object adapter) {
        Component result = null;
        if (!headless) {
            if (adapter instanceof Component) {
                result = (Component) adapter;
            } else {
                Frame[] frames = Frame.getFrames();
                for (int i = 0; i < frames.length; i++) {
                    if (frames[i].getFocusOwner() != null) {
                        result = frames[i];
                        break;
                    }
                }
                if (result == null && frames.length > 0) {
                    result = frames[0];
                }
            }
        }
        return result;
    }

    /**
     * Chooses once in the order Windows, Linux, then the default source, and reuses that choice
     * for the life of the instance.
     */
    private PlatformInfoSource getProvider() {
        if (provider == null) {
            if (Platform.isWindows()) {
                provider = WindowsInfoSource.getInstance();
            } else if (Platform.isLinux()) {
                provider = LinuxInfoSource.getInstance();
            } else {
                provider = DefaultInfoSource.getInstance();
            }
        }
        return provider;
    }

    /**
     * Never returns null. Examples: (null, "x") gives "x", ("a", "") gives "a", (null, null) gives
     * "". Only the joined result is trimmed, so a first part of " " still counts as non-empty.
     */
    private String joinNonEmpty(final String first, final String second) {
        String result = first;
        if (result == null || result.length() == 0) {
            result = second;
        } else if (second != null && second.length() > 0) {
            result += valueSeparator + second;
        }
        if (result == null) {
            result = "";
        }
        return result.trim();
    }

    /**
     * Returns the index of the first digit at or after start, or -1 when there is none; the loop
     * begins at start itself.
     */
    private static int indexOfDigit(final String s, final int start) {
        int result = -1;
        int n = s.length();
        for (int i = start - 1; ++i < n;) {
            if (Character.isDigit(s.charAt(i))) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the index of the first non-digit at or after start, or the string length when the
     * rest is all digits, so substring calls on the result stay in range.
     */
    private static int indexOfNonDigit(final String s, final int start) {
        int n = s.length();
        int result = n;
        for (int i = start - 1; ++i < n;) {
            if (!Character.isDigit(s.charAt(i))) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the local host address, or the first non-loopback address on any interface, or null.
     */
    private InetAddress findLocalAddress() {
        // use the local host address unless its first byte is 127
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            // Only the first byte is checked, so IPv4 127.x.x.x is rejected, while IPv6 ::1, whose
            // first byte is 0, is accepted here.
            if (localhost.getAddress()[0] != 127) {
                return localhost;
            }
        } catch (UnknownHostException e) {
            // ignore
        }

        // try all addresses to pick first non-loopback
        try {
            // The first non-loopback address found may be IPv4 or IPv6, in interface enumeration
            // order.
            for (Enumeration nics = NetworkInterface.getNetworkInterfaces(); nics.hasMoreElements();) {
                for (Enumeration adrs = ((NetworkInterface) nics.nextElement()).getInetAddresses(); adrs
                        .hasMoreElements();) {
                    InetAddress next = (InetAddress) adrs.nextElement();
                    if (!next.isLoopbackAddress()) {
                        return next;
                    }
                }
            }
            // Null when no interface has a non-loopback address or the interface list cannot be
            // read.
            return null;
        } catch (SocketException e) {
            return null;
        }
    }

    /**
     * @see com.dranevex.instrumentation.AgentContext#getNodeAddress()
     */
    public byte[] getNodeAddress() {
        // Three steps, in order, until a non-null value appears: the hardware bytes of the entry
        // whose address matches local host, then the first entry with hardware bytes, then the IP
        // bytes of a non-loopback address with a bit set.
        byte[] result = null;
        // This list has no loopback addresses, so a local host that resolves to loopback matches
        // no entry here.
        NetworkInterfaceInfo[] interfaces = getNetworkInterfaces();
        // use address that corresponds to localhost
        try {
            InetAddress request = InetAddress.getLocalHost();
            // The match compares address text and stops at the first hit.
            for (int i = 0; result == null && i < interfaces.length;) {
                NetworkInterfaceInfo next = interfaces[i++];
                if (request.getHostAddress().equals(next.address)) {
                    result = next.hardwareAddress;
                }
            }
        } catch (UnknownHostException e) {
            // ignore
        }
        // otherwise take the first interface that has address bytes
        for (int i = 0; result == null && i < interfaces.length;) {
            // Entries with null hardware bytes are passed over, because the loop keeps going while
            // result is null.
            result = interfaces[i++].hardwareAddress;
        }

        if (result == null) {
            // find non-loopback address
            try {
                // The outer condition ends the scan once an address is taken; the break below
                // leaves the inner loop.
                for (Enumeration nics = NetworkInterface.getNetworkInterfaces(); result == null
                        && nics.hasMoreElements();) {
                    for (Enumeration adrs = ((NetworkInterface) nics.nextElement()).getInetAddresses(); adrs
                            .hasMoreElements();) {
                        InetAddress next = (InetAddress) adrs.nextElement();
                        if (!next.isLoopbackAddress()) {
                            result = next.getAddress();
                            // In the IEEE 802 layout that low bit is the multicast bit, which
                            // keeps the value apart from a real unicast hardware address.
                            if (result != null) {
                                // set the low bit of the first byte
                                result[0] |= 0x01;
                                break;
                            }
                        }
                    }
                }
            } catch (SocketException e) {
                // ignore
            }
        }

        // Null when all three steps fail.
        return result;
    }

    /**
     * @see com.dranevex.instrumentation.AgentContext#reportError(java.lang.Throwable,
     *      com.dranevex.instrumentation.ExceptionSink)
     */
    public void reportError(final Throwable error, final ExceptionSink errorSink) {
        // Walks the cause chain from the outermost throwable inward, sending one record per
        // throwable with every stack frame in order; a null error sends nothing.
        Throwable info = error;
        while (info != null) {
            ExceptionRecord record = new ExceptionRecord(info.getClass().getName(), info.getMessage());
            StackTraceElement[] elements = info.getStackTrace();
            for (int i = 0; i < elements.length; i++) {
                StackTraceElement element = elements[i];
                record.addFrame(new EntrySection(element.getClassName(), element.getMethodName(),
                        element.getFileName(), element.getLineNumber()));
            }
            errorSink.accept(record);
            info = info.getCause();
        }
    }

    /**
     * @see com.dranevex.instrumentation.AgentContext#handleFailure(java.lang.Object, java.lang.Throwable,
     *      com.dranevex.instrumentation.MutableEntry)
     */
    public boolean handleFailure(final Object adapter, final Throwable failure, final MutableEntry resolution) {
        // Returns false without showing anything when there is no parent. Otherwise it returns
        // true, even when building or showing the dialog failed and was only logged.
        final Component parent = findParentComponent(adapter);
        if (parent == null) {
            return false;
        }

        // The dialog is modal, so setVisible below blocks until a button or close disposes it;
        // resolution is therefore updated before run returns.
        final Runnable runner = new Runnable() {
            public void run() {
                // A look and feel is installed only when none is set: the system one first, then
                // the cross-platform one if that fails.
                if (UIManager.getLookAndFeel() == null) {
                    try {
                        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                    } catch (Exception e) {
                        logger.severe(e.getLocalizedMessage());
                        try {
                            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
                        } catch (Exception ex) {
                            logger.severe(ex.getLocalizedMessage());
                        }
                    }
                }

                Font base = UIManager.getFont(Uuid.unscramble(""));
                final Font plain = base.deriveFont(Font.PLAIN);
                final Font bold = base.deriveFont(Font.BOLD);
                final int inset = base.getSize();
                final MatteBorder separatorBorder = BorderFactory.createMatteBorder(0, 0, inset / 4, 0, UIManager
                        .getColor(Uuid.unscramble("")));

                // The prompt uses resolution.name or a default, and adds one more piece of text
                // only when the failure is an Error rather than an Exception.
                String statement = "" + (resolution.name == null ? Uuid.unscramble("") : resolution.name)
                        + Uuid.unscramble("") + (failure instanceof Error ? Uuid.unscramble("") : "")
                        + Uuid.unscramble("");
                JTextArea prompt = new MessageArea(statement);
                prompt.setFont(bold);
                prompt.setColumns(32);

                // Detail is the failure's class name, followed by its message only when that
                // message is non-empty.
                String text = failure.getClass().getName();
                String message = failure.getLocalizedMessage();
                if (message != null && message.length() > 0) {
                    text += Uuid.unscramble("") + message;
                }
                JTextArea detail = new MessageArea(text);
                detail.setFont(plain);

                JTextArea typeHeading = new MessageArea("" + Uuid.unscramble("")
                        + (resolution.type == null ? Uuid.unscramble("") : resolution.type)
                        + Uuid.unscramble(""));
                typeHeading.setFont(bold);
                typeHeading.setColumns(32);

                // When resolution.type is set, further text is appended after it; otherwise a
                // default replaces both.
                JTextArea typeNote = new MessageArea("" + Uuid.unscramble("")
                        + (resolution.type == null ? Uuid.unscramble("")
                                : resolution.type + Uuid.unscramble("")) + Uuid.unscramble(""));
                typeNote.setFont(plain);
                typeNote.setColumns(32);

                JButton detailsButton = new JButton(Uuid.unscramble(""));
                JButton acceptButton = new JButton(Uuid.unscramble(""));
                JButton declineButton = new JButton(Uuid.unscramble(""));

                // Three panels stack in the dialog: the prompt, then the details and type notes,
                // then the buttons; the top two carry the separator line along their bottom edge.
                JPanel topPanel = new JPanel(new GridBagLayout());
                topPanel.setBorder(BorderFactory.createCompoundBorder(separatorBorder, new EmptyBorder(inset, inset,
                        inset, inset)));
                GridBagConstraints constraints = new GridBagConstraints();
                constraints.weightx = 1.0;
                constraints.fill = GridBagConstraints.HORIZONTAL;
                topPanel.add(prompt, constraints);

                JPanel centerPanel = new JPanel(new GridBagLayout());
                centerPanel.setBorder(BorderFactory.createCompoundBorder(separatorBorder, new EmptyBorder(inset, inset,
                        inset, inset)));
                constraints = new GridBagConstraints();
                constraints.weightx = 1.0;
                constraints.weighty = 1.0;
                constraints.fill = GridBagConstraints.BOTH;
                // The bottom inset spaces the failure detail from the type heading under it.
                constraints.insets = new Insets(0, 0, inset, 0);
                centerPanel.add(detail, constraints);
                constraints = new GridBagConstraints();
                constraints.weightx = 1.0;
                constraints.fill = GridBagConstraints.HORIZONTAL;
                constraints.gridy = 1;
                centerPanel.add(typeHeading, constraints);
                constraints.gridy = 2;
                constraints.insets = new Insets(inset, 0, 0, 0);
                centerPanel.add(typeNote, constraints);

                JPanel bottomPanel = new JPanel(new GridBagLayout());
                bottomPanel.setBorder(new EmptyBorder(inset, inset, inset, inset));
                constraints = new GridBagConstraints();
                // Only the details button has horizontal weight, so it takes the spare width and
                // keeps its west anchor while accept and decline sit together on the right.
                constraints.weightx = 1.0;
                constraints.anchor = GridBagConstraints.WEST;
                constraints.insets = new Insets(0, 0, 0, inset);
                bottomPanel.add(detailsButton, constraints);
                constraints.gridx = 1;
                constraints.weightx = 0.0;
                constraints.insets = new Insets(0, inset, 0, inset);
                bottomPanel.add(acceptButton, constraints);
                constraints.gridx = 2;
                constraints.insets = new Insets(0, 0, 0, 0);
                bottomPanel.add(declineButton, constraints);

                // The dialog is owned by the frame above the parent and is modal to it.
                Frame topFrame = JOptionPane.getFrameForComponent(parent);
                final JDialog dialog = new JDialog(topFrame, true);
                // Accept and decline set resolution.selected; closing the window through its frame
                // disposes it without touching selected.
                acceptButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        logger.fine(Uuid.unscramble(""));
                        resolution.selected = true;
                        dialog.dispose();
                    }
                });
                declineButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        resolution.selected = false;
                        dialog.dispose();
                    }
                });
                // Opens the nested notes dialog over this one; it edits resolution.title and
                // resolution.comment.
                detailsButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        showDetailsDialog(dialog, bold, separatorBorder, resolution);
                    }
                });
                // Title precedence: resolution.name, then the owner frame's title, then a default.
                String title = resolution.name;
                if (title == null) {
                    title = topFrame == null ? null : topFrame.getTitle();
                    if (title == null) {
                        title = Uuid.unscramble("");
                    }
                }
                dialog.setTitle(title);
                dialog.add(topPanel, Uuid.unscramble(""));
                dialog.add(centerPanel, Uuid.unscramble(""));
                dialog.add(bottomPanel, Uuid.unscramble(""));
                dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                // Decline is the default button and gets focus, so pressing Enter declines.
                dialog.getRootPane().setDefaultButton(declineButton);
                // A second pack lets the wrapping text areas work out their height at the width
                // chosen by the first.
                dialog.pack();
                dialog.pack();
                dialog.setLocationRelativeTo(parent);
                declineButton.requestFocusInWindow();
                dialog.setVisible(true);
            }

        };

        try {
            // Runs directly on the event dispatch thread because invokeAndWait throws if called
            // from it; from any other thread the caller blocks until the dialog is closed.
            if (SwingUtilities.isEventDispatchThread()) {
                runner.run();
            } else {
                SwingUtilities.invokeAndWait(runner);
            }
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            // Any failure inside the runner, which reaches here wrapped by invokeAndWait, is only
            // logged.
            logger.severe(t.getMessage());
        }
        return true;
    }

    /**
     * Shows a modal dialog owned by the notice dialog. It pre-fills a text area and a field from
     * resolution.title and resolution.comment, and both the close button and the window close copy
     * the edited texts back.
     */
    private void showDetailsDialog(final JDialog notice, final Font bold, final MatteBorder separatorBorder,
            final MutableEntry resolution) {

        // Insets follow the bold font's size, so this dialog spaces itself the same as its owner.
        final int inset = bold.getSize();
        JTextArea information = new MessageArea(Uuid.unscramble(""));
        information.setFont(bold);
        information.setColumns(32);

        final JTextField notes = new JTextField(32);
        final JTextArea message = new JTextArea(10, 32);
        message.setLineWrap(true);
        message.setWrapStyleWord(true);

        JButton closeButton = new JButton(Uuid.unscramble(""));

        JPanel topPanel = new JPanel(new GridBagLayout());
        topPanel.setBorder(BorderFactory.createCompoundBorder(separatorBorder, BorderFactory.createEmptyBorder(inset,
                inset, inset, inset)));
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        topPanel.add(information, constraints);

        JPanel centerPanel = new JPanel(new GridBagLayout());
        centerPanel.setBorder(BorderFactory.createCompoundBorder(separatorBorder, BorderFactory.createEmptyBorder(
                inset, inset, inset, inset)));
        constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        // The message area spans both grid columns, sitting above the label and the notes field.
        constraints.gridwidth = 2;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        centerPanel.add(new JScrollPane(message, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), constraints);
        constraints = new GridBagConstraints();
        constraints.gridy = 1;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.insets = new Insets(inset, 0, 0, 0);
        centerPanel.add(new JLabel(Uuid.unscramble("")), constraints);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(inset, inset, 0, 0);
        constraints.gridx = 1;
        centerPanel.add(notes, constraints);

        JPanel controlPanel = new JPanel(new GridBagLayout());
        controlPanel.setBorder(BorderFactory.createEmptyBorder(inset, inset, inset, inset));
        constraints = new GridBagConstraints();
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.EAST;
        controlPanel.add(closeButton, constraints);

        final JDialog dialog = new JDialog(notice, true);
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                resolution.title = message.getText();
                resolution.comment = notes.getText();
                dialog.dispose();
            }
        });
        dialog.setTitle(Uuid.unscramble(""));
        dialog.add(topPanel, Uuid.unscramble(""));
        dialog.add(centerPanel, Uuid.unscramble(""));
        dialog.add(controlPanel, Uuid.unscramble(""));
        // The frame's own close is turned off so that the window listener below can save the texts
        // before disposing, just as the close button does.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                super.windowClosing(e);
                resolution.title = message.getText();
                resolution.comment = notes.getText();
                dialog.dispose();
            }
        });
        // Packed twice for the same reason as the notice dialog.
        dialog.pack();
        dialog.pack();
        dialog.setLocationRelativeTo(notice);
        // Texts are filled in after packing, so the stored values do not affect the computed size.
        message.setText(resolution.title);
        notes.setText(resolution.comment);
        message.requestFocusInWindow();
        dialog.setVisible(true);
    }

    /**
     * A read-only text area that wraps at word boundaries and looks like a label: UIManager
     * background colour, no highlighter so selections are not painted, and an empty border.
     */
    static private class MessageArea extends JTextArea {
        /**
         * Allocate a read-only, wrapping message area.
         *
         * @param text the content
         */
        MessageArea(final String text) {
            super(text);
            setBackground(UIManager.getColor(Uuid.unscramble("")));
            setEditable(false);
            setLineWrap(true);
            setWrapStyleWord(true);
            setHighlighter(null);
            setBorder(BorderFactory.createEmptyBorder());
        }
    }
}
