/*
 * Base class for one numbered tape channel, pairing a player side and a recorder side. The player
 * loads a file through FormatLoader into a CassetteStream held in trackState, and the recorder
 * keeps a target path and a RandomAccessFile that close() releases. Status lines go through
 * AppUtil using labels that init builds from the track index, so init must run before any loading
 * or status output. An optional EmulatorControl listener is told about pauses, stop changes,
 * rewinds and closes.
 */
package hal8999.device;

import hal8999.bas.CassetteStream;
import hal8999.bas.FormatLoader;
import hal8999.editor.AppException;
import hal8999.editor.AppUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Subclasses may override drain, reset, showIdle and getTrackSuffix; every other public method
 * here is final.
 */
public abstract class BaseChannel
{
    /**
     * Four spinner frames for subclasses to cycle through; the recorder set is the same frames
     * followed by a REC marker.
     */
    protected static final String[] playerFrames = new String[]
    {
        "[*___*] ", "[* __*] ", "[*_ _*] ", "[*__ *] "
    };
    
    protected static final String[] recorderFrames = new String[]
    {
        "[*___*] *REC", "[* __*] *REC", "[*_ _*] *REC", "[*__ *] *REC"
    };
    
    private String      playerTitle;  // "CMT #<track> [PLAYER]"
    protected String    recorderTitle;  // "CMT #<track> [RECORDER]"
    private String      playingPrefix;  // "CMT[<track>] [> "
    private String      stoppedPrefix;  // "CMT[<track>] [] "
    private String      recordingLabel;  // "CMT[<track>] *REC"
    /**
     * Set by init to trackLabel, plus a bracketed suffix when there are several channels and
     * getTrackSuffix returns one.
     */
    private String      displayName;
    private String      trackLabel;
    private String      monitorName;  // "CMT<displayName> Monitor"
    private boolean     active;
    
    /**
     * Bit mask tested against the stream status in refreshStatus and passed to the loader and to
     * skipUntilStatus; a matching bit is treated as a stop point.
     */
    private int         stopMask;
    private String      loadedFileName;
    /**
     * Null whenever no tape is loaded; isEmpty and most display methods test this first.
     */
    protected CassetteStream trackState;
    /**
     * When true, every successful load and every title or stop status forces stopped to true.
     */
    private boolean     pauseMode;
    public boolean      stopped;
    
    /**
     * Stays zero under the one-argument constructor; it is only used when waveTables is non-null.
     */
    private int         speed;
    /**
     * Null selects the plain loader and makes refreshStatus print the block line on every non-zero
     * status.
     */
    protected int[][]   waveTables;
    protected String    recordedPath;
    protected RandomAccessFile recordFile;
    /**
     * Last key and value passed to showStatus, kept so refreshProgress and setActive can print
     * them again.
     */
    private String      lastKey;
    private String      lastValue;
    /**
     * Set to zero on activation, after each non-zero refreshStatus and when pause mode is toggled.
     */
    protected int       counter;
    protected int       elapsed;
    private String      configName;
    private EmulatorControl listener;
    
    /**
     * Turns a monitor name into a volume label, for example "CMT#1 Monitor" becomes "#1 Monitor
     * Volume"; any other string is returned unchanged.
     */
    public static final String toVolumeLabel(String s)
    {
        if (s.startsWith("CMT") && s.endsWith("Monitor"))
            return new StringBuffer(s.substring(3)).append(" Volume")
            .toString();
        return s;
    }

    public BaseChannel(AbstractConfig config, int speed)
    {
        this.stopMask = 188;
        this.configName = config.configName;
        this.speed = speed;
    }

    public BaseChannel(AbstractConfig config)
    {
        this.stopMask = 188;
        this.configName = config.configName;
    }

    /**
     * i is the zero-based channel index and also indexes config.cmtPauseFlags. For i = 0 the
     * labels become "CMT #1 [PLAYER]", "CMT[1] [> " and "#1", and the monitor name becomes "CMT#1
     * Monitor".
     */
    public final void init(AbstractConfig config, int i, int channelCount)
    {
        pauseMode =  config.cmtPauseFlags[i];
        
        int track = i + 1;
        playerTitle = new StringBuffer("CMT #").append(track).append
                          (" [PLAYER]").toString();
        recorderTitle = new StringBuffer("CMT #").append(track).append
                            (" [RECORDER]").toString();
        playingPrefix = new StringBuffer("CMT[").append(track).append
                            ("] [> ").toString();
        stoppedPrefix = new StringBuffer("CMT[").append(track).append
                            ("] [] ").toString();
        recordingLabel = new StringBuffer("CMT[").append(track).append
                             ("] *REC").toString();
        trackLabel = new StringBuffer("#").append(track).toString();
        displayName = trackLabel;
        
        // A single channel never gets a suffix, even if getTrackSuffix would return one.
        if (channelCount > 1)
        {
            String suffix = getTrackSuffix();
            if (suffix != null)
                displayName = new StringBuffer().append(displayName).append
                                  (" [").append(suffix).append("]").toString();
        }
        monitorName = new StringBuffer("CMT").append(displayName).append
                          (" Monitor").toString();
    }

