/*
 * Tests the NFC attendance flow: the device is given the NFC feature, each test builds a Tag whose
 * tag service is a dynamic proxy, delivers it through the PendingIntent the app registered for
 * foreground dispatch, then checks the screen that opened, the URL it loaded, what was written to
 * the tag and the JavaScript it ran. The TagConnection shadow lets the framework's real connect
 * and close run, so Ndef reads and writes go through to the proxy and are recorded. Tags can be
 * brought only after launch, once the app has enabled dispatch.
 */
package kr.co.i2l.platform2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Parcelable;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import kr.co.i2l.platform2.activity.ActNewPage;
import kr.co.i2l.platform2.contents.FragNfcWriteDialog;
import kr.co.i2l.platform2.controller.NFCController;
import kr.co.i2l.platform2.menu.ActSideMenuType;

/**
 * J20 NFC attendance: the app run from its launcher on a device with NFC; each test plays the tag
 * and Android's NFC service, which hands the tag to the foreground dispatch the app enabled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NfcTest.TagConnection.class)
public class NfcTest {

    private static final String API = "http://demo.appserver.example";
    private final Application app = RuntimeEnvironment.getApplication();
    private AppRun run;

    @Before
    public void deviceWithNfc() {
        // Set before each test launches the app, so the app finds NFC present when it starts.
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    @After
    public void stopServer() {
        if (run != null)
            run.stop();
    }

    /** A writable NDEF tag holding content (null when empty); what is written to it goes to written. */
    private static Tag tag(NdefMessage content, List<NdefMessage> written) {
        // Answers every tag-service call: ndefWrite's message (its second argument) is appended to
        // written, booleans return true, ints return 0, which the framework reads as success, and
        // everything else returns null.
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("ndefWrite"))
                        written.add((NdefMessage) args[1]);
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                });
        Bundle ndef = new Bundle();
        // A null message makes getCachedNdefMessage return null, so bring sends the tag as
        // TAG_DISCOVERED.
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, content);
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 137);
        // Read-write mode makes Ndef report the tag writable, so a write is attempted instead of
        // refused.
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        // The tech list and extras arrays are parallel: NDEF at index 0 reads the bundle at index
        // 0.
        return new Tag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, 1, 0, service);
    }

    /** Lets Android's own connect and close reach the tag; Robolectric's shadow only flags them. */
    @Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
    public static class TagConnection {
        /**
         * Robolectric injects the framework object this shadow stands in for.
         */
        @RealObject
        private Object tech;

        @Implementation
        protected void connect() throws IOException {
            // @Direct calls the framework method itself, bypassing shadows, so the call reaches
            // the proxied tag service.
            reflector(Real.class, tech).connect();
        }

        @Implementation
        protected void close() throws IOException {
            reflector(Real.class, tech).close();
        }

        @ForType(className = "android.nfc.tech.BasicTagTechnology")
        interface Real {
            @Direct
            void connect() throws IOException;

            @Direct
            void close() throws IOException;
        }
    }

    private static NdefMessage uri(String uri) {
        // A URI record, so its data can match the app's NDEF intent filters.
        return new NdefMessage(NdefRecord.createUri(uri));
    }

    /**
     * Brings the tag to the device as Android's NFC service does under foreground dispatch: an
     * NDEF message whose URI an enabled filter takes comes as NDEF_DISCOVERED, anything else as
     * TAG_DISCOVERED, sent through the app's PendingIntent.
     */
    private Activity bring(Tag tag) throws Exception {
        // The shadow keeps the filters and PendingIntent the app passed when enabling foreground
        // dispatch; without that, getIntent would be null.
        ShadowNfcAdapter nfc = Shadows.shadowOf(NfcAdapter.getDefaultAdapter(app));
        Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
        Ndef ndef = Ndef.get(tag);
        // Tags without NDEF tech, such as createMockTag's, give a null Ndef and fall through as
        // TAG_DISCOVERED.
        NdefMessage message = ndef == null ? null : ndef.getCachedNdefMessage();
        if (message != null) {
            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{message});
            // A copy carrying the first record's URI as data, the same form the filters are
            // matched against.
            Intent discovered = new Intent(intent).setAction(NfcAdapter.ACTION_NDEF_DISCOVERED)
                    .setData(message.getRecords()[0].toUri());
            // Any one matching filter is enough; without a match the plain TAG_DISCOVERED intent
            // is sent.
            for (IntentFilter filter : nfc.getFilters())
                if (filter.match(app.getContentResolver(), discovered, false, "nfc") >= 0)
                    intent = discovered;
        }
        nfc.getIntent().send(app, 0, intent);
        return run.follow();
    }

    private static WebView page(Activity activity) {
        return LaunchTest.mainWebView(activity);
    }

    @Test
    public void tagWithUserIdxOpensItsAttendanceCalendar() throws Exception {
        run = new AppRun();
        assertTrue(run.launch() instanceof ActSideMenuType);

        // The userIdx 7 in the tag's URI should become the calendar path /attendance/calendar/7.
        Activity shown = bring(tag(uri("si2l-hyms://nfc-host.example/attendance?userIdx=7"), new ArrayList<>()));

        assertTrue(shown instanceof ActNewPage);
        assertEquals(API + "/attendance/calendar/7", Shadows.shadowOf(page(shown)).getLastLoadedUrl());
    }

    @Test
    public void writeNfcWritesTheMemberUriToTheNextTagWhichTheManagePageReadsBack() throws Exception {
        run = new AppRun();
        run.launch();
        // The manage page is started directly with its URL extra instead of being navigated to.
        Activity manage = run.start(new Intent(app, ActNewPage.class).putExtra("URL", API + "/attendance/manage"));
        Object js = Shadows.shadowOf(page(manage)).getJavascriptInterface("I2LInterface");
        // Called by reflection because the bridge object's class is not known to the test.
        js.getClass().getMethod("NativeWriteNFC", String.class).invoke(js, "7");
        // Lets the request to write a tag show its dialog before it is inspected.
        run.settle();
        FragNfcWriteDialog dialog = (FragNfcWriteDialog) ((FragmentActivity) manage).getSupportFragmentManager()
                .findFragmentByTag(FragNfcWriteDialog.class.getName());
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(app.getString(R.string.nfc_write_tag), ((TextView) dialog.getDialog().findViewById(R.id.title)).getText().toString());

        List<NdefMessage> written = new ArrayList<>();
        // An empty tag arrives as TAG_DISCOVERED; getting the manage page back means no new screen
        // opened.
        assertEquals(manage, bring(tag(null, written)));

        assertEquals(1, written.size());
        assertEquals("si2l-hyms://nfc-host.example/attendance?userIdx=7", written.get(0).getRecords()[0].toUri().toString());
        // A null dialog means the fragment was dismissed once its one write succeeded.
        assertNull(dialog.getDialog());
        // The member's tag, brought back to the manage page, hands the page its userIdx.
        assertEquals(manage, bring(tag(written.get(0), new ArrayList<>())));
        // The written URI's userIdx 7 is handed to the page as the callback's argument.
        assertEquals("nativeInterface.callbackReadNFC(7)", Shadows.shadowOf(page(manage)).getLastEvaluatedJavascript());
    }

    @Test
    public void tagWithoutNdefDataShowsNoInfoAndCloses() throws Exception {
        run = new AppRun();
        run.launch();

        // A tag without NDEF opens a page that finishes at once, leaving the side menu on top.
        assertTrue(bring(ShadowNfcAdapter.createMockTag()) instanceof ActSideMenuType);

        // The last recorded screen is the page the tag opened, checked as finishing.
        Activity opened = run.screens.get(run.screens.size() - 1);
        assertTrue(opened instanceof ActNewPage && opened.isFinishing());
        // Only the start of the toast text is compared.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("NFC 정보가 없습니다"));
    }

    @Test
    public void textRecordReadsAsItsText() {
        String text = "si2l-hyms://nfc-host.example/attendance?userIdx=7";
        // Built on a bare activity; parsing a message needs no running app.
        NFCController nfc = new NFCController(Robolectric.buildActivity(Activity.class).get());

        // An NDEF text record stores a status byte and language code before the text, so the
        // result must be the text alone.
        assertEquals(text, nfc.readNfcTagData(new NdefMessage(NdefRecord.createTextRecord("en", text))));
    }

    @Test
    public void techTagWithoutNdefMessagesOpensNoPageAndBackCloses() throws Exception {
        run = new AppRun();
        run.launch();

        // Sent by hand because bring only produces TAG_DISCOVERED or NDEF_DISCOVERED.
        Intent tech = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag());
        Shadows.shadowOf(NfcAdapter.getDefaultAdapter(app)).getIntent().send(app, 0, tech);
        Activity opened = run.follow();

        assertTrue(opened instanceof ActNewPage);
        // The page opens without its main fragment, yet back still finishes it.
        assertNull(((FragmentActivity) opened).getSupportFragmentManager().findFragmentByTag("MAIN_FRAGMENT"));
        opened.onBackPressed();
        assertTrue(opened.isFinishing());
    }
}
