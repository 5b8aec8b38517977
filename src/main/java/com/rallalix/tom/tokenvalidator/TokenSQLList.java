/*
 * Holds one Tokens row as public mutable fields named after its columns. TokenSQLHelper fills it
 * on reads and copies it into ContentValues for inserts and updates.
 */
package com.rallalix.tom.tokenvalidator;

public class TokenSQLList {
	public	int		idnumber;
	public	String	tokenname;
	public	String	tokennumber;
	public	String	serialnumber;
	public	String	tokencount;
	public	String	scandate;
	public	String	validation;
	public	String	usagedates;
	public	String	misc01;
	public	String	misc02;
	public	String	misc03;
	public	String	misc04;
	public	String	misc05;
	public	String	misc06;
	public	String	misc07;
	public	String	misc08;
	public	String	misc09;
	public	String	misc10;
}
