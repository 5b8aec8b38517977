/*
 * Plain record for one Admin table row: id number, token name and number, serial number, counts,
 * dates and ten spare text columns, filled and read by AdminSQLHelper.
 */
package com.rallalix.tom.tokenvalidator;

public class AdminSQLList {
    public int idnumber;
    public String tokenname;
    public String tokennumber;
    public String serialnumber;
    public String admincounts;
    public String approveddate;
    public String firstdateused;
    public String dateusage;
    public String tokensprocessed;
    public String misc01;
    public String misc02;
    public String misc03;
    public String misc04;
    public String misc05;
    public String misc06;
    public String misc07;
    public String misc08;
    public String misc09;
    public String misc10;
}
