/*
 * Runs whole validations against a fresh TokenServer per test. A validation is two scans of the
 * same tag with different randoms. The app sends the first record's URL; if TokenServer answers
 * "scan-again", the app sends the second record's URL, and that answer decides the screen. Further
 * tests cover an unreachable server, a 404 answer, and scans refused before any request is made.
 */
package com.rallalix.tom.tokenvalidator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.widget.ImageView;

import java.net.ServerSocket;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tokenserver.TokenServer;

/** A token validated from two scans of its tag, with the token server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TokenValidationTest {
    /**
     * Both messages are shared by several cases below.
     */
    private static final String FAILED_VALIDITY = "Failed Token Validity: Information on the token is not valid";
    private static final String INCORRECT_ID = "Token Information recorded on the tag is incorrect: Incorrect Token ID";

    private TokenServer server;
    private TagScanner scanner;

    @Before
    public void start() throws Exception {
        server = TagScanner.startServer();
        scanner = new TagScanner();
    }

    @After
    public void stop() {
        server.stop();
    }

    private void assertShown(String validity, String contents) {
        assertEquals(validity, scanner.text(R.id.validitytext));
        assertEquals(contents, scanner.text(R.id.nfc_contents));
    }

    @Test
    public void twoScansOfOneTagAreApprovedByTheServer() {
        String first = TagScanner.url(server.port(), TagScanner.CHARM, "a");
        scanner.scan(first);
        assertEquals("Scan Again", scanner.text(R.id.validitytext));
        assertEquals("Charm of Avarice", scanner.text(R.id.scan_result_text));

        scanner.scan(TagScanner.url(server.port(), TagScanner.CHARM, "b"));
        scanner.awaitReply();

        assertShown("Valid Token", "Validation Complete: ");
        ImageView image = scanner.activity.findViewById(R.id.left_token_image);
        // The shadow gives the resource the image's drawable was created from, identifying which
        // token image is shown.
        assertEquals(R.drawable.charmofavarice, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(1.0f, image.getAlpha(), 0.001f);
        // Only the first scan's URL was sent: its random was new, so TokenServer approved it.
        assertEquals(List.of(first), server.requests());
    }

    @Test
    public void serverAskingForTheSecondRecordDecidesOnIt() {
        int port = server.port();
        scanner.validate(TagScanner.url(port, TagScanner.CHARM, "a"), TagScanner.url(port, TagScanner.CHARM, "b"));

        String second = TagScanner.url(port, TagScanner.CHARM, "c");
        // Random a was remembered by the first validation, so its request gets "scan-again" and
        // the app sends the second URL, which is approved. The requests are then a, a, c, which is
        // why index 2 is checked.
        scanner.validate(TagScanner.url(port, TagScanner.CHARM, "a"), second);
        assertShown("Valid Token", "Validation Complete: ");
        assertEquals(second, server.requests().get(2));

        // Both a and c have now been seen for this tag, so both answers are "scan-again" and the
        // token is judged invalid.
        scanner.validate(TagScanner.url(port, TagScanner.CHARM, "a"), second);
        assertShown("Invalid Token", FAILED_VALIDITY);

        // the tag was first seen with another token id: the server answers "failure"
        scanner.validate(TagScanner.url(port, "00000b7d", "d"), TagScanner.url(port, "00000b7d", "e"));
        // TokenServer returns "failure", and the app shows the same message as for repeated
        // records.
        assertShown("Invalid Token", FAILED_VALIDITY);
    }

    @Test
    public void serverOutOfReachOrFailingLeavesASoftValidation() throws Exception {
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket leaves that port with nothing
        // listening, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        scanner.validate(TagScanner.url(closedPort, TagScanner.CHARM, "a"), TagScanner.url(closedPort, TagScanner.CHARM, "b"));
        // A failed connection falls back to checking the format only.
        assertShown("Valid Token Format", "Token Format Valid: Software validation only- Internet Connection Failed");

        // a URL without uid: the stand-in answers 404
        scanner.validate(TagScanner.url(server.port(), TagScanner.CHARM, "c").replace("?uid=", "?uix="),
                TagScanner.url(server.port(), TagScanner.CHARM, "d").replace("?uid=", "?uix="));
        // A 404 answer gives the same fallback with a server-failure message.
        assertShown("Valid Token Format", "Token Format Valid: Software validation only- Server Failure- Please inform TD Director");
    }

    @Test
    public void badScansAreRefused() {
        // No EXTRA_NDEF_MESSAGES at all.
        scanner.scan((NdefMessage) null);
        assertEquals("Invalid Scan", scanner.text(R.id.validitytext));

        scanner.scan(new NdefMessage(NdefRecord.createTextRecord("en", "not a token")));
        assertShown("Invalid Token", INCORRECT_ID);

        scanner.scan(new NdefMessage(new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null)));
        assertShown("Invalid Token", INCORRECT_ID);

        scanner.scan("https://localhost/?uid=short");
        assertShown("Invalid Token", INCORRECT_ID);

        // zzzz is not hex, so the token code is refused.
        scanner.scan(TagScanner.url(server.port(), "0000zzzz", "a"));
        assertShown("Invalid Token", INCORRECT_ID);

        scanner.scan(TagScanner.url(server.port(), TagScanner.CHARM, "a"));
        // Two scans with the same random are refused as well.
        scanner.scan(TagScanner.url(server.port(), TagScanner.CHARM, "a"));
        assertShown("Invalid Token", INCORRECT_ID);
        // Every case above is refused before the app contacts the server.
        assertEquals(List.of(), server.requests());
    }
}
