/*
 * Sets up the signer on Windows. initialize runs the base setup, warns the user through a modal
 * dialog on certain XP patch levels, then extracts and loads the native crypto DLL, trying an X64
 * build if the first fails. Finally it adds a single WinCertStore device to the inherited
 * securityDevices list. Load failures are logged and never rethrown.
 */
package hu.lanroro.system.windows;

import hu.lanroro.system.independent.MicrosecSigner;
import hu.lanroro.system.independent.SecurityDevice;
import hu.lanroro.system.independent.SysModule;
import hu.lanroro.system.independent.SysUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.JOptionPane;

public class WindowsSysModule extends SysModule {

    public WindowsSysModule() {
        super();
    }

    @Override
    public void initialize() {
        MicrosecSigner.getLogger().entering("WindowsSysModule", "initialize");

        super.initialize();

        // Runs before the DLL is loaded. Because the dialog is modal, initialize waits here until
        // the user dismisses it.
        checkServicePack();
        //MSCCryptoBox.dll
        SysUtils.deleteOldTmpFiles("MscCryptoBox.dll");
        File dll = SysUtils.saveToTmpFile(this, "MscCryptoBox.dll");
        try {
            MicrosecSigner.getLogger().log(Level.INFO, " Try to load MscCryptoBox.dll! Path: " + dll.getAbsolutePath());
            System.load(dll.getAbsolutePath());
            MicrosecSigner.getLogger().log(Level.INFO, " Succeeded to load MscCryptoBox.dll!");
        } catch (UnsatisfiedLinkError ule) {
            MicrosecSigner.getLogger().log(Level.INFO, " Failed to load MscCryptoBox.dll!");
            // Fallback reached only when the first DLL raised UnsatisfiedLinkError. The X64 copy
            // is extracted and loaded the same way.
            dll = SysUtils.saveToTmpFile(this, "MscCryptoBoxX64.dll");
            try {
                MicrosecSigner.getLogger().log(Level.INFO, " Try to load MscCryptoBoxX64.dll! Path: " + dll.getAbsolutePath());
                System.load(dll.getAbsolutePath());
                MicrosecSigner.getLogger().log(Level.INFO, " Succeeded to load MscCryptoBoxX64.dll!");
            } catch (UnsatisfiedLinkError ule2) {
                MicrosecSigner.getLogger().log(Level.SEVERE, " Failed to load MscCryptoBoxX64.dll!");
            }
        }

        // Added to the list as the base left it. This module builds no new list.
        securityDevices.add(new WinCertStore("WinMYStore"));

        MicrosecSigner.getLogger().exiting("WindowsSysModule", "initialize");
    }

    private void checkServicePack() {
        String sOS = System.getProperty("os.name").toLowerCase();
        // indexOf returns -1 when "xp" is absent, so non-XP names return at once. For "windows xp"
        // the index is 8, so the check goes on.
        if (sOS.indexOf("xp") <= 1) {
            return;
        }
        String sPatchLevel = System.getProperty("sun.os.patch.level");
        String[] invalidPacks = new String[]{"Szervizcsomag 2", "Service Pack 2"};
        for (int i = 0; i < invalidPacks.length; i++) {
            // Requires an exact match against either patch-level string. break stops after the
            // first match, so at most one dialog appears.
            if (invalidPacks[i].compareTo(sPatchLevel) == 0) {
                JOptionPane.showMessageDialog(null, 
                	MicrosecSigner.rbLangResource.getString("service_pack_problem"),
                        "Warning", JOptionPane.WARNING_MESSAGE);
                break;
            }
        }
        return;
    }

    @Override
    public ArrayList<SecurityDevice> getSecurityDevices() {
        return securityDevices;
    }
}
