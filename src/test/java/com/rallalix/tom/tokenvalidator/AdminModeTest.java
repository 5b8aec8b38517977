/*
 * Checks admin mode of MainActivity against a TokenServer on a free localhost port. start() runs
 * before each test: it starts the server, builds the activity through TagScanner and clicks the
 * Admin button once, so every test begins with admin mode on. stop() shuts the server down after
 * each test. One test follows an admin validation and switching admin off again; the other follows
 * marking a token used and the warning shown by the next validation.
 */
package com.rallalix.tom.tokenvalidator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tokenserver.TokenServer;

/** Admin mode, reached by the Admin button's click, and marking a token used. */
@RunWith(RobolectricTestRunner.class)
public class AdminModeTest {
    private TokenServer server;
    private TagScanner scanner;
    private Button admin;
    private Button markUsed;

    @Before
    public void start() throws Exception {
        server = TagScanner.startServer();
        scanner = new TagScanner();
        admin = scanner.activity.findViewById(R.id.adminbutton);
        markUsed = scanner.activity.findViewById(R.id.markusedbutton);
        // Admin mode is switched on here for both tests, so the label and the Mark Used visibility
        // checked below follow from this one click.
        admin.performClick();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void adminValidationSendsTheAdminUrlAndEnablesMarkUsed() {
        assertEquals("Admin: On", admin.getText().toString());
        assertEquals(View.VISIBLE, markUsed.getVisibility());

        String first = TagScanner.url(server.port(), TagScanner.CHARM, "a");
        scanner.validate(first, TagScanner.url(server.port(), TagScanner.CHARM, "b"));
        assertEquals("Valid Token", scanner.text(R.id.validitytext));
        assertEquals("Validation Complete: ", scanner.text(R.id.nfc_contents));
        assertTrue(markUsed.isEnabled());
        // The two scans send a single request, and admin mode inserts admin=blah just before
        // code=; with admin present, TokenServer adds a LastUsed field to its JSON answer.
        assertEquals(List.of(first.replace("&code=", "&admin=blah&code=")), server.requests());

        // A second click toggles admin mode back off and hides Mark Used again.
        admin.performClick();
        assertEquals("Admin: Off", admin.getText().toString());
        assertEquals(View.INVISIBLE, markUsed.getVisibility());
    }

    @Test
    public void markUsedSendsTheUseUrlAndTheNextValidationWarnsOfTheUse() {
        String first = TagScanner.url(server.port(), TagScanner.CHARM, "a");
        scanner.validate(first, TagScanner.url(server.port(), TagScanner.CHARM, "b"));

        markUsed.performClick();
        scanner.awaitReply();
        assertEquals(first.replace("&code=", "&admin=blah&use=blah&code="), server.requests().get(1));
        assertTrue(scanner.text(R.id.nfc_contents).endsWith("  Token Marked as Used"));
        assertNotNull(server.lastUse(TagScanner.TAG));

        // Admin mode is still on and the randoms c and d are new, so this request carries admin
        // and the answer's LastUsed field holds the use just marked, which the screen reports.
        scanner.validate(TagScanner.url(server.port(), TagScanner.CHARM, "c"), TagScanner.url(server.port(), TagScanner.CHARM, "d"));
        assertEquals("Valid Token", scanner.text(R.id.validitytext));
        assertTrue(scanner.text(R.id.nfc_contents).startsWith("Valid Token: Last used "));
    }
}
