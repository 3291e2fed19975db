/*
 * Shows a dialog that either reads an attendance user index from an NFC tag or writes one to a
 * tag, depending on whether a value was supplied. The factory puts the value in the arguments,
 * onCreate takes it from saved state or arguments, and onCreateView sets the title for the chosen
 * mode. The host must pass each tag intent to onNfcDetected. In read mode it parses the first NDEF
 * message and reports userIdx through CallbackResult; in write mode it writes a URI record and
 * reports completion. The callback is held only in a field, so it is not restored with the
 * fragment, and every use checks it for null.
 */
package kr.co.i2l.platform2.contents;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import common.lib.utility.Util;

import java.nio.charset.Charset;

import kr.co.i2l.platform2.R;

public class FragNfcWriteDialog extends DialogFragment {

    private CallbackResult callbackResult;
    private TextView title;
    private TextView tvMessage;
    private ProgressBar progressBar;
    /**
     * User index to write, stored under the NFC_VALUE key in both the arguments and the saved
     * state. When Util.IsEmpty gives "" for it, the dialog reads instead of writes.
     */
    private String nfcValue;

    /**
     * Read mode is the write factory given a null value, so both modes share one argument layout
     * and one key.
     */
    public static FragNfcWriteDialog newInstanceRead(CallbackResult callbackResult) {
        return newInstanceWrite(null, callbackResult);
    }

    public static FragNfcWriteDialog newInstanceWrite(String nfcValue, CallbackResult callbackResult) {
        FragNfcWriteDialog dialog = new FragNfcWriteDialog();
        dialog.setCallbackResult(callbackResult);

        Bundle bundle = new Bundle();
        bundle.putString("NFC_VALUE", nfcValue);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.log("onCreate");

        // Saved state is preferred over the arguments. getArguments is expected to be non-null,
        // which holds when the dialog is built through the factories.
        if (savedInstanceState != null) {
            nfcValue = savedInstanceState.getString("NFC_VALUE");
        }
        else {
            Bundle bundle = getArguments();
            nfcValue = bundle.getString("NFC_VALUE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Util.log("onCreateView(" + getId() + ")");
        View view = inflater.inflate(R.layout.nfc_write, container, false);

        title = view.findViewById(R.id.title);
        tvMessage = view.findViewById(R.id.tv_message);
        progressBar = view.findViewById(R.id.progress);

        //S: Read
        if(Util.IsEmpty(nfcValue).equals("")){
            title.setText(R.string.nfc_read_tag);
        }
        //S: Write
        else {
            title.setText(R.string.nfc_write_tag);
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * 프래그먼트 삭제(제거)시 발생
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("NFC_VALUE", nfcValue);
    }

    /**
     * 프래그먼트 완전 삭제시 발생
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setCallbackResult(CallbackResult callbackResult) {
        this.callbackResult = callbackResult;
    }

    public void onNfcDetected(Intent intent) {

        Util.logTest("onNfcDetected = " + nfcValue);

        //S: Read
        if(Util.IsEmpty(nfcValue).equals("")){
            // Only the first NDEF message is used. With no messages, the empty-tag text is shown
            // and the callback is not called.
            Parcelable[] parcelables = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (parcelables != null && parcelables.length > 0) {

                String getResultData = readTag((NdefMessage) parcelables[0]);
                // userIdx is taken from the query of the decoded payload, the same parameter name
                // writeTag puts the value under.
                Uri uri = Uri.parse(getResultData);
                String nfcData = uri.getQueryParameter("userIdx");

                if (callbackResult != null) {
                    callbackResult.nfcRead(nfcData);
                }
            } else
                tvMessage.setText(R.string.nfc_read_empty);
        }
        //S: Write
        else {
            // Ndef.get returns null for a tag without NDEF support, and writeTag reports that as a
            // write error.
            Ndef ndef = Ndef.get((Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
            writeTag(ndef);

            // nfcWriteDone follows every write attempt, whatever its outcome; success or failure
            // shows only in tvMessage.
            if(callbackResult != null)
                callbackResult.nfcWriteDone();
        }
    }

    /**
     * Logs the message and returns the first record's payload decoded as text, or null when there
     * are no records. Later records are only counted in the log.
     */
    public String readTag(NdefMessage msg){
        String msgs = msg.toString() + "\n";

        NdefRecord[] record = msg.getRecords();
        if(record != null && record.length>0){
            StringBuffer sb = new StringBuffer();
            sb.append("------ TAG scaned ("+record.length+")------ \n");

            NdefRecord rec = record[0];
            byte[] payload = rec.getPayload();

            String textEncoding;
            // The high bit of the first payload byte picks UTF-16 over UTF-8, as with a text
            // record's status byte. For example, 0x02 leaves the bit clear and gives UTF-8. The
            // whole payload, that first byte included, is then decoded.
            if (payload.length > 0 && (payload[0] & 0x80) != 0) {
                textEncoding = "UTF-16";
            } else {
                textEncoding = "UTF-8";
            }

            Short tnf = rec.getTnf();
            String type = String.valueOf(rec.getType());
            String payloadStr = new String(rec.getPayload(), Charset.forName(textEncoding));

            sb.append("--- read TAG DATA Recode ---\n");
            sb.append("msgs = " + msgs + "\n");
            sb.append("tnf = " + tnf + "\n");
            sb.append("type = " + type + "\n");
            sb.append("payloadStr = " + payloadStr + "\n\n");

            Util.logTest(sb.toString());

            return payloadStr;
        }
        return null;
    }

    /* NFC TAG에 데이터 쓰기 */
    private void writeTag(Ndef ndef){
        boolean result = true;

        progressBar.setVisibility(View.VISIBLE);

        if(ndef != null){
            try{
                // With nfcValue 42, the single URI record carries userIdx=42 in its query, which
                // onNfcDetected reads back in read mode.
                String metaInfo = String.format("%s://%s/attendance?userIdx=%s", "si2l-hyms", "nfc-host.example", nfcValue );

                ndef.connect();
                ndef.writeNdefMessage(createTagMessage(metaInfo));
            } catch(Exception e){
                result = false;

                e.printStackTrace();
            } finally{
                try{
                    ndef.close();
                } catch(Exception e){

                }
            }
        } else{
            result = false;
        }

        if(result){
            tvMessage.setText(getString(R.string.nfc_write_success));
        }
        else{
            tvMessage.setText(getString(R.string.nfc_write_error));
        }

        progressBar.setVisibility(View.GONE);
    }

    /* NFC TAG *Record 생성 */
    private NdefMessage createTagMessage(String metaInfo){
        NdefRecord[] records = new NdefRecord[] {
                makeUriRecode(metaInfo)
        };

        NdefMessage message = new NdefMessage(records);
        return message;
    }

    /* NFC TAG *URL Record 생성 */
    private NdefRecord makeUriRecode(String originStr){
        return NdefRecord.createUri(originStr);
    }

    /**
     * Implemented by the host. nfcRead gets the read user index, which is null when the URI has no
     * userIdx parameter; nfcWriteDone signals that a write attempt ended.
     */
    public interface CallbackResult {
        void nfcRead(String value);
        void nfcWriteDone();
    }
}
