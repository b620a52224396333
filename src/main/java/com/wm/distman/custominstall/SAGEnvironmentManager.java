/*
 * Keeps an in-memory list of installation environments, each an id plus a canonical path, which a
 * platform subclass loads in readConfig before the list is sorted by id. A lookup by path compares
 * both stored and canonical paths; when nothing matches, it creates a non-persistent environment
 * with a fresh id, appends it and tries writeConfig. A lookup by id tries index id-1 first and
 * then scans. getManager lazily builds one shared Windows or Unix manager.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.ISAGEnvironment;
import com.wm.distman.install.ISAGEnvironmentManager;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Class to handle the environment information
 */


public abstract class SAGEnvironmentManager
implements ISAGEnvironmentManager
{

    /**
     * Single shared manager, assigned only by getManager under the class lock.
     */
    private static ISAGEnvironmentManager sem = null;

    /**
     * Sorted only in the constructor; environments added later by newSE or getEnvironment(String)
     * are appended at the end.
     */
    protected List /* of ISAGEnvironment */ SAGEnvironments = new ArrayList();
    protected Comparator idComparator = new Comparator() {
        public int compare(Object se1, Object se2) {
            int id1 = ((ISAGEnvironment)se1).getID();
            int id2 = ((ISAGEnvironment)se2).getID();
            return (id1 - id2);
        }
    };


    /**
     * readConfig must fill the list before the sort, so that contiguous ids 1..n sit at index id-1
     * for the fast path in getEnvironment(List, int).
     */
    protected SAGEnvironmentManager() {
        readConfig();
        Collections.sort(SAGEnvironments, idComparator);
    }


    protected abstract void readConfig();
    protected abstract boolean writeConfig();
    protected abstract String configAsScript(Writer writer);


    /**
     * Returns true at the first non-persistent entry; an empty or null list gives false.
     */
    protected boolean configNeedsUpdate() {
        ServerLog.println("SAGEM> configNeedsUpdate ()");
        boolean needed = false;
        if (SAGEnvironments != null) {
            for (int i=0; i<SAGEnvironments.size(); i++) {
                ISAGEnvironment se = (ISAGEnvironment)SAGEnvironments.get(i);
                if (!se.isPersistent()) {
                    ServerLog.println("SAGEM> true for sagenv ", se.toString());
                    needed = true;
                    return needed;
                }
            }
            return needed;
        } else {
            return needed;
        }
    }


    protected void newSE(String idStr, String path) {
        newSE(idStr, path, /*persistent*/true);
    }


    /**
     * An id that does not parse as an int is logged and skipped, so nothing is added for that
     * path.
     */
    protected void newSE(String idStr, String path, boolean persistent) {
        int id;

        try { id = Integer.parseInt(idStr); }
        catch (NumberFormatException nfe) {
            DebugLog.debug(12, "SAGEM> Cannot parse id ("+idStr+") for '"+path+"': "+nfe.getMessage());
            DebugLog.printStackTrace(nfe);
            return;
        }
        // The constructor records this id as used and moves the shared next-id counter past it, so
        // environments created later by path do not reuse it.
        SAGEnvironment se = new SAGEnvironment(id,path,persistent);

        SAGEnvironments.add(se);
        DebugLog.debug(19, "SAGEM>  "+se.toString());
    }


    public ISAGEnvironment getEnvironment(String path) {
        ISAGEnvironment se = null;

        ServerLog.println("SAGEnvironmentManager.getEnvironment() path = " + path);

        // First, look in the current list of environments.
        se = getEnvironment(SAGEnvironments, path);
        // A failed writeConfig leaves the new environment in memory only, still non-persistent, so
        // configNeedsUpdate keeps reporting true.
        if (se == null) {
            // Didn't find one there, so make a new one.
        	se = new SAGEnvironment(path);
        	SAGEnvironments.add(se);
            ServerLog.println("SAGEM> created "+se.toString());
            // Try to update the persistent configuration, but if it doesn't
            // succeed, that's OK, it can be deferred.
            boolean success = writeConfig();
            ServerLog.println("SAGEM> persisting new ID: "+(success ? "succeed" : "deferred"));
        }

        return se;
    }


    protected ISAGEnvironment getEnvironment(List Lse, String path) {
        // Returns null without searching, which sends the public overload into its create branch.
        if ((Lse == null) || (path == null) || (path.equals(""))) { return null; }

        String strCanonicalPath = SAGEnvironment.canonicalizeFileName(path);

        for (int i=0; i<Lse.size(); i++) {
        	ISAGEnvironment se = (ISAGEnvironment)Lse.get(i);

            String strPathToCheck = se.getPath();
            File pathToCheck = new File(strPathToCheck);
            String strCanonicalPathToCheck = pathToCheck.getAbsolutePath();
            try {
                strCanonicalPathToCheck = pathToCheck.getCanonicalPath();
            }
            catch(IOException e) {
                DebugLog.printStackTrace(e);
            }

            // A match on either the stored string or the canonical form means, for example, that a
            // relative path or one containing ".." still finds the stored environment; the log
            // shows the list index, not the id.
            if (strPathToCheck.equals(path) ||
                strCanonicalPathToCheck.equals(strCanonicalPath)) {
                ServerLog.println("SAGEM> found environment for path ", path, " at id ", Integer.toString(i));
            	return se;
            }
        }

        // no match
        return null;
    }


    public ISAGEnvironment getEnvironment(int id) {
        return getEnvironment(SAGEnvironments, id);
    }

    protected ISAGEnvironment getEnvironment(List Lse, int id) {
        // Ids below 1 never match.
        if ((Lse == null) || (id < 1)) { return null; }

        // Easy case: the environment with this id usually sits at position id-1.
        int expectedIndex = id-1;
        // With ids 1, 2 and 4 in the list, id 2 is found directly at index 1, while index 3 is out
        // of range for id 4, so the loop finds it.
        if ((expectedIndex < Lse.size())
            && (((ISAGEnvironment)Lse.get(expectedIndex)).getID() == id) ) {
            return (ISAGEnvironment)Lse.get(expectedIndex);
        }

        // Otherwise do the linear search.
        // Given the typical small value of n, this O(n) shouldn't be too bad...
        for (int i=0; i<Lse.size(); i++) {
        	ISAGEnvironment se = (ISAGEnvironment)Lse.get(i);
            if (se.getID() == id) { return se; }
        }

        // no match
        return null;
    }


    public ISAGEnvironment[] getEnvironments() {
        return (ISAGEnvironment[]) SAGEnvironments.toArray(new ISAGEnvironment[0]);
    }


    /**
     * Synchronized so that concurrent first calls build only one manager; the platform is chosen
     * once, on the first call.
     */
    public static synchronized ISAGEnvironmentManager getManager() {
        if (sem == null) {
            if (ServerSideUtils.isAnyWindows()) {
                sem = new SAGEnvironmentManagerWindows();
            } else {
            	sem = new SAGEnvironmentManagerUnix();
            }
        }
        return sem;
    }


}
