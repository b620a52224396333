/*
 * A Swing tree node that carries checkbox state (checked, partial, enabled, unsupported and a set
 * of marker flags) together with links to other nodes. Every constructor goes through init, which
 * resets the core flags and then turns a comma-separated property string into flags through
 * setProps. Exclusive, sync, dependency and alternate links share one links vector and are looked
 * up by class through getLink. Exclusion links sit in their own set, and alternate links are also
 * mirrored in a set. After the vector changes, updateLinkBools recomputes cached "has a link of
 * this kind" flags, and isExclusiveGroupChecked depends on those flags being current.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.DebugLog;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

public class CBTreeNode extends DefaultMutableTreeNode
{
	protected boolean checked;	// Whether it is checked
	protected boolean enabled;	// Whether it is "enabled"; this is a property that can be used for anything
	protected boolean partial;	// Whether it is partially checked
	protected boolean unsupported;
	protected boolean onlyContainer;
	protected boolean independent;
	private   boolean alwaysChecked;
	protected boolean mark;
	protected boolean defaultOff;
	protected boolean noDirectSelect;
	protected boolean childrenDefaultOff;
	protected boolean stickyDependency;

	protected String displayString;

	/**
	 * Raw vector of CBLink objects of every kind except exclusion links; the typed getters below
	 * filter it by class.
	 */
	protected Vector links;

	// Not instantiated versions of the links, but there for quick access
	protected boolean exclusiveLinks;
	protected boolean syncLinks;
	protected boolean dependencyLinks;

	protected boolean highlight;
	protected boolean stateChanged;

	protected boolean preferred;

	protected boolean blinking;

	protected String blinkText;

	private boolean partiallyConfigured;

	/**
	 * These counts are only stored and returned here; whatever computes them must call the
	 * setters.
	 */
	private int numLeafNodes;
	private int numEnabledLeafNodes;
	private int numCheckedLeafNodes;

	/**
	 * Snapshot written by storeState and read back by restoreState; only these four flags are
	 * covered.
	 */
	protected boolean prevCheckedState;
	protected boolean prevPartialState;
	protected boolean prevEnabledState;
	protected boolean prevUnsupportedState;

	/**
	 * Exclusion links are kept only in this set and never enter links, so getLink and
	 * updateLinkBools do not see them.
	 */
	private Set<CBExclusionLink> exclusionLinks;
	private Set<CBAlternateLink> alternateLinks;

	private boolean isBeingToggled;

	private boolean alternateProcessed;

	/**
	 * Tokens must match exactly, because nothing is trimmed: "checked, enabled" sets checked, but
	 * " enabled" with its leading space matches nothing. Unknown tokens are ignored. Tokens can
	 * only turn flags on, never off, and a null string leaves every flag as it is.
	 */
	protected void setProps(String props)
	{
		if (props == null)
			return;

		String[] propsArray = props.split(",");
		for (int i = 0; i < propsArray.length; i++)
		{
			String p = propsArray[i];
			if (p.equals("checked"))
				checked = true;
			if (p.equals("enabled"))
				enabled = true;
			if (p.equals("partial"))
				partial = true;
			if (p.equals("unsupported"))
				unsupported = true;
			if (p.equals("onlyContainer"))
				onlyContainer = true;
			if (p.equals("independent"))
				independent = true;
			if (p.equals("mark"))
				mark = true;
			if (p.equals("defaultOff"))
				defaultOff = true;
			if (p.equals("childrenDefaultOff"))
				childrenDefaultOff = true;
			if (p.equals("stickyDependency"))
				stickyDependency = true;
			if (p.equals("highlight"))
				highlight = true;
			if (p.equals("partiallyConfigured"))
				partiallyConfigured = true;
		}
	}

	/**
	 * Clears the core flags before parsing props, so only the flags named in props end up true.
	 * Marks the node changed and creates empty link containers, which must exist before any add or
	 * get call on links.
	 */
	protected void init(String displayString, String props)
	{
		checked = false;
		enabled = false;
		partial = false;
		unsupported = false;
		onlyContainer = false;
		independent = false;
		mark = false;
		defaultOff = false;
		childrenDefaultOff = false;
		stickyDependency = false;
		this.displayString = displayString;
		setProps(props);
		links = new Vector();
		stateChanged = true;
		
		exclusionLinks=new HashSet<>();
		alternateLinks=new HashSet<>();
	}

	public CBTreeNode() { init("", null); }
	public CBTreeNode(String displayString) { init(displayString, null); }
	public CBTreeNode(String displayString, String props) { init(displayString, props); }
	public CBTreeNode(String displayString, boolean checked)
	{
		init(displayString, checked ? "checked" : null);
	}
	/**
	 * Builds the property string for init, adding a comma only after an earlier token; for example
	 * (name, true, true) gives "checked,enabled". With both arguments false the string is empty,
	 * and no flag gets set.
	 */
	public CBTreeNode(String displayString, boolean checked, boolean enabled)
	{
		StringBuffer sB = new StringBuffer();
		if (checked) sB.append("checked");
		if (enabled)
		{
			if (sB.length() != 0)
				sB.append(",");
			sB.append("enabled");
		}
		init(displayString, sB.toString());
	}
	/**
	 * Same joining as the constructor above; for example (name, true, false, true) gives
	 * "checked,partial".
	 */
	public CBTreeNode(String displayString, boolean checked, boolean enabled, boolean partial)
	{
		StringBuffer sB = new StringBuffer();
		if (checked) sB.append("checked");
		if (enabled)
		{
			if (sB.length() != 0)
				sB.append(",");
			sB.append("enabled");
		}
		if (partial)
		{
			if (sB.length() != 0)
				sB.append(",");
			sB.append("partial");
		}
		init(displayString, sB.toString());
	}
	public CBTreeNode(String displayString, boolean checked, boolean enabled, boolean partial, boolean onlyContainer)
	{
		StringBuffer sB = new StringBuffer();
		if (checked) sB.append("checked");
		if (enabled)
		{
			if (sB.length() != 0)
				sB.append(",");
			sB.append("enabled");
		}
		if (partial)
		{
			if (sB.length() != 0)
				sB.append(",");
			sB.append("partial");
		}
		if (onlyContainer)
		{
			if (sB.length() != 0)
				sB.append(",");
			sB.append("onlyContainer");
		}
		init(displayString, sB.toString());
	}

	public String getDisplayString() { return displayString; }
	/**
	 * Most setters that change displayed state also raise stateChanged. The alwaysChecked,
	 * preferred, blink and toggle setters do not.
	 */
	public void setDisplayString(String displayString) { this.displayString = displayString; stateChanged = true; }
	public String toString() { return displayString; }

	public boolean isChecked() { return checked; }
	public boolean getChecked() { return isChecked(); }
	public void setChecked(boolean checked) { this.checked = checked; stateChanged = true; }

	public boolean isAlwaysChecked() { return alwaysChecked; }
	public boolean getAlwaysChecked() { return alwaysChecked; }
	public void setAlwaysChecked(boolean alwaysChecked) { this.alwaysChecked = alwaysChecked; }

	public boolean isPartial() { return partial; }
	public boolean getPartial() { return isPartial(); }
	public void setPartial(boolean partial) { this.partial = partial; stateChanged = true;}

	public boolean isEnabled() { return enabled; }
	public boolean getEnabled() { return isEnabled(); }
	public void setEnabled(boolean enabled) { this.enabled = enabled; stateChanged = true;}

	public boolean isUnsupported() { return unsupported; }
	public boolean getUnsupported() { return isUnsupported(); }
	public void setUnsupported(boolean unsupported) { this.unsupported = unsupported; stateChanged = true;}

	public boolean isDefaultOff() { return defaultOff; }
	public boolean getDefaultOff() { return defaultOff; }
	public void setDefaultOff(boolean defaultOff) { this.defaultOff = defaultOff; stateChanged = true; }

	public void setNoDirectSelect(boolean noDirectSelect) { this.noDirectSelect = noDirectSelect;stateChanged = true; }
	public boolean getNoDirectSelect() { return noDirectSelect; }

	public boolean isChildrenDefaultOff() { return childrenDefaultOff; }
	public boolean getChildrenDefaultOff() { return childrenDefaultOff; }
	public void setChildrenDefaultOff(boolean childrenDefaultOff) { this.childrenDefaultOff = childrenDefaultOff; stateChanged = true; }

	public boolean isOnlyContainer() { return onlyContainer; }
	public boolean getOnlyContainer() { return isOnlyContainer(); }
	public void setOnlyContainer(boolean onlyContainer) { this.onlyContainer = onlyContainer; stateChanged = true; }

	public boolean isIndependent() { return independent; }
	public boolean getIndependent() { return isIndependent(); }
	public void setIndependent(boolean independent) { this.independent = independent; stateChanged = true; }

	public boolean isMark() { return mark; }
	public boolean getMark() { return mark; }
	public void setMark(boolean mark) { this.mark = mark; stateChanged = true; }

	public boolean isStickyDependency() { return stickyDependency; }
	public boolean getStickyDependency() { return stickyDependency; }
	public void setStickyDependency(boolean stickyDependency) { this.stickyDependency = stickyDependency; stateChanged = true; }

	public boolean isHighlight() { return highlight; }
	public boolean getHighlight() { return highlight; }
	public void setHighlight(boolean highlight) { this.highlight = highlight; stateChanged = true; }

	public boolean isStateChanged() { return stateChanged; }
	public boolean getStateChanged() { return stateChanged; }
	public void setStateChanged(boolean stateChanged) { this.stateChanged = stateChanged; }

	public boolean isPartiallyConfigured() { return partiallyConfigured; }
	public boolean getPartiallyConfigured() { return partiallyConfigured; }
	public void setPartiallyConfigured(boolean partiallyConfigured) { this.partiallyConfigured = partiallyConfigured; stateChanged = true; }

	/**
	 * True only when the node is enabled and also checked or partially checked; a checked but
	 * disabled node gives false.
	 */
	public boolean isEnabledChecked() { return (isChecked() || isPartial()) && isEnabled(); }

	public void storeState()
	{
		prevCheckedState = checked;
		prevPartialState = partial;
		prevEnabledState = enabled;
		prevUnsupportedState = unsupported;
	}
	
	/**
	 * Does not raise stateChanged, unlike the individual setters.
	 */
	public void restoreState()
	{
		checked = prevCheckedState;
		partial = prevPartialState;
		enabled	= prevEnabledState;
		unsupported = prevUnsupportedState;	
	}

	public Vector getLinks() { return links; }

	public boolean isInExclusiveGroup() { return exclusiveLinks; }
	/**
	 * Each add or remove of an exclusive, sync or dependency link reruns updateLinkBools so that
	 * the cached flags match the vector. Only the add methods raise stateChanged.
	 */
	public void addExclusiveLink(CBExclusiveLink link)
	{
		links.add(link);
		updateLinkBools();
		stateChanged = true;
	}
	public void removeExclusiveLink(CBExclusiveLink link)
	{
		links.remove(link);
		updateLinkBools();
	}
	/**
	 * Number -1 asks getLink for the link whose isGreatest() is true, falling back to the last
	 * exclusive link, or null when there is none.
	 */
	public CBExclusiveLink getExclusiveLink()
	{
		return (CBExclusiveLink) getLink("CBExclusiveLink", -1);
	}

	public CBExclusiveLink getExclusiveLink(int number)
	{
		return (CBExclusiveLink) getLink("CBExclusiveLink", number);
	}

	/**
	 * Filters with instanceof, so subclasses of CBExclusiveLink are included here, whereas getLink
	 * matches only the exact class.
	 */
	public Vector getExclusiveLinkVector()
	{
		Vector v = new Vector();
		Enumeration e = links.elements();
		while (e.hasMoreElements())
		{
			CBLink link = (CBLink) e.nextElement();
			if (isExclusiveLink(link)) v.add(link);
		}
		return v;
	}

	public Enumeration getExclusiveLinkEnumeration()
	{
		return getExclusiveLinkVector().elements();
	}

	public boolean isExclusiveLink(CBLink link)
	{
		if (link instanceof CBExclusiveLink)
			return true;
		return false;
	}

	public boolean isInSyncGroup() { return syncLinks; }
	public void addSyncLink(CBSyncLink link)
	{
		links.add(link);
		updateLinkBools();
		stateChanged = true;
	}
	public void removeSyncLink(CBSyncLink link)
	{
		links.remove(link);
		updateLinkBools();
	}
	public CBSyncLink getSyncLink(int number)
	{
		return (CBSyncLink) getLink("CBSyncLink", number);
	}
	public Vector getSyncLinkVector()
	{
		Vector v = new Vector();
		Enumeration e = links.elements();
		while (e.hasMoreElements())
		{
			CBLink link = (CBLink) e.nextElement();
			if (isSyncLink(link)) v.add(link);
		}
		return v;
	}

	public Enumeration getSyncLinkEnumeration()
	{
		return getSyncLinkVector().elements();
	}

	public boolean isSyncLink(CBLink link)
	{
		if (link instanceof CBSyncLink)
			return true;
		return false;
	}

	public boolean isDependencyLinks() { return dependencyLinks; }
	public void addDependencyLink(CBDependencyLink link)
	{
		links.add(link);
		updateLinkBools();
		stateChanged = true;
	}
	public void removeDependencyLink(CBDependencyLink link)
	{
		links.remove(link);
		updateLinkBools();
	}
	public Vector getDependencyLinkVector()
	{
		Vector v = new Vector();
		Enumeration e = links.elements();
		while (e.hasMoreElements())
		{
			CBLink link = (CBLink) e.nextElement();
			if (isDependencyLink(link)) v.add(link);
		}
		return v;
	}

	public Enumeration getDependencyLinkEnumeration()
	{
		return getDependencyLinkVector().elements();
	}

	public boolean isDependencyLink(CBLink link)
	{
		if (link instanceof CBDependencyLink)
			return true;
		return false;
	}
	public CBDependencyLink getDependencyLink(int number)
	{
		return (CBDependencyLink) getLink("CBDependencyLink", number);
	}

	public void addExclusionLink(CBExclusionLink link)
	{
		exclusionLinks.add(link);
	}

	public void removeExclusionLink(CBExclusionLink link)
	{
		exclusionLinks.remove(link);
	}

	public Set<CBExclusionLink> getExclusionLinks()
	{
		return exclusionLinks;
	}

	/**
	 * Added to both links, so getLink can find it by class, and to alternateLinks. updateLinkBools
	 * keeps no flag for alternate links, so it is not called here.
	 */
	public void addAlternateLink(CBAlternateLink link)
	{
		links.add(link);
		alternateLinks.add(link);
	}

	public void removeAlternateLink(CBAlternateLink link)
	{
		links.remove(link);
		alternateLinks.remove(link);
		updateLinkBools();
		stateChanged = true;
	}

	public boolean isAlternateLink(CBLink link)
	{
		if (link instanceof CBAlternateLink)
			return true;
		return false;
	}

	public Set<CBAlternateLink> getAlternateLinks()
	{
		return alternateLinks;
	}

	public boolean isPreferred() { return preferred; }
	public boolean getPreferred() { return preferred; }
	public void setPreferred(boolean preferred) { this.preferred = preferred; }

	/**
	 * Synchronized on this node, so a blink value written on one thread is seen by readers on
	 * another.
	 */
	public synchronized boolean isBlinking() { return blinking; }
	public synchronized boolean getBlinking() { return blinking; }
	public synchronized void setBlinking(boolean blinking) { this.blinking = blinking; }

	public synchronized String getBlinkText() { return blinkText; }
	public synchronized void setBlinkText(String blinkText) { this.blinkText = blinkText; }

	/**
	Find a specific link by class name within this package
	@param type simple class name of the link
	@param number -1 means return the link with the greatest priority, otherwise the numbered link found
	@return CBLink reference, or null if the class can't be found
	<p>
	*/
	public CBLink getLink(String type, int number)
	{
		try
		{
			return getLink(Class.forName(getClass().getPackage().getName() + "." + type), number);
		}
		catch (ClassNotFoundException cnf)
		{
			DebugLog.println("CBTN> ClassNotFoundException: " + cnf);
			return null;
		}
	}

	/**
	 * Returns null when no link of exactly this class exists. Example with links [E0, S, E1],
	 * where E0 and E1 are CBExclusiveLinks: number 1 returns E1. Number 5 runs off the end and
	 * also returns E1. Number -1 returns the first of them whose isGreatest() is true, otherwise
	 * E1.
	 */
	public CBLink getLink(Class type, int number)
	{
		CBLink firstLink = null;
		int count = 0;
		Enumeration e = links.elements();
		while (e.hasMoreElements())
		{
			CBLink link = (CBLink) e.nextElement();
			// Falls back to the last link of the given class if no match is found
			if (type.equals(link.getClass()))
			{
				firstLink = link;
				if (number == count) return link;
				// The -1 case stops at the first greatest link in vector order, so later greatest
				// links are never returned.
				if (number == -1 && link.isGreatest()) return link;
				count++;
			}
		}
		return firstLink;
	}

	/**
	 * Recomputes the flags from scratch each time, so removing the last link of a kind clears its
	 * flag. The else-if chain gives each link to the first kind it matches.
	 */
	protected void updateLinkBools()
	{
		exclusiveLinks = false;
		syncLinks = false;
		dependencyLinks = false;
		Enumeration e = links.elements();
		while (e.hasMoreElements())
		{
			CBLink link = (CBLink) e.nextElement();
			if (isExclusiveLink(link))
				exclusiveLinks = true;
			else if (isSyncLink(link))
				syncLinks = true;
			else if (isDependencyLink(link))
				dependencyLinks = true;
		}
	}

	public boolean isExclusiveGroupChecked(boolean ignoreThisNode)
	{
		return isExclusiveGroupChecked(ignoreThisNode, null);
	}
	
	public boolean isExclusiveGroupChecked(boolean ignoreThisNode, CBTreeNode parentCheckNode)
	{
		// Without exclusive links the answer is just this node's own checked-or-partial state, and
		// enabled is not consulted.
		if (!exclusiveLinks)
			return isChecked() || isPartial();
			
		Enumeration e = links.elements();
		while (e.hasMoreElements())
		{
			CBLink link = (CBLink) e.nextElement();
			if (link instanceof CBExclusiveLink)
			{
				boolean checked = isExclusiveGroupChecked((CBExclusiveLink) link, ignoreThisNode, parentCheckNode);
				if (checked)
					return true;
			}
		}
		return false;
	}

	/**
	 * Reports whether any enabled node in this link's group is checked or partial. The link's own
	 * node counts unless ignoreThisNode is set. Fellow nodes come from
	 * fellowExclusiveNodes(false).
	 */
	public boolean isExclusiveGroupChecked(CBExclusiveLink link, boolean ignoreThisNode, CBTreeNode parentCheckNode)
	{
		CBTreeNode node = link.getMyNode();
		if (!ignoreThisNode && node.isEnabled() && (node.isChecked() || node.isPartial()))
		{
			return true;
		}
		Vector v = link.fellowExclusiveNodes(false);
		Enumeration e = v.elements();
		while (e.hasMoreElements())
		{
			node = (CBTreeNode)e.nextElement();
				
			// When parentCheckNode is given, only fellows inside its subtree are counted;
			// isNodeDescendant also accepts parentCheckNode itself. The link's own node, checked
			// above, is not filtered this way.
			if (parentCheckNode != null && !parentCheckNode.isNodeDescendant(node))
			{
				DebugLog.println("CBTN> Skip " + node + " because not child of " + parentCheckNode);
				continue;
			}
			if (node.isEnabled() && (node.isChecked() || node.isPartial()))
				return true;
		}
		return false;
	}

	public void setNumLeafNodes(int numLeafNodes) { this.numLeafNodes = numLeafNodes; }
	public int getNumLeafNodes() { return numLeafNodes; }

	public void setNumEnabledLeafNodes(int numEnabledLeafNodes) { this.numEnabledLeafNodes = numEnabledLeafNodes; }
	public int getNumEnabledLeafNodes() { return numEnabledLeafNodes; }

	public void setNumCheckedLeafNodes(int numCheckedLeafNodes) { this.numCheckedLeafNodes = numCheckedLeafNodes; }
	public int getNumCheckedLeafNodes() { return numCheckedLeafNodes; }

	/**
	 * A plain flag that callers set and clear; nothing in this class reads it.
	 */
	public boolean isBeingToggled()
	{
		return isBeingToggled;
	}
	
	public void setBeingToggled(boolean isBeingToggled)
	{
		this.isBeingToggled=isBeingToggled;
	}

	/**
	 * A plain flag that callers set and clear; nothing in this class reads it.
	 */
	public void setAlternateProcessed(boolean processed) { alternateProcessed = processed; }
	public boolean isAlternateProcessed() { return alternateProcessed; }
}
