/*
 * Checks a physical token by reading two NFC scans of the same tag, splitting the URL record each
 * scan carries at fixed character offsets, and asking the web address in that URL, through Volley,
 * whether the token is valid. Tag discoveries arrive through foreground dispatch as new intents
 * and pass through readFromIntent and buildTagViews. The first scan fills the *1 fields and sets
 * rescansession. A matching second scan sends the first URL, and sends the second URL only if the
 * server answers scan-again. Results are drawn by ProcessValidityView from shared fields:
 * errorcode, mTokenIndex, softauthentication and the last-use values. An admin mode rewrites the
 * request URLs to obtain a last-used time and to mark a token as used.
 */
package com.rallalix.tom.tokenvalidator;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.ParseException;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All scan state is kept in fields that NFC intents and Volley listeners share. Volley delivers
 * its listener callbacks on the main thread, so these fields are read and written there without
 * locking. The exception is parseNetworkResponse, which runs on a Volley worker thread and writes
 * mStatusCode.
 */
public class MainActivity extends FragmentActivity {


    public final static String ERROR_DETECTED = "No NFC tag detected!";
    public final static String WRITE_SUCCESS = "Text written to the NFC tag successfully!";
    public final static String WRITE_ERROR = "Error during writing, is the NFC tag close enough to your device?";

    Context context;
    TextView tvNFCContent;
    TextView uidContent;
    TextView scanresultsContent;
    Tag myTag;

    TVAdminBuild tdAdmin;
    TVTokenBuild rallaLix;

    NfcAdapter nfcAdapter;
    PendingIntent pendingIntent;

    ImageView lefttokenimage;
    ImageView righttokenimage;

    /**
     * Lookup table loaded from the app's assets in onCreate. ReportTokenName turns a
     * four-character code into an index with it, and both ReportTokenName and ProcessValidityView
     * turn an index into a display name.
     */
    private TokenNameDB tokennamecodes;

    /**
     * Index of the last table match, or -1 when the code was not found or was handled by the
     * hard-coded special case in ReportTokenName. Each GetTokenID call overwrites it, so after a
     * second scan it describes the second scan's token. ProcessValidityView uses it to pick an
     * image.
     */
    private int mTokenIndex = -1;
    /**
     * HTTP status of the most recent response. It is written by every request's
     * parseNetworkResponse or error listener and read in onResponse. It stays 0 until the first
     * response arrives, and any code other than 200, 405 or 500 falls to the failure branch there.
     */
    private int mStatusCode = 0;

    boolean writeMode;
    boolean adminmode;
    boolean passfail;
    boolean validationcomplete;
    boolean rescansession;
    /**
     * Set when the server could not confirm the token (timeouts, connection failures, or 404, 405
     * and 500 errors). The result is then shown as a valid format rather than a valid token. It is
     * cleared only when a new first scan is accepted.
     */
    boolean softauthentication;
    /**
     * Chooses between the server-failure and the internet-failure wording of the soft-validation
     * message. It is set only for the error statuses 404, 405 and 500, and cleared together with
     * softauthentication.
     */
    boolean authenticationservererror;
    /**
     * Set by the admin handlers when the server's last-used time is under 105 minutes old.
     * ProcessValidityView then shows the age and a time-limit color. It is reset on each scan.
     */
    boolean lastusetimefail;
    /**
     * Set after a mark-used request is approved, so that the result text gains a marked-as-used
     * suffix. It is reset on each scan.
     */
    boolean markusedprocessed;

    /**
     * Holds one of the error constants below. onNewIntent resets it to NODETECTEDERROR before each
     * scan. ReportErrorMessage turns it into text, and ProcessValidityView treats any non-empty
     * text as a failure, even when it is called with validityflag true.
     */
    int errorcode;
    String errormessage;
    /**
     * Token name, tag ID and random part parsed from the first scan. The "None" placeholders are
     * four characters long, so a tag ID that was never parsed fails the twelve-character check in
     * ProcessValidityView.
     */
    String tokenname1;
    String rfidtagid1;
    String tagrndid1;
    /**
     * The same three parts for the second scan. They are compared against the first-scan values in
     * buildTagViews.
     */
    String tokenname2;
    String rfidtagid2;
    String tagrndid2;
    /**
     * Full https URLs of the first and second scan. They are sent to the server as-is, or
     * rewritten for admin requests. The one-space placeholder keeps the mark-used click guard,
     * which needs more than 100 characters, from firing.
     */
    String ndefrecord1;
    String ndefrecord2;

    String urlresult;

    /**
     * Byte length of the last URI record payload. ProcessValidityView rejects any scan whose
     * payload is not exactly 102 bytes. The value is reset to 0 on each scan, so a non-URI record
     * also fails this check.
     */
    int totalNDEFrecordlength;
    private static final boolean publicrelease  =  false;

    TextView validityContent;

    TextView versiontext;

    IntentFilter[] writeTagFilters;

    /**
     * Error codes for ReportErrorMessage. NODETECTEDERROR (0) matches no case there and yields an
     * empty message, which ProcessValidityView reads as "no error".
     */
    public static final int NODETECTEDERROR             =0;
    public static final int INCORRECTTOKENIDERROR       =1000;
    public static final int INCORRECTSERVERIDERROR      =1001;
    public static final int CONNECTIONFAILUREERROR      =1002;
    public static final int TOKENVALIDITYFAILURE        =1003;
    public static final int TOKENIDENTIFICATIONFAILURE   =1004;

    final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 0;
    /**
     * Minutes since the token's last recorded use, from ProcessAdminUsedDate. It is 120.0 when the
     * server sent no usable date.
     */
    double lastuseminutes;
    Button MarkUsedButton;
    Button AdminButton;
    StringRequest stringRequest;

