/*
 * Runs a license check for a MIDlet against an HTTP verification service named in the application
 * properties, keeps the outcome in a record store, and can show a progress splash screen while it
 * works. The constructor builds the inner canvas, which reads the required properties, restores
 * the saved status and times, and writes them straight back. checkLicense forwards to
 * verifyLicense, which decides whether a network check is due and, if so, starts a worker thread
 * running run(). That thread fetches a license code, maps it to a status byte held on the outer
 * object, saves it and restores the previous screen. The status and state bytes live on the outer
 * object and are reached through its static accessors.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class LicenseChecker
{
    /**
     * Holds every bit of checking logic; it stays null only if its constructor throws, and then
     * the whole constructor fails.
     */
    private LicenseCanvas verifier = null;
    private Tickable licenser = null;

    /**
     * Last progress step passed to updateStatusText, one of the MRC_ constants; -1 until the first
     * step.
     */
    private byte state = -1;
    private MIDlet midlet = null;
    /**
     * License status: 0 valid, -1 initial or rejected (code 903), 1 trial (902), 2 expired (901);
     * restored from and saved to the record store.
     */
    public byte status = -1;

    private boolean enabled = false;


    /**
     * Fails with GameException when the canvas cannot find a required application property;
     * enabledLogo decides whether the splash screen is shown.
     */
    public LicenseChecker(MIDlet m, boolean enabledLogo) throws GameException
    {
        midlet = m;
        enabled = enabledLogo;
        verifier = new LicenseCanvas();
    }

    /**
     * Returns the canvas's verdict; pass true while starting up to block until any check thread
     * finishes.
     */
    public final boolean checkLicense(boolean initializing)
    {
        if (verifier != null)
        {
            return verifier.verifyLicense(initializing);
        }

        return false;
    }

    /**
     * Doubles as the splash screen shown during a check and as the Runnable run by the worker
     * thread, so the drawing and the network work share its fields.
     */
    private final class LicenseCanvas extends BaseCanvas implements Runnable
    {
        // Progress steps shown on the splash screen
        private static final byte MRC_CONNECTING = 0;
        private static final byte MRC_RETRIEVING_DATA = 1;
        private static final byte MRC_VALIDATING = 2;
        private static final byte MRC_RETRIEVED = 3;
        private static final byte MRC_VALIDATED = 4;

        /**
         * Time of the most recent completed check in milliseconds; drives the once-a-day recheck
         * rule.
         */
        private long lastCheck = -1;
        /**
         * Time of the last valid result; saveRecord fills it from lastCheck when it is still
         * unset, and checkExpiry measures a day from it.
         */
        private long lastValid = -1;
        private String deviceId = null;
        private String verifyUrl = null;
        private Thread worker = null;
        private boolean done = false;
        private int iconHeight = 32;
        private Image icon = null;
        private String statusText = null;
        private String qPassId = null;

        /**
         * Set by fetchLicense to the license header value, -2 for a missing header, a non-200
         * reply or an error, and -1 when access was denied; run() switches on it.
         */
        private int responseCode = -2;
        private HttpConnection connection = null;
        /**
         * Decides whether run() contacts the server and saves the record, or only shows the
         * screen.
         */
        private boolean needVerify = true;
        private final LicenseChecker owner;

        /**
         * Each of the three properties MRC-VerifyUrl, CarrierDeviceId and QPassId must be present;
         * the first missing one is named in the GameException.
         */
        public LicenseCanvas() throws GameException
        {
            owner = LicenseChecker.this;

            verifyUrl = LicenseChecker.getMidlet(LicenseChecker.this).getAppProperty("MRC-VerifyUrl");

            if (verifyUrl == null)
            {
                throw new GameException("MRC-VerifyUrl");
            }

            deviceId = LicenseChecker.getMidlet(LicenseChecker.this).getAppProperty("CarrierDeviceId");

            if (deviceId == null)
            {
                throw new GameException("CarrierDeviceId");
            }
            
            qPassId = LicenseChecker.getMidlet(LicenseChecker.this).getAppProperty("QPassId");

            if (qPassId == null)
            {
                throw new GameException("QPassId");
            }
            
            // Since the left side is already a String, each char literal is appended as a
            // character rather than summed, giving e.g.
            // "?appId=<QPassId>&subid=<CarrierDeviceId>&apiVer=1.0.3".
            verifyUrl += "?appId=" + qPassId + "&subid=" + deviceId + "&apiVer=" + '1' + '.' + '0' + '.' + '3';

            // Loading then saving at once makes the store and its record exist even on a first
            // run, when loadRecord finds nothing and the defaults are written.
            loadRecord();
            saveRecord();
            
            // The icon is only needed when the splash screen will be drawn.
            if (LicenseChecker.isEnabled(LicenseChecker.this))
            {
                adjustIconHeight();
            }
        }

        /**
         * Synchronized so two callers cannot both see worker as null and start two threads.
         */
        public final synchronized boolean verifyLicense(boolean initializing)
        {
            boolean doVerify = true;
            Thread t = worker;
            long nnow = System.currentTimeMillis();

            try
            {
                // A valid status is rechecked at most once a day
                if (LicenseChecker.getStatus(LicenseChecker.this) != 0 || nnow >= (lastCheck + 86400000))
                {
                    // Status is not valid, or at least 86400000 ms (one day) have passed since
                    // lastCheck, so the server is asked again.
                    needVerify = true;
                }
                else
                {
                    // Within the day with a valid status, the thread runs only when a licenser is
                    // set, and then only to show the screen, since needVerify is false.
                    doVerify = LicenseChecker.getLicenser(LicenseChecker.this) != null;
                    needVerify = false;
                    String just_check = LicenseChecker.getMidlet(LicenseChecker.this).
                                        getAppProperty("MRC-AllwaysVerify");

                    if (just_check != null)
                    {
                        // Only the exact strings "true" and "TRUE" force a fresh network check.
                        if (just_check.equals("true") || just_check.equals("TRUE"))
                        {
                            doVerify = true;
                            needVerify = true;
                        }
                    }
                }

                if (doVerify)
                {
                    // An already running worker is reused through t, so a second caller can still
                    // join it.
                    if (worker == null)
                    {
                        t = worker = new Thread(this);
                        worker.start();
                        Thread.yield();
                    }

                    if (t != null)
                    {
                        // During start-up the caller waits for the thread to end so the returned
                        // status reflects this check; otherwise it returns the status held before
                        // the check ends.
                        if (initializing)
                        {
                            t.join();
                        }
                    }
                }
            }
            catch (Exception e)
            {
            }

            // Thread and interruption errors above are ignored, so the answer falls back to the
            // current stored status.
            return isLicensed();
        }

        /**
         * Sets the band height: icon height plus 4, capped to 64 on screens up to 128 pixels tall
         * when that exceeds 68; with no icon, 64 on such screens and 32 otherwise.
         */
        private void adjustIconHeight()
        {
            try
            {
                icon = loadIcon();

                if (icon != null)
                {
                    // For example, a 70-pixel icon gives 74, which on a 128-pixel screen is cut to
                    // 64; on a taller screen it stays 74.
                    iconHeight = icon.getHeight() + 4;

                    if ((iconHeight > 68) && (getHeight() <= 128))
                    {
                        iconHeight = 64;
                    }
                }
                else
                {
                    if (getHeight() <= 128)
                    {
                        iconHeight = 64;
                    }
                    else
                    {
                        iconHeight = 32;
                    }
                }
            }
            catch (Exception e)
            {
            }
        }

        /**
         * Returns null when no icon path is found or the image cannot be created.
         */
        private Image loadIcon()
        {
            String iconPath = null;
            Image img = null;

            try
            {
                iconPath = null;
                String appId = null;

                iconPath = LicenseChecker.getMidlet(owner).getAppProperty("MIDlet-Icon");

                // Falls back to the MIDlet-1 entry, whose fields are comma-separated with the icon
                // path second.
                if (iconPath == null)
                {
                    appId = LicenseChecker.getMidlet(LicenseChecker.this).
                            getAppProperty("MIDlet-1");

                    if (appId != null)
                    {
                        int start = 0;
                        int end = 0;

                        // The icon is the second comma-separated entry of MIDlet-1
                        end = appId.indexOf(",");
                        start = end + 1;
                        // For "Game,/icon.png,Main" the first comma gives start 5 and the second
                        // comma ends the path, giving "/icon.png"; without a second comma
                        // substring throws and the method returns null.
                        end = appId.indexOf(",", end + 1);
                        iconPath = appId.substring(start, end);
                    }
                }

                if ((iconPath != null) && (iconPath.trim().length() != 0))
                {
                    img = Image.createImage(iconPath);
                }
            }
            catch (Exception e)
            {
            }

            return img;
        }

        /**
         * Writes a 17-byte record: the status byte, lastCheck and lastValid as longs; every error
         * is ignored, so a failed save leaves the old record.
         */
        private void saveRecord()
        {
            RecordStore r = null;
            DataOutputStream dos = null;
            ByteArrayOutputStream baos = null;

            try
            {
                final String orecord = "spoon_mrc";

                // The second argument creates the store if it does not exist.
                r = RecordStore.openRecordStore(orecord, true);

                if (r != null)
                {
                    baos = new ByteArrayOutputStream();
                    dos = new DataOutputStream(baos);

                    // write(int) stores only the low byte, which holds the whole status value.
                    dos.write(LicenseChecker.getStatus(LicenseChecker.this));
                    dos.writeLong(lastCheck);

                    if (lastValid <= 0)
                    {
                        lastValid = lastCheck;
                    }

                    dos.writeLong(lastValid);

                    // The first record added to a new store gets id 1, which is the id updated
                    // afterwards and read by loadRecord.
                    if (r.getNumRecords() <= 0)
                    {
                        r.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
                    }
                    else
                    {
                        r.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
                    }

                    baos.close();
                    baos = null;
                    dos.close();
                    dos = null;
                    r.closeRecordStore();
                    r = null;
                }
            }
            catch (Exception e)
            {
            }
            finally
            {
                try
                {
                    if (dos != null)
                    {
                        dos.close();
                    }
                }
                catch (Exception e)
                {
                }

                try
                {
                    if (baos != null)
                    {
                        baos.close();
                    }
                }
                catch (Exception e)
                {
                }

                try
                {
                    if (r != null)
                    {
                        r.closeRecordStore();
                    }
                }
                catch (Exception e)
                {
                }
            }
        }

        /**
         * Restores status, lastCheck and lastValid in the order saveRecord wrote them; on any
         * failure, such as a missing store, the fields keep their current values.
         */
        private void loadRecord()
        {
            RecordStore r = null;
            DataInputStream dis = null;
            ByteArrayInputStream bais = null;

            try
            {
                final String orecord = "spoon_mrc";

                // With false, a missing store throws instead of being created, so nothing is read
                // on a first run.
                r = RecordStore.openRecordStore(orecord, false);

                if (r != null)
                {
                    bais = new ByteArrayInputStream( r.getRecord(1));
                    dis = new DataInputStream(bais);

                    LicenseChecker.setStatus(owner, dis.readByte());

                    lastCheck = dis.readLong();
                    lastValid = dis.readLong();

                    dis.close();
                    dis = null;
                    bais.close();
                    bais = null;
                    r.closeRecordStore();
                    r = null;
                }
            }
            catch (Exception e)
            {
            }
            finally
            {
                try
                {
                    if (dis != null)
                    {
                        dis.close();
                    }
                }
                catch (Exception e)
                {
                }

                try
                {
                    if (bais != null)
                    {
                        bais.close();
                    }
                }
                catch (Exception e)
                {
                }

                try
                {
                    if (r != null)
                    {
                        r.closeRecordStore();
                    }
                }
                catch (Exception e)
                {
                }
            }
        }

        /**
         * Always returns null; the outcome is left in responseCode, and progress steps are shown
         * before and after connecting.
         */
        private String fetchLicense()
        {
            // Appending the current time makes each request URL differ, so a cached reply is not
            // reused.
            String url = verifyUrl + "&rnd=" + System.currentTimeMillis();

            try
            {
                updateStatusText(MRC_CONNECTING);

                connection = (HttpConnection) Connector.open(url);

                if (connection != null)
                {
                    // Opening the input stream makes the request go out before the response code
                    // is read.
                    connection.openDataInputStream();
                    responseCode = connection.getResponseCode();
                }

                updateStatusText(MRC_RETRIEVING_DATA);

                if (responseCode == HttpConnection.HTTP_OK)
                {
                    // With HTTP 200 the license code comes from the X-MRC-LicenseCode header, or
                    // -2 when that header is absent or not a number.
                    responseCode = connection.getHeaderFieldInt("X-MRC-LicenseCode", -2);
                }
                else
                {
                    responseCode = -2;
                }

                if (connection != null)
                {
                    connection.close();
                }

                connection = null;

                return null;
            }
            catch (SecurityException se)
            {
                // Access was denied, for example when the user refuses network access; run()
                // treats -1 by checking expiry instead of changing status.
                responseCode = -1;

                return null;
            }
            catch (Exception e)
            {
                responseCode = -2;
            }
            finally
            {
                try
                {
                    if (connection != null)
                    {
                        connection.close();
                    }

                    connection = null;
                }
                catch (Exception er)
                {
                    connection = null;
                }
            }

            return null;
        }

        /**
         * Draws a black band across the middle of a white screen, with the icon at its left and
         * the status text in white.
         */
        public final void paint(Graphics g)
        {
            int halfWidth = 0;
            int halfHeight = 0;
            int x = 0;
            int y = 0;

            boolean center = true;

            halfWidth = (getWidth() >> 1);

            x = halfWidth;
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, getWidth(), getHeight());

            // For a 320-pixel-tall screen and a 64-pixel band, y is 160 - 32 - 1 = 127, and the
            // outline spans 66 pixels from there.
            halfHeight = (getHeight() >> 1) - (iconHeight >> 1);
            y = halfHeight;
            y--;

            g.setColor(0, 0, 0);
            g.drawRect(0, y, getWidth() - 1, iconHeight + 1);

            g.setColor(0);
            g.fillRect(1, y+1, getWidth() - 1, iconHeight);

            if (icon != null)
            {
                g.drawImage(icon, 1, y+2, (Graphics.LEFT | Graphics.TOP));

                if (statusText != null)
                {
                    int w = 0;
                    int offset = 0;

                    w = g.getFont().stringWidth(statusText);
                    // For a 40-pixel icon the offset is 45; text wider than the remaining width is
                    // left-aligned at x = 44 instead of centered.
                    offset = 1 + icon.getWidth();
                    offset += 4;

                    // Left-align the text beside the icon when it does not fit centered
                    if ((getWidth() - offset) < w)
                    {
                        center = false;
                        x = offset - 1;
                    }
                }
            }

            if (statusText != null)
            {
                g.setColor(255, 255, 255);
                // Text sits a quarter of the band height below its top, minus 2; with y 127 and
                // height 64 that is 141.
                g.drawString(statusText, x, y + (iconHeight >> 2) - 2, (Graphics.TOP | (center ? Graphics.HCENTER : Graphics.LEFT)));
            }
        }

        /**
         * Order matters: show the screen, fetch, set status from the code, save, keep the screen
         * up for 2 seconds, then restore the previous displayable.
         */
        public final void run()
        {
            Display d = null;
            Displayable ds = null;
            long nnow = -1;
            long now = System.currentTimeMillis();

            try
            {
                // The current displayable is kept so it can be put back once the check ends.
                if (LicenseChecker.isEnabled(LicenseChecker.this) && !done)
                {
                    d = Display.getDisplay(LicenseChecker.getMidlet(LicenseChecker.this));
                    ds = d.getCurrent();
                    d.setCurrent(this);
                    repaint();
                    serviceRepaints();
                }

                if (!done && needVerify)
                {
                    fetchLicense();
                }

                if (!done)
                {
                    updateStatusText(MRC_VALIDATING);
                }

                if (LicenseChecker.isEnabled(LicenseChecker.this) && !done && needVerify)
                {
                    repaint();
                    serviceRepaints();
                }

                if (!done && LicenseChecker.isEnabled(LicenseChecker.this) && needVerify)
                {
                    repaint();
                    serviceRepaints();
                }

                if (!done && needVerify)
                {
                    // License codes from the X-MRC-LicenseCode header; -1 means access was denied
                    switch (responseCode)
                    {
                        case 900:
                            setValidState(nnow, now);

                            break;

                        case 903:
                            setInvalidState(nnow, now);

                            break;

                        case 901:
                            setExpiredState(nnow, now);

                            break;

                        case -1:
                            checkExpiry(nnow, now);

                            break;

                        case 902:
                            setTrialState(nnow, now);

                            break;

                        default:

                            // Unknown codes and -2 change no status and only set lastCheck when it
                            // was never set, so the next call tries again.
                            if (lastCheck <= 0)
                            {
                                lastCheck = now;
                            }

                            break;
                    }
                }

                updateStatusText(MRC_RETRIEVED);
                updateStatusText(MRC_VALIDATED);

                if (LicenseChecker.isEnabled(LicenseChecker.this) && !done)
                {
                    repaint();
                    serviceRepaints();

                    if (needVerify)
                    {
                        Thread.sleep(100);
                    }
                    else
                    {
                        Thread.yield();
                    }

                    repaint();
                    serviceRepaints();
                }

                // Only a real network check is written back to the store.
                if (!done && needVerify)
                {
                    saveRecord();
                }

                // The splash stays visible for 2 seconds whatever the result; ds is null when the
                // screen was not shown, so nothing is restored.
                if (LicenseChecker.isEnabled(LicenseChecker.this))
                {
                    repaint();
                    serviceRepaints();
                    Thread.sleep(2000);

                    if (ds != null)
                    {
                        d.setCurrent(ds);
                        repaint();
                        serviceRepaints();
                    }
                }
            }
            catch (Exception e)
            {
            }

            // Clearing worker lets the next verifyLicense call start a new thread.
            worker = null;

            releaseResources();
        }

        private void setInvalidState(long nnow, long now)
        {
            lastCheck = now;

            LicenseChecker.setStatus(owner, (byte) -1);
        }

        /**
         * A denied request downgrades only a status of -1, and only to expired (2) when lastValid
         * is set and at least a day old; e.g. lastValid T and now T + 86400000 gives expired.
         */
        private void checkExpiry(long nnow, long now)
        {
            lastCheck = now;

            if (LicenseChecker.getStatus(owner) == -1)
            {
                if ((lastValid > 0) && ((lastValid + 86400000) <= now))
                {
                    setExpiredState(now, now);
                }
            }
        }

        private void releaseResources()
        {
            try
            {
                System.gc();
                Thread.yield();

                if (connection != null)
                {
                    connection.close();
                }
            }
            catch (Exception e)
            {
            }
        }

        private void setValidState(long nnow, long now)
        {
            lastCheck = now;

            LicenseChecker.setStatus(owner, (byte) 0);
        }

        /**
         * True for status 0 and -1, false for trial (1) and expired (2).
         */
        private boolean isLicensed()
        {
            if ((LicenseChecker.getStatus(owner) == 0) || (LicenseChecker.getStatus(owner) == -1))
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        /**
         * Always records the step on the owner; the text changes only when the splash screen is
         * enabled.
         */
        private void updateStatusText(byte state)
        {
            try
            {
                LicenseChecker.setState(owner, state);

                if (LicenseChecker.isEnabled(owner))
                {
                    switch (LicenseChecker.getState(owner))
                    {
                        case MRC_CONNECTING:
                            statusText = "Connecting...";

                            break;

                        case MRC_RETRIEVING_DATA:
                            statusText = "Retrieving Data...";

                            break;

                        // Leaves the previous text in place.
                        case MRC_RETRIEVED:

                            break;

                        case MRC_VALIDATING:
                            statusText = "Validating License...";

                            break;

                        case MRC_VALIDATED:

                            if (isLicensed())
                            {
                                statusText = "License Valid";
                            }
                            else
                            {
                                statusText = "Invalid License";
                            }

                            break;
                    }
                }
            }
            catch (Exception e)
            {
            }
        }

        private void setTrialState(long nnow, long now)
        {
            lastCheck = now;

            LicenseChecker.setStatus(owner, (byte) 1);
        }

        private void setExpiredState(long nnow, long now)
        {
            lastCheck = now;

            LicenseChecker.setStatus(owner, (byte) 2);
        }

        /**
         * Marks sound active and calls SoundManager.resumePlayers once, only if it was inactive; a
         * MediaException is printed and swallowed.
         */
        public final void hideNotify()
        {
            if (!SoundManager.active)
            {
                SoundManager.active = true;

                try
                {
                    SoundManager.resumePlayers();
                }
                catch (MediaException ex)
                {
                    System.err.println("MediaException on resuming sound in showNotify.");
                }
            }
        }

        public final void showNotify()
        {
        }
    }

    /**
     * Static accessors give the inner canvas the outer object's private fields.
     */
    public static final MIDlet getMidlet(LicenseChecker lp)
    {
        return lp.midlet;
    }

    public static final boolean isEnabled(LicenseChecker lp)
    {
        return lp.enabled;
    }

    public static final byte getStatus(LicenseChecker lp)
    {
        return lp.status;
    }

    public static final Tickable getLicenser(LicenseChecker lp)
    {
        return lp.licenser;
    }

    /**
     * Returns the value just stored.
     */
    public static final byte setStatus(LicenseChecker lp, byte status)
    {
        return lp.status = status;
    }

    public static final byte setState(LicenseChecker lp, byte state)
    {
        return lp.state = state;
    }

    public static final byte getState(LicenseChecker lp)
    {
        return lp.state;
    }
}
