/*
 * Static helpers for unpacking a resource bundled on the classpath into java.io.tmpdir, clearing
 * earlier unpacked copies, and running an external command with its output logged. saveToTmpFile
 * names each copy base_random.ext and marks it for deletion at exit. deleteOldTmpFiles, given the
 * same base name, removes files matching that naming, which also catches copies an earlier run did
 * not remove. I/O failures are logged through MicrosecSigner's logger instead of being thrown.
 */
package hu.lanroro.system.independent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.logging.Level;

/**
 * This class contains useful methods for common system module actions.
 */
public class SysUtils {
    
    /**
     * Accepts names built from the base name's first two dot-separated parts. For "lib.so" the
     * pattern is lib.*\.so, which matches names like lib_12345.so that saveToTmpFile creates. The
     * base name needs at least one dot, or ss[1] is out of bounds. The first part is used as a
     * regular expression as it stands, and any parts after the second are ignored.
     */
    private static class MyFilenameFilter implements FilenameFilter {
        
        String m_sFileName = null;
        
        public MyFilenameFilter(String sFileName) {                       
            m_sFileName = sFileName;
        }
        
        @Override
        public boolean accept(File dir, String name) {            
            String[] ss = m_sFileName.split("\\.");            
            if (name.matches(ss[0]+".*\\."+ss[1]))
                return true;
            return false;                            
        }        
    }
    
    /**
     * Removes every file in java.io.tmpdir that the filter accepts. A file that cannot be deleted
     * is only logged, and the loop moves on to the next.
     */
    public static void deleteOldTmpFiles(String sFileName) {
        MicrosecSigner.getLogger().entering("SysUtils","deleteOldTmpFiles");
        
        File[] oldLibraries = new File(System.getProperty("java.io.tmpdir")).listFiles(new MyFilenameFilter(sFileName));
        
        for (int i=0;i<oldLibraries.length;i++) {
            MicrosecSigner.getLogger().log(Level.INFO,"Trying to delete: " + oldLibraries[i].getAbsolutePath());
            if (oldLibraries[i].delete())
                MicrosecSigner.getLogger().log(Level.INFO,"Succeeded!");
            else
                MicrosecSigner.getLogger().log(Level.INFO,"Failed!");
        }
        
        MicrosecSigner.getLogger().exiting("SysUtils","deleteOldTmpFiles");
    }
    
    /**
     * Copies the classpath resource "/"+sFileName, looked up through o's class, into a new temp
     * file marked for deletion when the JVM exits; for "lib.so" the file is named like
     * lib_4821.so. The part before the first dot needs at least two characters, since
     * createTempFile rejects prefixes shorter than three. Null is returned only when the file
     * cannot be created; if copying fails afterwards, the partly written file is still returned.
     */
    public static File saveToTmpFile(Object o, String sFileName) {
        MicrosecSigner.getLogger().entering("SysUtils","saveToTmpFile");
        File tmpFile = null;
        String[] ss = sFileName.split("\\.");                
        int len = 0;
        // Copy buffer; each write uses only the len bytes just read, so a short last chunk is not
        // padded.
        byte[] b = new byte[1024];        
        try {                        
            MicrosecSigner.getLogger().log(Level.INFO,"Trying to save: " + sFileName);
            InputStream is = o.getClass().getResourceAsStream("/"+sFileName);
            tmpFile = java.io.File.createTempFile(ss[0]+"_",("."+ss[1]), new File(System.getProperty("java.io.tmpdir")));
            tmpFile.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(tmpFile);
            try {
                while ((len = is.read(b)) != -1) {
                    fos.write(b, 0, len);
                }
            } finally {
                // Closing in finally releases both streams even when a read or write fails.
                fos.close();
                is.close();
            }
            MicrosecSigner.getLogger().log(Level.INFO,"Succeeded!");
        } catch (FileNotFoundException e) {
            MicrosecSigner.getLogger().log(Level.SEVERE,e.getMessage(),e);
        } catch (java.io.IOException e) {
            MicrosecSigner.getLogger().log(Level.SEVERE,e.getMessage(),e);
        }
        
        MicrosecSigner.getLogger().exiting("SysUtils","saveToTmpFile");
        return tmpFile;
    }
    
    /**
     * The String form is split on whitespace into arguments. Stderr is merged into stdout, so
     * neither pipe can fill while the other is read; the exit status is not checked.
     */
    public static void doCommand(String sCommand) {
        MicrosecSigner.getLogger().entering("SysUtils","doCommand");
    
        try {

            // For example "  ls -l  /tmp " trims and splits to ls, -l and /tmp, so with this form
            // no argument can contain a space.
            Process syscommand = new ProcessBuilder(sCommand.trim().split("\\s+")).redirectErrorStream(true).start();

            BufferedReader stdInput = new BufferedReader(new InputStreamReader(syscommand.getInputStream()));
            // With redirectErrorStream(true) this stream reaches end of stream at once, so the
            // second loop logs nothing.
            BufferedReader stdError = new BufferedReader(new InputStreamReader(syscommand.getErrorStream()));

            // read the output from the command
            String s = null;
            // Reading until end of stream means the method returns only after the process has
            // closed its output.
            while ((s = stdInput.readLine()) != null) {
                MicrosecSigner.getLogger().log(Level.INFO,s);
            }

            // read any errors from the attempted command (merged into the output above)
            while ((s = stdError.readLine()) != null) {
                MicrosecSigner.getLogger().log(Level.INFO,s);
            }
            stdInput.close();
            stdError.close();
        }
        catch (IOException e) {
            MicrosecSigner.getLogger().log(Level.SEVERE,"DoCommand: Error processing command: " + sCommand);
            MicrosecSigner.getLogger().log(Level.SEVERE,e.getMessage(),e);
        }
        MicrosecSigner.getLogger().exiting("SysUtils","doCommand");

    }
    
    /**
     * Passes each array element to the process as one argument, so arguments may contain spaces.
     * Otherwise it reads, logs and handles failures just like the String form.
     */
    public static void doCommand(String[] sCommand) {
        MicrosecSigner.getLogger().entering("SysUtils","doCommand");
    
        try {

            Process syscommand = new ProcessBuilder(sCommand).redirectErrorStream(true).start();

            BufferedReader stdInput = new BufferedReader(new InputStreamReader(syscommand.getInputStream()));
            BufferedReader stdError = new BufferedReader(new InputStreamReader(syscommand.getErrorStream()));

            // read the output from the command
            String s = null;
            while ((s = stdInput.readLine()) != null) {
                MicrosecSigner.getLogger().log(Level.INFO,s);
            }

            // read any errors from the attempted command (merged into the output above)
            while ((s = stdError.readLine()) != null) {
                MicrosecSigner.getLogger().log(Level.INFO,s);
            }
            stdInput.close();
            stdError.close();
        }
        catch (IOException e) {
            // Arrays.toString shows the arguments as a bracketed list, keeping their boundaries
            // visible in the log.
            MicrosecSigner.getLogger().log(Level.SEVERE,"DoCommand: Error processing command: " + Arrays.toString(sCommand));
            MicrosecSigner.getLogger().log(Level.SEVERE,e.getMessage(),e);
        }
        MicrosecSigner.getLogger().exiting("SysUtils","doCommand");

    }    
}
