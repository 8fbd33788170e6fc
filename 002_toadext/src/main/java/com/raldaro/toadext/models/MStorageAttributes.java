/*
 * Stores a segment's physical and storage settings read from one dataset row and renders them as
 * SQL clause text. initMembers fills the fields; any column the dataset lacks stays null and is
 * then left out of the output. appendStorageClause writes the pctfree/pctused/initrans/maxtrans
 * line, and it writes a storage (...) block only when a tablespace name is known.
 */
package com.raldaro.toadext.models;

import com.raldaro.toadext.sql.dataset.IDataset;
import com.raldaro.toadext.util.SqlSourceBuilder;
import com.raldaro.toadext.util.Str;

public class MStorageAttributes {
	/**
	 * A maxExtents equal to this value is written as "maxextents unlimited" instead of a number.
	 */
	private static final Integer MAX_EXTENDS = Integer.MAX_VALUE - 2;

	private Integer pctFree;
	private Integer pctUsed;
	private Integer iniTrans;
	private Integer maxTrans;
	private String tablespace;
	private Integer initial;
	private Integer next;
	private Integer minExtents;
	private Integer maxExtents;
	private Integer pctIncrease;
	private Integer freeLists;
	private Integer freeListGroups;
	private BufferPoolType bufferPool;

	/**
	 * Overwrites every field, so reusing an instance with another row leaves nothing from the
	 * earlier row, except bufferPool, which is kept when BUFFER_POOL is missing or null.
	 */
	public void initMembers(IDataset dataset) {
		this.pctFree = getValue(dataset, "PCT_FREE");
		this.pctUsed = getValue(dataset, "PCT_USED");
		this.iniTrans = getValue(dataset, "INI_TRANS");
		this.maxTrans = getValue(dataset, "MAX_TRANS");
		this.tablespace = dataset.getString("TABLESPACE_NAME");
		this.initial = getValue(dataset, "INITIAL_EXTENT");
		this.next = getValue(dataset, "NEXT_EXTENT");
		this.minExtents = getValue(dataset, "MIN_EXTENTS");
		this.maxExtents = getValue(dataset, "MAX_EXTENTS");
		this.pctIncrease = getValue(dataset, "PCT_INCREASE");
		this.freeLists = getValue(dataset, "FREELISTS");
		this.freeListGroups = getValue(dataset, "FREELIST_GROUPS");

		if (dataset.exists("BUFFER_POOL")) {
			String bufferPoolName = dataset.getString("BUFFER_POOL");
			if (bufferPoolName != null) {
				// Throws IllegalArgumentException when the name is not exactly DEFAULT, KEEP or
				// RECYCLE.
				this.bufferPool = BufferPoolType.findByName(bufferPoolName);
			}
		}
	}

	/**
	 * Null means the column is absent; this null is what makes getPropertyValue drop the keyword
	 * later.
	 */
	private static Integer getValue(IDataset dataSet, String name) {
		if (dataSet.exists(name)) {
			return Integer.valueOf(dataSet.getInt(name));
		}
		return null;
	}

	// Konstruktoren

	MStorageAttributes() {
	}

	/**
	 * For example, with pctFree 10 and iniTrans 2 and the others null, the first line is "pctfree
	 * 10 initrans 2" once the trailing space is trimmed.
	 */
	public void appendStorageClause(SqlSourceBuilder sql, int indent) {
		String ind = Str.rpad("", indent, ' ');

		sql.append("\n" + ind);

		String storage = "";
		storage = storage + getPropertyValue("pctfree ", this.pctFree);
		storage = storage + getPropertyValue("pctused ", this.pctUsed);
		storage = storage + getPropertyValue("initrans ", this.iniTrans);
		storage = storage + getPropertyValue("maxtrans ", this.maxTrans);

		// Each fragment ends with a space, so the last one is trimmed here.
		storage = Str.rtrim(storage, ' ');

		sql.append(storage);
		if (getTablespace() != null) {
			sql.append("\n");
			sql.append(ind);
			sql.append("storage (");

			storage = "";
			storage = storage + getPropertyValue("initial ", this.initial);
			storage = storage + getPropertyValue("next ", this.next);
			storage = storage + getPropertyValue("minextents ",
					this.minExtents);
			storage = Str.rtrim(storage, ' ');

			// Nine spaces match the width of "storage (", so the continuation lines line up under
			// the first value.
			storage = storage + "\n" + ind + "         ";

			if (MAX_EXTENDS.equals(this.maxExtents)) {
				storage = storage + "maxextents unlimited ";
			} else {
				storage = storage
						+ getPropertyValue("maxextents ", this.maxExtents);
			}
			storage = storage
					+ getPropertyValue("pctincrease ", this.pctIncrease);
			storage = Str.rtrim(storage, ' ');

			sql.append(storage);

			// Freelist settings and buffer pool share one extra line, which is written only if at
			// least one of them is set.
			String storage2 = "";
			storage2 = storage2 + getPropertyValue("freelists ", this.freeLists);
			storage2 = storage2
					+ getPropertyValue("freelist groups ", this.freeListGroups);

			if (this.bufferPool != null) {
				storage2 = storage2 + "buffer_pool ";
				storage2 = storage2 + this.bufferPool.name();
			}

			if (storage2.length() > 0) {
				sql.append("\n");
				sql.append(ind);
				sql.append("         ");
				sql.append(storage2);
			}

			sql.append(")");
		}
	}

	/**
	 * Returns "name value " with a trailing space, for example "next 1024 ", or an empty string
	 * when the value is null.
	 */
	private String getPropertyValue(String propertyName, Integer pv) {
		if (pv != null) {
			return propertyName + pv.intValue() + " ";
		}
		return "";
	}

	public String getTablespace() {
		return this.tablespace;
	}

	public enum BufferPoolType {
		DEFAULT, KEEP, RECYCLE;

		/**
		 * The match is exact and case-sensitive.
		 */
		public static BufferPoolType findByName(String name) {
			BufferPoolType[] types;
			int length = (types = values()).length;
			for (int i = 0; i < length; i++) {
				BufferPoolType item = types[i];
				if (item.name().equals(name)) {
					return item;
				}
			}

			throw new IllegalArgumentException("unbekannter Buffer Pool Type");
		}
	}
}
