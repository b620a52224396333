/*
 * Builds and manages the paths of per-product ".contents" files in the install directory's
 * install/bms folder, adding an optional multi-root number to the name after "#". It also parses
 * such a file into variables, file names and raw lines. Delete and rename failures are only
 * logged, never raised.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerProductProps;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class MultiRootUtils
{
    /**
     * Fetched from installerAccess when the object is built.
     */
    protected InstallerProductProps ipp = null;
    protected IInstallerAccess installerAccess;

    public MultiRootUtils(IInstallerAccess installerAccess)
    {
        this.installerAccess = installerAccess;
        this.ipp = installerAccess.getInstallerProductProps();
    }

    /**
     * For example, an install directory of /opt/x gives /opt/x/install/bms where the separator is
     * "/".
     */
    public String contentsDirBase()
    {

        return installerAccess.getInstallDir() + File.separator + "install" + File.separator + "bms";
    }

    public File contentsFile(String bmName, String multiRootNo)
    {
        // bmName "core" with multiRootNo "2" gives core#2.contents; with null it gives
        // core.contents.
        if (multiRootNo != null)
        {
            bmName = bmName + "#" + multiRootNo;
        }

        DebugLog.println("MRU> contentsFiles (" + contentsDirBase() + File.separator + bmName + ".contents)");

        return new File(contentsDirBase() + File.separator + bmName + ".contents");
    }

    public boolean contentsFileExists(String bmName, String multiRootNo)
    {
        File contentsFile = contentsFile(bmName, multiRootNo);
        // On a miss every entry in the folder is logged to help diagnosis; listFiles returns null
        // when the folder is missing or unreadable, and then nothing is listed.
        if (contentsFile.exists())
        {
            DebugLog.println("MRU> file " + contentsFile.getAbsolutePath() + " exists");
            return true;
        }
        else
        {
            DebugLog.println("MRU> file " + contentsFile.getAbsolutePath() + " does not exist");
            File contentsDir = contentsFile.getParentFile();
            File[] contents = contentsDir.listFiles();
            if (contents != null)
            {
                for (int i=0; i<contents.length; i++)
                {
                    DebugLog.println("MRU> file " + i + ": " + contents[i].getAbsolutePath());
                }
            }
            return false;
        }
    }

    public void deleteContentsFile(String bmName, String multiRootNo)
    {
        DebugLog.println("MRU> DELETE " + bmName + "(" + multiRootNo + ")");
        // A failed delete only writes a debug warning, so callers cannot tell whether the file is
        // gone.
        deleteFileSafely(contentsFile(bmName, multiRootNo));
    }

    public void renameContentsFile(String bmName, String oldMultiRootNo, String newMultiRootNo)
    {
        DebugLog.println("MRU> RENAME " + bmName + "(" + oldMultiRootNo + "->" + newMultiRootNo + ")");
        // Both names use the same bmName, so only the suffix changes: "core" with "1" and "2"
        // renames core#1.contents to core#2.contents.
        renameFileSafely(contentsFile(bmName, oldMultiRootNo), contentsFile(bmName, newMultiRootNo));
    }

    /**
     * Returns three arrays: index 0 holds keys and values flattened in order (key, value, key,
     * value), index 1 the file names, and index 2 every line read, including blank ones.
     */
    public String[][] extractBMFiles(File contentsFile)
    {
        Vector varVal = new Vector();
        Vector files = new Vector();
        Vector lines = new Vector();
        Pattern keyValRE= null;
        Pattern permFileRE=null;
        Pattern nullFileRE=null;
        Pattern plainFileRE=null;
        Pattern emptyLineRE=null;
        String  line=null;

        /*
         * Extract variables and files from .contents file
         */
        try
        {
            // (-1) look for empty line
            emptyLineRE=Pattern.compile("^\\s*$");

            // 0. look for key=val variables
            keyValRE=Pattern.compile("([^=]+)=([^=]+)");

            // 1. look for filenames preceded by four digits
            permFileRE= Pattern.compile("[0-9][0-9][0-9][0-9]\\s+(.+)\\s*");

            // 2. look for filenames starting with 'null '
            nullFileRE= Pattern.compile("null\\s+(.+)\\s*");

            // 3. look for plain filenames
            plainFileRE= Pattern.compile("(.+)\\s*");
        }
        catch(PatternSyntaxException e)
        {
        }
    
        BufferedReader bR=DistManUtils.openBufferStream(contentsFile);
        try
        {
            // Each line is stored raw in lines before it is classified.
            while((line=bR.readLine())!=null)
            {
                lines.add(line);
                Matcher m0,m1,m2,m3,m4;

                m0 = emptyLineRE.matcher(line);

                // 0. look for key=val variables
                m1 = keyValRE.matcher(line);

                // 1. look for filenames preceded by four digits
                m2 = permFileRE.matcher(line);
               
                // 2. look for filenames starting with 'null '
                m3 = nullFileRE.matcher(line);
               
                // 3. look for plain filenames
                m4 = plainFileRE.matcher(line);

                // Order decides the category: a blank line is skipped; any line where find sees
                // text=text is a variable even if it also looks like a file entry; then four
                // digits plus whitespace anywhere in the line; then "null" plus whitespace; and
                // lastly any remaining text. For example, "0644 lib/a.jar" adds "lib/a.jar",
                // "HOME=/x" adds "HOME" and "/x", and "a=b=c" gives key "a" and value "b".
                if(m0.matches())
                {
                    // (-1) do nothing with empty lines
                    DebugLog.println("MRU> -1. Ignore empty line");
                }
                else if(m1.find())
                {
                    // 1.2 varVal
                    DebugLog.println("MRU> 0. Add "+m1.group(1));
                    varVal.add(m1.group(1));
                    DebugLog.println("MRU> 1. Add "+m1.group(2));
                    varVal.add(m1.group(2));
                }
                else if(m2.find())
                {
                    // 2.1 files
                    DebugLog.println("MRU> 2. Files add "+m2.group(1));
                    // The greedy (.+) keeps any trailing whitespace in the captured name, since
                    // the following \s* can match nothing.
                    files.add(m2.group(1));
                }
                else if(m3.find())
                {
                    // 2.2 files
                    DebugLog.println("MRU> 2. Files add "+m3.group(1));
                    files.add(m3.group(1));
                }
                else if(m4.find())
                {
                    // 2.3 files
                    DebugLog.println("MRU> 2. Files add "+m4.group(1));
                    files.add(m4.group(1));
                }
                else
                {
                    DebugLog.println("MRU> Warning: unknown .contents line: "+line);
                }
            }
            bR.close();
        }
        catch (IOException ioe)
        {
            // On a read error the entries gathered so far are still returned.
            DebugLog.println("MRU> extractBMFiles IOException: "+ioe);
        }
        DebugLog.println("MRU> Array 0: " + varVal.size());
        DebugLog.println("MRU> Array 1: " + files.size());
        DebugLog.println("MRU> Array 2: " + lines.size());
        String[][] retArray = new String[3][];
        retArray[0]=DistManUtils.vectorToArray(varVal);
        retArray[1]=DistManUtils.vectorToArray(files);
        retArray[2]=DistManUtils.vectorToArray(lines);
        return retArray;
    }

    private void deleteFileSafely (File aFile)
    {
        // File.delete reports failure through its return value rather than an exception, for
        // example when the file does not exist.
        boolean deleteSucceeded = aFile.delete ();
        if (!deleteSucceeded) 
        {
            DebugLog.debug(19, "MRU> Warning: "+aFile.getPath()+" could not be deleted");
        }
    }

    private void renameFileSafely (File aFile, File aNewFile)
    {
        // renameTo likewise reports failure only through its return value, so a failed rename
        // leaves both names as they were and is only logged.
        boolean renameSucceeded = aFile.renameTo (aNewFile);
        if (!renameSucceeded) 
        {
            DebugLog.debug(19, "MRU> Warning: renaming of "+aFile.getPath()+" to "+aNewFile.getPath()+" failed!");
        }
    }
}
