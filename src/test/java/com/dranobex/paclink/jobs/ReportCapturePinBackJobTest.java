/*
 * Checks four jobs, each test with its own host: the trip report PDF and its viewer chooser, a
 * screen capture shared as PNG, the default PIN dialog, and the double back press that exits. The
 * report and capture tests connect and visit the information, faults and gauges screens first,
 * because those screens gather what is printed or captured. Files are read back through the
 * content resolver from their FileProvider URIs, and page pulls one page's JPEG out of the PDF so
 * its pixels can be checked. close releases the host after each test.
 */
package com.dranobex.paclink.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import com.dranobex.paclink.host.AppHost;
import com.dranobex.paclink.ui.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Capture and share a screen, trip report, default PIN, back pressed twice exits. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportCapturePinBackJobTest {
    /**
     * Assigned at the start of each test and released in close.
     */
    private AppHost host;

    @After
    public void close() {
        host.close();
    }

    @Test
    public void tripReportWritesThePdfOfTheGatheredDataAndOpensIt() throws Exception {
        host = new AppHost("report-job");
        // Before connecting no data has been gathered, so the report item only shows a toast.
        act("menu:mReportExtra");
        assertEquals(string(R.string.report_data_not_ready), toast());

        connect();
        // The screens gather what the report prints: information, active faults, gauges.
        act("click:info_button", "wait:3", "click:fault_button", "click:active", "wait:3", "click:gauge_button", "wait:3", "menu:mReport");
        assertEquals(string(R.string.report_click_add_info), toast());
        // The report opens through a chooser that wraps a VIEW intent.
        Intent chooser = lastStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("View Report", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        Uri pdf = view.getData();
        assertEquals("com.dranobex.paclink.fileprovider", pdf.getAuthority());
        // The URI's last segment is the file's name in Documents/DRANOBEX.
        File written = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "DRANOBEX/" + pdf.getLastPathSegment());
        // The name must have five two-digit number fields joined by dashes, and the file must
        // exist.
        assertTrue(written.getName(), written.getName().matches("PACLinkReport-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.pdf") && written.isFile());
        // ISO-8859-1 maps each byte to one char, so the binary JPEG data keeps its offsets and
        // converts back to the same bytes.
        String content = new String(read(pdf), StandardCharsets.ISO_8859_1);
        assertTrue(content.startsWith("%PDF-"));
        // The vehicle information of the stand-in's bus data fills two pages, then one page of faults and one of gauges.
        assertTrue(content.contains("/Count 4 "));
        // The first box of the second info page has its side lines from its top line down.
        Bitmap page = page(content, 1);
        // Starts at y 110 in column 96 and moves down past light pixels, red above 200, to the
        // first dark one, taken as the box's top line.
        int top = 110;
        while (Color.red(page.getPixel(96, top)) > 200) top++;
        // Five pixels to the left and ten below that line must be dark, where the box's side line
        // runs.
        assertTrue(Color.red(page.getPixel(91, top + 10)) < 200);
    }

    @Test
    public void captureSharesTheScreenAsPngOrSaysThereIsNothingToCapture() throws Exception {
        host = new AppHost("capture-job");
        connect();
        act("click:info_button", "wait:3", "click:captureButton");
        assertEquals(string(R.string.capture_additional_info), toast());
        assertSharedPng("Information_");

        // No fault tab was read yet: the list is empty.
        act("click:fault_button", "click:captureButton");
        assertEquals(string(R.string.capture_not_handled), toast());
        // Once the active tab has been read the list has rows, and capture shares a PNG.
        act("click:active", "wait:3", "click:captureButton");
        assertSharedPng("Faults_");

        act("click:gauge_button", "wait:3", "click:captureButton");
        assertEquals(string(R.string.capture_additional_info), toast());
        assertSharedPng("Gauges_");
    }

    @Test
    public void defaultPinShowsThePinOfPaclinkProp() throws Exception {
        host = new AppHost("pin-job");
        Properties prop = new Properties();
        // The expected PIN is read from paclink.prop in the app's assets.
        try (InputStream in = host.activity().getAssets().open("paclink.prop")) {
            prop.load(in);
        }
        act("menu:mDefaultCode");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(string(R.string.defaultPINText), ((TextView) dialog.findViewById(R.id.AlertTitle)).getText().toString());
        assertEquals(prop.getProperty("defaultPIN"), ((TextView) dialog.findViewById(R.id.AlertText)).getText().toString());
        act("click:OkButton");
        // OK must close the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backPressedTwiceWithinFourSecondsExitsAndClosesTheConnection() throws Exception {
        host = new AppHost("back-job");
        connect();
        act("back");
        assertEquals("Press again to exit application", toast());
        act("wait:5", "back");
        // The wait outlasted the window, so this press counts as a first press again.
        assertFalse(host.activity().isFinishing());
        act("back");
        // The third press follows the second within the window and finishes the activity.
        assertTrue(host.activity().isFinishing());
        // Finishing alone doesn't send the disconnect yet.
        assertFalse(host.adaptor().served().contains("v2 Disconnect"));
        // Android destroys the finished activity, which closes the controller.
        host.close();
        assertTrue(host.adaptor().served().contains("v2 Disconnect"));
    }

    /** Accepts the disclaimer and lets the app connect to the adaptor stand-in. */
    private void connect() throws InterruptedException {
        act("wait:3", "click:disclaimer_button", "wait:5");
        // Fails early if the link isn't up before the job starts.
        assertEquals("Connected", host.status());
    }

    private void act(String... actions) throws InterruptedException {
        for (String action : actions) {
            assertTrue(action, host.act(action));
        }
    }

    private String string(int id) {
        return host.activity().getString(id);
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    private Intent lastStarted() {
        // peek leaves the intent in Robolectric's record.
        return shadowOf(host.activity()).peekNextStartedActivityForResult().intent;
    }

    /** The share chooser offers the PNG that the app saved, through its FileProvider. */
    private void assertSharedPng(String prefix) throws IOException {
        Intent chooser = lastStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // The PNG travels in EXTRA_STREAM, not in the intent's data.
        Uri png = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("com.dranobex.paclink.fileprovider", png.getAuthority());
        assertTrue(png.getLastPathSegment(), png.getLastPathSegment().startsWith(prefix));
        // The file lives in the app's external cache under DRANOBEX, named by the URI's last
        // segment.
        assertTrue(new File(host.activity().getExternalCacheDir(), "DRANOBEX/" + png.getLastPathSegment()).isFile());
        byte[] bytes = read(png);
        // decodeByteArray returns null for bytes that are not an image, which the next assertion
        // catches.
        Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertNotNull(image);
        assertTrue(image.getWidth() > 0 && image.getHeight() > 0);
    }

    /** Page i of the PDF stand-in's output, which holds one JPEG per page. */
    private static Bitmap page(String pdf, int i) {
        // Each image stream's header gives its byte length. find is called i+1 times to reach page
        // i, counting from 0. With fewer streams the last find returns false, and m.end() throws
        // IllegalStateException.
        Matcher m = Pattern.compile("/DCTDecode /Length (\\d+) >> stream\n").matcher(pdf);
        for (int k = 0; k <= i; k++) m.find();
        // Takes exactly Length chars after the header and turns them back into the JPEG's bytes.
        byte[] jpeg = pdf.substring(m.end(), m.end() + Integer.parseInt(m.group(1))).getBytes(StandardCharsets.ISO_8859_1);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private byte[] read(Uri uri) throws IOException {
        try (InputStream in = host.activity().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }
}
