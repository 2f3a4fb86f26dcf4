/*
 * Draws a trip report into an Android PdfDocument of landscape 792 by 612 point pages and writes
 * it to the file given at construction. report() first copies the VIN and trip values from the
 * collection into fields. It then renders a centered information box and two pairs of table rows,
 * finishes the last page, writes the document and closes both the document and the stream. A
 * shared y cursor, mCurrentYPosition, tracks where the next item goes on the open page. newPage()
 * resets the cursor after drawing the footer and header, and each drawing step moves it down by
 * the height it used, as returned by addText.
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
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.ArrayMap;

import com.dranobex.paclink.controller.IPGNRoutineCollection;
import com.dranobex.paclink.ui.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Run time report generator for generating records in PDF.
 */
@TargetApi(android.os.Build.VERSION_CODES.KITKAT)
public class PDFTripReport {
    private static final boolean DEBUG = false;
    private static String TAG = PDFTripReport.class.getSimpleName();
    private Context mContext;
    private IPGNRoutineCollection mCollection;
    private PdfDocument mDoc;
    private File mFile;
    private Rect mContainer;
    private PdfDocument.Page mCurrentPage;
    private FileOutputStream mOutputStream;
    /**
     * Vertical drawing cursor on the open page, in points from the page top. newPage sets it to
     * 120, and each heading, box row and table row moves it down.
     */
    private int mCurrentYPosition;
    private final int X_PADDING = 30;
    private final int Y_PADDING = 20;

    // page width, height in PDF points (72 per inch) - 11" X 8.5"
    final private int WIDTH = 792;
    final private int HEIGHT = 612;

    // component widths
    final private int HEADING__PADDING = 20;
    final private int HEADER_WORD_WIDTH = 70;
    final private int HEADER_LEFT_NAME_OFFSET = 0;
    final private int HEADER_LEFT_VALUE_OFFSET = 100;
    final private int HEADER_VALUE_OFFSET_FROM_RIGHT = 120;

    final private int INFO_WIDTH = 550;
    final private int INFO_WIDTH_KEY = 255;
    final private int INFO_WIDTH_VALUE = 255;
    final private int INFO_PADDING = 15;

    final private int FAULT_TABLE_WIDTH = 700;
    final private int TOTAL_FAULT_ROW_ITEM = 7;

    final private int GAUGE_TABLE_WIDTH = 700;

    // text size
    final private int FONT_SIZE_TITLE = 15;
    final private int FONT_SIZE_HEADING = 13;
    final private int FONT_SIZE_SUBHEADING = 11;
    final private int FONT_SIZE_BODY = 9;
    final private int FONT_SIZE_HEADNOTE = 8;
    final private int FONT_SIZE_FOOTNOTE = 6;
    final private int FONT_SIZE_CAPTION = 6;


    // reserve maximum header hight / footer height
    private int MAX_FOOTER_HEIGHT = 24;
    private int MAX_HEADER_HEIGHT = 80;

    /**
     * Incremented by newPage() before each page is started, so it holds the number of the open
     * page.
     */
    private int mCurrentPageNum = 0;

    // Color profile
    private final int BLUE_COLOR = Color.rgb(20, 110, 179);

    /**
     * Filled by getData(); header() prints it on every page, and renderInfo() builds its box only
     * when it is non-empty.
     */
    private String vin;

    private float tripDistance;

    private float tripDefUsed;

    private float tripFuelUsedIdle;
    private float tripFuelUsedDriving;
    private float tripFuelUsedAftertreatment;
    private float tripFuelUsedEngineAftertreatment;

    private float tripDrivingEfficiency;

    private float tripMileage;
    private float tripDrivingFuelEfficiency;


    private String engineSw;
    private String brakeSw;
    private String cabSw;
    private String transSw;

    private String mPath;