    /**
     * Loads the token table, finds the views, sets the initial two-scan prompt, clears the scan
     * fields and wires the admin buttons. It then handles the intent that started the activity and
     * prepares the pending intent and filter that onResume uses for foreground dispatch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;
        //load the token name codes from the assets
        AssetManager tokennames = getAssets();
        tokennamecodes = new TokenNameDB();
        // The table must be loaded before readFromIntent below, because a launching tag intent can
        // already reach ReportTokenName.
        tokennamecodes.init(tokennames);
        //locate contents panels to update during scanning process
        tvNFCContent=findViewById(R.id.nfc_contents);
        uidContent=findViewById(R.id.uid_contents);
        scanresultsContent=findViewById(R.id.scan_result_text);

        lefttokenimage=findViewById(R.id.left_token_image);
        righttokenimage=findViewById(R.id.right_token_image);
        versiontext=findViewById(R.id.appversiontext);
        versiontext.setText(GetVersionString());

        tvNFCContent.setText("Validation will require 2 scans: \r\n Move the token next to the RFID reader on your phone for the first scan");
        // The left image is dimmed to 20% to show that nothing has been validated yet; the right
        // image is fully hidden until a result selects it.
        lefttokenimage.setAlpha(0.2f);
        righttokenimage.setAlpha(0.0f);

        tokenname1 = "None";
        rfidtagid1 = "None";
        tagrndid1  = "None";

        tokenname2 = "None";
        rfidtagid2 = "None";
        tagrndid2  = "None";

        ndefrecord1=" ";
        ndefrecord2=" ";

        adminmode = false;
        rescansession = false;
        softauthentication = false;
        authenticationservererror = false;
        lastusetimefail = false;
        markusedprocessed = false;

        rallaLix= new TVTokenBuild();
        rallaLix.setSQLvalues(context);

        tdAdmin =new TVAdminBuild();
        tdAdmin.setSQLvalues(context);

        AdminButton=findViewById(R.id.adminbutton);
        // Toggles admin mode, which switches the second-scan requests to the admin URLs. Turning
        // admin on only shows the mark-used button. It stays disabled until an admin request is
        // approved, which enables it.
        AdminButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (adminmode) {
                    adminmode =false;
                    AdminButton.setText("Admin: Off");
                    // Leaving admin mode hides and disables mark-used, so it cannot be clicked
                    // with a stale approval.
                    MarkUsedButton.setEnabled(false);
                    MarkUsedButton.setVisibility(View.INVISIBLE);

                }else{
                    adminmode =true;
                    AdminButton.setText("Admin: On");
                    MarkUsedButton.setEnabled(false);
                    MarkUsedButton.setVisibility(View.VISIBLE);
                }
            }
        });
        // The admin button starts hidden and disabled, so admin mode stays off unless the button
        // is enabled and shown.
        AdminButton.setEnabled(false);
        AdminButton.setVisibility(View.INVISIBLE);

        MarkUsedButton=findViewById(R.id.markusedbutton);
        // The listener reads the MarkUsedButton field when it is clicked, not when it is
        // registered, so assigning the button just above this is enough.
        MarkUsedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Sends the mark-used request only when a first-scan URL has been stored. The
                // one-space placeholder has length 1, and an accepted URL is about 109 characters.
                // The server's scan-again answer then sends ndefrecord2.
                if (ndefrecord1.length() >100 ) {
                    SendFirstURLAdminUsedRequest(ndefrecord1);
                }

            }
        });
        MarkUsedButton.setVisibility(View.INVISIBLE);


        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Without an NFC adapter the activity shows the message and finishes. The dispatch calls
        // in onPause and onResume depend on a non-null adapter.
        if(nfcAdapter == null){
            tvNFCContent.setText("This device does not support NFC");
            finish();
        }
        // Handles a tag that launched the activity directly. Later tags arrive through
        // onNewIntent.
        readFromIntent(getIntent());

        // Re-targets this same activity with SINGLE_TOP, so each tag during foreground dispatch is
        // delivered to onNewIntent instead of starting a new instance. FLAG_MUTABLE lets the
        // system add the tag and NDEF extras to the intent.
        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),PendingIntent.FLAG_MUTABLE );
        // TAG_DISCOVERED is the broadest NFC action, so foreground dispatch hands every tag type
        // to this activity and buildTagViews sorts them out.
        IntentFilter tagDetected = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        tagDetected.addCategory(Intent.CATEGORY_DEFAULT);
        writeTagFilters = new IntentFilter[] { tagDetected };
    }

    /**
     * Builds the label from the package's version name and code. If the package lookup fails, only
     * the prefix text is returned.
     */
    private String GetVersionString(){
        String temp = "Token Validator Version: ";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(getPackageName(), 0);
            int versionCode = pInfo.versionCode;
            String versionName = pInfo.versionName;
            temp= "Token Validator Version: "+versionName+"("+versionCode+")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return temp;
    }
    /******************************************************************************
     **********************************Read From NFC Tag***************************
     ******************************************************************************/
    private void readFromIntent(Intent intent) {
        // Only the three NFC discovery actions are handled. Any other intent, such as a normal
        // launcher start, leaves the screen unchanged.
        String action = intent.getAction();
        if(NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)){
            // The NDEF messages extra is absent for tags without NDEF data. msgs then stays null
            // and buildTagViews shows an invalid scan.
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            NdefMessage[] msgs = null;
            if (rawMsgs != null) {
                msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                }
            }
            buildTagViews(msgs);
        }
    }

    /**
     * Parses one scan and advances the two-scan state machine. Without rescansession the scan is a
     * first scan: it fills the *1 fields and asks for a rescan. With it, the scan is compared to
     * the first and, if it matches, the server check starts. Every rejection resets rescansession,
     * so the next tag is treated as a new first scan.
     */
    private void buildTagViews(NdefMessage[] msgs) {
        // An empty read resets the screen to the first-scan prompt and marks it "Invalid Scan". It
        // does not go through ProcessValidityView and leaves the stored scan fields as they are.
        if (msgs == null || msgs.length == 0) {
            passfail=false;
            rescansession = false;
            validityContent=findViewById(R.id.validitytext);
            tvNFCContent.setText("Validation will require 2 scans: \r\n Move the token next to the RFID reader on your phone for the first scan");
            lefttokenimage.setAlpha(0.2f);
            righttokenimage.setAlpha(0.0f);
            lefttokenimage.setBackgroundResource(R.color.colorBlank);
            validityContent.setText("Invalid Scan");
            validityContent.setBackgroundColor(Color.GRAY);
            validityContent.setBackgroundResource(R.color.colorBlank);
            scanresultsContent=findViewById(R.id.scan_result_text);
            scanresultsContent.setText(" ");
            return;
        }
        String text = "";
        // Clears only the slot this scan is about to fill. A pending first scan stays intact while
        // a second scan is read.
        if (rescansession){
            tokenname2="None";
            rfidtagid2="None";
            tagrndid2="None";
            ndefrecord2=" ";
        }else {
            tokenname1="None";
            rfidtagid1="None";
            tagrndid1="None";
            ndefrecord1=" ";
        }
        // Per-scan results and the mark-used button are reset here, so an earlier admin approval
        // cannot carry over to a new token.
        lastusetimefail = false;
        lastuseminutes=0;
        totalNDEFrecordlength=0;
        markusedprocessed = false;
        MarkUsedButton.setEnabled(false);
        // Only the first record of the first message is examined. The record ID read here is
        // replaced by the payload before it is used.
        byte[] payload = msgs[0].getRecords()[0].getId();
        byte[] type=msgs[0].getRecords()[0].getType();
        // A record with an empty type, or a type starting with 'T' (0x54, the NDEF text type), is
        // rejected as a wrong record. 'U' (0x55) marks a URI record and continues below.
        if(type.length==0 || type[0]==0x54) {
            //this indicates that the wrong type of NDEF record is all that we found
            errorcode = INCORRECTTOKENIDERROR;
            passfail=false;
            rescansession=false;
            ProcessValidityView(tokenname1, false);

        }
        else if(type[0]==0x55) {
            //this indicates that we are looking at an RTD_URI NDEF record, which is what we are looking for
            payload = msgs[0].getRecords()[0].getPayload();
            // Bit 7 of the first payload byte picks UTF-16 over UTF-8.
            String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";
            // The octal mask 063 (0x33) keeps bits 0, 1, 4 and 5 of the first byte as the count of
            // bytes to skip after it. For example, a first byte of 0x04 gives 0x04 & 0x33 = 0, so
            // decoding starts at index 1.
            int languageCodeLength = payload[0] & 0063;

            try {
                // Decodes the rest of the payload after the first byte and the skipped bytes. An
                // encoding error is only logged, which leaves text empty and the URL too short to
                // pass the length check.
                text = new String(payload, languageCodeLength + 1,
                        payload.length - languageCodeLength - 1, textEncoding);
                // With a 102-byte payload, a skip count of 0 and ASCII text, the text is 101
                // characters. Adding the 8-character https prefix gives a 109-character URL, which
                // is exactly what the substring offsets need.
                totalNDEFrecordlength = payload.length;

            } catch (UnsupportedEncodingException e) {
                Log.e("UnsupportedEncoding", e.toString());
            }
            //this formats the text output in the correct URL structure
            String scannedURL= "https://"+text;


            if (rescansession) {

                // Lengths above 108 guarantee that substring(60,109) in GetTokenRandom cannot
                // throw. A 109-character URL is the shortest that passes.
                if (scannedURL.length() > 108) {
                    tokenname2 = GetTokenID(scannedURL);
                    rfidtagid2 = GetTagID(scannedURL);
                    tagrndid2 = GetTokenRandom(scannedURL);
                    // The session is cleared before branching. A second scan whose token name
                    // differs from the first matches none of the branches below, leaves the screen
                    // unchanged, and the next tag is treated as a first scan.
                    rescansession = false;
                    if (tokenname2.equals("Invalid")) {
                        errorcode = INCORRECTTOKENIDERROR;
                        passfail=false;
                        rescansession=false;
                        ProcessValidityView(tokenname2,false);
                    }else if (tokenname1.equals(tokenname2) && rfidtagid1.equals(rfidtagid2) && !(tagrndid1.equals(tagrndid2))) {
                        ndefrecord2= (scannedURL);
                        rescansession = false;
                        if(adminmode){
                            SendFirstURLAdminRequest(ndefrecord1);
                        }else {
                            SendFirstURLRequest(ndefrecord1);
                        }
                    }else if (tokenname1.equals(tokenname2) && !rfidtagid1.equals(rfidtagid2)) {
                        tokenname1 = tokenname2;
                        rfidtagid1 = rfidtagid2;
                        tagrndid1 = tagrndid2;
                        rescansession = true;
                        ndefrecord1= (scannedURL);
                    }else if (tokenname1.equals(tokenname2) && (rfidtagid1.equals(rfidtagid2)) && (tagrndid1.equals(tagrndid2))) {
                        errorcode = INCORRECTTOKENIDERROR;
                        passfail=false;
                        rescansession=false;
                        ProcessValidityView(tokenname1,false);
                    }
                } else {
                    errorcode = INCORRECTTOKENIDERROR;
                    passfail=false;
                    rescansession=false;
                    ProcessValidityView(tokenname1,false);
                }
            } else {
                // First scan: the soft-validation flags are cleared here, so that a fallback from
                // an earlier token does not affect this one.
                if (scannedURL.length() > 108) {
                    softauthentication = false;
                    authenticationservererror = false;
                    tokenname1 = GetTokenID(scannedURL);
                    rfidtagid1 = GetTagID(scannedURL);
                    tagrndid1 = GetTokenRandom(scannedURL);
                    if (tokenname1.equals("Invalid")) {
                        errorcode = INCORRECTTOKENIDERROR;
                        passfail=false;
                        rescansession=false;
                        ProcessValidityView(tokenname1,false);
                    }else{
                        ndefrecord1= (scannedURL);
                        // The first scan is stored and the user is asked to scan again. No server
                        // request is made yet.
                        rescansession=true;
                        ProcessScanAgain();
                    }
                } else {
                    errorcode = INCORRECTTOKENIDERROR;
                    passfail=false;
                    rescansession=false;
                    ProcessValidityView(tokenname1,false);
                }
            }

        }else{
            //this indicates that we are not looking at the correct type of NDEF record
            errorcode = INCORRECTTOKENIDERROR;
            passfail=false;
            rescansession=false;
            ProcessValidityView(tokenname1,false);
        }
    }

    /**
     * Takes characters 47 to 54 (eight characters) of the URL as the token code and resolves it to
     * a display name, or to "Invalid".
     */
    private String GetTokenID(String URL) {
        return ReportTokenName(URL.substring(47,55));

    }

    /**
     * Characters 29 to 40 (twelve) are the tag ID. Any non-alphanumeric character turns the result
     * into "Fail", whose four characters fail the twelve-character check in ProcessValidityView.
     */
    private String GetTagID(String URL) {
        String tempString = URL.substring(29,41);
        if (!tempString.matches( "[A-Za-z0-9]*")  ){ tempString = "Fail";};
        return tempString;

    }

    /**
     * Characters 60 to 108 (49 in total) are the random part. They are replaced with "Fail" if any
     * of them is not alphanumeric, so two corrupted reads compare as equal.
     */
    private String GetTokenRandom(String URL) {
        String tempString = URL.substring(60,109);
        if (!tempString.matches( "[A-Za-z0-9]*")  ){ tempString = "Fail";};
        return tempString;

    }

    /**
     * Resolves an eight-character token code to a name. The table is searched by its last four
     * characters. One full code is matched directly and named without setting mTokenIndex.
     * Anything else not in the table returns "Invalid", which the callers test for.
     */
    private String ReportTokenName(String tokenidstring) {

        // Cleared first, so that a failed or special-cased lookup cannot leave the previous
        // token's index for ProcessValidityView.
        mTokenIndex = -1  ;
        String temp = tokenidstring.substring(tokenidstring.length()-4);
        // The last four characters are the key. For example, a code ending in "ab12" is looked up
        // as "ab12", and a negative result means it is not in the table.
        int tokenindex=tokennamecodes.GetTokenCodeIndex(temp);
        //Charm of Avarice
        if (tokenidstring.equals("1300ccf6")){
            temp="Charm of Avarice";
        }else if (tokenindex>=0){
            temp=tokennamecodes.GetTokenNamebyIndex(tokenindex);
            mTokenIndex=tokenindex;
        }else{
            temp = "Invalid";
        }
        return temp;
    }

    /**
     * Runs for each tag delivered by foreground dispatch. It clears the pass and error state and
     * dims both images before the new scan is parsed.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        passfail = false;
        validationcomplete=false;
        errorcode=NODETECTEDERROR;
        lefttokenimage.setAlpha(0.2f);
        lefttokenimage.setBackgroundResource(R.color.colorBlank);
        righttokenimage.setAlpha(0.0f);
        righttokenimage.setBackgroundResource(R.color.colorBlank);
        // Stores the new intent so that later getIntent calls return this tag and not the one that
        // launched the activity.
        setIntent(intent);
        readFromIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * Shows the rescan prompt with the first scan's token name. The view fields are looked up
     * again before use.
     */
    public void ProcessScanAgain(){
        tvNFCContent=findViewById(R.id.nfc_contents);
        uidContent=findViewById(R.id.uid_contents);
        scanresultsContent=findViewById(R.id.scan_result_text);
        validityContent=findViewById(R.id.validitytext);
        lefttokenimage=findViewById(R.id.left_token_image);
        righttokenimage=findViewById(R.id.right_token_image);

        validityContent.setText("Scan Again");
        validityContent.setBackgroundColor(Color.MAGENTA);
        validityContent.setBackgroundResource(R.color.colorRescan);
        scanresultsContent.setText(tokenname1);
        tvNFCContent.setText("\r\nValidation requires 2 scans: \r\n To complete token validation, move the token away from the phone and bring it back to re-scan");
    }


    /******************************************************************************
     **********************************Process Results*****************************
     ******************************************************************************/
    public void ProcessValidityView(String scanresultname, boolean validityflag){

        // The views are looked up again here because this method is also called from Volley
        // callbacks. The error text is computed first from the errorcode set by the caller.
        tvNFCContent=findViewById(R.id.nfc_contents);
        uidContent=findViewById(R.id.uid_contents);
        scanresultsContent=findViewById(R.id.scan_result_text);
        validityContent=findViewById(R.id.validitytext);
        lefttokenimage=findViewById(R.id.left_token_image);
        righttokenimage=findViewById(R.id.right_token_image);
        // A non-empty message means failure even when validityflag is true. For example, a 200
        // reply with an unknown result sets TOKENVALIDITYFAILURE and passes true, yet the token is
        // shown as invalid.
        String errormessage=ReportErrorMessage();
        boolean scanresultfound=false;
        ImageView validImage=null;

        // Two names have their own image slot. Other names use the table index saved by
        // ReportTokenName to choose an image, and the left image is hidden when the index names
        // neither of the two known images.
        if (scanresultname.equals("Charm of Avarice")){
            lefttokenimage.setImageResource(R.drawable.charmofavarice);
            validImage=lefttokenimage;
            scanresultfound=true;
        }else
        if (scanresultname.equals("Orb of Dragonkind")){
            validImage=righttokenimage;
            scanresultfound=true;
        }else {
            if (mTokenIndex>= 0) {
                String indexedname=tokennamecodes.GetTokenNamebyIndex(mTokenIndex);
                scanresultfound=true;
                if(indexedname.equals("Charm of Avarice")){
                    lefttokenimage.setImageResource(R.drawable.charmofavarice);
                    validImage=lefttokenimage;
                }else if(indexedname.equals("Skull of Cavadar")){
                    lefttokenimage.setImageResource(R.drawable.skullofcavadar);
                    validImage=lefttokenimage;
                }else {
                    lefttokenimage.setAlpha(0.0f);
                }
            }
        }
        // The chosen image is shown at full opacity before the outcome is known. The failure
        // branches dim it back to 20%.
        if (validImage!=null){validImage.setAlpha(1.0f);}

        // A first-scan tag ID shorter than 12 characters, such as "None" or "Fail", forces a
        // validity failure. This applies only when no other error was already set.
        if (rfidtagid1.length()<12 && errormessage.length()<3 ) {
            errorcode=TOKENVALIDITYFAILURE;
            errormessage = ReportErrorMessage();
        }
        // The payload must be exactly 102 bytes. A scan of any other length fails here even if the
        // server approved it.
        if (totalNDEFrecordlength!=102 && errormessage.length()<3 ) {
            errorcode=TOKENVALIDITYFAILURE;
            errormessage = ReportErrorMessage();
        }

        // Message lengths below 3 mean the empty "no error" string, since every real message is
        // much longer.
        if (errormessage.length()<3) {

            tvNFCContent.setText("");
            if (validityflag) {
                validityContent.setText("Valid Token");
                // Soft validation, chosen by the error and timeout handlers, shows "Valid Token
                // Format" with a softer color. The text says whether the server answered with an
                // error or could not be reached.
                if (softauthentication){
                    validityContent.setText("Valid Token Format");
                    validityContent.setBackgroundColor(Color.green(255));
                    validityContent.setBackgroundResource(R.color.colorSoftValidate);
                    if (authenticationservererror) {
                        tvNFCContent.setText("Token Format Valid: Software validation only- Server Failure- Please inform TD Director");
                    }else {
                        tvNFCContent.setText("Token Format Valid: Software validation only- Internet Connection Failed");
                    }
                    scanresultsContent.setText(scanresultname);
                    if (validImage!=null){validImage.setBackgroundColor(Color.green(255));validImage.setBackgroundResource(R.color.colorSoftValidate);}
                    if (validImage!=null){ validImage.setAlpha(1.0f);}
                }else {
                    validityContent.setBackgroundColor(Color.green(255));
                    validityContent.setBackgroundResource(R.color.colorValidate);
                    scanresultsContent.setText(scanresultname);
                    tvNFCContent.setText("Validation Complete: ");
                    // In admin mode, a last use under 105 minutes ago replaces the completion text
                    // with the age, for example "Last used 30.0 minutes ago", and switches to the
                    // time-limit color.
                    if (lastusetimefail){
                        String str = String.format("Valid Token: Last used %4.1f minutes ago", lastuseminutes);

                        tvNFCContent.setText(str);
                        validityContent.setBackgroundColor(Color.CYAN);
                        validityContent.setBackgroundResource(R.color.colorTimeLimit);

                    }
                    // Appends to the current text, so the suffix follows either the completion
                    // text or the last-used text.
                    if (markusedprocessed){
                        tvNFCContent.setText(tvNFCContent.getText()+"  Token Marked as Used");
                    }
                    if (validImage!=null){validImage.setBackgroundColor(Color.green(255));validImage.setBackgroundResource(R.color.colorValidate);}
                    if (validImage!=null){ validImage.setAlpha(1.0f);}
                }
            } else {
                // Flagged invalid without an error message, for example a repeated random part.
                // The name is shown only if it was recognized.
                validityContent.setText("Invalid Token");
                validityContent.setBackgroundColor(Color.red(255));
                validityContent.setBackgroundResource(R.color.colorFailure);
                if (scanresultfound) {
                    scanresultsContent.setText(scanresultname);
                }else{
                    scanresultsContent.setText("Bad Scan Result");
                }
                if (validImage!=null){validImage.setBackgroundColor(Color.red(255));validImage.setBackgroundResource(R.color.colorFailure);}
                if (validImage!=null){ validImage.setAlpha(0.2f);}
            }
        } else {
            // Any error message wins over validityflag. The message replaces the instruction text.
            validityContent.setText("Invalid Token");
            validityContent.setBackgroundColor(Color.red(255));
            validityContent.setBackgroundResource(R.color.colorFailure);
            if (scanresultfound) {
                scanresultsContent.setText(scanresultname);
            }else{
                scanresultsContent.setText("Bad Scan Result");
            }
            if (validImage!=null){ validImage.setBackgroundColor(Color.red(255));validImage.setBackgroundResource(R.color.colorFailure);}
            if (validImage!=null){ validImage.setAlpha(0.2f);}
            tvNFCContent.setText(errormessage);
        }
    }
    /******************************************************************************
     *******************Send NFC to URL for Response******************************
     *****************************************************************************/

     private void SendFirstURLRequest(final String URLString){
        // Checks the first-scan URL with a GET request. The body's status object gives result,
        // extramessage and tokenid, though only result is acted on. An approved result shows a
        // valid token, and scan-again sends the second URL. Error statuses 404, 405 and 500 and
        // unreachable-server errors fall back to soft validation. Other errors show failure.
        final RequestQueue tokeninforequest = Volley.newRequestQueue(this);
        stringRequest = new StringRequest(Request.Method.GET,URLString ,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        String tokenname = "";
                        String resultReport = "";
                        String textmessage = "";
                        try {
                            // A body that is not JSON, or has no status object, raises
                            // JSONException and is treated as the result "failure". With a 200
                            // status that reaches the unknown-result branch and shows an invalid
                            // token.
                            JSONObject resultobj = (JSONObject) (new JSONObject(response).get("status"));

                            Iterator<String> temp = resultobj.keys();
                            while (temp.hasNext()) {
                                String key = temp.next();
                                if (key.equals("result")) {
                                    resultReport = (String) resultobj.get(key);
                                } else if (key.equals("extramessage")) {
                                    textmessage = (String) resultobj.get(key);
                                } else if (key.equals("tokenid")) {
                                    tokenname = (String) resultobj.get(key);
                                }
                            }

                        } catch (JSONException e) {
                            resultReport="failure";
                        }

                        Log.d("Result:", resultReport);
                        Log.d("Response", response);
                        Log.i("statusCode", String.valueOf(mStatusCode));

                        // mStatusCode was set by parseNetworkResponse on the worker thread just
                        // before this listener runs, so it belongs to this response.
                        if (mStatusCode == 200) {
                            if (resultReport.equals("approved")) {
                                ProcessValidityView(tokenname1,true);
                                return;
                            } else if (resultReport.equals("dev-oved")) {
                                ProcessValidityView(tokenname1,true);
                                return;
                            } else if (resultReport.equals("scan-again")) {
                                //the server asks for the record from the second scan
                                SendFinalURLRequest(ndefrecord2);
                                return;
                            } else {
                                // Any other result with status 200 sets a validity failure. The
                                // true flag is overridden by the resulting message in
                                // ProcessValidityView.
                                errorcode=TOKENVALIDITYFAILURE;
                                ProcessValidityView(tokenname1,true);
                                return;

                            }
                        } else if (mStatusCode == 405 ) {
                            // A 405 or 500 delivered as a successful response is shown as valid,
                            // with the errorcode left as onNewIntent reset it.
                            ProcessValidityView(tokenname1,true);
                            return;

                        } else if (mStatusCode == 500 ) {

                            ProcessValidityView(tokenname1,true);
                            return;

                        }else{
                            // Any other successful status marks the token ID as incorrect.
                            errorcode=INCORRECTTOKENIDERROR;
                            ProcessValidityView(tokenname1,false);
                            return;
                        }

                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // The default for errors not handled below. It leads to "Unable to connect to
                // server" unless a branch overrides it.
                errorcode=CONNECTIONFAILUREERROR;
                // Errors that carry a status: 404, 405 and 500 are soft-validated and flagged as
                // server errors. Other statuses fall through to the failure at the end.
                if (error!= null && error.networkResponse != null) {
                    mStatusCode = error.networkResponse.statusCode;
                    if (mStatusCode == 404) {
                        softauthentication=true;
                        authenticationservererror=true;
                        errorcode=NODETECTEDERROR;
                        ProcessValidityView(tokenname1,true);
                        return;
                    } else if (mStatusCode == 405 ){
                        softauthentication=true;
                        authenticationservererror=true;
                        errorcode=NODETECTEDERROR;
                        ProcessValidityView(tokenname1,true);
                        return;
                    } else if (mStatusCode == 500 ){
                        errorcode=NODETECTEDERROR;
                        softauthentication=true;
                        authenticationservererror=true;
                        ProcessValidityView(tokenname1,true);
                        return;
                    }
                }else if (error!=null) {
                    // Errors without a status: timeouts, lost connections and server or network
                    // errors are soft-validated without the server-error flag, so the
                    // internet-failure text is shown.
                    if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        softauthentication=true;
                        errorcode=NODETECTEDERROR;
                        ProcessValidityView(tokenname1,true);
                        return;

                    } else if(error instanceof ServerError) {
                        softauthentication=true;
                        errorcode=NODETECTEDERROR;
                        ProcessValidityView(tokenname1,true);
                        return;
                    } else if(error instanceof NetworkError){
                        softauthentication=true;
                        errorcode=NODETECTEDERROR;
                        ProcessValidityView(tokenname1,true);
                        return;
                    }else {
                       Log.d("Error.Response", String.valueOf(error.getMessage()));
                    }
                }
                // Any error not handled above ends as an invalid token with the connection-failure
                // message.
                ProcessValidityView(tokenname1,false);
                return;
            }
        }) {

            // Records the status before Volley parses the body, so onResponse can branch on it.
            // The error listener reads the status from the error instead.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                if (response != null) {
                    mStatusCode = response.statusCode;
                }

                return super.parseNetworkResponse(response);
            }
        };
        // A new request queue is created for each request and the request is added to it.
        tokeninforequest.add(stringRequest);

    }
    /**
     * Sends the second-scan URL after the first reply was scan-again. Approval gives a valid
     * token. A second scan-again is a failure, as the existing comment states. Unlike the first
     * request, a 404 error maps to an incorrect server ID and only 405 is soft, without the
     * softauthentication flag.
     */
    private void SendFinalURLRequest(final String URLString){
        final RequestQueue tokeninforequest = Volley.newRequestQueue(this);
        stringRequest = new StringRequest(Request.Method.GET,URLString ,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        String tokenname = "";
                        String resultReport = "";
                        String textmessage = "";
                        try {
                            JSONObject resultobj = (JSONObject) (new JSONObject(response).get("status"));

                            Iterator<String> temp = resultobj.keys();
                            while (temp.hasNext()) {
                                String key = temp.next();
                                if (key.equals("result")) {
                                    resultReport = (String) resultobj.get(key);
                                } else if (key.equals("extramessage")) {
                                    textmessage = (String) resultobj.get(key);
                                } else if (key.equals("tokenid")) {
                                    tokenname = (String) resultobj.get(key);
                                }
                            }

                        } catch (JSONException e) {
                            resultReport="failure";
                        }

                        Log.d("Result:", resultReport);
                        Log.d("Response", response);
                        Log.i("statusCode", String.valueOf(mStatusCode));

                        if (mStatusCode == 200) {
                            if (resultReport.equals("approved")) {
                                ProcessValidityView(tokenname1,true);
                                return;
                            } else if (resultReport.equals("dev-oved")) {
                                ProcessValidityView(tokenname1,true);
                                return;
                            } else if (resultReport.equals("scan-again")) {
                                //a second request for another scan means the token failed
                                errorcode=TOKENVALIDITYFAILURE;
                                ProcessValidityView(tokenname1,false);
                                return;
                            } else {
                                // An unknown result sets a validity failure, which shows as
                                // invalid despite the true flag.
                                errorcode=TOKENVALIDITYFAILURE;
                                ProcessValidityView(tokenname1,true);
                                return;

                            }
                        } else if (mStatusCode == 405 ) {

                                // A 405 delivered as success is shown as valid. A 500 here falls
                                // to the incorrect-token-ID branch below.
                                ProcessValidityView(tokenname1,true);
                                return;

                        }else{
                            errorcode=INCORRECTTOKENIDERROR;
                            ProcessValidityView(tokenname1,false);
                            return;
                        }

                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                errorcode=CONNECTIONFAILUREERROR;
                if (error!= null && error.networkResponse != null) {
                    mStatusCode = error.networkResponse.statusCode;
                    if (mStatusCode == 404) {
                        // A 404 error sets the server-ID error and falls through to the failure
                        // call at the end instead of returning.
                        errorcode=INCORRECTSERVERIDERROR;
                    }else if (mStatusCode == 405 ) {
                        errorcode=NODETECTEDERROR;
                        ProcessValidityView(tokenname1,true);
                        return;
                    }
                }else if (error!=null) {
                    Log.d("Error.Response", String.valueOf(error.getMessage()));
                }
                // Every other error, or a 404, ends as invalid with the current errorcode's
                // message.
                ProcessValidityView(tokenname1,false);
                return;
            }
        }) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                if (response != null) {
                    mStatusCode = response.statusCode;
                }

                return super.parseNetworkResponse(response);
            }
        };
        tokeninforequest.add(stringRequest);

    }
    /**
     * Admin version of the first request. The URL gains an admin parameter, and the reply can also
     * carry LastUsed. Approval computes the time since last use, sets the time-limit flag under
     * 105 minutes and enables mark-used. Status and error handling match SendFirstURLRequest.
     */
    private void SendFirstURLAdminRequest(final String URLString){
        final RequestQueue tokeninforequest = Volley.newRequestQueue(this);
        stringRequest = new StringRequest(Request.Method.GET,ConvertURLtoAdminURL(URLString) ,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        String tokenname = "";
                        String resultReport = "";
                        String textmessage = "";
                        // Empty unless the reply has LastUsed. ProcessAdminUsedDate turns an empty
                        // string into 120 minutes, which does not trigger the time limit.
                        String LastUsed = "";
                        try {
                            JSONObject resultobj = (JSONObject) (new JSONObject(response).get("status"));

                            Iterator<String> temp = resultobj.keys();
                            while (temp.hasNext()) {
                                String key = temp.next();
                                if (key.equals("result")) {
                                    resultReport = (String) resultobj.get(key);
                                } else if (key.equals("extramessage")) {
                                    textmessage = (String) resultobj.get(key);
                                } else if (key.equals("tokenid")) {
                                    tokenname = (String) resultobj.get(key);
                                } else if (key.equals("LastUsed")) {
                                    LastUsed = (String) resultobj.get(key);
                                }
                            }

                        } catch (JSONException e) {
                            resultReport="failure";
                        }

                        Log.d("Result:", resultReport);
                        Log.d("Response", response);
                        Log.i("statusCode", String.valueOf(mStatusCode));

                        if (mStatusCode == 200) {
                            if (resultReport.equals("approved")) {

                                // For example, a last use 30 minutes ago gives 30.0, below 105, so
                                // the result is shown with the time-limit color and its age.
                                lastuseminutes=ProcessAdminUsedDate(LastUsed);
                                if (lastuseminutes<105){
                                    lastusetimefail=true;
                                }
                                // Mark-used becomes clickable only after the server approves this
                                // admin check. buildTagViews disables it again on the next scan.
                                MarkUsedButton.setEnabled(true);
                                ProcessValidityView(tokenname1,true);
                                return;
                            } else if (resultReport.equals("dev-oved")) {
                                lastuseminutes=ProcessAdminUsedDate(LastUsed);
                                if (lastuseminutes<105){
                                    lastusetimefail=true;
                                }
                                MarkUsedButton.setEnabled(true);
                                ProcessValidityView(tokenname1,true);
                                return;
                            } else if (resultReport.equals("scan-again")) {
                                //the server asks for the record from the second scan
                                SendFinalURLAdminRequest(ndefrecord2);
                                return;
                            } else {
                                errorcode=TOKENVALIDITYFAILURE;
                                ProcessValidityView(tokenname1,true);
                                return;

                            }
                        } else if (mStatusCode == 405 ) {
                            ProcessValidityView(tokenname1,true);
                            return;

                        } else if (mStatusCode == 500 ) {
                            ProcessValidityView(tokenname1,true);
                            return;

                        }else{
                            errorcode=INCORRECTTOKENIDERROR;
                            ProcessValidityView(tokenname1,false);
                            return;
                        }

                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                errorcode=CONNECTIONFAILUREERROR;
                if (error!= null && error.networkResponse != null) {
                    mStatusCode = error.networkResponse.statusCode;
                    if (mStatusCode == 404) {
                        softauthentication=true;
                        authenticationservererror=true;
                        errorcode=NODETECTEDERROR;
                        ProcessValidityView(tokenname1,true);
                        return;
                    } else if (mStatusCode == 405 ){
                        softauthentication=true;
                        authenticationservererror=true;
                        errorcode=NODETECTEDERROR;
                        ProcessValidityView(tokenname1,true);
                        return;
                    } else if (mStatusCode == 500 ){
                        errorcode=NODETECTEDERROR;
                        softauthentication=true;
                        authenticationservererror=true;
                        ProcessValidityView(tokenname1,true);
                        return;
                    }
                }else if (error!=null) {
                    if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        softauthentication=true;
                        errorcode=NODETECTEDERROR;
                        ProcessValidityView(tokenname1,true);
                        return;

                    } else if(error instanceof ServerError) {
                        softauthentication=true;
                        errorcode=NODETECTEDERROR;
                        ProcessValidityView(tokenname1,true);
                        return;
                    } else if(error instanceof NetworkError){
                        softauthentication=true;
                        errorcode=NODETECTEDERROR;
                        ProcessValidityView(tokenname1,true);
                        return;
                    }else {
                        Log.d("Error.Response", String.valueOf(error.getMessage()));
                    }
                }
                ProcessValidityView(tokenname1,false);
                return;
            }
        }) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                if (response != null) {
                    mStatusCode = response.statusCode;
                }

                return super.parseNetworkResponse(response);
            }
        };
        tokeninforequest.add(stringRequest);

    }
    /**
     * Admin version of SendFinalURLRequest, which sends the second URL with the admin parameter.
     * It applies the same last-used and mark-used handling as SendFirstURLAdminRequest and the
     * same stricter error mapping as SendFinalURLRequest.
     */
    private void SendFinalURLAdminRequest(final String URLString){
        final RequestQueue tokeninforequest = Volley.newRequestQueue(this);
        stringRequest = new StringRequest(Request.Method.GET,ConvertURLtoAdminURL(URLString) ,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        String tokenname = "";
                        String resultReport = "";
                        String textmessage = "";
                        String LastUsed = "";
                        try {
                            JSONObject resultobj = (JSONObject) (new JSONObject(response).get("status"));

                            Iterator<String> temp = resultobj.keys();
                            while (temp.hasNext()) {
                                String key = temp.next();
                                if (key.equals("result")) {
                                    resultReport = (String) resultobj.get(key);
                                } else if (key.equals("extramessage")) {
                                    textmessage = (String) resultobj.get(key);
                                } else if (key.equals("tokenid")) {
                                    tokenname = (String) resultobj.get(key);
                                } else if (key.equals("LastUsed")) {
                                    LastUsed = (String) resultobj.get(key);
                                }
                            }

                        } catch (JSONException e) {
                            resultReport="failure";
                        }

                        Log.d("Result:", resultReport);
                        Log.d("Response", response);
                        Log.i("statusCode", String.valueOf(mStatusCode));
                        if (mStatusCode == 200) {
                            if (resultReport.equals("approved")) {

                                // Same last-used rule as the first admin request: under 105
                                // minutes sets the time-limit flag before the view is drawn.
                                lastuseminutes=ProcessAdminUsedDate(LastUsed);
                                if (lastuseminutes<105){
                                    lastusetimefail=true;
                                }

                                MarkUsedButton.setEnabled(true);
                                ProcessValidityView(tokenname1,true);
                                return;
                            } else if (resultReport.equals("dev-oved")) {
                                lastuseminutes=ProcessAdminUsedDate(LastUsed);
                                if (lastuseminutes<105){
                                    lastusetimefail=true;
                                }
                                MarkUsedButton.setEnabled(true);
                                ProcessValidityView(tokenname1,true);
                                return;
                            } else if (resultReport.equals("scan-again")) {
                                //a second request for another scan means the token failed
                                errorcode=TOKENVALIDITYFAILURE;
                                ProcessValidityView(tokenname1,false);
                                return;
                            } else {
                                errorcode=TOKENVALIDITYFAILURE;
                                ProcessValidityView(tokenname1,true);
                                return;

                            }
                        } else if (mStatusCode == 405 ) {
                            ProcessValidityView(tokenname1,true);
                            return;

                        }else{
                            errorcode=INCORRECTTOKENIDERROR;
                            ProcessValidityView(tokenname1,false);
                            return;
                        }

                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                errorcode=CONNECTIONFAILUREERROR;
                if (error!= null && error.networkResponse != null) {
                    mStatusCode = error.networkResponse.statusCode;
                    if (mStatusCode == 404) {
                        errorcode=INCORRECTSERVERIDERROR;
                    }else if (mStatusCode == 405 ) {
                        errorcode=NODETECTEDERROR;
                        ProcessValidityView(tokenname1,true);
                        return;
                    }
                }else if (error!=null) {
                    Log.d("Error.Response", String.valueOf(error.getMessage()));
                }
                ProcessValidityView(tokenname1,false);
                return;
            }
        }) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                if (response != null) {
                    mStatusCode = response.statusCode;
                }

                return super.parseNetworkResponse(response);
            }
        };
        tokeninforequest.add(stringRequest);

    }
    /**
     * Asks the server to mark the first-scan token as used, through the URL with both admin and
     * use parameters. Approval sets markusedprocessed and refreshes the last-used time. A
     * scan-again answer sends the second URL the same way. Error handling matches
     * SendFirstURLRequest.
     */
    private void SendFirstURLAdminUsedRequest(final String URLString){
        final RequestQueue tokeninforequest = Volley.newRequestQueue(this);
        stringRequest = new StringRequest(Request.Method.GET,ConvertURLtoAdminUsedURL(URLString) ,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        String tokenname = "";
                        String resultReport = "";
                        String textmessage = "";
                        String LastUsed = "";
                        try {
                            JSONObject resultobj = (JSONObject) (new JSONObject(response).get("status"));

                            Iterator<String> temp = resultobj.keys();
                            while (temp.hasNext()) {
                                String key = temp.next();
                                if (key.equals("result")) {
                                    resultReport = (String) resultobj.get(key);
                                } else if (key.equals("extramessage")) {
                                    textmessage = (String) resultobj.get(key);
                                } else if (key.equals("tokenid")) {
                                    tokenname = (String) resultobj.get(key);
                                } else if (key.equals("LastUsed")) {
                                    LastUsed = (String) resultobj.get(key);
                                }
                            }

                        } catch (JSONException e) {
                            resultReport="failure";
                        }

                        Log.d("Result:", resultReport);
                        Log.d("Response", response);
                        Log.i("statusCode", String.valueOf(mStatusCode));

                        if (mStatusCode == 200) {
                            if (resultReport.equals("approved")) {
                                lastuseminutes=ProcessAdminUsedDate(LastUsed);
                                if (lastuseminutes<105){
                                    lastusetimefail=true;
                                }
                                // The flag adds the marked-as-used note when the view is drawn.
                                // The mark-used button is not enabled again here.
                                markusedprocessed = true;
                                ProcessValidityView(tokenname1,true);
                                return;
                            } else if (resultReport.equals("dev-oved")) {
                                lastuseminutes=ProcessAdminUsedDate(LastUsed);
                                if (lastuseminutes<105){
                                    lastusetimefail=true;
                                }
                                markusedprocessed = true;
                                ProcessValidityView(tokenname1,true);
                                return;
                            } else if (resultReport.equals("scan-again")) {
                                //the server asks for the record from the second scan
                                SendFinalURLAdminUsedRequest(ndefrecord2);
                                return;
                            } else {
                                errorcode=TOKENVALIDITYFAILURE;
                                ProcessValidityView(tokenname1,true);
                                return;

                            }
                        } else if (mStatusCode == 405 ) {
                            ProcessValidityView(tokenname1,true);
                            return;

                        } else if (mStatusCode == 500 ) {
                            ProcessValidityView(tokenname1,true);
                            return;

                        }else{
                            errorcode=INCORRECTTOKENIDERROR;
                            ProcessValidityView(tokenname1,false);
                            return;
                        }

                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                errorcode=CONNECTIONFAILUREERROR;
                if (error!= null && error.networkResponse != null) {
                    mStatusCode = error.networkResponse.statusCode;
                    if (mStatusCode == 404) {
                        softauthentication=true;
                        authenticationservererror=true;
                        errorcode=NODETECTEDERROR;
                        ProcessValidityView(tokenname1,true);
                        return;
                    } else if (mStatusCode == 405 ){
                        softauthentication=true;
                        authenticationservererror=true;
                        errorcode=NODETECTEDERROR;
                        ProcessValidityView(tokenname1,true);
                        return;
                    } else if (mStatusCode == 500 ){
                        errorcode=NODETECTEDERROR;
                        softauthentication=true;
                        authenticationservererror=true;
                        ProcessValidityView(tokenname1,true);
                        return;
                    }
                }else if (error!=null) {
                    if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        softauthentication=true;
                        errorcode=NODETECTEDERROR;
                        ProcessValidityView(tokenname1,true);
                        return;

                    } else if(error instanceof ServerError) {
                        softauthentication=true;
                        errorcode=NODETECTEDERROR;
                        ProcessValidityView(tokenname1,true);
                        return;
                    } else if(error instanceof NetworkError){
                        softauthentication=true;
                        errorcode=NODETECTEDERROR;
                        ProcessValidityView(tokenname1,true);
                        return;
                    }else {
                        Log.d("Error.Response", String.valueOf(error.getMessage()));
                    }
                }
                ProcessValidityView(tokenname1,false);
                return;
            }
        }) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                if (response != null) {
                    mStatusCode = response.statusCode;
                }
                return super.parseNetworkResponse(response);
            }
        };
        tokeninforequest.add(stringRequest);
    }

    /**
     * Second-scan version of the mark-used request. A repeated scan-again is a failure, and error
     * mapping matches SendFinalURLRequest.
     */
    private void SendFinalURLAdminUsedRequest(final String URLString){
        final RequestQueue tokeninforequest = Volley.newRequestQueue(this);
        stringRequest = new StringRequest(Request.Method.GET,ConvertURLtoAdminUsedURL(URLString) ,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        String tokenname = "";
                        String resultReport = "";
                        String textmessage = "";
                        String LastUsed ="";
                        try {
                            JSONObject resultobj = (JSONObject) (new JSONObject(response).get("status"));

                            Iterator<String> temp = resultobj.keys();
                            while (temp.hasNext()) {
                                String key = temp.next();
                                if (key.equals("result")) {
                                    resultReport = (String) resultobj.get(key);
                                } else if (key.equals("extramessage")) {
                                    textmessage = (String) resultobj.get(key);
                                } else if (key.equals("tokenid")) {
                                    tokenname = (String) resultobj.get(key);
                                } else if (key.equals("LastUsed")) {
                                    LastUsed = (String) resultobj.get(key);
                                }
                            }

                        } catch (JSONException e) {
                            resultReport="failure";
                        }

                        Log.d("Result:", resultReport);
                        Log.d("Response", response);
                        Log.i("statusCode", String.valueOf(mStatusCode));

                        if (mStatusCode == 200) {
                            if (resultReport.equals("approved")) {
                                lastuseminutes=ProcessAdminUsedDate(LastUsed);
                                if (lastuseminutes<105){
                                    lastusetimefail=true;
                                }
                                markusedprocessed = true;
                                ProcessValidityView(tokenname1,true);
                                return;
                            } else if (resultReport.equals("dev-oved")) {

                                lastuseminutes=ProcessAdminUsedDate(LastUsed);
                                if (lastuseminutes<105){
                                    lastusetimefail=true;
                                }
                                markusedprocessed = true;
                                ProcessValidityView(tokenname1,true);
                                return;
                            } else if (resultReport.equals("scan-again")) {
                                //a second request for another scan means the token failed
                                errorcode=TOKENVALIDITYFAILURE;
                                ProcessValidityView(tokenname1,false);
                                return;
                            } else {
                                errorcode=TOKENVALIDITYFAILURE;
                                ProcessValidityView(tokenname1,true);
                                return;

                            }
                        } else if (mStatusCode == 405 ) {
                            ProcessValidityView(tokenname1,true);
                            return;

                        }else{
                            errorcode=INCORRECTTOKENIDERROR;
                            ProcessValidityView(tokenname1,false);
                            return;
                        }

                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                errorcode=CONNECTIONFAILUREERROR;
                if (error!= null && error.networkResponse != null) {
                    mStatusCode = error.networkResponse.statusCode;
                    if (mStatusCode == 404) {
                        errorcode=INCORRECTSERVERIDERROR;
                    }else if (mStatusCode == 405 ) {
                        errorcode=NODETECTEDERROR;
                        ProcessValidityView(tokenname1,true);
                        return;
                    }
                }else if (error!=null) {
                    Log.d("Error.Response", String.valueOf(error.getMessage()));
                }
                ProcessValidityView(tokenname1,false);
                return;
            }
        }) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                if (response != null) {
                    mStatusCode = response.statusCode;
                }
                return super.parseNetworkResponse(response); }
        };
        tokeninforequest.add(stringRequest);
    }
    /**
     * Returns the minutes between the server's last-used date and now. The 105-minute limit is
     * compared against this value.
     */
    private double ProcessAdminUsedDate(String inputdate){
        // Strings under 8 characters, including the empty default, and unparseable dates return
        // 120.0, which is above the 105 limit and so does not trigger the time warning.
        if (inputdate.length()<8){return 120.0;}
        Date lastuseddate= new Date();
        // Parsed in US locale as abbreviated weekday, day, full month name, year, 24-hour time and
        // numeric zone offset.
        String format="EE, d LLLL yyyy HH:mm:ss Z";
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
        try {
            lastuseddate = formatter.parse(inputdate);
        }  catch (java.text.ParseException e) {
            e.printStackTrace();
            return 120.0;
        } catch (ParseException e) {
            // If this runtime exception occurs, lastuseddate keeps the time captured just above,
            // so the result is close to 0 minutes and falls under the limit.
            e.printStackTrace();
        }
        // The millisecond difference is turned into minutes. For example, 6,300,000 ms is 6300 s,
        // which is 105.0 minutes and not under the limit.
        Long currenttime=new Date().getTime();
        Long timesince=currenttime-lastuseddate.getTime();
        double timesinceseconds=timesince/1000.0;
        double timesinceminutes=timesinceseconds/60.0;
        return timesinceminutes;
    }

    /**
     * Inserts the admin query parameter at character 42 of the URL. A 109-character URL keeps
     * characters 0 to 41, then the 11-character parameter, then characters 42 to 108, for 120
     * characters in total. Characters past index 108 are not copied, and a URL shorter than 109
     * characters would throw.
     */
    private String ConvertURLtoAdminURL(String inputURL){
        String temp=inputURL.substring(0,42);
        temp=temp+"admin=blah&";
        temp=temp+inputURL.substring(42,109);
        return temp;
    }
    /**
     * Same split as ConvertURLtoAdminURL but inserts both the admin and the use parameters (20
     * characters), so a 109-character URL becomes 129 characters.
     */
    private String ConvertURLtoAdminUsedURL(String inputURL){
        String temp=inputURL.substring(0,42);
        temp=temp+"admin=blah&use=blah&";
        temp=temp+inputURL.substring(42,109);
        return temp;
    }

    /**
     * Maps errorcode to user text. NODETECTEDERROR and any unknown code give an empty string,
     * which ProcessValidityView reads as success.
     */
    private String ReportErrorMessage(){
        String errormessage="";
        switch (errorcode) {
            case INCORRECTTOKENIDERROR:
                errormessage = "Token Information recorded on the tag is incorrect: Incorrect Token ID";
                break;
            case INCORRECTSERVERIDERROR:
                errormessage = "Token Information recorded on the tag is incorrect: Incorrect Server ID";
                break;
            case CONNECTIONFAILUREERROR:
                errormessage = "Unable to connect to server (token validity unknown) : Communication Timeout";
                break;
            case TOKENVALIDITYFAILURE:
                errormessage = "Failed Token Validity: Information on the token is not valid";
                break;
            case TOKENIDENTIFICATIONFAILURE:
                errormessage = "Failed Token Parse: Contact True Dungeon";
                break;
            default:
                //there are no errors
                break;
        }
        return errormessage;
    }
    /******************************************************************************
     **********************************Pause/Resume********************************
     ******************************************************************************/
    @Override
    public void onPause(){
        // Foreground dispatch must be turned off before the activity leaves the foreground.
        super.onPause();
        DispatchModeOff();
    }
    @Override
    public void onResume(){
        super.onResume();
        // Turning dispatch back on in onResume sends tags to this activity while it is visible,
        // using the pending intent and filter built in onCreate.
        DispatchModeOn();
    }
    private void DispatchModeOn() {
        nfcAdapter.enableForegroundDispatch(this, pendingIntent, writeTagFilters, null);
    }

    private void DispatchModeOff() {
        nfcAdapter.disableForegroundDispatch(this);
    }
    /******************************************************************************
     **********************************Write to NFC Tag****************************
     ******************************************************************************/
    private void write(String text, Tag tag) throws IOException, FormatException {

        // Wraps the text in a single text record and writes it to the tag. It connects, writes and
        // closes in that order.
        NdefRecord[] records = { createRecord(text) };
        NdefMessage message = new NdefMessage(records);
        // Get an instance of Ndef for the tag.
        Ndef ndef = Ndef.get(tag);
        // Enable I/O
        ndef.connect();
        // Write the message
        ndef.writeNdefMessage(message);
        // Close the connection
        ndef.close();
    }

    /**
     * Builds an NDEF text record with the language "en". The status byte holds only the language
     * length (2), which leaves the encoding bit clear, meaning UTF-8.
     */
    private NdefRecord createRecord(String text) throws UnsupportedEncodingException {
        String lang       = "en";
        // getBytes without a charset uses the platform default charset for the text bytes.
        byte[] textBytes  = text.getBytes();
        byte[] langBytes  = lang.getBytes("US-ASCII");
        int    langLength = langBytes.length;
        int    textLength = textBytes.length;
        // Layout: one status byte, then the language bytes, then the text. "hi", for example,
        // gives a 1 + 2 + 2 = 5 byte payload.
        byte[] payload    = new byte[1 + langLength + textLength];

        // set status byte (see NDEF spec for actual bits)
        payload[0] = (byte) langLength;

        // copy langbytes and textbytes into payload
        System.arraycopy(langBytes, 0, payload, 1,              langLength);
        System.arraycopy(textBytes, 0, payload, 1 + langLength, textLength);

        // The record has an empty ID, matching the type check in buildTagViews, which rejects 'T'
        // records when they are read back.
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN,  NdefRecord.RTD_TEXT,  new byte[0], payload);
    }

    /**
     * Converts a hex string to bytes, two characters per byte, and rejects odd lengths. Upper and
     * lower case are both accepted.
     */
    public static byte[] hex2bin(String s)throws NumberFormatException{
        if(s.length() % 2 > 0){
            throw new NumberFormatException("Hexadecimal input string must have an even length.");
        }
        byte[] r = new byte[s.length() / 2];
        // Works from the end of the string. For "0A1F", i = 4 gives 'F' (15) with '1' (1 << 4 =
        // 16), so 31 (0x1F) goes to r[1]. Then i = 2 gives 0x0A in r[0].
        for(int i = s.length(); i > 0; i-=2){
            int d = digit(s.charAt(i - 1));
            d |= digit(s.charAt(i - 2)) << 4;
            r[i / 2 - 1] = (byte)d;
        }
        return r;
    }

    /**
     * Returns the hex value 0 to 15 of one character and throws for anything else, such as 'G'.
     */
    private static int digit(char ch) {
        int r = Character.digit(ch, 16);
        if(r < 0){
            throw new NumberFormatException("Invalid hexadecimal string: " + ch);
        }
        return r;
    }

    /**
     * Converts bytes to an uppercase hex string of twice the array length.
     */
    public static String bin2hex(byte[] data) {
        final StringBuilder hex = new StringBuilder(2 * data.length);
        for (byte b : data) {
            // Masking keeps each nibble within 0 to 15 even for negative bytes. For example,
            // (byte) 0xAB gives 10 and 11, so "AB".
            hex.append(forDigit((b & 0xF0) >> 4)).append(forDigit((b & 0x0F)));
        }
        return hex.toString();
    }

    /**
     * Maps 0 to 9 to '0' to '9' and 10 to 15 to 'A' to 'F'. Larger values yield characters beyond
     * 'F'.
     */
    public static char forDigit(int digit) {
        return (char)(digit < 10 ? digit + '0' : digit + 'A' - 10);
    }
}