    public final void setListener(EmulatorControl playbackListener)
    {
        listener = playbackListener;
    }

    public void drain() { }
    
    /**
     * Reprints progress only while the channel is active and a tape is loaded.
     */
    public void reset()
    {
        if (active && trackState != null)
            refreshProgress();
    }

    public final void setActive(boolean activate)
    {
        // Calling with the current state does nothing, so neither the counters nor the status line
        // are reset.
        if (activate == active)
            return;
        
        if ((active = activate))
        {
            showIdle();
            counter = 0;
            elapsed = 0;
        }
        else
        {
            // Twelve spaces, the same width as the idle frame, clear the status area.
            AppUtil.printStatus(0, "            ", false);
            
            if (trackState != null)
            {
                // The sign of n picks the message. A positive n reports the skipped byte count
                // under the last key, zero just refreshes the status, and a negative n is shown as
                // a percentage, so -40 prints 40%.
                int n = trackState.skipBytes();
                
                if (n > 0)
                {
                    showStatus(lastKey, new StringBuffer("<skip:")
                                            .append(n).append("byte>")
                                            .toString());
                    refreshStatus();
                }
                else if (n == 0)
                    refreshStatus();
                else if (n < 0)
                    showPercent(-n);
            }
            
            // Deactivation always ends with close(), which notifies the listener and releases any
            // open record file.
            close();
        }
    }
    
    public void showIdle() { AppUtil.printStatus(0, "[*___*]     ", false); }
    public final File loadPlayer(File file, int title)
    {
        return openPlayer(file, title);
    }
    
    /**
     * Any earlier tape is cleared and the listener paused before the new file is checked, so a
     * failed load leaves the player empty. A null file logs a removal only if a file was loaded
     * before. A directory comes back unchanged, and a load error returns the nearest directory.
     */
    private File openPlayer(File file, int title)
    {
        boolean hadFile = loadedFileName != null;
        close();
        trackState = null;
        loadedFileName = null;
        
        if (listener != null)
            listener.pause();
        
        if (file == null)
        {
            if (hadFile)
                AppUtil.logRemoved(playerTitle, null);
            return null;
        }
        else
        {
            file = AppUtil.checkExistingFile(playerTitle, file);
            if (file.isDirectory())
                return file;
            
            try
            {
                if (waveTables == null)
                    trackState = FormatLoader.loadFile(file, title,
                                                           configName);
                else
                    trackState = FormatLoader.loadFileWithOptions
                                     (file, title, stopMask, configName,
                                      speed, waveTables, 0);
            }
            catch(AppException appException)
            {
                trackState = null;
                AppUtil.warnException(playerTitle, appException);
                return AppUtil.nearestDirectory(file);
            }
            
            loadedFileName = file.getName();
            AppUtil.logRemoved(playerTitle, loadedFileName);
            // A new tape starts stopped if pause mode is on; otherwise the previous stopped state
            // is kept.
            setStopped(pauseMode || stopped);
            AppUtil.print(trackState.buildText());
            refreshStatus();
            return file;
        }
    }

    public final boolean isEmpty() { return trackState == null; }
    
    /**
     * A negative title rewinds the current title, zero skips forward to the next status matching
     * stopMask, and a positive value seeks to that title number.
     */
    public final void seek(int title)
    {
        if (trackState == null)
            return;
        
        if (title < 0)
            trackState.rewindTitle();
        else if (title == 0)
            trackState.skipUntilStatus(stopMask);
        else
            trackState.seekTitle(title);
        
        refreshStatus();
    }

    public final void toggleStopped()
    {
        if (trackState == null)
            return;
        
        // Flips the flag and tells the listener, then reprints progress under the new prefix.
        setStopped(!stopped);
        refreshProgress();
    }

    private void setStopped(boolean flag)
    {
        stopped = flag;
        if (listener != null)
            listener.setPaused(stopped);
    }

    protected final void refreshStatus()
    {
        // A zero status returns early, leaving the counter and all output untouched.
        int i = trackState.getStatus();
        if (i == 0)
            return;
        
        // bit 0x20: print the title header
        if ((i & 0x20) > 0)
        {
            setStopped(pauseMode || stopped);
            AppUtil.println
                ("------------------------------------------------");
            showStatus(new StringBuffer("#").append
                           (AppUtil.padLeftSpaces(trackState.getTitleNumber(),
                                                  3)).toString(),
                       trackState.getTitleName());
            
            String s = trackState.getTitleKeyMap();
            if (s != null)
                AppUtil.logEntry("\t*KEY", s);
            
            s = trackState.getTitlePanel();
            if (s != null)
                AppUtil.logEntry("\t*PNL", s);
            
            s = trackState.getTitleDescription();
            if (s != null)
                AppUtil.println(AppUtil.prefixLines(s, "\t"));
        }
        
        // On a stop bit the channel stops if pause mode is on, and the block position is reset.
        if ((i & stopMask) > 0)
        {
            setStopped(pauseMode || stopped);
            trackState.resetBlockPos();
        }
        
        // With wave tables loaded, the block line is printed only when bit 0x1 is set.
        if (waveTables == null || (i & 0x1) > 0)
            showStatus(AppUtil.padLeftZeros
                           (trackState.getTitleBlockCount(),4),
                       trackState.getBlockName());
        counter = 0;
    }
    
