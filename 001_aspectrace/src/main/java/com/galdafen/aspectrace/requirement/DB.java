package com.galdafen.aspectrace.requirement;

import java.util.HashMap;

/**
 * A requirement database named by a "db" trace record; content holds its entries keyed by qid.
 */
public class DB {

	public String id;
	public String name;
	public String location;

	public HashMap<String, DBEntry> content;

	public DB(String id, String name, String location, HashMap<String, DBEntry> content) {
		this.id = id;
		this.name = name;
		this.location = location;
		this.content = content;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getLocation() {
		return location;
	}

	/**
	 * Returns the map itself, not a copy, so changes made through it show in this DB.
	 */
	public HashMap<String, DBEntry> getContent() {
		return content;
	}
}