    public PDFTripReport(Context context, IPGNRoutineCollection collection, File output) {
        mCollection = collection;
        mContext = context;
        mDoc = new PdfDocument();
        mFile = output;
        // Content area between header and footer: left 30, top 20 + 80 = 100, right 792 - 30 =
        // 762, bottom 612 - 24 - 20 = 568, which gives 732 by 468 points. The header, footer, page
        // breaks and table fit checks are all measured from this rectangle.
        mContainer = new Rect(X_PADDING, Y_PADDING + MAX_HEADER_HEIGHT, WIDTH - X_PADDING, HEIGHT - MAX_FOOTER_HEIGHT - Y_PADDING);

        try {
            // If the file cannot be opened, the exception is only printed and mOutputStream stays
            // null, so report() returns false without rendering any page.
            mOutputStream = new FileOutputStream(output);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the data first because header() prints the VIN on every page. A null document or
     * stream, or a false renderContent(), gives false. An exception while rendering or writing is
     * printed and false is returned; the pages drawn so far are still written.
     */
    public boolean report() {
        boolean result = true;
        try {
            getData();

            // render report content
            if (mDoc == null || mOutputStream == null || !renderContent()) {
                if (mDoc != null) mDoc.close();
                return false;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        // close the document
        try {


            // Finishes the page still open from rendering, since PdfDocument will not write while
            // a page is started.
            endPage();
            mDoc.writeTo(mOutputStream);
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }

        //close document
        mDoc.close();

        try {
            // The stream is closed after writeTo; a failure here is printed but does not change
            // the returned result.
            mOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Start Rendering a PDF page
     *
     * @return the result PDF Page
     */
    public PdfDocument.Page newPage() {
        // end current page
        endPage();

        // set page number
        mCurrentPageNum++;

        // Page numbers start at 1 because the counter is incremented before the first PageInfo is
        // built.
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(WIDTH, HEIGHT, mCurrentPageNum).create();
        mCurrentPage = mDoc.startPage(pageInfo);

        Canvas c = mCurrentPage.getCanvas();
        // The footer reads mCurrentPageNum, so the counter must already be updated. The header
        // reads the vin field, which getData() must have set.
        footer(c);
        header(c);
        // update crurrent Y position
        mCurrentYPosition = mContainer.top + Y_PADDING;
        return mCurrentPage;
    }

    /**
     * Finishes the started page, if there is one, and clears the reference so a second call does
     * nothing; newPage() and report() both rely on this.
     */
    private void endPage() {
        if (mCurrentPage != null) {
            mDoc.finishPage(mCurrentPage);
            mCurrentPage = null;
        }
    }

    //render the page base on the order
    private boolean renderContent() {
        // renderInfo() must run first because it opens the first page through infoHeading();
        // renderTripInfo() draws on mCurrentPage without opening a page.
        renderInfo();
        renderTripInfo();
        return true;
    }

    /**
     * Starts a new page and draws a centered bold title across the content width at the cursor,
     * then moves the cursor down by the title height plus 20 points. renderInfo() calls it for the
     * first page and again whenever a box would not fit.
     */
    PdfDocument.Page infoHeading() {
        PdfDocument.Page page = newPage();
        // add title
        TextPaint paint = new TextPaint();
        paint.setFakeBoldText(true);
        paint.setTextSize(FONT_SIZE_TITLE);
        this.mCurrentYPosition += addText(page.getCanvas(), "Trip Information", mContainer.left, this.mCurrentYPosition, mContainer.width(), paint, Layout.Alignment.ALIGN_CENTER);
        this.mCurrentYPosition += HEADING__PADDING;
        return page;
    }

    /**
     * Builds one map per box: the "title" entry is the box heading, and every other entry becomes
     * a key and value row. Only a VIN box is built, and only when vin is non-empty, so an empty
     * VIN leaves just the titled page.
     */
    boolean renderInfo() {
        int i;
        int j;
        ArrayList<ArrayMap<String, String>> components = new ArrayList<ArrayMap<String, String>>();
        if (vin != null && vin.length() > 0) {
            ArrayMap<String, String> comp = new ArrayMap<String, String>(2);
            comp.put("title", "VIN");
            comp.put("VIN", vin);
            components.add(comp);

        }

        PdfDocument.Page page = infoHeading();
        // render each components
        int x = mContainer.width() / 2 - INFO_WIDTH / 2;
        // sy is the top of the current box, where its side lines start.
        int sy = mCurrentYPosition;
        int space = 60; //item
        for (i = 0; i < components.size(); i++) {
            // A cursor at 510 or more gives 510 + 60 >= 568, so a new titled page is started
            // before the box.
            if (mCurrentYPosition + space >= mContainer.bottom) {
                page = infoHeading();
            }
            addHorizontalLineWithFrame(page.getCanvas(), x, mCurrentYPosition, INFO_WIDTH, null);
            ArrayMap<String, String> comp = components.get(i);

            mCurrentYPosition += HEADING__PADDING;
            //get the title
            TextPaint headingPaint = new TextPaint();
            headingPaint.setColor(BLUE_COLOR);
            headingPaint.setFakeBoldText(true);
            headingPaint.setTextSize(FONT_SIZE_HEADING);
            // The heading is centered in the box in bold blue 13-point text, and the cursor moves
            // down by its layout height.
            mCurrentYPosition += addText(page.getCanvas(), comp.get("title"), x, mCurrentYPosition, INFO_WIDTH, headingPaint, Layout.Alignment.ALIGN_CENTER);

            mCurrentYPosition += HEADING__PADDING;
            addHorizontalLineWithFrame(page.getCanvas(), x, mCurrentYPosition, INFO_WIDTH, null);
            mCurrentYPosition += INFO_PADDING;

            TextPaint contentPaint = new TextPaint();
            contentPaint.setColor(Color.BLACK);
            contentPaint.setFakeBoldText(false);
            contentPaint.setTextSize(FONT_SIZE_BODY); // font

            int dx;
            int dy;

            for (j = 0; j < comp.size(); j++) {
                if (!"title".equals(comp.keyAt(j))) {
                    // key
                    dx = x;
                    dy = mCurrentYPosition;
                    // The key starts at 91 + 15 = 106 in a 255-wide column. Its height is not
                    // used, so the row height comes from the value alone.
                    addText(page.getCanvas(), comp.keyAt(j), dx + INFO_PADDING, dy, INFO_WIDTH_KEY, contentPaint, Layout.Alignment.ALIGN_NORMAL);
                    // value
                    dx += INFO_WIDTH_KEY;
                    // The value starts at 91 + 255 + 15 = 361, and dy becomes its layout height,
                    // which the next line adds to the cursor.
                    dy = addText(page.getCanvas(), comp.valueAt(j), dx + INFO_PADDING, dy, INFO_WIDTH_VALUE, contentPaint, Layout.Alignment.ALIGN_NORMAL);

                    mCurrentYPosition += dy;
                }
            }
            mCurrentYPosition += INFO_PADDING;
            // add VERTICAL LINE
            addVericalLineWithFrame(page.getCanvas(), x, sy, mCurrentYPosition - sy, null);
            addVericalLineWithFrame(page.getCanvas(), x + INFO_WIDTH, sy, mCurrentYPosition - sy, null);
            // add HORIZONAL LINE
            addHorizontalLineWithFrame(page.getCanvas(), x, mCurrentYPosition, INFO_WIDTH, null);
            // The next box starts 15 points below this box's bottom line.
            sy = mCurrentYPosition + INFO_PADDING;
            mCurrentYPosition = sy;

        }
        return true;
    }

    /**
     * Draws two label rows and two value rows of a five-column table on the page that renderInfo()
     * left open. No page break is started here, and a row that fails the fit check in
     * createRowWithColumn is not drawn.
     */
    private boolean renderTripInfo() {
        if(PersistentStorage.get(mContext).metric()) {
            mContext.getResources().getString(R.string.scale_metric_text);
        } else {
            mContext.getResources().getString(R.string.scale_imperial_text);
        }
        // add title
        TextPaint paint = new TextPaint();
        paint.setFakeBoldText(true);
        paint.setTextSize(FONT_SIZE_TITLE);

        // A 20-point gap separates the table from the information box above it.
        mCurrentYPosition += 20;

        // Five equal proportions over a 700-point table give each column 140 points.
        double[] columnWidthProportion = {1, 1, 1, 1, 1};

        //row1
        paint.setColor(BLUE_COLOR);
        // The labels keep the bold setting from the title paint and are drawn in blue 11-point
        // text.
        paint.setTextSize(FONT_SIZE_SUBHEADING);

        String[] recordItems = new String[5];
        recordItems[0] = "Trip Distance";
        recordItems[1] = "Trip DEF Used";
        recordItems[2] = "Trip Fuel Used while Idling";
        recordItems[3] = "Trip Fuel Used while Driving";
        recordItems[4] = "Trip Fuel Used by Aftertreatment";
        createRowWithColumn(mCurrentPage.getCanvas(), recordItems.length, FAULT_TABLE_WIDTH, recordItems, columnWidthProportion, paint, Layout.Alignment.ALIGN_CENTER);

        //row1 value
        recordItems = new String[5];
        // Float.toString gives the shortest decimal form that identifies the value, e.g. 12.5f
        // becomes "12.5".
        recordItems[0] = Float.toString(tripDistance);
        recordItems[1] = Float.toString(tripDefUsed);
        recordItems[2] = Float.toString(tripFuelUsedIdle);
        recordItems[3] = Float.toString(tripFuelUsedDriving);
        recordItems[4] = Float.toString(tripFuelUsedAftertreatment);
        // A null paint makes createRowWithColumn fall back to a default TextPaint for the values.
        createRowWithColumn(mCurrentPage.getCanvas(), recordItems.length, FAULT_TABLE_WIDTH, recordItems, columnWidthProportion, null, Layout.Alignment.ALIGN_CENTER);

        //row2
        recordItems = new String[4];
        recordItems[0] = "Trip Fuel Used by Engine & Aftertreatment";
        recordItems[1] = "Trip Driving Efficiency";
        recordItems[2] = "Trip Mileage";
        recordItems[3] = "Trip Driving Fuel Efficiency";
        // Four labels go into five columns. Lines are drawn for all five columns, but the text
        // loop stops at items.length, so the fifth cell stays blank above the "NA" value.
        createRowWithColumn(mCurrentPage.getCanvas(), 5, FAULT_TABLE_WIDTH, recordItems, columnWidthProportion, paint, Layout.Alignment.ALIGN_CENTER);

        //row 2 values
        recordItems = new String[5];
        recordItems[0] = Float.toString(tripFuelUsedEngineAftertreatment);
        recordItems[1] = Float.toString(tripDrivingEfficiency);
        recordItems[2] = Float.toString(tripMileage);
        recordItems[3] = Float.toString(tripDrivingFuelEfficiency);
        recordItems[4] = "NA";
        createRowWithColumn(mCurrentPage.getCanvas(), recordItems.length, FAULT_TABLE_WIDTH, recordItems, columnWidthProportion, null, Layout.Alignment.ALIGN_CENTER);

        return true;
    }

    /**
     * A null paint falls back to a new default Paint, which draws a black hairline.
     */
    void addHorizontalLineWithFrame(Canvas c, int x, int y, int width, Paint mPaint) {
        if (mPaint == null) mPaint = new Paint();
        c.drawLine(x, y, x + width, y, mPaint);
    }

    /**
     * Uses the same fallback as the horizontal line and draws from y down to y + height.
     */
    void addVericalLineWithFrame(Canvas c, int x, int y, int height, Paint mPaint) {
        if (mPaint == null) mPaint = new Paint();
        c.drawLine(x, y, x, y + height, mPaint);
    }

    /**
     * Measures the height that addText would return for the same text, width, paint and alignment,
     * without drawing. The layout uses spacing multiplier 1, extra spacing 0 and no font padding.
     */
    private int textBoundingRect(String text, int textBoxWidth, TextPaint mPaint, Layout.Alignment align) {
        StaticLayout mTextLayout;
        if (mPaint == null) mPaint = new TextPaint();
        mTextLayout = new StaticLayout(text, mPaint, textBoxWidth, align, 1, 0, false);
        return mTextLayout.getHeight();
    }

    /**
     * Moves the canvas origin to (x, y) so the layout is drawn with its top-left corner there,
     * then moves it back so later drawing uses page coordinates. Callers use the returned layout
     * height to advance the cursor.
     */
    private int addText(Canvas c, String text, int x, int y, int textBoxWidth, TextPaint mPaint, Layout.Alignment align) {
        StaticLayout mTextLayout;
        if (mPaint == null) mPaint = new TextPaint();
        mTextLayout = new StaticLayout(text, mPaint, textBoxWidth, align, 1, 0, false);
        c.translate(x, y);
        mTextLayout.draw(c);
        c.translate(-x, -y);
        return mTextLayout.getHeight();
    }

    /**
     * Create Row in the canvas c, which will rendered to reference position x, y
     *
     * @param columnWidthProportion composition to calculate columnWidth
     * @return the area of the row, or an empty rect if the row does not fit
     */
    private Rect createRowWithColumn(Canvas c, int columnCount, double totalWidth, String[] items, double[] columnWidthProportion, TextPaint mPaint, Layout.Alignment align) {
        // For the 732-wide content area and a 700-point table, startX = ceil(30 + 366 - 350) = 46,
        // which centers the table.
        int startX = (int) Math.ceil(mContainer.left + (mContainer.width() / 2 - totalWidth / 2));
        int startY = mCurrentYPosition;

        // make default paint
        if (mPaint == null) mPaint = new TextPaint();

        int rowsize = 0;
        double columnUnit = 0;
        int cellPadding = 10;
        // columnWidth has one slot per proportion, so items must not be longer than
        // columnWidthProportion.
        int columnWidth[] = new int[columnWidthProportion.length];
        int i;

        //calculate column unit width
        for (i = 0; i < columnWidthProportion.length; i++) {
            columnUnit += columnWidthProportion[i];
        }

        //list of columnWidth
        double unitSize = totalWidth / columnUnit;
        for (i = 0; i < items.length; i++) {
            // Each text cell is 4 points narrower than its grid column and loses 10 points of
            // padding on each side: 140 - 4 = 136, which leaves 116 for text. The height is
            // measured with a default TextPaint rather than mPaint.
            columnWidth[i] = (int) Math.ceil(unitSize * columnWidthProportion[i] - 4);

            int textBR = textBoundingRect(items[i], columnWidth[i] - 2 * cellPadding, null, align);
            if (textBR > rowsize) {
                rowsize = textBR; //get the biggest item to set row height
            }
        }
        // The row height is the tallest measured cell plus 10 points of padding above and below.
        rowsize += 2 * cellPadding;

        //check remaining space
        if (mCurrentYPosition + rowsize >= mContainer.top + mContainer.height()) {
            return new Rect(0, 0, 0, 0);
        }

        //Draw the left most vertical line
        int totalWidthOffset = 0;
        addVericalLineWithFrame(c, startX, mCurrentYPosition, rowsize, null);

        // Draws the right edge of each of the columnCount columns; with 140-point columns these
        // fall at x 186, 326, 466, 606 and 746.
        for (i = 0; i < columnCount; i++) {
            totalWidthOffset += (int) (unitSize * columnWidthProportion[i]);
            addVericalLineWithFrame(c, startX + totalWidthOffset, mCurrentYPosition, rowsize, null);
        }

        //draw upper boarder
        addHorizontalLineWithFrame(c, startX, mCurrentYPosition, (int) Math.ceil(totalWidth), null);

        //draw text
        totalWidthOffset = 0;
        // Text is drawn only for columns that have an item, each starting 10 points right of its
        // column's left line and 10 points below the row top.
        for (i = 0; i < columnCount && i < items.length; i++) {
            addText(c, items[i], startX + totalWidthOffset + cellPadding, mCurrentYPosition + cellPadding, columnWidth[i] - 2 * cellPadding, mPaint, align);
            totalWidthOffset += (int) (unitSize * columnWidthProportion[i]);
        }

        // The cursor moves past the row before the bottom line is drawn, so the next row uses this
        // line as its top border.
        mCurrentYPosition += rowsize;

        //bottom line
        addHorizontalLineWithFrame(c, startX, mCurrentYPosition, (int) Math.ceil(totalWidth), null);

        return new Rect(startX, startY, startX + (int) Math.ceil(totalWidth), startY + rowsize);
    }

    /**
     * Draws the VIN label and value, the scaled logo and a blue rule in the 80-point band above
     * the content area, from y 20 to 100.
     */
    private void header(Canvas c) {


        String vin_name = "VIN";
        String vinValue = ":   " + vin;
        TextPaint mTextPaint = new TextPaint();
        mTextPaint.setTextSize(FONT_SIZE_HEADNOTE);

        //create header String
        Rect headerR = new Rect(mContainer.left, mContainer.top - MAX_HEADER_HEIGHT, mContainer.right, mContainer.top);

        ////add text - VIN
        addText(c, vin_name, headerR.left, headerR.top, (headerR.width() / 4), mTextPaint, Layout.Alignment.ALIGN_NORMAL);

        // The label takes the first quarter of the 732-wide band (183 points), and the value takes
        // the second quarter, starting at x 213. Java string concatenation turns a null vin into
        // ":   null".
        int updateTop = addText(c, vinValue, (headerR.left + headerR.width() / 4), headerR.top, (headerR.width() / 4), mTextPaint, Layout.Alignment.ALIGN_NORMAL);
        //add image - PacLinkAdaptor
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.adaptor_logo);
        // The logo is stretched without filtering to 732 / 6 = 122 by 80 / 2 = 40 points. It is
        // drawn at x 762 - 122 - 3 = 637 and y 20 - 15 = 5.
        bitmap = Bitmap.createScaledBitmap(bitmap, headerR.width() / 6, headerR.height() / 2, false);
        c.drawBitmap(bitmap, headerR.right - (headerR.width() / 6) - 3, headerR.top - 15, null);
        // add line - seperate component and header
        headerR.top += updateTop;
        headerR.top += updateTop;
        // The rule sits at the band bottom, y 100, which is also the top of the content area.
        headerR.top = headerR.bottom;
        Paint mPaint = new Paint();
        mPaint.setColor(BLUE_COLOR);
        addHorizontalLineWithFrame(c, headerR.left, headerR.top, headerR.width(), mPaint);

    }

    /**
     * Draws a gray rule at y 573, 5 points below the content area, then a row with the date and
     * time on the left and the page number on the right.
     */
    private void footer(Canvas c) {

        String pageString = "Page  " + mCurrentPageNum;

        // SimpleDateFormat uses the default locale and time zone, so the stamp shows the device's
        // local time when the page is started.
        String dateTime = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss").format (new Date());


        //create footer Paint
        TextPaint mTextPaint = new TextPaint();
        mTextPaint.setTextSize(FONT_SIZE_FOOTNOTE);
        mTextPaint.setColor(Color.GRAY);

        // create footer Rect
        Rect footerR = new Rect(mContainer.left, mContainer.bottom + 5, mContainer.right, mContainer.bottom + 5 + MAX_FOOTER_HEIGHT);

        // add footer horizontal line
        addHorizontalLineWithFrame(c, footerR.left, footerR.top, mContainer.width(), mTextPaint);

        // add footer text
        footerR.top += 10;
        // The rule above was drawn with this paint while it was gray; the footer text uses the
        // same paint in black, starting at y 583.
        mTextPaint.setColor(Color.BLACK);

        // The page number is drawn only if the date layout has a positive height. It is
        // right-aligned in a 366-wide box from x = 396 to the content's right edge.
        if (addText(c, dateTime, footerR.left, footerR.top, footerR.width() / 2, mTextPaint, Layout.Alignment.ALIGN_NORMAL) > 0) {

            addText(c, pageString, WIDTH / 2, footerR.top, (int) Math.ceil(footerR.width() / 2.0), mTextPaint, Layout.Alignment.ALIGN_OPPOSITE);
        }

    }

    /**
     * Copies the VIN and the nine trip values from the collection into fields. The render methods
     * read only these fields, so the collection is not queried again while the pages are drawn.
     */
    public void getData(){

        vin = mCollection.VIN();

        tripDistance = mCollection.getTripDistance();

        tripDefUsed = mCollection.getTripDEFUsed();

        tripFuelUsedIdle = mCollection.getTripFuelUseIdle();
        tripFuelUsedDriving = mCollection.getTripFuelUsedDrive();
        tripFuelUsedAftertreatment = mCollection.getTripFuelUsedAftertreatment();
        tripFuelUsedEngineAftertreatment = mCollection.getTripFuelUsedEngineAftertreatment();

        tripDrivingEfficiency = mCollection.getTripDrivingEfficiency();

        tripMileage = mCollection.getTripMileage();
        tripDrivingFuelEfficiency = mCollection.getTripDrivingFuelEfficiency();
    }
}
