/*
 * Checks MainActivity at start-up. The first test builds it through TagScanner, which turns on the
 * NFC system feature and runs the full lifecycle. It expects the initial screen, the token name
 * list, both tables in the TokenAdminDB file, and NFC foreground dispatch enabled for this
 * activity with one TAG_DISCOVERED filter and disabled on pause. The second test builds the
 * activity without the NFC feature and runs only onCreate, expecting a notice and a finishing
 * activity.
 */
package com.rallalix.tom.tokenvalidator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

/** The app starts as Robolectric (its host here) starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startShowsFirstScreenOpensStoreAndDispatchesNfcWhileResumed() {
        TagScanner scanner = new TagScanner();
        MainActivity activity = scanner.activity;

        assertTrue(scanner.text(R.id.nfc_contents).startsWith("Validation will require 2 scans"));
        assertEquals("Token Validator Version: 4.1(12)", scanner.text(R.id.appversiontext));
        // The token image starts dimmed at alpha 0.2; a valid token raises it to 1.0 in
        // TokenValidationTest.
        assertEquals(0.2f, activity.findViewById(R.id.left_token_image).getAlpha(), 0.001f);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.adminbutton).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.markusedbutton).getVisibility());
        assertEquals("Skull of Cavadar", TokenNameDB.tokennames.get(1));

        // Opens the database file read-only by its path, apart from the app's helpers, and counts
        // matching rows in sqlite_master; a count of 2 means both Tokens and Admin were created.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("TokenAdminDB").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name IN ('Tokens', 'Admin')", null);
        assertEquals(2, tables.getCount());
        tables.close();
        db.close();

        // The shadow records which activity enabled or disabled foreground dispatch, and with
        // which intent filters.
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        assertSame(activity, nfc.getEnabledActivity());
        assertEquals(1, nfc.getFilters().length);
        assertTrue(nfc.getFilters()[0].hasAction(NfcAdapter.ACTION_TAG_DISCOVERED));
        // Pausing the activity through the controller must disable the dispatch for the same
        // activity.
        scanner.controller.pause();
        assertSame(activity, nfc.getDisabledActivity());
    }

    @Test
    public void deviceWithoutNfcSaysSoAndFinishes() {
        // No NFC feature is set on the package manager here, and only create() runs.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

        assertEquals("This device does not support NFC", ((TextView) activity.findViewById(R.id.nfc_contents)).getText().toString());
        assertTrue(activity.isFinishing());
    }
}
