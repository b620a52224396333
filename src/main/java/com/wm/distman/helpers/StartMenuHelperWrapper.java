/*
 * Defers start menu changes to a batch run. The five changing calls (create folder, delete folder,
 * recursive delete, create shortcut, delete shortcut) are not sent to the wrapped helper. They are
 * written as numbered entries into a properties file, while listing and lookup calls go straight
 * to the wrapped helper. The constructor picks the batch file: a registered standard location
 * first, then the startMenuBatch command-line switch value, then a new temporary file that it
 * registers. It then loads any entries already in the file, and when the switch is given and the
 * user is an administrator, it replays every entry through the wrapped helper and deletes the
 * file. Entry keys are the index, an underscore and the field name, and batchCount holds the next
 * index to use.
 */
package com.wm.distman.helpers;

import com.wm.distman.install.DMLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class StartMenuHelperWrapper implements IStartMenuHelper {
	/**
	 * Receives the replayed batch operations and every query call, so queries report the system as
	 * it is now, not the changes still waiting in the batch.
	 */
	private IStartMenuHelper smh;
	private IInstallerAccess ia;
	/**
	 * Next free entry index: addProps writes under this number and then increments it, and
	 * executeBatch replays the indexes from 0 up to but not including it.
	 */
	private int batchCount;
	/**
	 * In-memory copy of the batch file; each recorded call adds to it and then rewrites the whole
	 * file.
	 */
	private Properties batchProperties;
	/**
	 * Stays null when no file could be created or registered; recorded calls then live only in
	 * memory, because storeBatchProperties does nothing without a file.
	 */
	private File smBatchFile;
	
	public void init(String library) {}
		
	public StartMenuHelperWrapper(IStartMenuHelper smh, IInstallerAccess ia) { 
		this.smh = smh;
		this.ia = ia;
		DMLog.debug( this, "Constructor for StartMenuHelperWrapper");
		smBatchFile = ia.getStandardLocation( "startMenuBatch" );
		String claSwitch = ia.getCommandLineSwitch( "startMenuBatch" );
		DMLog.debug(this, "-startMenuBatch option is ",claSwitch, 
			" smBatchFile is ", (smBatchFile==null)?"null":smBatchFile.getAbsolutePath());
		// A registered standard location takes priority; the switch value supplies the file only
		// when none was registered.
		if( claSwitch != null ) {
			if( smBatchFile == null )
				smBatchFile = new File( claSwitch );
		}
		
		DMLog.debug( this, "check smBatchFile");
		// Neither source gave a file, so a temporary one is created and published as the
		// startMenuBatch standard location, together with the paths of the two runasadmin
		// executables under install/bin of the install directory.
		if( smBatchFile == null ) {
			try {
				smBatchFile = File.createTempFile("startMenuBatch",".prop",null);
				DMLog.debug( this, "Setting standard locations for batch"
						   , " property file location is " , smBatchFile.getAbsolutePath() );
				ia.setStandardLocation("startMenuBatch",smBatchFile);
				ia.setStandardLocation("runasadmin32", DistManUtils.buildFile(ia.getInstallDir(), "install", "bin","runasadmin32.exe")); 
				ia.setStandardLocation("runasadmin64", DistManUtils.buildFile(ia.getInstallDir(), "install", "bin","runasadmin64.exe")); 
			} catch (IOException ioe ) {
				DMLog.error( this, "Cannot write temporary file ", (smBatchFile==null)?"null":smBatchFile.getAbsolutePath(), " : ", ioe.getMessage() );
			} catch (IllegalAccessException iae ) {
				DMLog.error( this, "Cannot set standardLocation for startMenuBatch ", smBatchFile.getAbsolutePath(), " : ", iae.getMessage() );
				// When the location cannot be registered, the temporary file is removed and the
				// field is left null for the rest of this object's life.
				smBatchFile.delete();
				smBatchFile = null;
			}
		}
		DMLog.debug( this, "load batch properties");
		batchProperties = new Properties();
		// Loading runs after the file is settled, so a file named by the switch and filled by an
		// earlier run brings back its recorded entries and count.
		loadBatchProperties();
		DMLog.debug( this, "claSwitch: ",claSwitch );
		// Replay happens only in a run that received the switch, and only when the admin check
		// succeeds; a failed check counts as not admin and leaves the file in place.
		if( claSwitch != null ) {
			IWindowsHelper iWH = ia.createWindowsHelper();
			boolean isAdmin = false;
			try {
				isAdmin = iWH.isUserAnAdmin();
			} catch (Exception e) {
				DMLog.alert ( this, "Check for local admin privileges failed: ", e.getMessage() );
			}
			DMLog.debug( this, "check for admin rights: ",Boolean.toString( isAdmin ) );
			if( isAdmin ) {
				try {
					// A StartMenuHelperException stops the replay at the failing entry, so later
					// entries are not run, and the file is still deleted below.
					executeBatch();
				} catch( com.wm.distman.helpers.StartMenuHelperException smhe ) {
					DMLog.error( this,  smhe.getMessage() );
				}
				smBatchFile.delete();
			}
		}
	}
	
	/**
	 * A missing or unreadable file leaves batchCount as it is (0 on a new object). A stored count
	 * of 3 gives batchCount 4, and an unparsable count leaves it unchanged. A read error is only
	 * logged, so the count is taken from whatever was loaded.
	 */
	private void loadBatchProperties() {
		if( smBatchFile == null || smBatchFile.exists() == false || smBatchFile.canRead() == false )
			return;
		try( FileInputStream fis = new FileInputStream( smBatchFile ) ) {
			batchProperties.load( fis );
		} catch (IOException ioe) {
			DMLog.debug( this, " cannot open smBatchFile ", smBatchFile.getAbsolutePath(), " : ", ioe.getMessage() );
		}
		String bcString = batchProperties.getProperty( "batchCount" );
		if ( bcString != null) {
			try {
				batchCount = Integer.parseInt( bcString ) + 1;
			} catch (NumberFormatException nfe) {
			}
		} else
			batchCount = 0;
	}
	
	private void storeBatchProperties() {
		// File.canWrite is false for a path that does not exist, so nothing is written unless the
		// file is already there; the stored count is batchCount after the latest increment.
		if( smBatchFile == null || smBatchFile.canWrite() == false )
			return;
		batchProperties.setProperty( "batchCount", Integer.toString( batchCount ) );
		try {
			batchProperties.store( new FileOutputStream( smBatchFile ), null );
		} catch (IOException ioe ) {
			DMLog.debug( this, " cannot write smBatchFile ", smBatchFile.getAbsolutePath(), " : ", ioe.getMessage() );
		}
	}	
	
	/**
	 * Index 2 and field createFolderPath give the key 2_createFolderPath; addProps builds the same
	 * form inline, so the two must stay in step.
	 */
	private String propKey(int i, String key) {
		StringBuilder sb = new StringBuilder( Integer.toString( i ) );
		sb.append( "_" );
		sb.append( key );
		return sb.toString();
	}
	
	private String propSVal( int i, String key ) {
		return batchProperties.getProperty( propKey( i, key ) );
	}
	
	/**
	 * An absent or non-numeric value reads as 0, so a missing CSIDL field passes 0 to the wrapped
	 * helper.
	 */
	private int propIVal( int i, String key ) {
		String val = propSVal( i, key );
		if( val == null )
			return 0;
		int num = 0;
		try {
			num = Integer.parseInt( val );
		} catch (NumberFormatException nfe) {
		}
		return num;
	}
	
	private void executeBatch() throws StartMenuHelperException {
		DMLog.debug( this,"executeBatch");
		// The position in this array is the keyType used by the switch below, so this order must
		// match the case numbers; the first key found at an index decides its operation.
		String[] csidlKeys = { "createFolderCSIDL", "deleteFolderRecursiveCSIDL", "deleteFolderCSIDL",
							   "createShortcutCSIDL", "deleteShortcutCSIDL" };
		for( int i = 0 ; i < batchCount; i++ ) {
			boolean foundKey = false;
			int keyType = 0;
			String csidlKey = null;
			for( int j = 0 ; j < csidlKeys.length; j++ ) {
				csidlKey = propKey( i, csidlKeys[j] );
				DMLog.debug(this,"search for key ",csidlKey);
				if( batchProperties.getProperty(csidlKey) != null ) {
					foundKey = true;
					keyType = j;
					DMLog.debug(this,"found key type ", Integer.toString(j)," from key ", csidlKey );
					break;
				}
			}
			// An index with none of the five keys, such as one that was never written, is logged
			// and skipped rather than ending the replay.
			if( foundKey == false ) {
				DMLog.warning( this, "batch file was corrupted" );
				continue;
			}
			switch( keyType ) {
				case 0: {  // "createFolderCSIDL" 
						smh.createFolder(
							propIVal( i, "createFolderCSIDL" )
							, propSVal( i, "createFolderPath" ) );
						break;
					}
				case 1: { // deleteFolderRecursiveCSIDL
						// Only the exact text true enables empty-only deletion; a missing value
						// means false.
						String emptyOnly= propSVal( i, "deleteFolderRecursiveEmptyOnly" );
	            		smh.deleteFolderRecursive(
	            			propIVal( i, "deleteFolderRecursiveCSIDL" )
	            			, propSVal( i, "deleteFolderRecursivePath" )
	            			, "true".equals( emptyOnly  ) );
						break;
					}
				case 2: { // deleteFolderCSIDL
						smh.deleteFolder(
							propIVal( i, "deleteFolderCSIDL" )
							, propSVal( i, "deleteFolderPath" ) );
						break;
					}
				case 3: { // createShortcutCSIDL
            		smh.createShortcut(
            			propIVal( i, "createShortcutCSIDL" )
            			, propSVal( i, "createShortcutPath" )
            			, propSVal( i, "createShortcutName" )
            			, propSVal( i, "createShortcutTargetPath" )
            			, propSVal( i, "createShortcutArgs" )
            			, propSVal( i, "createShortcutIconPath" )
            			, propIVal( i, "createShortcutIconID" )
            			, propSVal( i, "createShortcutWorkingDir" )
            			, propSVal( i, "createShortcutDescription" ) );
					break;
				}
				// The name is read under deleteShotcutName, the same spelling that deleteShortcut
				// writes, so the two must change together.
				case 4: { // "deleteShortcutCSIDL"
            		smh.deleteShortcut(
            			propIVal( i, "deleteShortcutCSIDL" )
            			, propSVal( i, "deleteShortcutPath" )
            			, propSVal( i, "deleteShotcutName" ) );
					break;
				}
			} // switch keyType
		} // for batchCount
	}
	
	/**
	 * Takes alternating field names and values; an odd number of arguments throws
	 * ArrayIndexOutOfBoundsException. Null values are not stored, so replay reads them back as
	 * null, or as 0 for numbers. Example: with batchCount 2, createFolder(23, "A") stores
	 * 2_createFolderCSIDL=23 and 2_createFolderPath=A, and batchCount becomes 3. Every call uses
	 * up one index and then persists the file.
	 */
	private void addProps( String... values ) {
		for( int i = 0 ; i < values.length; i+=2) {
			if( values[i+1] == null )
				continue;
			StringBuilder sb = new StringBuilder();
			sb.append( Integer.toString( batchCount ) );
			sb.append( "_" );
			sb.append( values[i] );
			batchProperties.setProperty( sb.toString(), values[i+1] );
		}
		batchCount++;
		storeBatchProperties();
	}	
	
	@Override
    public void createFolder(int csidl, String folderPath) throws StartMenuHelperException {
		addProps( "createFolderCSIDL", Integer.toString( csidl )
			, "createFolderPath", folderPath );
	}
		
	@Override
    public void deleteFolderRecursive(int csidl, String folderPath) throws StartMenuHelperException {
		// The two-argument form still records emptyOnly, explicitly as false.
		addProps( "deleteFolderRecursiveCSIDL", Integer.toString( csidl )
			, "deleteFolderRecursivePath", folderPath
			, "deleteFolderRecursiveEmptyOnly", "false" );
	}
		
	@Override
    public void deleteFolder(int csidl, String folderPath) throws StartMenuHelperException {
		addProps( "deleteFolderCSIDL", Integer.toString( csidl )
			, "deleteFolderPath", folderPath );
	}
		
	@Override
    public void deleteFolderRecursive(int csidl, String folderPath, boolean deleteEmptyOnly) throws StartMenuHelperException {
		addProps( "deleteFolderRecursiveCSIDL", Integer.toString( csidl )
			, "deleteFolderRecursivePath", folderPath
			, "deleteFolderRecursiveEmptyOnly", deleteEmptyOnly?"true":"false" );
	}
	
	@Override
    public String[] listFolders(int csidl, String folderPath) throws StartMenuHelperException {
		return smh.listFolders( csidl, folderPath );
	}
		
	@Override
    public boolean folderExists(int csidl, String folderName) throws StartMenuHelperException {
		return smh.folderExists( csidl, folderName );
	}
	
	@Override
	public void createShortcut(int csidl, String folderPath, String shortcutName, String targetPath, String args,
			String iconPath, int iconId, String workingDir, String description) throws StartMenuHelperException {
		addProps( "createShortcutCSIDL", Integer.toString( csidl )
			, "createShortcutPath", folderPath
			, "createShortcutName", shortcutName
			, "createShortcutTargetPath", targetPath
			, "createShortcutArgs", args
			, "createShortcutIconPath", iconPath
			, "createShortcutIconID", Integer.toString( iconId )
			, "createShortcutWorkingDir", workingDir
			, "createShortcutDescription",description );
	}
	
	@Override
    public void deleteShortcut(int csidl, String folderPath, String shortcutName) throws StartMenuHelperException {
		addProps(
			"deleteShortcutCSIDL", Integer.toString( csidl )
			, "deleteShortcutPath", folderPath
			, "deleteShotcutName", shortcutName );
	}
	
	@Override
    public String[] listShortcuts(int csidl, String folderPath) throws StartMenuHelperException {
		return smh.listShortcuts( csidl, folderPath );
	}
	
	@Override
	public boolean shortcutExists(int csidl, String folderPath, String shortcutName) throws StartMenuHelperException {
		return smh.shortcutExists( csidl, folderPath, shortcutName );
	}
	
	@Override
	public String resolveShortcut(int csidl, String folderPath, String shortcutName) throws StartMenuHelperException {
		return smh.resolveShortcut( csidl, folderPath, shortcutName );
	}
	
	@Override
    public String getPath(int csidl, String folderPath, String shortcutName) throws StartMenuHelperException {
		return smh.getPath( csidl, folderPath, shortcutName );
	}
		
	@Override
    public String getDescription(int csidl, String folderPath, String shortcutName) throws StartMenuHelperException {
		return smh.getDescription( csidl, folderPath, shortcutName );
	}
		
	@Override
    public String getWorkingDirectory(int csidl, String folderPath, String shortcutName) throws StartMenuHelperException {
		return smh.getWorkingDirectory( csidl, folderPath, shortcutName );
	}
		
	@Override
    public String getArguments(int csidl, String folderPath, String shortcutName) throws StartMenuHelperException {
		return smh.getArguments( csidl, folderPath, shortcutName );
	}
		
	@Override
    public String getIconPath(int csidl, String folderPath, String shortcutName) throws  StartMenuHelperException {
		return smh.getIconPath( csidl, folderPath, shortcutName );
	}
		
	@Override
    public int getIconID(int csidl, String folderPath, String shortcutName) throws StartMenuHelperException {
		return smh.getIconID( csidl, folderPath, shortcutName );
	}
		
}
