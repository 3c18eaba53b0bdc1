/*
 * Starts the application. startApp does its work only once: it resumes sound if SoundManager was
 * flagged active, then calls checkLicense. checkLicense stores the instance and turns the
 * Capy-Demo, Capy-Cheat and Locale-English properties into presence flags. It validates a license
 * only when Jump-MRC is ON. A failed or throwing validation shows an ErrorAlert and clears
 * proceed, which keeps GameScreen and MathUtil from being started.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class HappyFeet extends MIDlet{
    /**
     * Set by the first checkLicense call; while it is null, checkLicense still has its set-up to
     * do.
     */
    public static HappyFeet instance = null;
    /**
     * Cleared by showValidationError; checkLicense stops before starting the game once this is
     * false.
     */
    public static boolean proceed = true;
    public ErrorAlert validationScreen = null;
    public static boolean licenseCheckNeeded = false;
    public static boolean demoMode = false;
    public static boolean cheatMode = false;
    public static boolean englishLocale = false;
    public boolean started = false;
    
    public final void pauseApp(){
        
    }

    public final void destroyApp(boolean arg0){
        
    }
    
    public final void checkLicense() throws MIDletStateChangeException{
        // Only the first call does any work, because instance is assigned right after this check.
        if(HappyFeet.instance == null){
            HappyFeet.instance = this;
            demoMode = (HappyFeet.instance.getAppProperty("Capy-Demo") != null);
            cheatMode = (HappyFeet.instance.getAppProperty("Capy-Cheat") != null);
            englishLocale = (HappyFeet.instance.getAppProperty("Locale-English") != null);
            String mrcEnabled = getAppProperty("Jump-MRC");
            // Case is ignored, so "on" also enables validation; a missing property or any other
            // value skips it.
            licenseCheckNeeded = ((mrcEnabled!=null) && mrcEnabled.toUpperCase().equals("ON"));
            if (licenseCheckNeeded){
                try{
                    LicenseChecker licenseChecker = new LicenseChecker( this, true );
                    licenseChecker.checkLicense(true);
                    // Statuses 0 and -1 both let start-up continue; for example, status 3 shows
                    // "License Expired".
                    if ((licenseChecker.status != 0) && (licenseChecker.status != -1)){
                        showValidationError(describeLicenseState( licenseChecker.status ));
                    }
                }catch(Exception e){
                    showValidationError("Validation Exception:\\n" + e.getMessage());
                }
                
                // After an error the alert stays on screen and the game is not started; on success
                // the flag is reset so validation is not marked as pending.
                if (!proceed)
                    return;
                else
                    licenseCheckNeeded = false;
            }
            GameScreen.start(Display.getDisplay(this));
            MathUtil.startGame();
            System.gc();
        }
    }
    
    /**
     * Maps status codes -1 to 3 to fixed messages; any other byte gives the generic unknown text.
     */
    public final String describeLicenseState(byte s){
        String result = null;
        switch (s){
            case -1:
                result = "License Unvalidated";
                break;
            case 0:
                result = "License Valid";
                break;
            case 1:
                result = "License Cancelled";
                break;
            case 2:
                result = "License Revoked";
                break;
            case 3:
                result = "License Expired";
                break;
            default:
                result = "Unknown License State";
        }
        return result;
    }
    
    public final void showValidationError(String message){
        proceed = false;
        validationScreen = new ErrorAlert(this, "License Validation ", message);
        Display.getDisplay(this).setCurrent(validationScreen);
    }

    public final void startApp() throws MIDletStateChangeException{
        // MIDP may call startApp again after a pause; this flag makes those later calls return at
        // once.
        if(started)
            return;
        started = true;
        // The active flag is cleared before resuming, and a MediaException is only logged, so
        // start-up still reaches checkLicense.
        if(SoundManager.active){
            SoundManager.active = false;
            try{
                SoundManager.startResumeTimer();
            } catch(MediaException e){
                System.err.println("MediaException on resuming sound in showNotify.");
            }
        }
        checkLicense();
    }
}
