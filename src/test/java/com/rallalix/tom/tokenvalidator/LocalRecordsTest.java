/*
 * Exercises the local SQLite store through TVTokenBuild and TVAdminBuild, and directly through
 * TokenSQLHelper and AdminSQLHelper. Rows are added with the helpers, then setSQLvalues is called
 * again so the ID and serial lists include them. The expectations pin down several rules: load,
 * lookup and delete take list positions rather than IDs; getNextID is one above the largest ID;
 * positions past the end load the last row; rows without a name are left out; position -1 removes
 * a trailing row named "None"; and lookup by ID still works under a non-English default locale.
 */
package com.rallalix.tom.tokenvalidator;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Tokens and Admin tables of TokenAdminDB, through TVTokenBuild and TVAdminBuild. */
@RunWith(RobolectricTestRunner.class)
public class LocalRecordsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sets only the ID, name and serial number; every other column keeps its field default.
     */
    private static TokenSQLList token(int id, String name, String serial) {
        TokenSQLList entry = new TokenSQLList();
        entry.idnumber = id;
        entry.tokenname = name;
        entry.serialnumber = serial;
        return entry;
    }

    /** An Admin row whose every text field holds its own field's name, after the name given. */
    private static AdminSQLList admin(int id, String name) throws IllegalAccessException {
        AdminSQLList entry = new AdminSQLList();
        // Reflection over every public field gives each String column a distinct value, such as
        // "Skull of Cavadar.serialnumber", so the round-trip check below catches a column that is
        // dropped or swapped.
        for (Field field : AdminSQLList.class.getFields()) {
            if (field.getType() == String.class) {
                field.set(entry, name + "." + field.getName());
            }
        }
        // These run after the loop so that they overwrite it: tokenname becomes the plain name, or
        // null for admin(4, null), while that row's other text fields read "null.serialnumber" and
        // so on, since Java concatenation writes null as "null".
        entry.idnumber = id;
        entry.tokenname = name;
        return entry;
    }

    @Test
    public void tokenRecordsAreAddedListedLoadedUpdatedAndDeleted() {
        TVTokenBuild tokens = new TVTokenBuild();
        tokens.setSQLvalues(context);
        // Nothing has been added yet, so the next ID is expected to be 1.
        assertEquals(1, tokens.getNextID());
        tokens.local_TokenSQLHelper.addTokenEntry(token(2, "Charm of Avarice", "S2"));
        tokens.local_TokenSQLHelper.addTokenEntry(token(5, "Skull of Cavadar", "S5"));
        tokens.local_TokenSQLHelper.addTokenEntry(token(9, "Orb of Dragonkind", "S9"));
        tokens.setSQLvalues(context);

        assertEquals(List.of(2, 5, 9), tokens.IDList);
        assertEquals(List.of("S2", "S5", "S9"), tokens.SerialNumberList);
        // The next ID is one above the largest ID (9 + 1 = 10), not the row count plus one (4), so
        // IDs freed by gaps are not handed out again.
        assertEquals(10, tokens.getNextID());
        // S5 is at list position 1, although its ID is 5.
        assertEquals(1, tokens.getlocallistid("S5"));
        tokens.loadfromSQLindex(1);
        assertEquals("Skull of Cavadar", tokens.reportbuild().tokenname);
        // Position 7 is past the three rows and is expected to load the last one, ID 9.
        tokens.loadfromSQLindex(7);
        assertEquals("Orb of Dragonkind", tokens.reportbuild().tokenname);

        // Changes the record loaded last (ID 9) and writes it back. Deleting position 0 then
        // removes ID 2, so position 1 is ID 9 again, and its stored validation shows that the
        // update reached the table.
        tokens.reportbuild().validation = "approved";
        tokens.updateSQLindex();
        tokens.deletecharacter(0);
        assertEquals(List.of(5, 9), tokens.IDList);
        tokens.loadfromSQLindex(1);
        assertEquals(9, tokens.reportbuild().idnumber);
        assertEquals("approved", tokens.reportbuild().validation);
    }

    @Test
    public void adminRecordsAreAddedListedLoadedUpdatedAndDeletedWithEveryField() throws Exception {
        TVAdminBuild admins = new TVAdminBuild();
        admins.setSQLvalues(context);
        admins.local_AdminSQLHelper.addAdminEntry(admin(3, "Charm of Avarice"));
        admins.local_AdminSQLHelper.addAdminEntry(admin(7, "Skull of Cavadar"));
        admins.setSQLvalues(context);

        assertEquals(List.of(3, 7), admins.IDList);
        assertEquals(List.of("Charm of Avarice.serialnumber", "Skull of Cavadar.serialnumber"), admins.SerialNumberList);
        assertEquals(8, admins.getNextID());
        // Returns the list position, 1, not the ID 7.
        assertEquals(1, admins.getlocallistid("Skull of Cavadar.serialnumber"));
        admins.loadfromSQLindex(0);
        AdminSQLList written = admin(3, "Charm of Avarice");
        // Compares every public field against a freshly built copy and uses the field's name as
        // the failure message.
        for (Field field : AdminSQLList.class.getFields()) {
            assertEquals(field.getName(), field.get(written), field.get(admins.reportbuild()));
        }
        // Position 5 is past the two rows, so the last row (Skull of Cavadar) is expected.
        admins.loadfromSQLindex(5);
        assertEquals("Skull of Cavadar", admins.reportbuild().tokenname);

        // Updates the loaded ID-7 row. Deleting position 0 removes ID 3, which leaves ID 7 at
        // position 0 for the reload.
        admins.reportbuild().dateusage = "Thu, 17 Dec 2026 17:50:44 +0000";
        admins.updateSQLindex();
        admins.deletecharacter(0);
        assertEquals(List.of(7), admins.IDList);
        admins.loadfromSQLindex(0);
        assertEquals("Thu, 17 Dec 2026 17:50:44 +0000", admins.reportbuild().dateusage);
    }

    @Test
    public void namelessAdminRowIsDroppedAndNamedRowsStay() throws Exception {
        AdminSQLHelper helper = new AdminSQLHelper(context);
        helper.addAdminEntry(admin(1, "Charm of Avarice"));
        helper.addAdminEntry(admin(4, null));
        helper.addAdminEntry(admin(6, "Orb of Dragonkind"));

        TVAdminBuild admins = new TVAdminBuild();
        admins.setSQLvalues(context);
        // The row with ID 4 has a null tokenname and is left out of both lists, while the named
        // rows on either side stay.
        assertEquals(List.of(1, 6), admins.IDList);
        assertEquals(List.of("Charm of Avarice.serialnumber", "Orb of Dragonkind.serialnumber"), admins.SerialNumberList);
    }

    @Test
    public void loadingPositionMinusOneRemovesALastEntryNamedNone() throws Exception {
        TokenSQLHelper helper = new TokenSQLHelper(context);
        helper.addTokenEntry(token(2, "Charm of Avarice", "S2"));
        helper.addTokenEntry(token(5, "Skull of Cavadar", "S5"));
        helper.addTokenEntry(token(8, "None", "S8"));

        TVTokenBuild tokens = new TVTokenBuild();
        tokens.setSQLvalues(context);
        tokens.loadfromSQLindex(0);
        // Loading position -1 is expected to remove the last entry because it is named "None". The
        // check reads the IDs straight from the helper, so the row must be gone from the table,
        // not only from the list.
        tokens.loadfromSQLindex(-1);
        assertEquals(List.of(2, 5), helper.getAllTokenIDs());

        AdminSQLHelper adminHelper = new AdminSQLHelper(context);
        adminHelper.addAdminEntry(admin(3, "Charm of Avarice"));
        adminHelper.addAdminEntry(admin(7, "Skull of Cavadar"));
        adminHelper.addAdminEntry(admin(9, "None"));
        TVAdminBuild admins = new TVAdminBuild();
        admins.setSQLvalues(context);
        admins.loadfromSQLindex(0);
        admins.loadfromSQLindex(-1);
        assertEquals(List.of(3, 7), adminHelper.getAllAdminIDs());
    }

    @Test
    public void namelessTokenRowIsDroppedWhileLongRowsFollow() {
        TokenSQLHelper helper = new TokenSQLHelper(context);
        helper.addTokenEntry(token(1, null, "S1"));
        for (int id = 2; id <= 4; id++) {
            TokenSQLList entry = token(id, "Charm of Avarice", "S" + id);
            // Each of the three rows carries a 900,000-character misc01, so listing has to return
            // every ID in order even with rows this large, while the nameless row before them is
            // dropped.
            entry.misc01 = "n".repeat(900_000);
            helper.addTokenEntry(entry);
        }
        assertEquals(List.of(2, 3, 4), helper.getAllTokenIDs());
    }

    @Test
    public void recordsAreFoundByIdWhereTheDeviceWritesOtherDigits() throws Exception {
        Locale before = Locale.getDefault();
        // The default locale is JVM-wide, so it is switched for this block only and restored in
        // finally; otherwise later tests would run under it.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            TokenSQLHelper tokens = new TokenSQLHelper(context);
            tokens.addTokenEntry(token(12, "Skull of Cavadar", "S12"));
            // A TokenSQLList holding only ID 12 serves as the lookup key.
            assertEquals("Skull of Cavadar", tokens.GetTokenEntry(token(12, null, null)).tokenname);
            tokens.deleteTokens(12);
            assertEquals(List.of(), tokens.getAllTokenIDs());

            AdminSQLHelper admins = new AdminSQLHelper(context);
            admins.addAdminEntry(admin(12, "Skull of Cavadar"));
            AdminSQLList found = new AdminSQLList();
            found.idnumber = 12;
            assertEquals("Skull of Cavadar", admins.GetAdminEntry(found).tokenname);
        } finally {
            Locale.setDefault(before);
        }
    }
}
