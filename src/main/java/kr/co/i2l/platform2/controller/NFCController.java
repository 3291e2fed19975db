package kr.co.i2l.platform2.controller;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import common.lib.utility.Util;

import java.nio.charset.Charset;

import kr.co.i2l.platform2.activity.ActNewPage;

/*
NFC 인식 제어 클래스.
activity의 foreground에서 실행
 */
public class NFCController {

    /*
    NFC를 지원하지 않는 디바이스일 경우 null.
     */
    private NfcAdapter mNfcAdater;

    private Activity act;

    /**
     * The adapter is null on devices without NFC; every method checks for it, so calls there do
     * nothing.
     */
    public NFCController(Activity act) {
        this.act = act;
        mNfcAdater = NfcAdapter.getDefaultAdapter(act);
    }

    public void enableForegroundDispatch() {

        if (mNfcAdater != null) {
            Util.logTest("!!! enableForegroundDispatch !!!");
            //ndef (scheme, host)
            IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            ndef.addCategory(Intent.CATEGORY_DEFAULT);
            // Only NDEF messages with this scheme and host match the ndef filter; tech and tag
            // filters catch other tags.
            ndef.addDataScheme("si2l-hyms");
            ndef.addDataAuthority("nfc-host.example", null);

            //tech
            IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
            //tag
            IntentFilter tag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);

            IntentFilter[] mFilters = new IntentFilter[] {
                    ndef,
                    tech,
                    tag
            };

            // Setup List of Technology
            String[][] mTechLists = null;

            // Declare intent to fill-in NFC id when Scanned
            Intent intent = new Intent(act, ActNewPage.class);
            // SINGLE_TOP lets an existing ActNewPage on top receive the scan through onNewIntent
            // instead of starting a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent sender = PendingIntent.getActivity(act, 0, intent, 0);

            // Must be called while the activity is in the foreground; disableForegroundDispatch
            // should pair with it before the activity pauses.
            mNfcAdater.enableForegroundDispatch(act, sender, mFilters, mTechLists);
        }

    }

    public void disableForegroundDispatch() {

        if (mNfcAdater != null) {
            Util.logTest("!!! disableForegroundDispatch !!!");
            mNfcAdater.disableForegroundDispatch(act);
        }

    }

    public String readNfcTagData(NdefMessage msg) {
        String msgs = msg.toString()+"\n";

        NdefRecord[] records = msg.getRecords();

        //Record Count
        if ( records != null && records.length > 0) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("------ TAG scaned ("+ records.length+")------ \n");

            // Only the first record is parsed, though the log reports the full count.
            NdefRecord record = records[0];

            // Record Data Parsing
            byte[] payload = record.getPayload();
            // Bit 7 of the first payload byte picks the charset as in the NDEF Text status byte.
            // The text follows that status byte and the language code whose length its low 6 bits
            // give (a URI record's prefix byte 0 leaves the URI itself).
            String textEncoding = (payload.length == 0 || (payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";
            int textStart = payload.length == 0 ? 0 : (payload[0] & 077) + 1;

            Short tnf = record.getTnf();
            String type = String.valueOf(record.getType());
            String payloadStr = new String(payload, textStart, payload.length - textStart, Charset.forName(textEncoding));
            buffer.append("--- read TAG DATA Recode ---\n");
            buffer.append("msgs = "+msgs+"\n");
            buffer.append("tnf = "+tnf+"\n");
            buffer.append("type = "+type+"\n");
            buffer.append("payloadStr = "+payloadStr+"\n\n");

            Util.logTest(buffer.toString());

            return payloadStr;
        }

        // Returns null when the message has no records.
        return null;
    }

}
