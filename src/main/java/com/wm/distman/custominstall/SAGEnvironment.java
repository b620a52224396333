package com.wm.distman.custominstall;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.ISAGEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 *  This class is used to store information about the software AG installation environments
 *  on a windows 32 system and/or unix installations on a machine.
 */

public class SAGEnvironment implements ISAGEnvironment {

    private static Integer nextId = 1;
    private static ArrayList<Integer> usedIds = new ArrayList<Integer>();

	private int id;
	private String path = null;
	private boolean persistent;


    /**
     * Constructs a SAGEnvironment with the given values.
     *
     * @param id
     * @param path
     * @param persistent
     */
    protected SAGEnvironment(int id, String path, boolean persistent) {
    	ServerLog.println("SAGEnvironment.SAGEnvironment()"
            + "id=" + id +" path = " + path + ", persistent = " + persistent);

        usedIds.add(new Integer(id));
        this.id = setNextId(id);
        this.path = canonicalizeFileName(path);

    	this.persistent = persistent;
    }


    /**
     * Constructs a SAGEnvironment from the given path.  A non-persistent, new id will be created.
     *
     * @param path
     */
    protected SAGEnvironment(String path) {
        id = getNextId();
        this.path = canonicalizeFileName(path);
        persistent = false;
    }

	public int getID() {
		return id;
	}


    protected String getIDasString() {
        return Integer.toString(id);
    }


    public String getPath() {
		return path;
	}

	public boolean isPersistent() {
		return persistent;
	}

    /**
     * Updates the persistence of this environment (in memory).
     * Does *not* write out configuration.
     *
     * @param persistent
     */
    protected void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }


    public String toString() {
        return path + ": " + id + (persistent ? " (persistent)"
                                              : " (new)");
    }


    public boolean sameAs(ISAGEnvironment se) {
        if (se == null) { return false; }
        // Easy case.
        if (this.equals(se)) { return true; }
        // Otherwise, compare attributes.
        if (  (this.id         != se.getID())
           || !this.path.equals(se.getPath())
           || (this.persistent != se.isPersistent())
           ) { return false; }
        // Environments look to be the same.
        return true;
    }


    private static int setNextId(int thisId) {
        synchronized (nextId) {
            if (nextId.intValue() <= thisId) { nextId = thisId + 1; }
        } // synchronized nextId
        return thisId;
    } // setNextId

    private static int getNextId() {
        synchronized (nextId) {
            for (int i=0; i<usedIds.size(); i++) {
                int id = usedIds.get(i).intValue();
                if (id > i+1) { // if ({i+1} not used, then insert it into list)
                    if (!usedIds.contains(new Integer(i+1))) {
                        usedIds.add(i,new Integer(i+1));
                        return i+1;
                    }
                }
            }
    		int thisId = nextId;
            nextId = thisId + 1;
    		return thisId;
        } // synchronized nextId
    } // getNextId


    public static String canonicalizeFileName(String strFileName) {

        File pathToCheck = new File(strFileName);
        String strCanonicalPathToCheck = pathToCheck.getAbsolutePath();
        try {
             strCanonicalPathToCheck = pathToCheck.getCanonicalPath();
        }
        catch(IOException e) {
            DebugLog.printStackTrace(e);
        }

        return strCanonicalPathToCheck;
    }


} // class SAGEnvironment
