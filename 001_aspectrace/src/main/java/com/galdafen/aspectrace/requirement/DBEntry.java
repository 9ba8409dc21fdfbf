package com.galdafen.aspectrace.requirement;

/**
 * One requirement read from a database file; db holds the database id, and the texts already
 * carry <br> for newlines.
 */
public class DBEntry {

	/**
	 * The database id, as in DB.id, not the DB object. The fields are public and are read
	 * directly.
	 */
	public String db;
	public String qid;
	public String name;
	public String desc;
	public String ldesc;

	public DBEntry(String db, String qid, String name, String desc, String ldesc) {
		this.db = db;
		this.qid = qid;
		this.name = name;
		this.desc = desc;
		this.ldesc = ldesc;
	}

	public String getQid() {
		return qid;
	}

	public String getName() {
		return name;
	}
}
