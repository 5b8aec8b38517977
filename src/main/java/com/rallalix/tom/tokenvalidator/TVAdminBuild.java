/*
 * Caches the Admin table's row ids and serial numbers in two lists indexed alike, and keeps one
 * loaded row in localsqlentry for the caller to read or edit. setSQLvalues must be called first;
 * it creates the helper and fills the lists that every other method reads. Positions passed in are
 * indexes into these lists, not idnumbers. Fetching ids before serials keeps the lists aligned,
 * because getAllAdminIDs deletes rows with a null token name before the serial query runs.
 */
package com.rallalix.tom.tokenvalidator;

import android.content.Context;

import java.util.ArrayList;

public class TVAdminBuild {
    AdminSQLList localsqlentry;
    ArrayList<Integer> IDList;
    ArrayList<String> SerialNumberList;
    AdminSQLHelper local_AdminSQLHelper;
    Context localadmincontext;
    ArrayList<String> templist;
    int listcount = 0;
    /**
     * Index of the row now held in localsqlentry; -1 means nothing is loaded, so the next
     * loadfromSQLindex must query.
     */
    int presentlyloaded = -1;
    String lastimportname = "";
    boolean recentaddcharacter = false;
    /**
     * Set by deletecharacter so that loadfromSQLindex reloads even when the same index is asked
     * for again.
     */
    boolean recentdelcharacter = false;

    public AdminSQLList reportbuild() {
        return localsqlentry;
    }

    /**
     * Returns one more than the largest cached id, or 1 when the list is empty; for example, ids
     * 3, 7, 5 give 8. Gaps left by deletions are not reused.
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
        return localadmincontext;
    }

    public void setListCount(int reportcnt) {
        listcount = reportcnt;
    }

    public int getListCount() {
        return listcount;
    }

    public void setSQLvalues(Context getlocalcontext) {
        local_AdminSQLHelper = new AdminSQLHelper(getlocalcontext);
        localadmincontext = getlocalcontext;

        //Init variables.
        localsqlentry = new AdminSQLList();

        IDList = new ArrayList<Integer>();
        IDList = local_AdminSQLHelper.getAllAdminIDs();

        SerialNumberList = new ArrayList<String>();
        SerialNumberList = local_AdminSQLHelper.getAllSerialNumbers();
        listcount = SerialNumberList.size();
    }



    /**
     * curid is a list position; the row whose idnumber sits there is deleted, then both lists and
     * listcount are re-read from the table.
     */
    public void deletecharacter(int curid) {
        if (curid >= IDList.size())
            return; // ID list index is out of range
        // Now delete the item
        local_AdminSQLHelper.deleteAdmin(IDList.get(curid));
        IDList = local_AdminSQLHelper.getAllAdminIDs();
        SerialNumberList = local_AdminSQLHelper.getAllSerialNumbers();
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
        local_AdminSQLHelper.updateAdmin(localsqlentry);
    }

    public void loadfromSQLindex(int curid) {
        // Skips the query when the same index is already loaded and no delete has happened since.
        if ((presentlyloaded == curid) && (localsqlentry != null) && (!recentaddcharacter) && (!recentdelcharacter)) {
            return; // no more to do
        }

        // An index past the end, or an empty cache, forces a refresh; if it is still out of range
        // it is clamped to the last entry (5 rows and curid 9 load index 4), and with no rows
        // nothing is loaded.
        if ((curid >= SerialNumberList.size()) || (listcount == 0)) {
            recentaddcharacter = false;
            recentdelcharacter = false;

            IDList = local_AdminSQLHelper.getAllAdminIDs();
            SerialNumberList = local_AdminSQLHelper.getAllSerialNumbers();
            listcount = SerialNumberList.size();
            if ((curid >= SerialNumberList.size()) || (listcount == 0)) {
                if (SerialNumberList.size() <= 0)
                    return; // probably have deleted all, leaving no entries
                curid = SerialNumberList.size() - 1; // select last entry
            }
        }

        // A negative index loads the last entry; if its token name is null or "None" that row is
        // deleted, and presentlyloaded is left at -1 by deletecharacter.
        if (curid < 0) {
            recentaddcharacter = false;
            recentdelcharacter = false;

            IDList = local_AdminSQLHelper.getAllAdminIDs();
            SerialNumberList = local_AdminSQLHelper.getAllSerialNumbers();
            listcount = SerialNumberList.size();
            if (curid < 0) {
                if (SerialNumberList.size() < 1)
                    return;
                curid = SerialNumberList.size() - 1; // last entry
                localsqlentry.idnumber = IDList.get(curid);
                // GetAdminEntry fills the passed object in place and returns it, so its fields
                // keep their old values when no row matches.
                localsqlentry = local_AdminSQLHelper.GetAdminEntry(localsqlentry);
                if (localsqlentry.tokenname == null) {
                    deletecharacter(curid);
                    IDList = local_AdminSQLHelper.getAllAdminIDs();
                    SerialNumberList = local_AdminSQLHelper.getAllSerialNumbers();
                    listcount = SerialNumberList.size();
                    return;
                }
                if (localsqlentry.tokenname.equals("None")) {
                    deletecharacter(curid);
                    IDList = local_AdminSQLHelper.getAllAdminIDs();
                    SerialNumberList = local_AdminSQLHelper.getAllSerialNumbers();
                    listcount = SerialNumberList.size();
                    return;
                }
                listcount = SerialNumberList.size();
                presentlyloaded = curid;
                return;
            }
        }

        localsqlentry.idnumber = IDList.get(curid);
        localsqlentry = local_AdminSQLHelper.GetAdminEntry(localsqlentry);
        presentlyloaded = curid;
        recentaddcharacter = false;
        recentdelcharacter = false;
    }

    /**
     * Returns the position of the first equal serial number, or -1 when none matches.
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
        if (id >= SerialNumberList.size()) {
            return "Test";
        }
        return SerialNumberList.get(id);
    }


}
