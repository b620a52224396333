/*
 * Writes the install image, but only for an image-writer install that is not an edit-script
 * install. installExecute fetches the product props, image writer and class loader from
 * installerAccess, then normalizes checksums when that feature is on, opens the image, writes
 * install.prop and finally three groups of jars. Each jar group goes through addJarsToImage, which
 * takes bytes from the class loader and falls back to a temp file when the tempFilesUtils feature
 * is on. IOExceptions are logged and never stop the later steps.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.GenericInstallerActionPanel;
import com.wm.distman.install.InstallImageWriter;
import com.wm.distman.install.InstallerClassLoader;
import com.wm.distman.install.InstallerProductProps;
import com.wm.distman.install.TempFilesUtils;
import com.wm.distman.install.props.CustomPanel;
import com.wm.distman.install.props.PanelTypes;
import com.wm.distman.install.props.Stages;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.jar.JarEntry;

/*****
Action panel that writes the install image: the product properties file and the
custom install, message and product jars.
*****/

@CustomPanel(name = "ImageWriterActionPanel", type = PanelTypes.ACTION_PANEL,
		 stage = Stages.FILECOPY_STAGE, before = "com.wm.distman.custominstall.CopyFilesProgressPanel", 
		 rankBias = "-1", flags = "CoreInstallerType",
		 resourceBundle = "com.wm.distman.custominstall.CustomInstallMessages")
public class ImageWriterActionPanel extends GenericInstallerActionPanel {     
    /**
     * These three fields stay null until installExecute sets them, so the write helpers must only
     * run after that.
     */
    protected InstallerProductProps ipp = null;

    protected InstallImageWriter iiw = null;

    protected InstallerClassLoader icl = null;

    public ImageWriterActionPanel(){
	super();
    }

    public boolean isConsoleEnabled () { return true;}

    public boolean isSilentEnabled () { return true;}

    public boolean isInstallPanelEnabled () {
	return installerAccess.isImageWriterInstall() ? true : false; }

    public boolean isUninstallPanelEnabled () { return false;}

    /**
     * The helpers read ipp, iiw and icl, so these assignments have to come before them; true is
     * returned whether or not anything was written.
     */
    public boolean installExecute(){
	ipp = installerAccess.getInstallerProductProps();
	iiw = installerAccess.getInstallImageWriter();
	icl = installerAccess.getInstallerClassLoader();

	if(installerAccess.isImageWriterInstall() &&
	   ! installerAccess.isEditScriptInstall() ){
	    ServerLog.println("IWAP> write out image");
	    // Checksums are normalized before the image is opened and before any entry is written.
	    if (installerAccess.isFeatureEnabled("checksumTracker")) {
		ServerLog.println("IWAP> normalizeChecksums");
		installerAccess.getChecksumTracker().normalizeChecksums();
	    }
	    else {
		ServerLog.println("IWAP> no checksumTracker, do not normalize");
	    }

	    ServerLog.println("IWAP> openImage");
	    openImage();

	    ServerLog.println("IWAP> writePropFile");
	    writePropFile();
	    
	    ServerLog.println("IWAP> writeCustomInstallJars");
	    writeCustomInstallJars();
	    
	    ServerLog.println("IWAP> writeMessageJars");
	    writeMessageJars();
	    
	    ServerLog.println("IWAP> writeCustomJars");
	    writeCustomJars();
	}
	return true;
    }

    private void openImage() {
	// When delayFilesClient is off, the image writer is neither opened nor asked for delayed
	// entries, and the later writes go ahead regardless.
	if (installerAccess.isFeatureEnabled("delayFilesClient") == false) {
	    return;
	}
	try{
	    iiw.openImage();
	    // One call with true comes first, then calls with false repeat until the returned count is
	    // zero or less.
	    iiw.writeDelayEntries(true);
	    long bytesLeft= 0;
	    // write the delayed entries until nothing is left
	    while((bytesLeft = iiw.writeDelayEntries(false)) > 0);
	}
	catch(IOException io) {
	    // A failure here is only logged, and writePropFile and the jar writers still run.
	    ServerLog.logException("IWAP> openImage: ", io);
	}
    }

