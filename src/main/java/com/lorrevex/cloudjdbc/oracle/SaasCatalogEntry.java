/*
 * Holds one item of a BI catalog listing: paths, names, dates, owner and record type, all kept as
 * strings. The building constructor reads these fields from a Configuration node. When the item is
 * a folder and recursion is asked for, it fills its children by asking the SaasCatalog for that
 * folder's own path, so a tree is built depth-first.
 */
package com.lorrevex.cloudjdbc.oracle;

import com.lorrevex.cloudjdbc.xml.Configuration;

import java.util.ArrayList;

public class SaasCatalogEntry {
	private ArrayList<SaasCatalogEntry> m_children = null;

	private String absolutePath;
	private String creationDate;
	private String displayName;
	private String fileName;
	private String lastModified;
	private String lastModifier;
	private String owner;
	private String parentAbsolutePath;
	private String recordType;

	/**
	 * Leaves every field null and has no children list; the fields are filled only through the
	 * setters.
	 */
	public SaasCatalogEntry() {
	}

	public SaasCatalogEntry(Configuration _item, boolean _recurseChildren, SaasCatalog _parent) {
		setAbsolutePath(_item.getChild("absolutePath").getValue());
		setCreationDate(_item.getChild("creationDate").getValue());
		setDisplayName(_item.getChild("displayName").getValue());
		setFileName(_item.getChild("fileName").getValue());
		setLastModified(_item.getChild("lastModified").getValue());
		setLastModifier(_item.getChild("lastModifier").getValue());
		setOwner(_item.getChild("owner").getValue());
		setParentAbsolutePath(_item.getChild("parentAbsolutePath").getValue());
		// The record type comes from the node's "type" child, not from a child named recordType.
		setRecordType(_item.getChild("type").getValue());

		// The type check ignores case. Non-folders, and folders built without recursion, keep a
		// null children list rather than an empty one.
		if (getRecordType().equalsIgnoreCase("Folder") && _recurseChildren) {
			m_children = _parent.getCatalog(getAbsolutePath(), _recurseChildren);
		}
	}

	/**
	 * Returns the stored list itself, or null when no children were loaded.
	 */
	public ArrayList<SaasCatalogEntry> getChildren() {
		return m_children;
	}

	public String getAbsolutePath() {
		return absolutePath;
	}

	public void setAbsolutePath(String absolutePath) {
		this.absolutePath = absolutePath;
	}

	public String getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getLastModified() {
		return lastModified;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public String getLastModifier() {
		return lastModifier;
	}

	public void setLastModifier(String lastModifier) {
		this.lastModifier = lastModifier;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getParentAbsolutePath() {
		return parentAbsolutePath;
	}

	public void setParentAbsolutePath(String parentAbsolutePath) {
		this.parentAbsolutePath = parentAbsolutePath;
	}

	public String getRecordType() {
		return recordType;
	}

	public void setRecordType(String recordType) {
		this.recordType = recordType;
	}

}
