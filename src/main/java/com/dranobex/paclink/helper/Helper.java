package com.dranobex.paclink.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dranobex.paclink.ui.R;
import com.thefinestartist.Base;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class Helper {
    public static final String EODString = "*";
    public static final byte EOD = (byte)'*';


    /**
     * Trims whitespace and then strips one trailing EOD marker only. For example, "AB* " gives
     * "AB", and "AB**" gives "AB*".
     */
    public static String GetStringData(byte[] DataBytes){
        String Data = Helper.GetASCII(DataBytes);
        Data = Data.trim();
        if (Data.endsWith(EODString))
            Data = Data.substring(0, Data.length() - 1);
        return Data;
    }

    public static void shareCapturedBitmap(
            final Activity mContext,
            final Bitmap bmp,
            final String filename) {

        final String DIR = mContext.getExternalCacheDir() + File.separator + "DRANOBEX";

        File folder = new File(DIR);

        //create directory if it doesn't exist
        if (!folder.exists() || !folder.isDirectory()) {
            folder.mkdir();
        }

        final String filePath = DIR + File.separator + filename;

        File file = new File(filePath);

        try {
            file.createNewFile();
            FileOutputStream ostream = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, ostream);
            ostream.close();
            Intent i = new Intent(Intent.ACTION_SEND);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{"example@gmail.com"});
            i.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.emailed_report_subject_text));
            i.putExtra(Intent.EXTRA_TEXT, "");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The authority must match the FileProvider declared in the manifest. Otherwise
                // getUriForFile throws, and the outer catch swallows it.
                Uri contentUri = FileProvider.getUriForFile(Base.getContext(), "com.dranobex.paclink.fileprovider", file);
                i.putExtra(Intent.EXTRA_STREAM, contentUri);

            } else {
                i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
            }
            i.putExtra("filePath", filePath);
            i.setType("image/png");
            try {
                mContext.startActivity(Intent.createChooser(i, "Send mail"));
                // The file is kept until the VM exits because the chosen app reads it after this
                // call returns.
                file.deleteOnExit();
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
                // Nothing can consume the file, so it is removed right away.
                file.delete();
            }
        } catch (Exception e) {
            // Every failure ends here and is only logged. The caller gets no signal.
            e.printStackTrace();
        }
    }

    public static void sendSrnShotWithEmail(final View view,
                                              final ViewGroup scrollView ,
                                              final Activity mContext,
                                              String filename){
        final String DIR = Environment.getExternalStorageDirectory().getPath()+ File.separator+"DRANOBEX";

        File folder = new File(DIR);

        //create directory if it doesn't exist
        if(!folder.exists() || !folder.isDirectory()) {
            folder.mkdir();
        }

        final String filePath = DIR + File.separator + filename;

        if (view != null) {

            // Lays the view out at the full size of the scroll content so off-screen parts are
            // drawn too; its bounds and background are put back after drawing. The scrollView
            // must have at least one child.
            int totalHeight = scrollView.getChildAt(0).getHeight();

            int totalWidth = scrollView.getChildAt(0).getWidth();
            int[] bounds = {view.getLeft(), view.getTop(), view.getRight(), view.getBottom()};
            Drawable background = view.getBackground();
            view.layout(0, 0, totalWidth, totalHeight);

            view.buildDrawingCache(true);
            Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.setDrawingCacheEnabled(false); // clear drawing cache
            // Set after the bitmap is created but before draw, so the captured image has a black
            // background.
            view.setBackgroundColor(Color.BLACK);

            Canvas c = new Canvas(b);
            view.draw(c);
            view.setBackground(background);
            view.layout(bounds[0], bounds[1], bounds[2], bounds[3]);


            File file = new File(filePath);

            try{
                file.createNewFile();
                FileOutputStream ostream = new FileOutputStream(file);
                b.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                ostream.close();
                Intent i = new Intent(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"example@gmail.com"});
                i.putExtra(Intent.EXTRA_SUBJECT, "PACLink has sent an screenshot");
                i.putExtra(Intent.EXTRA_TEXT   , "Mail with an attachment");

                // Always shares through FileProvider, whatever the SDK level. The path must fall
                // under the provider's configured paths, or the outer catch swallows the
                // exception.
                i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mContext, "com.dranobex.paclink.fileprovider", new File(filePath)));

                i.putExtra("filePath",filePath);
                i.setType("image/png");
                try {
                    mContext.startActivity(Intent.createChooser(i, "Send mail"));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

            }catch(Exception e){ e.printStackTrace(); }

        }
    }

    public static String getFileName(String pagerName){
        // "kk" is the 1-24 hour. The name becomes pagerName_ddMMyyyy_kkmmss.png, unique only to
        // the second.
        String now = DateFormat.format("ddMMyyyy_kkmmss",System.currentTimeMillis()).toString();
        return pagerName + "_" + now + ".png";
    }

    public final static int ADAPTOR_VER_R1_LEGACY = 1;
    public final static int ADAPTOR_VER_R2 = 2;

    public static boolean CheckActivityResult (int requestCode, int resultCode) {
        return false;
    }
    /**
     * Builds "<object class>, Cause:<exception class>, Message:<message>". The message part is
     * omitted when it is null.
     */
    public static String GetErrorMessage(Object O, Exception Ex) {
        String Message = O.getClass().getName();
        if (Ex.getClass().getName() != null)
            Message += ", Cause:" + Ex.getClass().getName();
        if (Ex.getMessage() != null)
            Message += ", Message:" + Ex.getMessage();

        return Message;
    }
    /**
     *             Converts a Short value to a big-endian byte array.<br/>
     *             <p>The following table illustrates the storage format:</p><br/>
     *             <pre class="javadoc_mono">
     *             [Index+0]               [Value]<br/>
     *             00h                     MSB<br/>
     *             01h                     LSB<br/>
     *             </pre> <br/>
     *
     *             @param  intValue     The value to be converted. <br/>
     *             @return         Returns the converted value set into a new standard byte array. <br/>
     */
    public static byte[] Short2Bytes(int intValue) {
        byte[] intBytes = new byte[2];
        //Shift Right
        //0xff is Hex value and will map to 1111 1111
        intBytes[0] = (byte) ((intValue & 0xff00) >> 8);
        intBytes[1] = (byte) (intValue & 0xff);
        return intBytes;
    }
    /**
     *             Converts a Integer value to a little-endian byte array.<br/>
     *             <p>The following table illustrates the storage format:</p><br/>
     *             <pre class="javadoc_mono">
     *             [Index+0]               [Value]<br/>
     *             00h                     LSB<br/>
     *             01h                     . 2nd byte<br/>
     *             02h                     . 3rd byte<br/>
     *             03h                     MSB<br/>
     *             </pre> <br/>
     *
     *             @param  intValue     The value to be converted. <br/>
     *             @return         Returns the converted value set into a new standard byte array. <br/>
     */
    public static byte[] Int2Bytes(int intValue) {
        // Widened to an unsigned long so the masks and shifts below see the raw 32 bits.
        long uintValue = JavaUnsignedInt(intValue);

        byte[] intBytes = new byte[4];
        //Shift Right
        //0xff is Hex value and will map to 1111 1111
        intBytes[3] = (byte) ((uintValue & 0xff000000L) >> 24);
        intBytes[2] = (byte) ((uintValue & 0x00ff0000L) >> 16);
        intBytes[1] = (byte) ((uintValue & 0x0000ff00L) >> 8);
        intBytes[0] = (byte) ((uintValue & 0x000000ffL));
        return intBytes;
    }
    public static byte Bool2Byte(boolean boolValue) {
        return (byte) (boolValue ? 1 : 0);
    }


    /**
     * Converts a byte array containing 2 big-endian bytes to an unsigned integer (16-bits).<br/>
     *
     * @param byteArray The byte array to be used as the data for conversion. <br/>
     * @param offset    The start index of the element within the array to be converted. <br/>
     * @return Returns the converted value.<br/>
     */
    public static int Bytes2Int16(byte[] byteArray, int offset) {
        // The result is always 0..65535 and never negative.
        return (JavaUnsignedByte(byteArray[offset]) << 8)
                | (JavaUnsignedByte(byteArray[offset + 1]));
    }

    /**
     * Converts a byte array containing 4 big-endian bytes to an integer (32-bits).<br/>
     *
     * @param byteArray The byte array to be used as the data during conversion. <br/>
     * @param offset    The start index of the element within the array to be converted. <br/>
     * @return Returns the converted value.<br/>
     */
    public static int Bytes2Int32(byte[] byteArray, int offset) {
        // The result is negative when the first byte is 0x80 or higher.
        return (JavaUnsignedByte(byteArray[offset]) << 24)
                | (JavaUnsignedByte(byteArray[offset + 1]) << 16)
                | (JavaUnsignedByte(byteArray[offset + 2]) << 8)
                | (JavaUnsignedByte(byteArray[offset + 3]));
    }

    /**
     * Converts a byte array containing 8 big-endian bytes to a Long value (64-bits).<br/>
     *
     * @param byteArray The byte array to be used as the data for conversion. <br/>
     * @param offset    The start index of the element within the array to be converted. <br/>
     * @return Returns the converted value.<br/>
     */
    public static long Bytes2Int64(byte[] byteArray, int offset) {
        // Each byte is cast to long before shifting because an int shift count wraps modulo 32.
        // Without the cast, "<< 56" would act as "<< 24".
        return ((long) JavaUnsignedByte(byteArray[offset]) << 56)
                | ((long) JavaUnsignedByte(byteArray[offset + 1]) << 48)
                | ((long) JavaUnsignedByte(byteArray[offset + 2]) << 40)
                | ((long) JavaUnsignedByte(byteArray[offset + 3]) << 32)
                | ((long) JavaUnsignedByte(byteArray[offset + 4]) << 24)
                | ((long) JavaUnsignedByte(byteArray[offset + 5]) << 16)
                | ((long) JavaUnsignedByte(byteArray[offset + 6]) << 8)
                | ((long) JavaUnsignedByte(byteArray[offset + 7]));
    }

    /**
     * Reads bytecnt bytes big-endian, so the byte at offset + bytecnt - 1 is least significant.
     * For example, {0x01, 0x02} with bytecnt 2 gives 0x0102 = 258. A bytecnt of 0 returns 0.
     */
    public static long Bytes2Int64(byte[] byteArray, int offset, int bytecnt) {
        long int64 = 0;

        for(int iter = bytecnt; iter > 0; iter--)
        {
            int64 |= ((long) JavaUnsignedByte(byteArray[iter-1 + offset]) << ((bytecnt-iter)*8));
        }

        Log.d("Acme - Helper:", "Bytes2Int64- " + int64);

        return int64;
    }

    /**
     * Converts a byte array containing 2 little-endian bytes to a 16-bit short.<br/>
     *
     * @param byteArray The byte array to be used as the data for conversion. <br/>
     * @param offset    The start index of the element within the array to be converted. <br/>
     * @return Returns the converted value.<br/>
     */
    public static short Bits2Int16(byte[] byteArray, int offset) {
        // Signed result, so {0xFF, 0xFF} gives -1. Bits2Int1632 returns 65535 for the same bytes.
        return (short) ((short) JavaUnsignedByte(byteArray[offset])
                | (short) ((JavaUnsignedByte(byteArray[offset + 1])) << 8)
        );
    }

    //    Converts a byte array containing 2 little-endian bytes to an
    //    unsigned integer (16-bits--stored as Integer).
    public static int Bits2Int1632(byte[] byteArray, int offset) {
        return JavaUnsignedByte(byteArray[offset])
                | ((JavaUnsignedByte(byteArray[offset + 1])) << 8);
    }

    /**
     * Keeps only printable ASCII (32..126) and silently drops every other byte, including NUL. An
     * empty array gives "".
     */
    public static String GetASCII(byte[] DataBuffer) {
        String DataString = "";

        for (int i=0; i< DataBuffer.length; i++)
            if (DataBuffer[i] >= 32 && DataBuffer[i] <= 126)
                DataString = DataString + (char) DataBuffer[i];
        return DataString;
    }

    /**
     * Decodes a packed 32-bit stamp read big-endian. Seconds are bits 0-5, minutes bits 6-11,
     * hours bits 12-16, day bits 17-21, month bits 22-25, and the year offset is bits 26 and up. A
     * raw value of zero maps to Const.DEFAULT_TIME instead of being decoded.
     */
    public static Date GetTime(byte[] Bytes, int offset) {
        Date date;
        long TimeInt = (long)Bytes2Int32(Bytes,offset);
        if (TimeInt == 0)
            date =  Const.DEFAULT_TIME;
        else{
            // The top six bits hold years after 2000, so the year falls in 2000..2063. For
            // example, a field value of 24 gives 2024.
            int yr = ((int)(TimeInt >> 26) & 0x3F) + 2000;
            int mo = (int)(TimeInt >> 22) & 0x0F;
            int dd = (int)(TimeInt >> 17) & 0x1F;
            int hr = (int)(TimeInt >> 12) & 0x1F;
            int mi = (int)(TimeInt >> 6) & 0x3F;
            int se = (int)(TimeInt) & 0x3F;
            @SuppressWarnings("deprecation")
            Date ltDate= new Date(yr - 1900, mo - 1, dd, hr, mi, se);
            date = ltDate;
        }

        return date;
    }

    public static long TimeDiff(long PrevTime) {
        return System.currentTimeMillis() - PrevTime;
    }

    /**
     * Takes a byte value and converts it to a unsigned short value (stored in a signed data type) (8-bit unsigned).<br/>
     * <p>Mainly used to take a byte from a byte array and convert it to a unsigned data type.<br/>
     *
     * @param Bytes The array of bytes to convert.
     * @param offset Offset into byte array.
     * @return The unsigned value of the byte at the offset, or -1 if the offset is past the end of the array.
     */
    public static short CInt8(byte[] Bytes, int offset) {
        // Returns -1 past the end so callers can tell it apart from any real byte, which is
        // 0..255. A negative offset still throws.
        if (offset >= Bytes.length)
            return (short)-1;
        else
            return Helper.JavaUnsignedByte(Bytes[offset]);
    }

    public static short CInt16(byte[] Bytes) {
        return CInt16(Bytes, 0);
    }

    public static short CInt16(byte[] Bytes, int Offset) {
        // Little-endian with no bounds check. Offset + 1 must be inside the array.
        return (short) (JavaUnsignedByte(Bytes[Offset+1]) << 8 | JavaUnsignedByte(Bytes[Offset]) << 0);
    }

    public static int CInt32(byte[] Bytes) {
        return CInt32(Bytes, 0);
    }

    public static int CInt32(byte[] Bytes, int Offset) {
        // With fewer than 4 bytes left this returns 0, which looks the same as a stored zero.
        if ((Offset + 4) > Bytes.length) return 0;
        // Little-endian. For example, {0x01, 0, 0, 0} gives 1.
        return (JavaUnsignedByte(Bytes[Offset+3]) << 24 | JavaUnsignedByte(Bytes[Offset+2]) << 16 | JavaUnsignedByte(Bytes[Offset+1]) << 8 | JavaUnsignedByte(Bytes[Offset]) << 0);
    }

    public static boolean CBool(byte ByteData) {
        // Only exactly 1 counts as true. Values such as 2 or 0xFF are false.
        return (ByteData == 0x01);
    }

    public static double Round(double unrounded, int precision){
        // Narrows to float first, so digits beyond float precision are lost before rounding.
        return Round((float)unrounded, precision);
    }
    public static double Round(float unrounded, int precision) {
        // Rounds the given value down to the number of decimal places stated by precision
        double decimals = (float)Math.pow(10, precision);
        // Uses floor, so it truncates instead of rounding to nearest. For example, Round(2.567f,
        // 2) computes floor(256.7) / 100 = 2.56.
        return Math.floor((int) decimals * unrounded) / decimals;
    }

    public static short JavaUnsignedByte(byte b) {
        // Masks the sign extension away, so 0xFF gives 255 instead of -1.
        return (short)(b & 0xFF);
    }

    public static long JavaUnsignedInt(int i) {
        long mask = 0xFFFFFFFFL;
        return (i & mask);
    }

    // **************************************************************
    // **************************************************************
    // **********************                  **********************
    // **********************     SCREEN VIEW  **********************
    // **********************                  **********************
    // **************************************************************
    // **************************************************************


    public static View composeVINView(Context context, String vin) {
        LinearLayout layout = null;
        // Returns null for an empty VIN, so callers must check before adding the view. A null vin
        // throws.
        if (vin.length() > 0) {
            layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setPadding(10, 5, 10, 5);
            TextView txt = new TextView(context);
            txt.setText("VIN"+"  :  ");
            txt.setTextAppearance(context, R.style.InfoTitle);
            txt.setTextColor(Color.BLACK);
            txt.setTypeface(null, Typeface.BOLD);
            layout.addView(txt);

            TextView txt1 = new TextView(context);
            txt1.setText(vin);
            txt1.setTextAppearance(context, R.style.InfoTitle);
            txt1.setTextColor(Color.BLACK);
            txt1.setTypeface(null, Typeface.BOLD);
            layout.addView(txt1);
        }
        return layout;
    }

    public static View getPacLinkSignatureView( Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(10, 5, 10, 5);
        TextView txt = new TextView(context);
        txt.setTextAppearance(context, R.style.InfoTitle);
        txt.setText("Created by PACLink @ acme");
        txt.setTypeface(null, Typeface.ITALIC);
        layout.addView(txt);
        return layout;
    }

    public static Bitmap createBitmapFromView(View v, int measuredWidth, int measuredHeight){
        // A zero size is replaced with an UNSPECIFIED spec so the view measures to its own content
        // size.
        if(measuredWidth == 0)
            measuredWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        if(measuredHeight == 0)
            measuredHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        v.measure(measuredWidth, measuredHeight);

        Bitmap b = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        v.draw(c);

        return b;
    }

    public static Bitmap createBitmapFromSignatureView(View v, int deviceWidth){

        int measuredWidth = View.MeasureSpec.makeMeasureSpec(deviceWidth, View.MeasureSpec.UNSPECIFIED);
        int measuredHeight = View.MeasureSpec.makeMeasureSpec(70 , View.MeasureSpec.UNSPECIFIED);

        v.measure(measuredWidth, measuredHeight);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());

        // The bitmap is a fixed 70 px high, and anything drawn below that is clipped.
        Bitmap b = Bitmap.createBitmap(deviceWidth, 70 , Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        v.draw(c);

        return b;
    }

    public static Bitmap createBitmapFromScrollView(ScrollView v){

        int mWidth = v.getWidth();
        int mHeight = v.getHeight();
        // The bitmap uses the full content height while the view is measured to the visible
        // height. The ScrollView must have a child.
        int mFullHeight = v.getChildAt(0).getHeight();

        // The original bounds are saved so the view can be put back in place after drawing.
        int left = v.getLeft();
        int right = v.getRight();
        int top = v.getTop();
        int bottom = v.getBottom();

        int measuredWidth = View.MeasureSpec.makeMeasureSpec(mWidth, View.MeasureSpec.EXACTLY);
        int measuredHeight = View.MeasureSpec.makeMeasureSpec(mHeight , View.MeasureSpec.EXACTLY);

        v.measure(measuredWidth, measuredHeight);
        //layout the view at the origin using its measured size
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());

        Bitmap b = Bitmap.createBitmap(mWidth, mFullHeight , Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        v.draw(c);

        measuredHeight = View.MeasureSpec.makeMeasureSpec(mHeight, View.MeasureSpec.EXACTLY);

        // Reset the measure and layout the view back to
        // any other calls that might be rendering that view
        v.measure(measuredWidth, measuredHeight);
        // Restores the on-screen position so later frames are not drawn at the origin.
        v.layout(left, top, right, bottom);

        return b;
    }
}