    /**
     * The prefix shows the play or stop state, so toggling stopped changes the prefix the next
     * time anything is printed.
     */
    private void showStatus(String key, String value)
    {
        lastKey = key;
        lastValue = value;
        
        if (stopped)
            AppUtil.logEntry(new StringBuffer().append(stoppedPrefix).append
                                 (key).toString(), value);
        else
            AppUtil.logEntry(new StringBuffer().append(playingPrefix).append
                                 (key).toString(), value);
    }
    
    private void refreshProgress()
    {
        // A progress of zero or less reprints the last key and value instead of a percentage.
        int  pct = trackState.getProgress();
        if (pct > 0)
            showPercent(pct);
        else
            showStatus(lastKey, lastValue);
    }
    
    private void showPercent(int pct)
    {
        showStatus(new StringBuffer().append(AppUtil.padLeftSpaces(pct, 3))
                     .append("%").toString(),
                   trackState.getBlockName());
    }

    public final String[] getTitleNames()
    {
        if (trackState == null)
            return null;
        
        return trackState.getTitleNames();
    }

    /**
     * Clears the previous target and steps the listener before validating the new file. The record
     * file itself is not opened here; only the path is stored, and the listener is rewound on
     * success.
     */
    public final File loadRecording(File file)
    {
        boolean hadRecording = recordedPath != null;
        close();
        recordedPath = null;
        if (listener != null)
            listener.step();
        
        if (file == null)
        {
            if (hadRecording)
                AppUtil.logRemoved(recorderTitle, null);
            return null;
        }
        else
        {
            file = AppUtil.prepareWritableFile(recorderTitle, file);
            if (file.isDirectory())
                return file;
            
            recordedPath = file.getPath();
            AppUtil.logRemoved(recorderTitle, recordedPath);
            if (listener != null)
                listener.rewind();
            return file;
        }
    }

    protected final void logRecording()
    {
        AppUtil.logEntry(recordingLabel, recordedPath);
    }
    
    public final void close()
    {
        // The listener is notified on every call, even when no record file is open.
        if (listener != null)
            listener.onClose();
        
        if (recordFile == null)
            return;
        
        try
        {
            recordFile.close();
            // The field is cleared only after a successful close; an IOException instead goes to
            // exitOnException.
            recordFile = null;
            AppUtil.logUpdated(recordingLabel);
        }
        catch (IOException ioException)
        {
            AppUtil.exitOnException(recorderTitle, ioException);
        }
    }
    
    public final String getFileName(boolean isRecording)
    {
        if (isRecording)
        {
            if (recordedPath == null)
                return null;
            return new File(recordedPath).getName();
        }
        else
        {
            // The player branch tests trackState rather than loadedFileName; both are set together
            // in openPlayer.
            if (trackState == null)
                return null;
            
            return new File(loadedFileName).getName();
        }
    }

    /**
     * Prints nothing unless a recording path is set; tape details follow only when a tape is also
     * loaded.
     */
    public final void showRecorded()
    {
        if (recordedPath == null)
            return;
        
        AppUtil.logEntry(recordingLabel, recordedPath);
        if (trackState == null)
            return;
        
        showStatus(new StringBuffer("#").append
                       (AppUtil.padLeftSpaces(trackState.getTitleNumber(),
                                              3)).toString(),
                   trackState.getTitleName());
        
        int pct = trackState.getProgress();
        if (pct > 0)
            showPercent(pct);
    }

    /**
     * Prints the title line, then the block line, then a percentage when progress is positive.
     */
    public final void showPlayback()
    {
        if (trackState == null)
            return;
        
        showStatus(new StringBuffer("#").append
                       (AppUtil.padLeftSpaces(trackState.getTitleNumber(),
                                              3)).toString(),
                   trackState.getTitleName());
        showStatus(AppUtil.padLeftZeros(trackState.getTitleBlockCount(),4),
                   trackState.getBlockName());
        
        int pct = trackState.getProgress();
        if (pct > 0)
            showPercent(pct);
    }

    public final String getKeymapName()
    {
        if (trackState == null)
            return null;
        return trackState.getTitleKeyMap();
    }
    
    public final String getPanelName()
    {
        if (trackState == null)
            return null;
        return trackState.getTitlePanel();
    }

    public final boolean togglePauseMode()
    {
        // Only changes behaviour at the next load or stop status; the current stopped state is
        // left as it is.
        pauseMode = !pauseMode;
        counter = 0;
        return pauseMode;
    }

    protected String getTrackSuffix() { return null; }
    
    /**
     * The recorder label carries the optional suffix, while the player label is always the bare
     * track number.
     */
    public final String getLabel(boolean isRecording)
    {
        if (isRecording)
            return displayName;
        return trackLabel;
    }

    public final String getMonitorName()
    {
        return monitorName;
    }
}
