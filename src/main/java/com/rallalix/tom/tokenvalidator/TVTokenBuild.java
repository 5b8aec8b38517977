/*
 * Keeps the same cache as the admin builder, but for token rows: row ids and serial numbers in two
 * lists indexed alike, plus one loaded TokenSQLList in localsqlentry. setSQLvalues must run first
 * to create TokenSQLHelper and fill the lists. Every position argument is an index into these
 * lists, not an idnumber. After a delete, both lists and listcount are re-read so that indexes
 * stay in step with the table.
 */
package com.rallalix.tom.tokenvalidator;

import android.content.Context;

import java.util.ArrayList;

public class TVTokenBuild {
    TokenSQLList localsqlentry;
    ArrayList<Integer> IDList;
    ArrayList<String> SerialNumberList;
    TokenSQLHelper local_TokenSQLHelper;
    Context localtokencontext;
    ArrayList<String> templist;
    int listcount = 0;
    /**
     * -1 marks that no row is loaded, which makes the next loadfromSQLindex read from the helper.
     */
    int presentlyloaded = -1;
    String lastimportname = "";
    boolean recentaddcharacter = false;
    /**
     * Raised by deletecharacter so that a repeat request for the same index still reloads.
     */
    boolean recentdelcharacter = false;

    public TokenSQLList reportbuild() {
        return localsqlentry;
    }

    /**
     * Next free id is the highest cached id plus one, or 1 for an empty list; for example, ids 2,
     * 9, 4 give 10.
     */
    public int getNextID() {
        int idnumber = 1;
        if (IDList.size() > 0) {
            for (int i = 0; i < IDList.size(); i++) {
                if (IDList.get(i) >= idnumber) {
                    idnumber = IDList.get(i) + 1;
                }
            }
        }
        return idnumber;
    }

    public Context reportlocalcontext() {
        return localtokencontext;
    }

    public void setListCount(int reportcnt) {
        listcount = reportcnt;
    }

    public int getListCount() {
        return listcount;
    }

    public void setSQLvalues(Context getlocalcontext) {
        local_TokenSQLHelper = new TokenSQLHelper(getlocalcontext);
        localtokencontext = getlocalcontext;

        //Init variables.
        localsqlentry = new TokenSQLList();

        IDList = new ArrayList<Integer>();
        IDList = local_TokenSQLHelper.getAllTokenIDs();

        SerialNumberList = new ArrayList<String>();
        SerialNumberList = local_TokenSQLHelper.getAllSerialNumbers();
        listcount = SerialNumberList.size();
    }


    /**
     * The argument is a list index; the helper deletes the row with the idnumber found there, and
     * the cached lists are rebuilt afterwards.
     */
    public void deletecharacter(int curid) {
        //Delete character previously stored at curid (current).
        if (curid >= IDList.size())
            return; // ID list index is out of range
        // Now delete the item
        local_TokenSQLHelper.deleteTokens(IDList.get(curid));
        IDList = local_TokenSQLHelper.getAllTokenIDs();
        SerialNumberList = local_TokenSQLHelper.getAllSerialNumbers();
        listcount = SerialNumberList.size();
        recentdelcharacter = true; // force an update
        presentlyloaded = -1; // Force a reload of entire list
    }

    public boolean IDexists(int tempid) {
        for (int i = 0; i < IDList.size(); i++) {
            if (IDList.get(i) == tempid)
                return true;
        }
        return false;
    }

    public void updateSQLindex(){
        local_TokenSQLHelper.updateToken(localsqlentry);
    }

    public void loadfromSQLindex(int curid) {
        // Nothing to do when this index is already in localsqlentry and no delete flagged a
        // change.
        if ((presentlyloaded == curid) && (localsqlentry != null) && (!recentaddcharacter) && (!recentdelcharacter)) {
            return; // no more to do
        }

        // Out-of-range or empty cache: re-read the lists, then fall back to the last entry (3 rows
        // and curid 7 become index 2); return without loading when no rows remain.
        if ((curid >= SerialNumberList.size()) || (listcount == 0)) {
            recentaddcharacter = false;
            recentdelcharacter = false;

            IDList = local_TokenSQLHelper.getAllTokenIDs();
            SerialNumberList = local_TokenSQLHelper.getAllSerialNumbers();
            listcount = SerialNumberList.size();
            if ((curid >= SerialNumberList.size()) || (listcount == 0)) {
                if (SerialNumberList.size() <= 0)
                    return; // probably have deleted all, leaving no entries
                curid = SerialNumberList.size() - 1; // select last entry
            }
        }

        // Negative index: re-read, load the last row, and delete it instead of keeping it when its
        // token name is null or "None".
        if (curid < 0) {
            recentaddcharacter = false;
            recentdelcharacter = false;

            IDList = local_TokenSQLHelper.getAllTokenIDs();
            SerialNumberList = local_TokenSQLHelper.getAllSerialNumbers();
            listcount = SerialNumberList.size();
            if (curid < 0) {
                if (SerialNumberList.size() < 1)
                    return;
                curid = SerialNumberList.size() - 1; // last entry
                localsqlentry.idnumber = IDList.get(curid);
                localsqlentry = local_TokenSQLHelper.GetTokenEntry(localsqlentry);
                if (localsqlentry.tokenname == null) {
                    deletecharacter(curid);
                    IDList = local_TokenSQLHelper.getAllTokenIDs();
                    SerialNumberList = local_TokenSQLHelper.getAllSerialNumbers();
                    listcount = SerialNumberList.size();
                    return;
                }
                if (localsqlentry.tokenname.equals("None")) {
                    deletecharacter(curid);
                    IDList = local_TokenSQLHelper.getAllTokenIDs();
                    SerialNumberList = local_TokenSQLHelper.getAllSerialNumbers();
                    listcount = SerialNumberList.size();
                    return;
                }
                listcount = SerialNumberList.size();
                presentlyloaded = curid;
                return;
            }
        }

        // Normal path: set the idnumber taken from this position, then read that row into
        // localsqlentry and clear both change flags.
        localsqlentry.idnumber = IDList.get(curid);
        localsqlentry = local_TokenSQLHelper.GetTokenEntry(localsqlentry);
        presentlyloaded = curid;
        recentaddcharacter = false;
        recentdelcharacter = false;
    }



    /**
     * Linear search giving the first matching serial's position, or -1 when none matches.
     */
    public int getlocallistid(String compareval) {
        int i;
        for (i = 0; i < SerialNumberList.size(); i++) {
            if (SerialNumberList.get(i).equals(compareval))
                return i;
        }
        return -1;
    }

    public String getName(int id) {
        // An index past the end yields the fixed text "Test" rather than an exception.
        if (id >= SerialNumberList.size()) {
            return "Test";
        }
        return SerialNumberList.get(id);
    }


}
