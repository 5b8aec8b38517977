package com.rallalix.tom.tokenvalidator;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tokenserver.TokenServer;

/** MainActivity as Robolectric starts it on a device with NFC, handed tags as Android hands them. */
class TagScanner {
    static final String TAG = "0a1b2c3d4e5f";
    static final String CHARM = "1300ccf6";

    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    TagScanner() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** The token server stand-in on a free port of localhost, with the key store the build made. */
    static TokenServer startServer() throws Exception {
        return new TokenServer(0, System.getProperty("javax.net.ssl.trustStore"),
                System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
    }

    /** A tag's 109-character URL; random is repeated to the 49 characters a tag holds. */
    static String url(int port, String token, String random) {
        return String.format("https://localhost:%05d/?uid=%s&code=%s&rnd=%s", port, TAG, token, random.repeat(49).substring(0, 49));
    }

    void scan(NdefMessage message) {
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        if (message != null) {
            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {message});
        }
        controller.newIntent(intent);
    }

    void scan(String url) {
        scan(new NdefMessage(NdefRecord.createUri(url)));
    }

    /** Scans both URLs and waits for the token server's answer to be shown. */
    void validate(String first, String second) {
        scan(first);
        scan(second);
        awaitReply();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until nfc_contents changes, as it does when a reply has been handled. */
    void awaitReply() {
        String before = text(R.id.nfc_contents);
        long end = System.currentTimeMillis() + 15000;
        while (text(R.id.nfc_contents).equals(before)) {
            if (System.currentTimeMillis() > end) {
                fail("no reply was shown");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