    protected void writePropFile(){
        ServerLog.println("IWAP> writePropFile");

	ByteArrayOutputStream baos = new ByteArrayOutputStream();

	// Only enabled remote products go into the properties, which are built in memory and then
	// stored as the install.prop entry.
	ipp.writeProductsPropFile(baos,
				  ipp.getEnabledRemoteProducts());

	// This local iiw shadows the field and is fetched again from installerAccess.
	InstallImageWriter iiw = installerAccess.getInstallImageWriter();

	try{        
	    iiw.addToImage( baos.toByteArray(), "install.prop");
	}
	catch(IOException io){
	    DebugLog.println("Badness while reseting image  " +  io);
	}
    }

    protected void writeCustomInstallJars(){
        ServerLog.println("IWAP> writeCustomInstalljars");

        // The jar list depends on the install's encryption level; the same pattern is used for
        // message and product jars.
        String jars[] =
            ipp.getCustomInstallJars(installerAccess.getEncryptionLevel(), true);
        addJarsToImage(jars);	    
    }    
    
    protected void writeMessageJars(){
        ServerLog.println("IWAP> writeMessageJars");

	String jars[] = 
	    ipp.getResourceJars(installerAccess.getEncryptionLevel(), true);
	addJarsToImage(jars);
    }

    protected void writeCustomJars(){
        ServerLog.println("IWAP> writeCustomJars");

	String jars[] =
	    ipp.remoteProductJars(installerAccess.getEncryptionLevel());
	addJarsToImage(jars);
    }

    protected void addJarsToImage(String[] jars){
	// A null list writes nothing and logs nothing.
	if( jars == null) return;

        ServerLog.println("IWAP> write ", Integer.toString(jars.length), " jars to image");

	for(int i = 0; i < jars.length; ++i){
	    String jarName;

	    byte jarBytes[] = null;
	    
	    // The node name is used both ways: if getNodeName gives "foo", the class loader is asked
	    // for "foo" and the entry is named "foo.jar".
	    jarName = ipp.getNodeName(jars[i]);
	    
	    StringBuffer nameBuf = new StringBuffer(jarName);
	    nameBuf.append(".jar");
            ServerLog.println("IWAP> addJarsToImage: ", nameBuf.toString());
	    try{
		// An IOException leaves jarBytes null, which sends this jar down the temp-file path.
		jarBytes = icl.getJar2(jarName);
	    }
	    catch(IOException io){
		DebugLog.println(1,
				 "WARNING: ImageWriteActionPanel: io exception: " + io);
	    }

	    // Class-loader bytes win; with no bytes and tempFilesUtils off, nothing is written or
	    // logged for that jar.
	    if(jarBytes != null)
		addJarToImage(jarBytes, nameBuf.toString());
            
	    else if (installerAccess.isFeatureEnabled("tempFilesUtils")) {
                TempFilesUtils tfu = installerAccess.getTempFilesUtils();
		File tempFile = null;
                
                try {
                    tempFile = tfu.nameFile(nameBuf.toString());
		    if (tempFile != null && tempFile.exists()) {
			ServerLog.println("IWAP> addJarsToImage: loadFromFile ", tempFile.getAbsolutePath());
			iiw.putNextEntry(new JarEntry(nameBuf.toString()), tempFile);
			// continue skips the error line below once the temp file has been added.
			continue;
		    }
		}
		// if there is a problem with this, note it.
		catch (IOException ioe) {
		    ServerLog.logException("IWAP> ", ioe);
		}
		// Reached when the temp file is null or missing, or when naming or adding it threw.
		ServerLog.errorln("IWAP> cannot add jar ", nameBuf.toString(), " to the image!",
			      " file ", tempFile == null ? "null" : tempFile.getAbsolutePath(), " is null or does't exist");
            }
	}
    }

    protected void addJarToImage(byte[] jarBytes, String jarName){
	try{
	    // A write failure goes only to the debug log, and the next jar is still tried.
	    iiw.addToImage(jarBytes, jarName);
	}
	catch(IOException io){
	    DebugLog.println("IO Error: " + io.getMessage());
	}
    }
}
