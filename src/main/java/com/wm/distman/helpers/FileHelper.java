/*
 * Runs filesystem operations on a target file, or for chmod on an array of files: free disk space,
 * symlink detection and reading, hard and soft linking, chmod, and Windows permission and
 * timestamp changes. Each public operation chooses between a JNI native method and a pure-Java
 * path from platform checks and the "pureJavaServer" server feature. The pure-Java paths run
 * /bin/df, /bin/ln or chmod through DistManUtils.execCommand, reading element 0 of its result as
 * standard output and element 2 as the exit code. Failures are logged and reported as 0, false or
 * null instead of being thrown.
 */
package com.wm.distman.helpers;

import com.wm.distman.custominstall.FeatureEnabledChecker;
import com.wm.distman.custominstall.ServerSideUtils;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileHelper implements IFileHelper {

    /**
     * Target of most operations; when it is null and files is set, chmod switches to batch mode.
     */
    protected File file = null;

    protected File[] files = null;
    
    /**
     * Work queue shared by chmod and chmodMultiple: each chmodMultiple call takes it, clears it,
     * and leaves the unprocessed tail here, or null once every file has been handed out.
     */
    protected File[] remainingFiles = null; 

    /**
     * A null library skips loading, so no library is loaded here for the native methods and only
     * the pure-Java paths are prepared.
     */
    public void init(String library) {
       if(library == null) {
           DebugLog.println("FH> pure java server, no JNI:"+ this.getClass());
           return;
       }
       System.load(library);
    }

    /**
     * The file may be null when the helper is used for a batch chmod through setFiles.
     */
    public FileHelper(File file) {
        this.file = file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public void setFiles(File[] files) {
        this.files = files;
    }

    public File[] getFiles() {
        return files;
    }
    
    // diskSpaceFree works on the first existing parent of the file.

    protected native long diskSpaceFreeNative(String path);

    @Override
    public long diskSpaceFree() {
        DebugLog.println("FH> diskSpaceFree");
        
        //With -fakePlatform option, jni call to get disk space free will throw exception
        //just return a default value with skip getting the real useful result
        if(System.getProperty("os.name").startsWith("Windows") && !ServerSideUtils.isAnyWindows()){
            DebugLog.println("FH> diskSpaceFree: -fakePlatform is being used, return fake amount disk space");
            return 0l;
        }

        // Starting from the first existing ancestor lets the query work for a path that does not
        // exist yet, such as an install directory still to be created.
        File parent = DistManUtils.firstExistingParent(file);
        if (parent == null) {
            DebugLog.println("FH> no parent of " + file);
            return 0;
        }

        // Windows always takes the native path, whatever the pureJavaServer setting.
        if (ServerSideUtils.isAnyWindows()) return diskSpaceFreeNative(parent.getAbsolutePath());
        if (FeatureEnabledChecker.isServerFeatureEnabled("pureJavaServer")) return diskSpaceFreePure(parent);
        DebugLog.println("FH> diskSpaceFreeNative ("+file.toString()+")");
        return diskSpaceFreeNative(parent.getAbsolutePath());
    }

    protected long diskSpaceFreePure(File file) {
        DebugLog.println("FH> diskSpaceFreePure");
        String filename = file.getAbsolutePath();
        // The -k flag makes df report 1024-byte blocks, which is why the parsed value is
        // multiplied by 1024 later.
        String dfCommand[] = new String[3];
        dfCommand[0] = "/bin/df";
        dfCommand[1] = "-k";
        dfCommand[2] = filename;

        // numLine skips the df header line; numNum is the zero-based position of the wanted value
        // among only the numeric tokens of that line.
        int numLine = 1;
        int numNum  = 1;
        
        // On MacOSX, Solaris, Solaris AMD64 and Linux df will return disk size, used, free
        // we want free which is the third number
        if (DistManUtils.isLinux() || DistManUtils.isSolaris() || ServerSideUtils.isPlatform("SOLAMD64") || ServerSideUtils.isPlatform("OSX")
                || ServerSideUtils.isPlatform("LNXAMD64")) {
            // These platforms print size, used and available, so the available figure is the third
            // numeric token.
            numNum = 2;
        }
        
        // On HPUX --
        //
        // ./df -k .
        // (/dev/vg00/lvol4   ):       1646016 blocks     1565889 i-nodes
        //
        //
        if (DistManUtils.isHPUX() || ServerSideUtils.isPlatform("HP11IT")) {
        	// In the HPUX output shown above, the tokens before the colon are not numeric, so
        	// numeric token 0 is 1646016.
        	numNum = 0;
        }
        Object[] o = null;
        try {
            o = DistManUtils.execCommand(dfCommand, null, true);
        } catch (java.io.IOException io) {
            DebugLog.println("FH> IO Exception running df command: " + io);
            return 0;
        } catch (InterruptedException ie) {
            DebugLog.println("FH> Interrupted Exception running df command: " + ie);
            return 0;
        }
        // A non-zero exit code from df means the output cannot be trusted, so 0 is returned.
        if (((Integer) o[2]).intValue() != 0) {
            DebugLog.println("FH> diskSpaceFreePure on " + filename + " failed");
            return 0;
        }
        String[] lines = ((String)o[0]).split("\\n");
        if (lines.length > numLine) {
            DebugLog.println("FH> diskSpaceFreePure df output: " + lines[numLine]);
            // This guard counts every whitespace token, not just numeric ones; the loop below does
            // the real search.
            String words[] = lines[numLine].split("\\s+");
            if (words.length > numNum) {
                String word = null;
                // Only fully numeric tokens count, so a device name or a value like "50%" is
                // skipped. Example: "/dev/sda1 102400 51200 51200 50% /" with numNum 2 picks
                // 51200, giving 52428800 bytes.
                Pattern p = Pattern.compile("[0-9]+");
                int numCount = 0;
                for (int i=0 ; i<words.length; i++){
                	Matcher m = p.matcher(words[i]);
                	if (m.matches()) {
                		if (numCount == numNum) {
                			word = words[i];
                			break;
                		}
                		numCount++;
                	}
                }
                if (word != null) {
                	DebugLog.println("FH> diskSpaceFreePure df output: " + word);
                    Long diskSpaceFree = null;
                    try {
                        // A digits-only token can still be too large for a long, which throws
                        // here.
                        diskSpaceFree = Long.valueOf(word);
                    } catch (NumberFormatException nfE) {
                        DebugLog.println("FH> diskSpaceFreePure can't read output of debug command got " + words[numNum] + " expected a number");
                        return 0;
                    }
                    return diskSpaceFree.longValue()*1024;
                } else {
                	DebugLog.println("FH> diskSpaceFreePure couldn't parse df output");
                	return 0;
                }
            } else {
                DebugLog.println("FH> diskSpaceFreePure df command didn't return enough lines (wanted 1 more over " + numNum + " got " + words.length);
                return 0;
            }
        } else {
            DebugLog.println("FH> diskSpaceFreePure df command didn't return enough lines (wanted 1 more over " + numLine + " got " + lines.length);
            return 0;
        }
    }

    protected native boolean isSymLinkNative(String path);

    @Override
    public boolean isSymLink() {
        // Non-UNIX platforms report no symlinks.
        if (DistManUtils.isUNIX()) {
            if (FeatureEnabledChecker.isServerFeatureEnabled("pureJavaServer")) return isSymLinkPure();
            return isSymLinkNative(file.getAbsolutePath());
        } else {
            return false;
        }
    }

    /**
     * The parent is resolved first, so links in ancestor directories do not count. Only the last
     * name is compared: if canonical and absolute forms differ, that name is a link. Example:
     * /opt/app links to /data/app, and the candidate for /opt/app/bin is /data/app/bin. An
     * ordinary bin resolves to itself, so the result is false.
     */
    public boolean isSymLinkPure() {
        if (file == null) return false;

        // A file with no parent, such as a root or a bare relative name, is compared as it stands.
        File canonFile = (file.getParent() == null ? file : null);
        try {
            if (canonFile == null)
                canonFile = new File(file.getParentFile().getCanonicalFile(), file.getName());
            if (!canonFile.getCanonicalFile().equals(canonFile.getAbsoluteFile())) {
                return true;
            } else {
                return false;
            }
        } catch (IOException ioe) {
            return false;
        }
    }

    protected native String readLinkNative(String path);

    public File readLink() {
        // Non-UNIX platforms return null.
        if (DistManUtils.isUNIX()) {
            if (FeatureEnabledChecker.isServerFeatureEnabled("pureJavaServer")) return readLinkPure();
            return new File(readLinkNative(file.getAbsolutePath()));
        } else {
            return null;
        }
    }

    /**
     * The canonical path resolves every link in the chain and in ancestor directories, not just
     * one step; a missing file gives null.
     */
    protected File readLinkPure() {
        if (file == null) return null;
        if (!file.exists()) return null;
        String can = null;
        try {
            can = file.getCanonicalPath();
        } catch (IOException io) {
            DebugLog.println("FH> io exception in readLinkPure: " + io);
            return null;
        }
        return new File(can);
    }
    
    protected native boolean symLinkNative(String existing, String pointer);

    @Override
    public boolean symLink(File pointer) {
        if (DistManUtils.isUNIX()) {
            if (FeatureEnabledChecker.isServerFeatureEnabled("pureJavaServer")) return linkPure(pointer, true);
            return symLinkNative(file.getAbsolutePath(), pointer.getAbsolutePath());
        } else {
            return false;
        }
    }
    
    /**
     * Builds "/bin/ln -s existing pointer" for soft links, or "/bin/ln existing pointer" for hard
     * links, sizing the array to 4 or 3 to match. A non-zero exit code gives false.
     */
    protected boolean linkPure(File pointerFile, boolean soft) {
        String existing = file.getAbsolutePath();
        String pointer = pointerFile.getAbsolutePath();
        int lnCommandSize = 3;
        if (soft) lnCommandSize = 4;
        String lnCommand[] = new String[lnCommandSize];
        lnCommand[0] = "/bin/ln";
        if (soft) {
            lnCommand[1] = "-s";
            lnCommand[2] = existing;
            lnCommand[3] = pointer;
        } else {
            lnCommand[1] = existing;
            lnCommand[2] = pointer;
        }
        Object[] o = null;
        try {
            o = DistManUtils.execCommand(lnCommand, null, true);
        } catch (java.io.IOException io) {
            DebugLog.println("FH> IO Exception running ln command: " + io);
            return false;
        } catch (InterruptedException ie) {
            DebugLog.println("FH> Interrupted Exception running ln command: " + ie);
            return false;
        }
        if (((Integer) o[2]).intValue() != 0) {
            DebugLog.println("FH> ln "+(soft ? "-s " : "")+existing+" "+pointer+" failed");
            return false;
        }
        return true;
    }  
    
    protected native boolean linkNative(String existing, String pointer);

    @Override
    public boolean link(File pointer) {
        if (DistManUtils.isUNIX()) {
            if (FeatureEnabledChecker.isServerFeatureEnabled("pureJavaServer")) return linkPure(pointer, false);
            return linkNative(file.getAbsolutePath(), pointer.getAbsolutePath());
        } else {
            return false;
        }
    }

    protected native boolean chmodNative(String path, int mode);

    @Override
    public boolean chmod(int mode) {
        // Batch mode repeats chmodMultiple until the queue is empty; a failed chunk makes the
        // result false, but later chunks still run.
        if ((file == null) && (files != null)) {
            remainingFiles = files;
            boolean retVal = true;
            do {
                if (!chmodMultiple(mode)) retVal = false;
            } while (remainingFiles != null);
            return retVal;
        }
        // The mode goes out as an octal string, e.g. 493 (0755) becomes "755".
        if (DistManUtils.isAS400() || FeatureEnabledChecker.isServerFeatureEnabled("pureJavaServer")) {            
            Object []returnVal = DistManUtils.chmod(file, Integer.toOctalString(mode));            
            if (((Integer) returnVal[2]).intValue() != 0) return false;
            return true;
        }
        if (DistManUtils.isUNIX()) return chmodNative(file.getAbsolutePath(), mode);
        return false;
    }
    
    protected boolean chmodMultiple(int mode) {
        int commandLength = 100; // arbitrary length for un-included arguments and buffering
        File[] myFiles = remainingFiles;
        remainingFiles = null;
        int lastFileCount = -1;
        // When the newFilePerms feature is on and that call succeeds, the whole chunk is done and
        // no command is built.
        if (FeatureEnabledChecker.isFeatureEnabled(null, "newFilePerms"))
            if (DistManUtils.chmod(mode, myFiles)) return true;
        // Paths are added until the estimated length passes 5000, and the path that crosses the
        // limit is still included. Example: with 60-character paths the total after 82 files is
        // 100 + 4920 = 5020, so indices 0 to 81 go into this command. An empty array leaves
        // lastFileCount at -1.
        for (int i=0; i<myFiles.length;i++) {
            commandLength += myFiles[i].getAbsolutePath().length();
            lastFileCount = i;
            if (commandLength > 5000) break;
        }
        // Two slots hold the program and the mode, plus lastFileCount + 1 paths.
        String[] chmodCommand = new String[lastFileCount+3];
        if (DistManUtils.isUNIX()) chmodCommand[0] = "/bin/chmod";
        else chmodCommand[0] = "/usr/bin/chmod";
        chmodCommand[1] = Integer.toOctalString(mode);
        for (int i=0; i<=lastFileCount; i++) {
            chmodCommand[i+2] = myFiles[i].getAbsolutePath();
        }
        // The tail is queued before this command runs, so it is still processed if this chunk
        // fails.
        if (lastFileCount != (myFiles.length-1)) {
            // split files
            remainingFiles = new File[myFiles.length - (lastFileCount + 1)];
            for (int i=lastFileCount+1; i<myFiles.length; i++) {
                remainingFiles[i-lastFileCount-1] = myFiles[i];
            }
        }
        try {
            Object[] o = DistManUtils.execCommand(chmodCommand,null, true);
            if (((Integer) o[2]).intValue() == 0) return true;
            return false;
        } catch (IOException io) {
            DebugLog.println("FH> chmod IO exception: " + io);
            return false;
        } catch (InterruptedException ie) {
            DebugLog.println("FH> chmod IE exception: " + ie);
            return false;
        }
    }

    public native boolean adjustFilePermissionsNative(String path, String trustee, int perms, int mode);

    /**
     * Only Windows reaches the native call; every other platform returns false.
     */
    public boolean adjustFilePermissions(String trustee, int perms, int mode) {
        //With -fakePlatform option, jni call will throw exception
        //just return a default value with skip jni call
        if(System.getProperty("os.name").startsWith("Windows") && !ServerSideUtils.isAnyWindows()){
            DebugLog.println("FH> -fakePlatform is being used, skip adjustFilePermissions");
            return false;
        }

        if (ServerSideUtils.isAnyWindows())
            return adjustFilePermissionsNative(file.getAbsolutePath(), trustee, perms, mode);
        return false;
    }

    protected native boolean adjustFileTimestampsNative(String dir, Object[] files, Object[] timestamps);

    /**
     * As with permissions, the arguments go unchanged to the native call on Windows, and other
     * platforms return false.
     */
    public boolean adjustFileTimestamps(String dir, Object[] files, Object[] timestamps) {
        //With -fakePlatform option, jni call will throw exception
        //just return a default value with skip jni call
        if(System.getProperty("os.name").startsWith("Windows") && !ServerSideUtils.isAnyWindows()){
            DebugLog.println("FH> -fakePlatform is being used, skip adjustFileDates");
            return false;
        }

        if (ServerSideUtils.isAnyWindows())
            return adjustFileTimestampsNative(dir, files, timestamps);
        return false;
    }

}
