/*
 * Checks token naming and the hex helpers. A single scanned code must show its name from
 * TokenListCodes.csv. TokenNameDB's raw line, name, code and index must agree for its first and
 * last line. hex2bin and bin2hex must round-trip bytes and reject text that is not whole hex
 * pairs.
 */
package com.rallalix.tom.tokenvalidator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Token names from the shipped TokenListCodes.csv, and the hex helpers. */
@RunWith(RobolectricTestRunner.class)
public class TokenNameAndHexTest {

    @Test
    public void scannedCodeShowsTheNameOnItsOwnLine() {
        TagScanner scanner = new TagScanner();
        // No server is started: one scan only asks for a second scan, so no request is made.
        scanner.scan(TagScanner.url(44300, "00005a1e", "a"));
        assertEquals("Scan Again", scanner.text(R.id.validitytext));
        assertEquals("Skull of Cavadar", scanner.text(R.id.scan_result_text));

        TokenNameDB names = new TokenNameDB();
        // Only the first and last lines are checked; each raw line is expected to be name@code,
        // and the code maps back to its line.
        for (int line : new int[] {0, TokenNameDB.tokenrawdata.size() - 1}) {
            String code = names.GetTokenCodebyIndex(line);
            assertEquals(TokenNameDB.tokenrawdata.get(line), names.GetTokenNamebyIndex(line) + "@" + code);
            assertEquals(line, names.GetTokenCodeIndex(code));
        }
    }

    @Test
    public void hexTurnsIntoBytesAndBackAndRefusesBadText() {
        byte[] bytes = MainActivity.hex2bin("00A1FF");
        assertArrayEquals(new byte[] {0x00, (byte) 0xA1, (byte) 0xFF}, bytes);
        // Two hex digits per byte, written in upper case.
        assertEquals("00A1FF", MainActivity.bin2hex(bytes));

        // An odd length ("0A1") and a non-hex digit ("0G") are both expected to throw
        // NumberFormatException.
        assertThrows(NumberFormatException.class, () -> MainActivity.hex2bin("0A1"));
        assertThrows(NumberFormatException.class, () -> MainActivity.hex2bin("0G"));
    }
}
