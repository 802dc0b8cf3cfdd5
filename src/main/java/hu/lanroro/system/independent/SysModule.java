/*
 * Picks the platform-specific subclass from the os.name system property and records its name in a
 * field shared by every instance. It also gives subclasses a list of security devices to fill.
 * Callers get the object from getInstance and call initialize to create the empty list before
 * devices are added. They call uninitialize at the end to release each device in turn. Which
 * devices exist is left to each subclass's getSecurityDevices.
 */
package hu.lanroro.system.independent;

import hu.lanroro.system.macosx.MacOSXSysModule;
import hu.lanroro.system.ubuntulinux.UbuntuSysModule;
import hu.lanroro.system.windows.WindowsSysModule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.logging.Level;

/**
 * Abstract base class for different OS dependent classes.
 */
public abstract class SysModule {
    /**
     * Null until initialize runs; uninitialize walks it, so calling uninitialize first throws
     * NullPointerException.
     */
    protected ArrayList<SecurityDevice> securityDevices = null;                
    /**
     * Static, so getName reports the module chosen by the latest getInstance call, whichever
     * instance it is asked on.
     */
    private static String name;
    
    /**
     * @return the name of the relevant concrete sys module
     */
    public String getName () {
        return name;
    }
    
    /** 
     * This getInstance method creates an instance of a WindowsSysModule, MacOSXSysModule or UbuntuSysModule
     * depending on the actual OS.
     * @return with an appropriate concrete subclass instance of SysModule
     */
    public static SysModule getInstance() {        
        MicrosecSigner.getLogger().entering("SysModule","getInstance");
        
        // Lower-cased so the substring tests below ignore case. They run in order, so a name
        // containing "win" is taken as Windows before the Unix and Mac tests; "linux", for
        // example, fails the first test and matches "nux".
        String osName = System.getProperty ("os.name").toLowerCase ();
            
        SysModule result = null;
        if (osName.indexOf("win") >= 0) {
            MicrosecSigner.getLogger().log(Level.INFO," Windows found!");
            name = "WinSysModule";
            result = new WindowsSysModule();            
        } else if ((osName.indexOf("nix") >= 0) || (osName.indexOf("nux") >= 0)) {    
            // Identify distro
            MicrosecSigner.getLogger().log(Level.INFO," Identifying distro.");
            
            String unameResult = "";
            
            try {
        
                // Only the output text is used. A failure to run the command or an interrupted
                // wait is logged and leaves unameResult empty, which still ends in the Ubuntu
                // branch below.
                Process p = Runtime.getRuntime().exec ("uname -a");
                p.waitFor();

                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));        

                for (String line = reader.readLine();
                            line != null; line = reader.readLine()) {                                   
                        // Lines are joined with no separator, which is enough for the substring
                        // test that follows.
                        unameResult += line;                                    
             }
            } catch (IOException e1){
                MicrosecSigner.getLogger().log(Level.SEVERE,e1.getMessage(),e1);
            } catch (InterruptedException e2) {
                MicrosecSigner.getLogger().log(Level.SEVERE,e2.getMessage(),e2);
            }
            
            MicrosecSigner.getLogger().log(Level.INFO," uname -a result:" + unameResult);
            
            if (unameResult.indexOf("Ubuntu") >= 0) {
                MicrosecSigner.getLogger().log(Level.INFO," Ubuntu identified!");
                name = "UbuntuSysModule";
                result = new UbuntuSysModule();
            } else {
             MicrosecSigner.getLogger().log(Level.INFO," Unknown distibution, trying Ubuntu.");
                name = "UbuntuSysModule";
                result = new UbuntuSysModule();
            }
            
        } else if (osName.indexOf("mac") >= 0) {
            MicrosecSigner.getLogger().log(Level.INFO," Mac detected.");
            name = "MacOSXSysModule";
            result = new MacOSXSysModule();
        }
        else {
            MicrosecSigner.getLogger().log(Level.SEVERE," Operating system \"" + osName + "\" not supported!");                
            MicrosecSigner.showError(" Operating system \"" + osName + "\" not supported!");
            // The JVM stops here, so an unsupported system never returns null to a caller.
            System.exit(1);
        }        
        
        MicrosecSigner.getLogger().exiting("SysModule","getInstance");
        return result;
    }
    
    /**
     * Creates the empty list of security devices.
     */
    public void initialize() {
        MicrosecSigner.getLogger().entering("SysModule","initialize");
        securityDevices = new ArrayList<SecurityDevice>();
        MicrosecSigner.getLogger().exiting("SysModule","initialize");
    }
    
    /**
     * Calls uninitialize on each device in list order and leaves the list itself unchanged.
     */
    public void uninitialize() {
        MicrosecSigner.getLogger().entering("SysModule","uninitialize");
        for (SecurityDevice s: securityDevices) {
            MicrosecSigner.getLogger().log(Level.INFO, "Calling uninit on: " + s.getName());
            s.uninitialize();
        }
        MicrosecSigner.getLogger().exiting("SysModule","uninitialize");
    }
    
    
    
    /**
     * The list of supported ISecurityDevices will be generated here.
     * @return list of available security devices
     */
    public abstract ArrayList<SecurityDevice> getSecurityDevices();            
}
