/*
 * Loads fault-text lookup tables from tilde-separated CSV assets into public arrays that the fault
 * decoding code scans linearly. init() must be called before any lookup. It picks asset names from
 * the default locale's language, reads each file fully into a line list, then parses each line
 * into a Sources, Descriptions or FMIs entry. getSource() searches the sources table built there.
 * If any step throws, init() nulls every table and rethrows, so a failed load leaves no table
 * populated.
 */
package com.dranobex.paclink.model;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;

public class FaultDescriptor {
    /**
     * Used only by init() to reach the app's assets.
     */
    private Context mContext;

    /**
     * Source names filled by init() and searched by getSource(); null until init() succeeds.
     */
    private Sources[] mFaultSources;
    /**
     * SPN-only entries: they carry SPN and Text, with FMI left at 0 and Code null.
     */
    public Descriptions[] mJ1939Descriptions;
    public Descriptions[] mNamuxDescriptions;
    public Descriptions[] mDisplayDescriptions;
    /**
     * Text for each FMI value, parsed from two-field lines.
     */
    public FMIs[] mFaultFMIs;
    /**
     * Entries keyed by SPN and FMI, with a Code and an optional Text taken from the fourth field.
     */
    public Descriptions[] mMXDescriptions;

    public FaultDescriptor(Context context) {
        mContext = context;
    }

    /**
     * Get source text by source code
     *
     * @param source source code
     * @return the source text, or an empty string if the source is unknown
     */
    public String getSource(int source) {
        // A linear scan that returns the first match, so a duplicate source in the asset shadows
        // the later rows; it throws NullPointerException if init() has not filled the table.
        for (int i = 0; i < mFaultSources.length; i++) {
            if (source == mFaultSources[i].Source) {
                return mFaultSources[i].Text;
            }
        }
        return "";
    }

    private String language;

