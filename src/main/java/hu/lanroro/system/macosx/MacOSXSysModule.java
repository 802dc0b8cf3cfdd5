/*
 * Sets up the signer on Mac OS X. After base initialization it extracts the native wrapper library
 * to a temporary file, loads it by absolute path, and adds one PKCS#11 smart card whose module
 * sits at a fixed system path to the inherited securityDevices list. A failed load or a failed
 * card creation is only logged, so initialize carries on past either one. uninitialize runs the
 * base teardown and then calls deleteOldTmpFiles with the same file name that initialize
 * extracted.
 */
package hu.lanroro.system.macosx;

import hu.lanroro.cryptokiwrapper.CryptokiWrapperException;
import hu.lanroro.system.independent.MicrosecSigner;
import hu.lanroro.system.independent.ReaderInfo;
import hu.lanroro.system.independent.SecurityDevice;
import hu.lanroro.system.independent.SmartCard;
import hu.lanroro.system.independent.SysModule;
import hu.lanroro.system.independent.SysUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;

public class MacOSXSysModule extends SysModule {

    /**
     * Absolute path of the PKCS#11 module that SmartCard.getInstance opens for this card type.
     */
    private String gemaltoLibPath = "/usr/lib/pkcs11/libgclib.dylib";

    public MacOSXSysModule() {
        super();
    }

    @Override
    public void initialize() {
        MicrosecSigner.getLogger().entering("MacOSXSysModule", "initialize");

        super.initialize();

        //libcryptokiwrapper.dylib
        SysUtils.deleteOldTmpFiles("libcryptokiwrapper.dylib");
        // The returned File is passed to System.load, which needs an absolute path, hence
        // getAbsolutePath below.
        File dll = SysUtils.saveToTmpFile(this, "libcryptokiwrapper.dylib");

        try {
            MicrosecSigner.getLogger().log(Level.INFO, " Try to load libcryptokiwrapper.dylib! Path: " + dll.getAbsolutePath());
            System.load(dll.getAbsolutePath());
            MicrosecSigner.getLogger().log(Level.INFO, " Succeeded to load libcryptokiwrapper.dylib!");
        } catch (UnsatisfiedLinkError ule) {
            MicrosecSigner.getLogger().log(Level.SEVERE, " Failed to load libcryptokiwrapper.dylib!");
        }

        
        try {
            // If the card cannot be created it is simply absent from the list, and the exception
            // is logged with its stack trace.
            securityDevices.add(SmartCard.getInstance("Gemalto", gemaltoLibPath, ReaderInfo.CardATR.Gemalto));
        } catch (CryptokiWrapperException e1) {
            MicrosecSigner.getLogger().log(Level.SEVERE, e1.getMessage(), e1);
        }

        MicrosecSigner.getLogger().exiting("MacOSXSysModule", "initialize");
    }

    @Override
    public void uninitialize() {
        MicrosecSigner.getLogger().entering("MacOSXSysModule", "uninitialize");

        super.uninitialize();

        //libcryptokiwrapper.dylib
        SysUtils.deleteOldTmpFiles("libcryptokiwrapper.dylib");

        MicrosecSigner.getLogger().exiting("MacOSXSysModule", "uninitialize");
    }

    @Override
    public ArrayList<SecurityDevice> getSecurityDevices() {
        // Returns the field itself, not a copy, so callers share and can change the module's list.
        return securityDevices;
    }
}
