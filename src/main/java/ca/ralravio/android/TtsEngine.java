/*
 * Wraps a native speech engine behind one lazily created shared instance. The library loads when
 * the class initializes. Setup runs on a background thread started by initAsync and reports its
 * result through the listener's onInitialized. Until setup finishes, speak, stop, resume,
 * setVoice, setParameter and destroy return 140001 and getParameter returns null. The public
 * methods are synchronized on the instance and share the initialized and busy flags, which block
 * use before setup and a second concurrent setup. The private dispatch and notify methods forward
 * engine output to the listener whenever one is set.
 */
package ca.ralravio.android;

public final class TtsEngine
{
    static
    {
        // Runs once, on first use of the class, so the native methods are bound before any
        // instance exists.
        System.loadLibrary("neonuijni");
    }

    private static final String TAG = "AliTts_JAVA";
    private TtsListener listener;
    /**
     * Set by initializeEngine when setup finishes, whatever its result. Cleared only by a destroy
     * whose native call returns 100000.
     */
    private boolean initialized = false;
    /**
     * True while background setup runs. A second initAsync in that window returns at once without
     * starting another thread.
     */
    private boolean busy = false;
    private static TtsEngine instance;

    private TtsEngine()
    {
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized TtsEngine getInstance()
    {
        if (instance == null)
        {
            instance = new TtsEngine();
        }
        return instance;
    }

    private void dispatchData(byte[] paramArrayOfByte, int paramInt,
                              byte[] paramArrayOfByte1)
    {
        if (listener != null)
        {
            listener.onData(paramArrayOfByte, paramInt, paramArrayOfByte1);
        }
    }

    private int initializeEngine(TtsListener paramTTSListener, String paramString1,
                                 String paramString2)
    {
        int i = OO0O00000O0OOOOOO0OOO0O00OOO0O0OO0OO0(paramString1, paramString2);

        // The second native setup step runs only when the first returns 100000. Otherwise the
        // first result is reported and returned as it is.
        if (100000 == i)
        {
            i = OOO0OOO00OO0OO0O000O000OO00O0O0O0O00O();
        }

        initialized = true;
        busy = false;

        listener.onInitialized(i);

        return i;
    }

    private void notifyComplete(int paramInt)
    {
        if (listener != null)
        {
            listener.onDone(paramInt);
        }
    }

    private void notifyEvent(int paramInt)
    {
        if (listener != null)
        {
            listener.onEvent(TtsListener.TtsEvent.fromInt(paramInt));
        }
    }

    public final synchronized int speak(String paramString1,
                                        String paramString2, String paramString3)
    {

        if (!initialized)
        {
            return 140001;
        }

        // Only the third argument is passed to the engine call.
        return O0O000OO0OOOOOOOOOO00OO0OOOOOOOOOO00O(paramString3);
    }

    public final synchronized int stop()
    {
        if (!initialized)
        {
            return 140001;
        }
        return OOOO0OO0000O0000OO0O0000OOO000O00OOO0();
    }

    public final synchronized String getVersion()
    {
        return OOOO0O000OO00O0OOOO00000OOOO0O0OOO0OO();
    }

    public final synchronized int resume()
    {
        if (!initialized)
        {
            return 140001;
        }
        return OO00O0O00OOOOO00O0OOOOO0O000O00OOOO00();
    }

    public final synchronized int destroy()
    {
        if (!initialized)
        {
            return 140001;
        }

        int i = OOOOO0OOO00000OO000O0OO00OOO0000O0000();

        // The listener and the initialized flag are cleared only when the release call returns
        // 100000. Otherwise the engine stays usable.
        if (i == 100000)
        {
            listener = null;
            initialized = false;
        }

        // Runs whatever the earlier result was, after the flags have been updated.
        OOO0O0OO00OOOOO00OOOOOOO0OOOO0OOOO000();

        return i;
    }

    public final synchronized int initAsync(final TtsListener listener, final String paramString1,
                                            final String paramString2)
    {
        // An existing or in-progress setup also yields 100000, the same value returned after
        // starting a thread. The caller therefore learns the real outcome only through
        // onInitialized.
        if (initialized)
        {
            return 100000;
        }

        if (busy)
        {
            return 100000;
        }

        // Both fields are set before the thread starts, as initializeEngine reads the listener
        // and clears busy.
        this.listener = listener;

        busy = true;

        new Thread(new Runnable()
        {
            public void run()
            {
                initializeEngine(listener, paramString1, paramString2);
            }
        }).start();

        return 100000;
    }

    public final synchronized String getParameter(String paramString)
    {
        if (!initialized)
        {
            return null;
        }

        return OOO0O00OO0OO00O0O00O0O0O000000OO0OOO0(paramString);
    }

    public final synchronized int setVoice(String paramString)
    {
        if (!initialized)
        {
            return 140001;
        }
        return O0O0OO00OOOOO00O00OOO00OO0OOOOO0OO000();
    }

    public final synchronized int setParameter(String paramString1,
                                               String paramString2)
    {
        new StringBuilder("param:").append(paramString1)
                .append("; value:").append(paramString2);
        if (!initialized)
        {
            return 140001;
        }
        return OOOO0O0OOO0O0000O00O0O0O000000OO00OOO(paramString1, paramString2);
    }

    private native int O0O000OO0OOOOOOOOOO00OO0OOOOOOOOOO00O(String p0);

    private native int O0O0OO00OOOOO00O00OOO00OO0OOOOO0OO000();

    private native int OO00O0O00OOOOO00O0OOOOO0O000O00OOOO00();

    private native int OO0O00000O0OOOOOO0OOO0O00OOO0O0OO0OO0(String p0, String p1);

    private native String OOO0O00OO0OO00O0O00O0O0O000000OO0OOO0(String p0);

    private native int OOO0O0OO00OOOOO00OOOOOOO0OOOO0OOOO000();

    private native int OOO0OOO00OO0OO0O000O000OO00O0O0O0O00O();

    private native String OOOO0O000OO00O0OOOO00000OOOO0O0OOO0OO();

    private native int OOOO0O0OOO0O0000O00O0O0O000000OO00OOO(String p0, String p1);

    private native int OOOO0OO0000O0000OO0O0000OOO000O00OOO0();

    private native int OOOOO0OOO00000OO000O0OO00OOO0000O0000();
}
