/*
 * Sets up the signer on Ubuntu Linux. A static block points the JDK smart-card layer at the PC/SC
 * library for the running architecture. initialize extracts and loads the native wrapper library,
 * falling back to a second build if the first cannot be linked. It then builds a fresh device list
 * holding up to two PKCS#11 smart cards, each backed by a module at a fixed path. Every failure
 * along the way is logged and not rethrown. uninitialize runs the base teardown and calls
 * deleteOldTmpFiles for the first library name.
 */
package hu.lanroro.system.ubuntulinux;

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

public class UbuntuSysModule extends SysModule {

	/**
	 * Fixed module paths passed to SmartCard.getInstance, one per supported card type.
	 */
	private static final String gemaltoLibPath = "/usr/lib/pkcs11/libgclib.so";
	private static final String bit4idLibPath = "/usr/lib/pkcs11/libbit4ipki.so";

    /**
     * Runs once, when the class is loaded and before any instance exists. The JDK reads this
     * property when javax.smartcardio first loads PC/SC, so it must already be set by then.
     */
    static
    {
        String smartcardioLib = System.getProperty("sun.security.smartcardio.library");
        MicrosecSigner.getLogger().log(Level.INFO, "sun.security.smartcardio.library={0}", smartcardioLib);
        String osArch = System.getProperty("os.arch");
        MicrosecSigner.getLogger().log(Level.INFO, "os.arch={0}", osArch);
        // Only the exact value "amd64" selects the x86_64 path, and every other architecture gets
        // the i386 path. For example, with os.arch "amd64" and the property unset, it becomes
        // /lib/x86_64-linux-gnu/libpcsclite.so.1. The property is written only when it differs
        // from the target.
        if ("amd64".equals(osArch))
        {
            if (!"/lib/x86_64-linux-gnu/libpcsclite.so.1".equals(smartcardioLib))
            {
                System.setProperty("sun.security.smartcardio.library", "/lib/x86_64-linux-gnu/libpcsclite.so.1");
            }
        }
        else
        {
            if (!"/lib/i386-linux-gnu/libpcsclite.so.1".equals(smartcardioLib))
            {
                System.setProperty("sun.security.smartcardio.library", "/lib/i386-linux-gnu/libpcsclite.so.1");
            }
        }
    }

    @Override
    public void initialize() {
        MicrosecSigner.getLogger().entering("UbuntuSysModule", "initialize");

        super.initialize();

        //libcryptokiwrapper.so
        SysUtils.deleteOldTmpFiles("libcryptokiwrapper.so");
        File dll = SysUtils.saveToTmpFile(this, "libcryptokiwrapper.so");
        try {
            MicrosecSigner.getLogger().log(Level.INFO, " Try to load libcryptokiwrapper.so! Path: " + dll.getAbsolutePath());
            System.load(dll.getAbsolutePath());
            MicrosecSigner.getLogger().log(Level.INFO, " Succeeded to load libcryptokiwrapper.so!");
        } catch (UnsatisfiedLinkError ule) {
            MicrosecSigner.getLogger().log(Level.INFO, " Failed to load libcryptokiwrapper.so!");
            // Fallback: the X64 build is extracted under its own name and loaded only if the first
            // library raised UnsatisfiedLinkError. If both fail, the failure is logged at SEVERE
            // and initialization goes on.
            dll = SysUtils.saveToTmpFile(this, "libcryptokiwrapperX64.so");
            try {
                MicrosecSigner.getLogger().log(Level.INFO, " Try to load libcryptokiwrapperX64.so! Path: " + dll.getAbsolutePath());
                System.load(dll.getAbsolutePath());
                MicrosecSigner.getLogger().log(Level.INFO, " Succeeded to load libcryptokiwrapperX64.so!");
            } catch (UnsatisfiedLinkError ule2) {
                MicrosecSigner.getLogger().log(Level.SEVERE, " Failed to load libcryptokiwrapperX64.so!");
            }
        }

        MicrosecSigner.getLogger().log(Level.INFO, "Creating Security devices");
        // A new list replaces whatever the base left in securityDevices, so after this method the
        // list holds only the cards created below.
        securityDevices = new ArrayList<>();

        // Each card gets its own try block, so one failing library does not stop the other. Their
        // order in the list is the order they are added here.
        try {
        	securityDevices.add(SmartCard.getInstance("Bit4ID-T&S", bit4idLibPath, ReaderInfo.CardATR.Bit4IDTouchAndSign));
        	MicrosecSigner.getLogger().log(Level.INFO, "Bit4ID smartcard created");
        } catch (CryptokiWrapperException e1) {
            MicrosecSigner.getLogger().log(Level.SEVERE, e1.getMessage(), e1);
        }
        try {
            securityDevices.add(SmartCard.getInstance("Gemalto", gemaltoLibPath, ReaderInfo.CardATR.Gemalto));
        	MicrosecSigner.getLogger().log(Level.INFO, "Gemalto smartcard created");
        } catch (CryptokiWrapperException e1) {
            MicrosecSigner.getLogger().log(Level.SEVERE, e1.getMessage(), e1);
        }

        MicrosecSigner.getLogger().exiting("UbuntuSysModule", "initialize");
    }

    @Override
    public void uninitialize() {
        MicrosecSigner.getLogger().entering("UbuntuSysModule", "uninitialize");

        super.uninitialize();

        //libcryptokiwrapper.so
        SysUtils.deleteOldTmpFiles("libcryptokiwrapper.so");

        MicrosecSigner.getLogger().exiting("UbuntuSysModule", "uninitialize");
    }

    @Override
    public ArrayList<SecurityDevice> getSecurityDevices() {
        // Returns the live list rather than a copy.
        return securityDevices;
    }
}