    /**
     * Initialization of the class
     *
     * @return the initialized instance of the class.
     * @throws Exception Exception
     */
    public FaultDescriptor init() throws Exception {
        // Read once per init(); a language of "es" selects the _es variant of every asset, and any
        // other language selects the default files.
        language = Locale.getDefault().getLanguage();
        InputStream is;

        StringBuffer strContent = new StringBuffer();
        try {
            AssetManager am = mContext.getAssets();
            if (language.equals("es")) {
                is = am.open("Faults_Sources_es.csv");
            } else {
                is = am.open("Faults_Sources.csv");
            }

            if (is != null) {
                // The sources file is decoded with the platform default charset, the J1939 file as
                // UTF-8, and the rest with InputStreamReader's default charset.
                BufferedReader br = new BufferedReader(new InputStreamReader(is, Charset.defaultCharset()));
                String Input;
                ArrayList<String> InputList = new ArrayList<String>();
                while ((Input = br.readLine()) != null) {
                    InputList.add(Input);
                }
                br.close();

                mFaultSources = new Sources[InputList.size() - 1];

                for (int i = 0; i < mFaultSources.length; i++) {
                    // Each line is split on '~', so "7~Text" gives Source 7 and Text "Text"; a
                    // non-numeric first field throws NumberFormatException and aborts the whole
                    // load.
                    String[] InputFields = InputList.get(i).split("~");

                    mFaultSources[i] = new Sources();
                    mFaultSources[i].Source = Integer.parseInt(InputFields[0]);
                    mFaultSources[i].Text = InputFields[1];
                }
            } else {
                Log.e("PGNCollection", "FATAL : Faults Sources.csv could not be opened.");
                return null;
            }

            if (language.equals("es")) {
                is = am.open("Faults J1939_es.csv");
            } else {
                is = am.open("Faults J1939.csv");
            }

            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            System.out.println(br);

            String Input;
            ArrayList<String> InputList = new ArrayList<String>();

            while ((Input = br.readLine()) != null) {
                InputList.add(Input);
            }
            br.close();

            mJ1939Descriptions = new Descriptions[InputList.size() - 1];

            for (int i = 0; i < mJ1939Descriptions.length; i++) {
                String[] InputFields = InputList.get(i).split("~");

                mJ1939Descriptions[i] = new Descriptions();

                mJ1939Descriptions[i].SPN = Integer.parseInt(InputFields[0]);
                mJ1939Descriptions[i].Text = InputFields[1];
            }

            if (language.equals("es")) {
                is = am.open("Faults Namux_es.csv");
            } else {
                is = am.open("Faults Namux.csv");
            }

            br = new BufferedReader(new InputStreamReader(is));
            // The line list is reused, so it must be cleared before each file, or the earlier
            // file's lines would be parsed again.
            InputList.clear();

            while ((Input = br.readLine()) != null) {
                InputList.add(Input);
            }
            br.close();

            mNamuxDescriptions = new Descriptions[InputList.size() - 1];

            for (int i = 0; i < mNamuxDescriptions.length; i++) {
                String[] InputFields = InputList.get(i).split("~");

                mNamuxDescriptions[i] = new Descriptions();

                // Three fields, SPN then FMI then Text; Code is never set for these entries.
                mNamuxDescriptions[i].SPN = Integer.parseInt(InputFields[0]);
                mNamuxDescriptions[i].FMI = Integer.parseInt(InputFields[1]);
                mNamuxDescriptions[i].Text = InputFields[2];
            }

            if (language.equals("es")) {
                is = am.open("Faults Display_es.csv");
            } else {
                is = am.open("Faults Display.csv");
            }

            br = new BufferedReader(new InputStreamReader(is));
            InputList.clear();

            while ((Input = br.readLine()) != null) {
                InputList.add(Input);
            }
            br.close();

            mDisplayDescriptions = new Descriptions[InputList.size() - 1];

            for (int i = 0; i < mDisplayDescriptions.length; i++) {
                String[] InputFields = InputList.get(i).split("~");

                mDisplayDescriptions[i] = new Descriptions();

                // Uses the same three-field layout as the Namux table.
                mDisplayDescriptions[i].SPN = Integer.parseInt(InputFields[0]);
                mDisplayDescriptions[i].FMI = Integer.parseInt(InputFields[1]);
                mDisplayDescriptions[i].Text = InputFields[2];
            }

            if (language.equals("es")) {
                is = am.open("Faults FMIs_es.csv");
            } else {
                is = am.open("Faults FMIs.csv");
            }

            br = new BufferedReader(new InputStreamReader(is));
            InputList.clear();

            while ((Input = br.readLine()) != null) {
                InputList.add(Input);
            }
            br.close();

            mFaultFMIs = new FMIs[InputList.size() - 1];

            for (int i = 0; i < mFaultFMIs.length; i++) {
                String[] InputFields = InputList.get(i).split("~");

                mFaultFMIs[i] = new FMIs();

                // The first field is the FMI number and the second its text.
                mFaultFMIs[i].FMI = Integer.parseInt(InputFields[0]);
                mFaultFMIs[i].Text = InputFields[1];
            }

            if (language.equals("es")) {
                is = am.open("Faults MX_es.csv");
            } else {
                is = am.open("Faults MX.csv");
            }

            br = new BufferedReader(new InputStreamReader(is));
            InputList.clear();

            while ((Input = br.readLine()) != null) {
                InputList.add(Input);
            }

            br.close();

            // Unlike the other tables, every line of this file becomes an entry.
            mMXDescriptions = new Descriptions[InputList.size()];

            for (int i = 0; i < mMXDescriptions.length; i++) {
                String[] InputFields = InputList.get(i).split("~");

                mMXDescriptions[i] = new Descriptions();
                mMXDescriptions[i].SPN = Integer.parseInt(InputFields[0]);
                mMXDescriptions[i].FMI = Integer.parseInt(InputFields[1]);
                mMXDescriptions[i].Code = InputFields[2];
                // The fourth field is optional, and without it Text stays null; the first three
                // fields are required.
                if (InputFields.length > 3) {
                    mMXDescriptions[i].Text = InputFields[3];
                }

                android.util.Log.d("ContentValues", mMXDescriptions[i].Text + " " + mMXDescriptions[i]);
                android.util.Log.d("ContentValues", mMXDescriptions[i].Code + " " + mMXDescriptions[i].Text + " " + mMXDescriptions[i].SPN + " " + mMXDescriptions[i].FMI);
            }

            return this;
        } catch (Exception e) {
            // Clears every table, including ones that had already loaded, before rethrowing the
            // original exception.
            mFaultSources = null;
            mDisplayDescriptions = null;
            mJ1939Descriptions = null;
            mNamuxDescriptions = null;
            mMXDescriptions = null;
            mFaultFMIs = null;

            throw e;
        }
    }

    /**
     * A row of a description table; the class is non-static, so each instance is tied to a
     * FaultDescriptor, and clone() copies all four fields into a new row that shares the String
     * references.
     */
    public final class Descriptions {
        public int SPN;
        public int FMI;
        public String Text;
        public String Code;

        public Descriptions clone() {
            Descriptions temp = new Descriptions();
            temp.SPN = this.SPN;
            temp.FMI = this.FMI;
            temp.Code = this.Code;
            temp.Text = this.Text;
            return temp;
        }
    }

    /**
     * A row of the sources table, pairing a numeric source with its display text.
     */
    public final class Sources {
        public int Source;
        public String Text;

        public Sources clone() {
            Sources temp = new Sources();
            temp.Source = this.Source;
            temp.Text = this.Text;
            return temp;
        }
    }

    /**
     * A row of the FMI table, giving the text for one FMI value.
     */
    public final class FMIs {
        public int FMI;
        public String Text;

        public FMIs clone() {
            FMIs temp = new FMIs();
            temp.FMI = this.FMI;
            temp.Text = this.Text;
            return temp;
        }
    }
}
