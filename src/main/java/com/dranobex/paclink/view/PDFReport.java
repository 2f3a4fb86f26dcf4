/*
 * Turns the data held by an IPGNRoutineCollection into a multi-page landscape PDF written to a
 * file. report() first copies every value out of the collection into fields (getData), then
 * renders three sections in order: component identification boxes, fault tables and a gauge table,
 * each starting on a new page. Every page is opened through newPage(), which finishes the previous
 * page and draws the footer and header; the header reads those fields, so getData must run before
 * any page exists. All drawing shares one vertical cursor, mCurrentYPosition, in absolute page
 * coordinates inside the mContainer content rectangle, and each drawing helper advances it by the
 * height it used. report() closes both the document and the output stream when it finishes.
 */
package com.dranobex.paclink.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.ArrayMap;

import com.dranobex.paclink.controller.IPGNRoutineCollection;
import com.dranobex.paclink.helper.Helper;
import com.dranobex.paclink.model.Identification;
import com.dranobex.paclink.transferdata.FanStates;
import com.dranobex.paclink.transferdata.FaultInfo;
import com.dranobex.paclink.transferdata.FaultItem;
import com.dranobex.paclink.transferdata.Source;
import com.dranobex.paclink.transferdata.SwitchState;
import com.dranobex.paclink.ui.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * PdfDocument exists only from API 19 (KitKat); the annotation only silences lint, so callers must
 * not construct this class on older devices.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class PDFReport {
    
    private static String TAG = PDFReport.class.getSimpleName();
    
    /**
     * Document being built; created in the constructor and closed at the end of report().
     */
    private PdfDocument mDoc;
    private File mFile;
    /**
     * Source of all report data, read by getData() and, for the version string, by header().
     */
    private IPGNRoutineCollection mCollection;
    private Context mContext;  
    private String mPath;
    /**
     * Opened by the constructor; stays null if the file cannot be opened, which report() checks
     * before drawing anything.
     */
    private FileOutputStream mOutputStream;
    /**
     * Content area between the header and footer bands: with the constants below it spans x
     * 30..762 and y 100..568, so width 732 and height 468.
     */
    private Rect mContainer;
    
    /**
     * Page currently open for drawing, or null once endPage() has finished it; PdfDocument allows
     * only one open page at a time.
     */
    private PdfDocument.Page mCurrentPage;
    /**
     * Last page number handed out; newPage() increments it before use so the first page is number
     * 1, and footer() prints it.
     */
    private int mCurrentPageNum = 0;    
    
    private static final boolean DEBUG = false;
    
    /**
     * Builds the content rectangle from the page and band constants and opens the output file
     * immediately, so the file is created even before report() runs. A FileNotFoundException is
     * only printed, leaving mOutputStream null.
     */
    public PDFReport(Context context, IPGNRoutineCollection collection, File output) {
        mCollection = collection;
        mContext = context;
        mDoc = new PdfDocument();
        mFile = output;
        mContainer = new Rect(X_PADDING, Y_PADDING + MAX_HEADER_HEIGHT, WIDTH - X_PADDING, HEIGHT - Y_PADDING - MAX_FOOTER_HEIGHT);
        try {
            mOutputStream = new FileOutputStream(output);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
    }
    
    /**
     * Builds every page and writes the PDF to the file given to the constructor. Returns false
     * when the document or stream is missing or renderContent() fails, and when an exception
     * while rendering or writing is printed; the pages drawn so far are still written.
     */
    public boolean report() {
        // Cleared by either catch block below.
        boolean result = true;
        try {
            // Must come before renderContent(), since every new page's header reads the fields
            // getData() fills.
            getData();
            if (null == mDoc || null == mOutputStream) {
                return false;
            }
            if (!renderContent()) {
                return false;
            }          
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        try {
            // The last page is still open after rendering; PdfDocument does not write while a page
            // is open, so it is finished here first.
            endPage();
            mDoc.writeTo(mOutputStream);
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }
        // After this the document cannot be drawn on or written again.
        mDoc.close();
        try {
            // A failure closing the stream is printed but does not change the returned result.
            mOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Finishes any open page, then starts the next at the fixed 792 x 612 size with a 1-based
     * number, and paints the footer and header into their bands before any content. The cursor is
     * reset to 120 (container top 100 plus Y_PADDING 20), so content starts 20 below the header
     * rule. The returned page is also kept in mCurrentPage.
     */
    public PdfDocument.Page newPage() {
        endPage();
        mCurrentPageNum++;
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(WIDTH, HEIGHT, mCurrentPageNum).create();
        mCurrentPage = mDoc.startPage(pageInfo);   
        Canvas c = mCurrentPage.getCanvas();
        footer(c);
        header(c);          
        mCurrentYPosition = mContainer.top + Y_PADDING;        
        return mCurrentPage;
    }
    
    /**
     * Top y of the next element to draw, in absolute page coordinates; shared by every render and
     * table helper, reset by newPage() and advanced by each element's height.
     */
    private int mCurrentYPosition;
    
    /**
     * Does nothing when no page is open, so newPage() and report() can call it unconditionally.
     */
    private void endPage() {
        if (null != mCurrentPage) {   
            mDoc.finishPage(mCurrentPage);
            mCurrentPage = null;
        }
    }
    
    /**
     * Each section begins with its own newPage(), so info, faults and gauges never share a page;
     * returns true as written.
     */
    private boolean renderContent() {
        renderInfo();
        renderFaults();
        renderGauges();
        return true;
    }

    /**
     * Snapshot filled by getData(); the render methods and header() read these fields rather than
     * the collection.
     */
    private Identification engineID;
    private Identification cabID;
    private Identification transmissionID;
    private Identification brakesID;

    private String engineSw;
    private String cabSw;
    private String transSw;
    private String brakeSw;
    private String vin;
    /**
     * Gauge readings; renderGauges() prints NA for values below zero, and for a few of them zero
     * too.
     */
    private short rpm;
    private short speed;
    private short cruiseSpeed;
    private SwitchState clutchSwitch;
    private SwitchState brakeSwitch;
    private SwitchState parkBrakeSwitch;
    private float oilTemp;
    private float coolantTemp;
    private FanStates fanState;
    private SwitchState cruiseSwitch;
    private SwitchState resumeSwitch;
    private float oilPressureText;
    private float defTempText;
    private float coolantLevelText;
    private float transTempText;
    private float defLevelText;
    private float pctLoad;
    private float boostPressure;
    private float accPedPost;
    private float brakePrimaryText;
    private float brakeSecondaryText;
    private float batteryPotential;
    private float brakeText;
    private float fuelEco;
    private float idleOperation;
    private float idlePercent;
    private float totalHrs;
    private float distance;
    private float odometer;

    /**
     * Fault groups per source; faultsHeading() totals the items of the active and inactive groups,
     * and faultTable() lists one row per item.
     */
    private FaultInfo []activeFaults;
    private FaultInfo []inactiveFaults;
    private FaultInfo []previouslyActiveFaults;

    /**
     * Opens a new page, draws the bold title centred across the container width and leaves a 20
     * gap; used for the first info page and again whenever a component box would not fit.
     */
    PdfDocument.Page infoHeading() {
        PdfDocument.Page infoPage = newPage();
        String mHeaderText = "Vehicle Information";    
        TextPaint headingTextPaint = new TextPaint();
        headingTextPaint.setFakeBoldText(true);
        headingTextPaint.setTextSize(FONT_SIZE_TITLE);
        mCurrentYPosition += addText(infoPage.getCanvas(), mHeaderText, mContainer.left, mCurrentYPosition, mContainer.width(), headingTextPaint, Layout.Alignment.ALIGN_CENTER);
        mCurrentYPosition += HEADING__PADDING;       
        return infoPage;
    }
    /**
     * Collects one ArrayMap per component to show (VIN first if present, then engine, cab,
     * transmission and brakes), then draws each as a framed box 550 wide. The title entry names
     * the box; every other entry becomes a key/value row.
     */
    boolean renderInfo() {
        List<ArrayMap<String, String>> componentList = new ArrayList<ArrayMap<String, String>>();
        if (null != vin && vin.length() > 0) {
            ArrayMap<String, String> vinInfoList = new ArrayMap<String, String>(2);
            vinInfoList.put("title", "VIN");
            vinInfoList.put("VIN", vin);            
            componentList.add(vinInfoList);
        }
        // A component with only a software id and no make, model or serial number is left out.
        if (null != engineID && identificationHasData(engineID)) {
            ArrayMap<String, String> engineInfoList = new ArrayMap<String, String>(5);
            engineInfoList.put("title", "Engine");
            engineInfoList.put("MAKE", engineID.Make());
            engineInfoList.put("MODEL", engineID.Model());
            engineInfoList.put("SERIAL NUMBER", engineID.SerialNo());
            engineInfoList.put("SOFTWARE", engineSw);                 
            componentList.add(engineInfoList);
        }         
        
        if (null != cabID && identificationHasData(cabID)) {
            ArrayMap<String, String> cabInfoList = new ArrayMap<String, String>(5);
            cabInfoList.put("title", "Cab");
            cabInfoList.put("MAKE", cabID.Make());
            cabInfoList.put("MODEL", cabID.Model());
            cabInfoList.put("SERIAL NUMBER", cabID.SerialNo());
            cabInfoList.put("SOFTWARE", cabSw);                 
            componentList.add(cabInfoList);
        }
        
        if (null != transmissionID && identificationHasData(transmissionID)) {
            ArrayMap<String, String> transmissionInfoList = new ArrayMap<String, String>(5);
            transmissionInfoList.put("title", "Transmission");
            transmissionInfoList.put("MAKE", transmissionID.Make());
            transmissionInfoList.put("MODEL", transmissionID.Model());
            transmissionInfoList.put("SERIAL NUMBER", transmissionID.SerialNo());
            transmissionInfoList.put("SOFTWARE", transSw);                 
            componentList.add(transmissionInfoList);
        }
        
        if (null != brakesID && identificationHasData(brakesID)) {
            ArrayMap<String, String> brakeInfoList = new ArrayMap<String, String>(5);
            brakeInfoList.put("title", "Brakes");
            brakeInfoList.put("MAKE", brakesID.Make());
            brakeInfoList.put("MODEL", brakesID.Model());
            brakeInfoList.put("SERIAL NUMBER", brakesID.SerialNo());
            brakeInfoList.put("SOFTWARE", brakeSw);                 
            componentList.add(brakeInfoList);
        }        
        
        // Opened even when componentList is empty, so the report always has an info page.
        PdfDocument.Page infoPage = infoHeading();
        // Gives 732 / 2 - 550 / 2 = 91, so every box spans x 91 to 641.
        int start = mContainer.width() / 2 - INFO_WIDTH / 2;
        // Top of the current box; the side lines are drawn from here to the box bottom once its
        // rows are laid out.
        int startYPos = mCurrentYPosition;
        // With the container bottom at 568, a box whose top would fall at y 508 or lower starts on
        // a new page instead.
        int startYPosOffset = 60;        
        ArrayMap<String, String> componentInfoList;
        for (int deviceIndex = 0; deviceIndex < componentList.size(); ++deviceIndex) {
            //newPage if not enough room
            if (mCurrentYPosition + startYPosOffset >= mContainer.bottom) {
                infoPage = infoHeading();
                startYPos = mCurrentYPosition;
            }            
            // Top edge, then a 20 gap, the blue bold title, another 20 gap and the line under the
            // title.
            addHorizontalLineWithFrame(infoPage.getCanvas(), start, mCurrentYPosition, INFO_WIDTH, null);
            componentInfoList = componentList.get(deviceIndex);
            
            TextPaint paint;
            mCurrentYPosition += HEADING__PADDING;
            (paint = new TextPaint()).setColor(BLUE_COLOR);
            paint.setFakeBoldText(true);
            paint.setTextSize(FONT_SIZE_HEADING);
            mCurrentYPosition += addText(infoPage.getCanvas(), componentInfoList.get("title"), start, mCurrentYPosition, INFO_WIDTH, paint, Layout.Alignment.ALIGN_CENTER);
            mCurrentYPosition += HEADING__PADDING;
            addHorizontalLineWithFrame(infoPage.getCanvas(), start, mCurrentYPosition, INFO_WIDTH, null);
            mCurrentYPosition += INFO_PADDING;
            // The title paint is reused for the rows after switching it to black, regular weight
            // and body size.
            paint.setColor(Color.BLACK);
            paint.setFakeBoldText(false);
            paint.setTextSize(FONT_SIZE_BODY);
            // Rows follow ArrayMap iteration order, which is sorted by key hash rather than by the
            // order of put() calls; the title entry is skipped.
            for (int index = 0; index < componentInfoList.size(); ++index) {
                if ("title".equals(componentInfoList.keyAt(index))) {
                    continue;
                }
                
                int textHeight;
                // The key sits at start + 15 in a 255-wide column and the value in the next 255
                // column; the cursor advances by the value's wrapped height.
                addText(infoPage.getCanvas(), componentInfoList.keyAt(index), start + INFO_PADDING, mCurrentYPosition, INFO_WIDTH_KEY, paint, Layout.Alignment.ALIGN_NORMAL);
                textHeight = addText(infoPage.getCanvas(), componentInfoList.valueAt(index), start + INFO_PADDING + INFO_WIDTH_KEY, mCurrentYPosition, INFO_WIDTH_VALUE, paint, Layout.Alignment.ALIGN_NORMAL);
                mCurrentYPosition += textHeight;
            }
            mCurrentYPosition += INFO_PADDING;
            // Side lines span from the box top to the current y, 15 below the last row, closing
            // the frame with the bottom line.
            addVericalLineWithFrame(infoPage.getCanvas(), start, startYPos, mCurrentYPosition - startYPos, null);
            addVericalLineWithFrame(infoPage.getCanvas(), start + INFO_WIDTH, startYPos, mCurrentYPosition - startYPos, null);
            addHorizontalLineWithFrame(infoPage.getCanvas(), start, mCurrentYPosition, INFO_WIDTH, null);
            // The next box begins 15 below this one.
            startYPos = mCurrentYPosition + INFO_PADDING;
            mCurrentYPosition = startYPos;
        }
        return true;
    }

    /**
     * True when make, model or serial number is a non-empty string; null and an empty string both
     * count as absent.
     */
    private boolean identificationHasData(Identification identification) {
        String string = identification.Make();
        if (string != null && string.length() > 0)
            return true;
        string = identification.Model();
        if (string != null && string.length() > 0)
            return true;
        string = identification.SerialNo();
        if (string != null && string.length() > 0)
            return true;
        return false;
    }

    /**
     * Draws one 700-wide table with six equal columns on its own page: three pairs of a blue label
     * row followed by a value row. The heading also names the measurement scale, a string resource
     * chosen by the persisted metric setting. Rows are appended with createRowWithColumn, which
     * advances the cursor itself.
     */
    private boolean renderGauges() {
        String scale;
        if (PersistentStorage.get(mContext).metric()) {
            scale = mContext.getResources().getString(R.string.scale_metric_text);
        } else {
            scale = mContext.getResources().getString(R.string.scale_imperial_text);
        }
        PdfDocument.Page gaugePage;
        gaugePage = newPage();
        Canvas c = gaugePage.getCanvas();
        
        String mHeaderText = "Gauges Information     " + "Measurement Scale : " + scale;
        TextPaint headingTextPaint = new TextPaint();
        headingTextPaint.setFakeBoldText(true);
        headingTextPaint.setTextSize(FONT_SIZE_TITLE);
        mCurrentYPosition += addText(gaugePage.getCanvas(), mHeaderText, mContainer.left, mCurrentYPosition, mContainer.width(), headingTextPaint, Layout.Alignment.ALIGN_CENTER);
        mCurrentYPosition += HEADING__PADDING;        
        String [] gaugeInfoItems;        
        // Equal weights give a unit of 700 / 6 ≈ 116.67 per column, and cell text wraps at
        // ceil(116.67 - 4) - 20 = 93.
        double [] gaugeInfoItemWidths = {1, 1, 1, 1, 1, 1};
        // the column labels reuse the bold heading paint
        TextPaint subHeadingTextPaint = headingTextPaint;
        // The title is already drawn, so recolouring and resizing this shared paint only affects
        // the label rows, which stay bold.
        subHeadingTextPaint.setColor(BLUE_COLOR);
        subHeadingTextPaint.setTextSize(FONT_SIZE_SUBHEADING);
        gaugeInfoItems = new String[6]; 
        gaugeInfoItems[0] = "RPM";
        gaugeInfoItems[1] = "Speed";
        gaugeInfoItems[2] = "Cruise Speed";
        gaugeInfoItems[3] = "Load %";
        gaugeInfoItems[4] = "Boost Pressure";
        gaugeInfoItems[5] = "Accelerator";
        // mCurrentPage is the page just opened by newPage(), the same one as gaugePage.
        createRowWithColumn(mCurrentPage.getCanvas(), 6, GAUGE_TABLE_WIDTH, gaugeInfoItems, gaugeInfoItemWidths, subHeadingTextPaint, Layout.Alignment.ALIGN_CENTER);        
        gaugeInfoItems = new String[6];
        // Readings below zero print as NA; rpm, speed and cruise speed are shorts, so they print
        // without decimals.
        gaugeInfoItems[0] = rpm >= 0 ? Short.toString(rpm) : "NA";
        gaugeInfoItems[1] = speed >= 0 ? Short.toString(speed) : "NA";
        gaugeInfoItems[2] = cruiseSpeed >= 0 ? Short.toString(cruiseSpeed) : "NA";
        gaugeInfoItems[3] = pctLoad >= 0 ? Float.toString(pctLoad) : "NA";
        gaugeInfoItems[4] = boostPressure >= 0 ? Float.toString(boostPressure) : "NA";
        gaugeInfoItems[5] = accPedPost >= 0 ? Float.toString(accPedPost) : "NA";
        createRowWithColumn(mCurrentPage.getCanvas(), 6, GAUGE_TABLE_WIDTH, gaugeInfoItems, gaugeInfoItemWidths, null, Layout.Alignment.ALIGN_CENTER);
        gaugeInfoItems = new String[6]; 
        gaugeInfoItems[0] = "Def Temp";
        gaugeInfoItems[1] = "Def Level";
        gaugeInfoItems[2] = "Cruise";
        gaugeInfoItems[3] = "Clutch";
        gaugeInfoItems[4] = "Brake";
        gaugeInfoItems[5] = "Resume";
        createRowWithColumn(mCurrentPage.getCanvas(), 6, GAUGE_TABLE_WIDTH, gaugeInfoItems, gaugeInfoItemWidths, subHeadingTextPaint, Layout.Alignment.ALIGN_CENTER);        
        gaugeInfoItems = new String[6];
        gaugeInfoItems[0] = defTempText >= 0 ? Float.toString(defTempText) : "NA";
        gaugeInfoItems[1] = defLevelText >= 0 ? Float.toString(defLevelText) : "NA";
        // String.valueOf prints the switch state's toString(), or the text null when the field was
        // never filled.
        gaugeInfoItems[2] = String.valueOf(cruiseSwitch);
        gaugeInfoItems[3] = String.valueOf(clutchSwitch);
        gaugeInfoItems[4] = String.valueOf(brakeSwitch);
        gaugeInfoItems[5] = String.valueOf(resumeSwitch);
        createRowWithColumn(mCurrentPage.getCanvas(), 6, GAUGE_TABLE_WIDTH, gaugeInfoItems, gaugeInfoItemWidths, null, Layout.Alignment.ALIGN_CENTER);        
        gaugeInfoItems = new String[6]; 
        gaugeInfoItems[0] = "Park Brake";
        gaugeInfoItems[1] = "Battery";
        gaugeInfoItems[2] = "Fuel Economy";
        gaugeInfoItems[3] = "Coolant Level";
        gaugeInfoItems[4] = "Coolant Temperature";
        
        gaugeInfoItems[5] = "Fan Status";
        createRowWithColumn(mCurrentPage.getCanvas(), 6, GAUGE_TABLE_WIDTH, gaugeInfoItems, gaugeInfoItemWidths, subHeadingTextPaint, Layout.Alignment.ALIGN_CENTER);        
        gaugeInfoItems = new String[6];
        gaugeInfoItems[0] = String.valueOf(parkBrakeSwitch);
        gaugeInfoItems[1] = batteryPotential >= 0 ? Float.toString(batteryPotential) : "NA";
        // Fuel economy and coolant level use > 0, so zero also prints as NA, unlike battery and
        // coolant temperature.
        gaugeInfoItems[2] = fuelEco > 0? Float.toString(fuelEco) : "NA";
        gaugeInfoItems[3] = coolantLevelText > 0 ? Float.toString(coolantLevelText) : "NA";
        gaugeInfoItems[4] = coolantTemp >= 0 ? Float.toString(coolantTemp) : "NA";
        gaugeInfoItems[5] = String.valueOf(fanState);
        createRowWithColumn(mCurrentPage.getCanvas(), 6, GAUGE_TABLE_WIDTH, gaugeInfoItems, gaugeInfoItemWidths, null, Layout.Alignment.ALIGN_CENTER);  
        gaugeInfoItems = new String[6]; 
        gaugeInfoItems[0] = "Oil Pressure";
        gaugeInfoItems[1] = "Oil Temperature";
        gaugeInfoItems[2] = "Trans Temperature";
        gaugeInfoItems[3] = "Brake Pressure";
        gaugeInfoItems[4] = "Brake Primary ";
        gaugeInfoItems[5] = "Brake Secondary";
        createRowWithColumn(mCurrentPage.getCanvas(), 6, GAUGE_TABLE_WIDTH, gaugeInfoItems, gaugeInfoItemWidths, subHeadingTextPaint, Layout.Alignment.ALIGN_CENTER);        
        gaugeInfoItems = new String[6];
        gaugeInfoItems[0] = oilPressureText >= 0 ? Float.toString(oilPressureText) : "NA";
        gaugeInfoItems[1] = oilTemp>= 0? Float.toString(oilTemp) : "NA";
        // Transmission temperature and brake application pressure likewise print NA at zero.
        gaugeInfoItems[2] = transTempText > 0 ? Float.toString(transTempText) : "NA";
        gaugeInfoItems[3] = brakeText > 0 ? Float.toString(brakeText) : "NA";
        gaugeInfoItems[4] = brakePrimaryText >= 0 ? Float.toString(brakePrimaryText) : "NA";
        gaugeInfoItems[5] = brakeSecondaryText >= 0 ? Float.toString(brakeSecondaryText) : "NA";
        createRowWithColumn(mCurrentPage.getCanvas(), 6, GAUGE_TABLE_WIDTH, gaugeInfoItems, gaugeInfoItemWidths, null, Layout.Alignment.ALIGN_CENTER);  
        
        return true;
    }

   
    /**
     * Opens a page for the fault section or its continuation: the title, a two-cell box with the
     * active and inactive item totals, and the seven-column label row. faultTable() calls it again
     * whenever a row does not fit, so every continuation page repeats the totals and column
     * labels; callers pass the column weights so the labels line up with the data rows.
     */
    PdfDocument.Page faultsHeading(double []faultItemWidths) {
        PdfDocument.Page faultsPage = newPage();
        Canvas c = faultsPage.getCanvas();
        String mHeaderText = "Faults Information";
        TextPaint headingTextPaint = new TextPaint();
        headingTextPaint.setFakeBoldText(true);
        headingTextPaint.setTextSize(FONT_SIZE_TITLE);
        mCurrentYPosition += addText(faultsPage.getCanvas(), mHeaderText, mContainer.left, mCurrentYPosition, mContainer.width(), headingTextPaint, Layout.Alignment.ALIGN_CENTER);
        mCurrentYPosition += HEADING__PADDING;         
        Rect pos;
        // One row of two 350-wide cells, 35 high: left edge 30 + 366 - 700 / 2 = 46, so the cells
        // span 46..396 and 396..746; the returned Rect supplies the left edge for the totals text.
        pos = createTableWithRow(c, 1, 2, 35, 350, null);        
        int activeCount = 0;
        int inactiveCount = 0;
        // Totals count individual fault items, not FaultInfo groups.
        for (int index = 0; index < activeFaults.length; ++index) {
            activeCount += activeFaults[index].mItems.size();
        }
        for (int index = 0; index < inactiveFaults.length; ++index) {
            inactiveCount += inactiveFaults[index].mItems.size();
        }
        headingTextPaint.setColor(BLUE_COLOR);
        headingTextPaint.setTextSize(FONT_SIZE_SUBHEADING);
        // Placed 11 below the box top to sit inside the 35-high cell; only the second text's
        // height moves the cursor, and the extra 50 clears the box and leaves a gap.
        addText(c, "Total Active Faults : " + activeCount, pos.left, mCurrentYPosition + 11, 350 , headingTextPaint, Layout.Alignment.ALIGN_CENTER);
        mCurrentYPosition += addText(c, "Total Inactive Faults : " + inactiveCount, pos.left + 350, mCurrentYPosition + 11, 350 , headingTextPaint, Layout.Alignment.ALIGN_CENTER);
        mCurrentYPosition += 50;
        String [] faultItems = {"Active/Inactive", "ECU", "SPN", "FMI", "Count", "PCode", "Description"};
        // Already bold; the paint is now blue at subheading size, which the column labels reuse.
        headingTextPaint.setFakeBoldText(true);
        createRowWithColumn(c, 7, FAULT_TABLE_WIDTH, faultItems, faultItemWidths, headingTextPaint, Layout.Alignment.ALIGN_CENTER);
        return faultsPage;
    }

    /**
     * Appends one row per FaultItem to the current table: the title (Active or Inactive), the
     * group's source, SPN, FMI, occurrence count, code and description. Rows go onto mCurrentPage,
     * so faultsHeading() must already have opened a page. Null groups and groups without items add
     * nothing.
     */
    private void faultTable(FaultInfo faults[], String title, double[] faultItemWidths)
    {
        if (faults.length > 0) {
            for (int index = 0; index < faults.length; ++index) {
                FaultInfo faultInfo = faults[index];
                Rect itemInfoPos;
                int faultCount;
                int itemIndex;
                FaultItem faultItem;
                TextPaint textPaint = new TextPaint();
                textPaint.setTextSize(FONT_SIZE_BODY);
                if (null != faultInfo && (faultCount = faultInfo.mItems.size()) > 0) {
                    // Counting down while reading index size - itemIndex visits the items in list
                    // order: with 3 items, get(0), get(1), then get(2).
                    for (itemIndex = faultCount; itemIndex > 0; --itemIndex) {
                        faultItem = faultInfo.mItems.get(faultInfo.mItems.size() - itemIndex);
                        // an empty rect means the page is full: start a new one and retry the row
                        do {
                            String[] faultItems = { title, faultInfo.source(),
                                    Integer.toString(faultItem.mSPN), Integer.toString(faultItem.mFMI),
                                    Integer.toString(faultItem.mFaultCount), faultItem.mCode, faultItem.mDescription };
                            itemInfoPos = createRowWithColumn(mCurrentPage.getCanvas(), 7, FAULT_TABLE_WIDTH,
                                    faultItems, faultItemWidths, null, Layout.Alignment.ALIGN_NORMAL);
                            if (0 == itemInfoPos.height() && 0 == itemInfoPos.width()) {
                                // The new page's heading moves the cursor past its label row, so
                                // the retry draws the same row at the top of the continued table;
                                // the loop ends once a non-empty Rect comes back.
                                faultsHeading(faultItemWidths);
                            }
                        } while (0 == itemInfoPos.height() && 0 == itemInfoPos.width());
                    }
                }
            }
        }
    }
    
    /**
     * Weights sum to 7, so with the 700 width one weight is 100: columns of 75, 75, 75, 50, 100,
     * 75 and 250, the widest for the description. Inactive rows follow the active ones in the same
     * table, continuing onto new pages as needed.
     */
    void renderFaults() {

        double [] faultItemWidths = {0.75, 0.75, 0.75, 0.5, 1, 0.75, 2.5};
        // The fault section always gets a page with its label row, even when both lists are empty.
        faultsHeading(faultItemWidths);                
        faultTable(activeFaults, "Active", faultItemWidths);
        faultTable(inactiveFaults, "Inactive", faultItemWidths);
    }

    /**
     * Measures the height text would take when wrapped to width, with the same StaticLayout
     * settings as addText (spacing multiplier 1.0, no extra spacing, no font padding) but without
     * drawing. createRowWithColumn uses it to size a row before checking whether the row fits.
     */
    private int textBoundingRect(String text, int width,  TextPaint textPaint, Layout.Alignment align) {
        if (null == textPaint) {
            textPaint = new TextPaint();
        }
        StaticLayout mTextLayout;
        mTextLayout = new StaticLayout(text, textPaint, width, align, 1.0f, 0, false);

        return mTextLayout.getHeight();
    }

    /**
     * Lays out text wrapped to width with the given alignment and draws it with its top-left
     * corner at (left, top). Returns the laid-out height so callers can advance mCurrentYPosition;
     * a null paint falls back to a default TextPaint.
     */
    private int addText(Canvas c, String text, int left, int top, int width, TextPaint textPaint, Layout.Alignment align) {
        if (null == textPaint) {
            textPaint = new TextPaint();
        }
        StaticLayout mTextLayout;
        mTextLayout = new StaticLayout(text, textPaint, width, align, 1.0f, 0, false);

        // StaticLayout draws at the canvas origin, so the canvas is shifted to the target point
        // and shifted back; without the reverse translate every later absolute coordinate on the
        // page would be offset.
        c.translate(left, top);
        mTextLayout.draw(c);
        c.translate(-left, -top);

        return mTextLayout.getHeight();
    }

    /**
     * Draws from (left, top) to (left + length, top); a null paint means a default Paint, which
     * draws black.
     */
    void addHorizontalLineWithFrame(Canvas c, int left, int top, int length, Paint paint) {

        Paint p;

        if (paint == null) {
            p = new Paint();
        } else {
            p = paint;
        }

        c.drawLine(left, top, left + length, top, p);
    }

    /**
     * Draws from (left, top) down to (left, top + length); a null paint means a default black
     * Paint.
     */
    void addVericalLineWithFrame(Canvas c, int left, int top, int length, Paint paint) {

        Paint p;

        if (paint == null) {
            p = new Paint();
        } else {
            p = paint;
        }

        c.drawLine(left, top, left, top + length, p);
    }

    /**
     * Draws the bitmap with its top-left corner at (left, top).
     */
    void addImage(Canvas c, Bitmap bitmap, int left, int top, Paint paint) {
        c.drawBitmap(bitmap, left, top, paint);
    }

    /**
     * Draws an empty grid of row by column cells, each columnsize wide and rowsize high, centred
     * horizontally in the container with its top at the cursor. It returns the grid's bounds but
     * does not move mCurrentYPosition, so the caller must advance the cursor past it.
     */
    Rect createTableWithRow(Canvas c, int row, int column, int rowsize, int columnsize, Paint paint) {

        float center;
        if (paint == null) {
            paint = new Paint();
        }
        // Integer division: 30 + 732 / 2 = 396, then half the grid width is taken off.
        center = mContainer.left + ( mContainer.width() / 2) ;
        center -= (column * columnsize) /2;
        addHorizontalLineWithFrame(c, (int) center, mCurrentYPosition, column * columnsize, paint);
        addVericalLineWithFrame(c, (int) center, mCurrentYPosition, row * rowsize, paint);
        int y;
        // With the left edge above, this gives column + 1 vertical lines in total.
        for (y = 1; y <= column; y++) {
            addVericalLineWithFrame(c, (int) (center + (y * columnsize)), mCurrentYPosition, row * rowsize, paint);
        }
        for (y = 1; y <= row; y++) {
            addHorizontalLineWithFrame(c, (int) center, mCurrentYPosition + y * rowsize, column * columnsize, paint);
        }

        Rect position = new Rect((int)center, mCurrentYPosition, (int) (center + column * columnsize), mCurrentYPosition + row * rowsize);

        return position;
    }

    /**
     * Draws one bordered row centred in the container, splitting width among the columns in
     * proportion to propWidth, and advances the cursor by the row height. If the row would reach
     * the container bottom nothing is drawn, the cursor stays put and an empty Rect comes back;
     * otherwise the row's bounds are returned. propWidth needs at least column entries; contents
     * may be shorter than column, leaving the extra cells blank.
     */
    private Rect createRowWithColumn(Canvas c, int column, double width, String [] contents, double [] propWidth, TextPaint textPaint, Layout.Alignment align) {

        double unit = 0;
        double uProp = width;
        int text_offset_x = 10;
        int text_offset_y = 10;
        int maxRowHeight = 0;
        int wrapLimit;
        int rowHeight;

        Rect ret;

        // Left edge of the row; for the 700-wide tables ceil(30 + 366 - 350) = 46, so rows span
        // 46..746.
        double center = Math.ceil(mContainer.left + (( mContainer.width() / 2) - (width / 2.0)));
        // Keeps the row's top y for the returned Rect, because the cursor moves before the Rect is
        // built.
        int left = mCurrentYPosition;


        for (int index = 0; index < propWidth.length; ++index) {
            unit += propWidth[index];
        }
        // One weight's width: 700 / 7 = 100 for the fault table, 700 / 6 ≈ 116.67 for the gauge
        // table.
        unit = uProp / unit;

        if (textPaint == null) {
            textPaint = new TextPaint();
        }

        for (int u = 0; u < contents.length; u++) {
            /*
             * height : line padding
             */
            wrapLimit = (int)(Math.ceil(unit * propWidth[u] - (4f)) - (textPadding * 2));
            rowHeight = textBoundingRect(contents[u],wrapLimit , null, align);
            if (rowHeight > maxRowHeight) {
                maxRowHeight = rowHeight;
            }
        }
        // The text sits 10 below the row top, so the extra 20 leaves matching room below it; a
        // tallest cell of 24 gives a 44-high row.
        maxRowHeight += rowPadding;

        // an empty rect tells the caller that the row does not fit on the page
        if (mCurrentYPosition + maxRowHeight >= mContainer.top + mContainer.height()) {
            ret = new Rect(0, 0, 0, 0);
        } else {
            int widthEnd = 0;

            addVericalLineWithFrame(c, (int)center, mCurrentYPosition,maxRowHeight, null);

            for (int u = 0; u < column; u++) {
                // widthEnd is an int, so each compound add truncates the running sum; for the
                // fault weights the separators fall at 46 plus 75, 150, 225, 275, 375, 450 and
                // 700.
                widthEnd += propWidth[u] * unit;
                addVericalLineWithFrame(c, (int)(center + widthEnd), mCurrentYPosition,maxRowHeight, null);
            }

            addHorizontalLineWithFrame(c, (int)center, mCurrentYPosition, (int) Math.ceil(uProp), null);

            // Reused from here on as the running x offset of the current cell.
            wrapLimit = 0;
            for (int u = 0; u < column; u++) {
                if (u >= contents.length) {
                    break;
                }
                // Text starts 10 in from the cell's left and 10 below the row top, wrapped to the
                // same width used when measuring.
                addText(c, contents[u],(int)(center + wrapLimit + text_offset_x) , mCurrentYPosition + text_offset_y, (int) Math.ceil(unit * propWidth[u] - 4f) - text_offset_x * 2, textPaint, align);
                wrapLimit += propWidth[u] * unit;
            }

            // The cursor moves to the bottom border before it is drawn, so the next row shares
            // this line as its top.
            mCurrentYPosition += maxRowHeight;
            addHorizontalLineWithFrame(c, (int)(center), mCurrentYPosition, (int) Math.ceil(uProp), null);
            ret = new Rect((int)center, left, (int) (Math.ceil(uProp) + center), left + maxRowHeight);
        }

        return ret;
    }

    private void header(Canvas c) {

        String vin_name = "VIN";
        String value = ":   " + vin;
        TextPaint mTextPaint = new TextPaint();
        mTextPaint.setTextSize(FONT_SIZE_HEADNOTE);
        Rect headerR = new Rect(mContainer.left, mContainer.top - MAX_HEADER_HEIGHT, mContainer.right, mContainer.top);
        addText(c, vin_name, headerR.left, headerR.top , headerR.width() / 4, mTextPaint, Layout.Alignment.ALIGN_NORMAL);
        int y = addText(c, value, headerR.left + headerR.width() / 4 , headerR.top, headerR.width() / 4, mTextPaint, Layout.Alignment.ALIGN_NORMAL);
        // Add Logo
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.adaptor_logo);
        // Scaled to a sixth of the band width by half its height, 122 x 40, and drawn 3 left of
        // the right edge and 15 above the band top, at (637, 5).
        bitmap = Bitmap.createScaledBitmap(bitmap, headerR.width() / 6, headerR.height() / 2, false);
        c.drawBitmap(bitmap, headerR.right - headerR.width() / 6 - 3, headerR.top - 15, null);
        // headerR.top serves as the running y inside the band; the logo does not move it.
        headerR.top += y;

        String name1 = "EngineHour";
        String value1;
        if (totalHrs <= 0) {
            value1 = ":   Not Available";
        } else {
            value1 = ":   " + totalHrs;
        }
        addText(c, name1, headerR.left, headerR.top , headerR.width() / 4, mTextPaint, Layout.Alignment.ALIGN_NORMAL);
        y = addText(c, value1, headerR.left + headerR.width() / 4 , headerR.top, headerR.width() / 4, mTextPaint, Layout.Alignment.ALIGN_NORMAL);
        headerR.top += y;

        String name2 = "Odometer";
        String value2;
        if (odometer <= 0) {
            value2 = ":   Not Available";
        } else {
            value2 = ":   " +  odometer;
        }
        addText(c, name2, headerR.left, headerR.top , headerR.width() / 4, mTextPaint, Layout.Alignment.ALIGN_NORMAL);
        y = addText(c, value2, headerR.left + headerR.width() / 4 , headerR.top, headerR.width() / 4, mTextPaint, Layout.Alignment.ALIGN_NORMAL);
        headerR.top += y;

        String name3 = "ECMDistance";
        String value3;
        if (distance <= 0) {
            value3 = ":   Not Available";
        } else {
            value3 = ":   " + distance;
        }
        addText(c, name3, headerR.left, headerR.top , headerR.width() / 4, mTextPaint, Layout.Alignment.ALIGN_NORMAL);
        addText(c, value3, headerR.left + headerR.width() / 4 , headerR.top, headerR.width() / 4, mTextPaint, Layout.Alignment.ALIGN_NORMAL);


        String appName = "PACLink@Android  : ";
        String appVersion;
        // AdaptorFirmwareVersion() must return a non-null string here, since length() is called on
        // it.
        if (mCollection.AdaptorFirmwareVersion().length() <= 0) {
            appVersion = " Not Available";
        } else {
            appVersion = mCollection.AdaptorFirmwareVersion();
        }
        // Label left-aligned and value right-aligned in overlapping 122-wide boxes at the right,
        // so the value ends at 758, 4 short of the container edge.
        addText(c, appName, headerR.right - headerR.width() / 6, headerR.top , headerR.width() / 6, mTextPaint, Layout.Alignment.ALIGN_NORMAL);
        y = addText(c, appVersion, headerR.right - headerR.width() / 6 - 4, headerR.top , headerR.width() / 6, mTextPaint, Layout.Alignment.ALIGN_OPPOSITE);

        headerR.top += y;

        String idlePerName = "Idle Percentage";
        String idlePercValue;
        if (idlePercent <= 0) {
            idlePercValue = ":   Not Available";
        } else {
            idlePercValue = ":   " + idlePercent;
        }
        addText(c, idlePerName, headerR.left, headerR.top , headerR.width() / 4, mTextPaint, Layout.Alignment.ALIGN_NORMAL);
        addText(c, idlePercValue, headerR.left + headerR.width() / 4 , headerR.top, headerR.width() / 4, mTextPaint, Layout.Alignment.ALIGN_NORMAL);

        String copyRightName = "Copyright  :";
        String copyRightValue = " Example Corp.";
        addText(c, copyRightName, headerR.right - headerR.width() / 6, headerR.top , headerR.width() / 6, mTextPaint, Layout.Alignment.ALIGN_NORMAL);
        y = addText(c, copyRightValue, headerR.right - headerR.width() / 6 - 4, headerR.top , headerR.width() / 6, mTextPaint, Layout.Alignment.ALIGN_OPPOSITE);

        headerR.top += y;

        String idleOperationName = "Engine Idle Hours";
        String idleOperationValue;
        if (idleOperation <= 0) {
            idleOperationValue = ":   Not Available";
        } else {
            idleOperationValue = ":   " + idleOperation;
        }
        addText(c, idleOperationName, headerR.left, headerR.top , headerR.width() / 4, mTextPaint, Layout.Alignment.ALIGN_NORMAL);
        y = addText(c, idleOperationValue, headerR.left + headerR.width() / 4, headerR.top , headerR.width() / 4, mTextPaint, Layout.Alignment.ALIGN_NORMAL);

        headerR.top += y;
        headerR.top += y;
        // The rule is placed at the band bottom, y 100, however tall the rows turned out.
        headerR.top = headerR.bottom;
        Paint p = new Paint();
        p.setColor(BLUE_COLOR);
        addHorizontalLineWithFrame(c, headerR.left, headerR.top ,headerR.width(), p);
    }
    
    /**
     * Paints the band below the container: a grey rule at y 573, then 10 lower the current date
     * and time at the left and the page number right-aligned in the right half. The timestamp is
     * taken per page, so later pages can show a later time.
     */
    private void footer(Canvas c) {
        String pageString = "Page" + "  " + mCurrentPageNum;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
        String tmpDate = simpleDateFormat.format(new Date());

        TextPaint mTextPaint = new TextPaint();
        mTextPaint.setTextSize(FONT_SIZE_FOOTNOTE);
        mTextPaint.setColor(Color.GRAY);
        Rect footerR = new Rect(mContainer.left, mContainer.bottom + 5, mContainer.right, mContainer.bottom + 5 + MAX_FOOTER_HEIGHT);
        // The text paint doubles as the line paint while still grey, before switching to black for
        // the text.
        addHorizontalLineWithFrame(c, footerR.left, footerR.top, mContainer.width(), mTextPaint);
        footerR.top = footerR.top + 10;
        mTextPaint.setColor(Color.BLACK);
        // The page number is drawn only when the date's layout has a height.
        if (addText(c, tmpDate, footerR.left, footerR.top, (footerR.width() / 2), mTextPaint, Layout.Alignment.ALIGN_NORMAL) > 0) {
            // The right half starts at WIDTH / 2 = 396 and is ceil(732 / 2.0) = 366 wide; opposite
            // alignment puts the text against x 762.
            addText(c, pageString, WIDTH / 2, footerR.top, (int)(Math.ceil(footerR.width() / 2.0)), mTextPaint, Layout.Alignment.ALIGN_OPPOSITE);
        }
     }

    /**
     * Copies every value the report needs from the collection into fields in one pass, so all
     * pages show the same snapshot. With a null collection nothing is read and the fields keep
     * their defaults: null references and zeros.
     */
    private void getData() {
        if ( mCollection != null ) {
            // component info
            engineID          = mCollection.ComponentInformation( Source.Engine );
            cabID             = mCollection.ComponentInformation( Source.Cab );
            transmissionID    = mCollection.ComponentInformation( Source.Transmission );
            brakesID          = mCollection.ComponentInformation( Source.Brakes );

            // Software ids come from the same Identification objects; a missing component leaves
            // its id null.
            engineSw          = engineID != null ? engineID.SoftwareId() : null;
            cabSw             = cabID != null ? cabID.SoftwareId() : null;
            transSw           = transmissionID != null ? transmissionID.SoftwareId() : null;
            brakeSw           = brakesID != null ? brakesID.SoftwareId() : null;

            vin = mCollection.VIN();

            activeFaults          = mCollection.getAllActive();
            inactiveFaults        = mCollection.getAllInactive();
            previouslyActiveFaults = mCollection.getAllPreviouslyActive();

            rpm = mCollection.RPM();
            speed = mCollection.Speed();
            cruiseSpeed = mCollection.CruiseSpeed();
            cruiseSwitch = mCollection.CruiseSwitch();
            clutchSwitch = mCollection.ClutchSwitch();
            brakeSwitch = mCollection.BrakeSwitch();
            resumeSwitch = mCollection.CruiseResume();
            parkBrakeSwitch = mCollection.ParkBrakeSwitch();
            // Most readings pass through Helper.Round(value, 1) before the float cast; rpm, speed,
            // cruise speed, load, pedal position and DEF level are stored as returned.
            boostPressure = (float)Helper.Round(mCollection.BoostPressure(), 1);
            pctLoad = mCollection.PctLoad();
            accPedPost = mCollection.AccPedPos();
            fanState = mCollection.FanState();
            coolantLevelText = (float)Helper.Round(mCollection.CoolantLevel(), 1);
            oilPressureText = (float)Helper.Round(mCollection.OilPressure(), 1);
            coolantTemp = (float)Helper.Round(mCollection.CoolantTemp(), 1);
            oilTemp = (float)Helper.Round(mCollection.OilTemp(), 1);
            transTempText = (float)Helper.Round(mCollection.TransTemp(), 1);

            brakeText = (float)Helper.Round(mCollection.BrakeAppPressure(), 1);
            brakePrimaryText = (float)Helper.Round(mCollection.BrakePrimaryPressure(), 1); // brakeprimary
            brakeSecondaryText = (float)Helper.Round(mCollection.BrakeSecondaryPressure(), 1); // brakesecondary
            batteryPotential = (float)Helper.Round(mCollection.BatteryPotential(), 1);
            fuelEco = (float)Helper.Round(mCollection.InternalAvgFuelEcon(), 1);
            idleOperation = (float)Helper.Round(mCollection.IdleHrs(), 1);
            idlePercent = (float)Helper.Round(mCollection.IdlePercentage(),1);
            totalHrs = (float)Helper.Round(mCollection.TotalHrs(),1);
            odometer= (float)Helper.Round(mCollection.Odometer(),1);
            distance = (float)Helper.Round(mCollection.Distance(),1);
            defTempText =(float)Helper.Round(mCollection.DefTemp(),1);
            defLevelText = mCollection.DefLevel();
        }
    }


    /**
     * Page size in PostScript points, PdfDocument's unit of 1/72 inch: 792 x 612 is an 11 x 8.5
     * inch landscape page. These paddings and the band heights below define mContainer.
     */
    private static final int X_PADDING = 30;
    private static final int Y_PADDING = 20;
    private static final int WIDTH = 792;
    private static final int HEIGHT = 612;
    
    /**
     * Gap after section titles and around info box titles.
     */
    private static final int HEADING__PADDING = 20;
    
    private static final int HEADER_WORD_WIDTH = 70;
    private static final int HEADER_LEFT_NAME_OFFSET = 0;
    private static final int HEADER_LEFT_VALUE_OFFSET = 100;
    private static final int HEADER_VALUE_OFFSET_FROM_RIGHT = 120;
    
    /**
     * Info box width; its key and value columns, 255 each after the 15 left inset, fill 525 of the
     * 550.
     */
    private static final int INFO_WIDTH = 550;
    private static final int INFO_WIDTH_KEY = 255;
    private static final int INFO_WIDTH_VALUE = 255;
    private static final int INFO_PADDING = 15;
    
    /**
     * Both tables are 700 wide, which centres them at x 46..746 in the container.
     */
    private static final int FAULT_TABLE_WIDTH = 700;
    private static final int TOTAL_FAULT_ROW_ITEM = 7;
    private static final int GAUGE_TABLE_WIDTH = 700;
    
    /**
     * Sizes passed to TextPaint.setTextSize; on a PdfDocument canvas one unit is one point.
     */
    private static final int FONT_SIZE_TITLE          = 15;
    private static final int FONT_SIZE_HEADING        = 13;
    private static final int FONT_SIZE_SUBHEADING     = 11;
    private static final int FONT_SIZE_BODY           = 9;
    private static final int FONT_SIZE_HEADNOTE       = 8;
    private static final int FONT_SIZE_FOOTNOTE       = 6;
    private static final int FONT_SIZE_CAPTION        = 6;
    
    /**
     * rowPadding is added to the tallest cell's height; textPadding is taken off each side of a
     * cell when measuring its wrap width.
     */
    private static final int rowPadding = 20;
    private static final int textPadding = 10;

    /**
     * Heights of the bands kept free above and below the container for header() and footer().
     */
    private static final int MAX_FOOTER_HEIGHT = 24;
    private static final int MAX_HEADER_HEIGHT = 80;    
    
    /**
     * Blue used for box titles, gauge and fault labels and the header rule.
     */
    private static final int BLUE_COLOR = Color.rgb(20, 110, 179);
}
