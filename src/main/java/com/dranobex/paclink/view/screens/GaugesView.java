/*
 * Shows a screen of live engine and vehicle gauges and keeps an XML snapshot of the same readings
 * in shared preferences. initialize fills mParameters, keyed by PGN value, with one callback per
 * message group. Each callback reads the PGN collection (or fixed demo numbers), sets text and
 * colour on views in the inflated gaugeInfo layout, and splices a <Parameter> block into
 * gaugesXMLBuilder through replaceOrAppendToXML; on most paths it then stores the whole builder
 * under the "Gauges" key. fillLayout runs every callback, first from onCreateView through showUI
 * and then from handleMessage whenever a data update for a mapped PGN arrives. The refresh button
 * and onPause start or stop streaming through toggleGaugesStream, which uses different adaptor
 * calls for adaptor versions 1 and 2, and a delayed handler message stops the stream when no
 * matching data arrives within ten seconds.
 */
package com.dranobex.paclink.view.screens;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dranobex.paclink.controller.IPacLinkControllerInterface;
import com.dranobex.paclink.controller.IPacLinkControllerInterface.AdaptorPGNResponse;
import com.dranobex.paclink.controller.PGNDirectory;
import com.dranobex.paclink.controller.PGNDirectory.PGNs;
import com.dranobex.paclink.controller.PIDDirectory;
import com.dranobex.paclink.controller.PIDDirectory.PID;
import com.dranobex.paclink.helper.Helper;
import com.dranobex.paclink.transferdata.FanStates;
import com.dranobex.paclink.transferdata.SwitchState;
import com.dranobex.paclink.ui.R;
import com.dranobex.paclink.view.PersistentStorage;
import com.thefinestartist.utils.content.ContextUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * mPacLink, mHandler, getPGNRCollection and toast are not declared here, so they come from
 * SuperScreen; handler messages reach this class through the handleMessage override.
 */
public class GaugesView extends SuperScreen {

	/**
	 * Handler message codes used as case labels in handleMessage. Java requires distinct labels,
	 * so neither may equal the other or PACLINK_PGN_DATA_UPDATE.
	 */
	private static final int ADAPTER_TIMEOUT = 47;
    private static final int ONREQUEST_PGNS = 31;
    /**
     * Assigned only by animateRefresh. The refresh button treats a running animation as "stream
     * on", and toggleGaugesStream(false) makes its stream calls only when this is non-null.
     */
    private AnimationDrawable mRefreshAnim;
	private ImageButton mRefresh;
	
	/**
	 * Allowed gap between the odometer and the high-res distance before the odometer text turns
	 * yellow (above 4000) or red (above 10000). In metric mode onCreateView scales both by
	 * 1.609344, giving 6437 and 16093.
	 */
	private int OdometerWarning = 4000;
	private int OdometerAlert = 10000;
	/**
	 * Set to true only by showUI, when the app is ready-to-run; every callback then shows fixed
	 * sample values instead of reading the PGN collection. No shown code sets it back to false.
	 */
	private boolean mIsDemo = false;
	/**
	 * Read once when the instance is built. Callbacks use it only to choose the unit label written
	 * to the XML; they never convert values with it.
	 */
	private boolean mIsMetric = PersistentStorage.get(null).metric();
	/**
	 * Holds a run of <Parameter> blocks with no enclosing root element. replaceOrAppendToXML keeps
	 * one block per parameter name, in the order the names were first written.
	 */
	StringBuilder gaugesXMLBuilder = new StringBuilder();

	/**
	 * Shared-preferences file that receives the XML snapshot under the "Gauges" key. The single
	 * editor below is reused by every callback, and each write goes out with apply().
	 */
	SharedPreferences preferences = ContextUtil.getSharedPreferences("DECISIV_FILE_SENDER",Activity.MODE_PRIVATE);
	SharedPreferences.Editor editor = preferences.edit();

	private View gaugeInfo;
	/**
	 * Maps a PGN value to its Parameter; put replaces on a duplicate key, so there is one entry
	 * per PGN. HashMap has no defined iteration order, so fillLayout and the PID arrays built from
	 * this map run in an unspecified order.
	 */
	private HashMap<Integer, Parameter> mParameters = new HashMap();
	private static String TAG = "GaugesView";
	
	/**
	 * Static, so it is shared by all instances. It is set on every PGN data update and cleared by
	 * deInit.
	 */
	private static boolean mDataReceived = false;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// Must run here, before onCreateView, because showUI there calls fillLayout, which
		// executes the callbacks registered by initialize.
		initialize();
	}

    /**
     * The callbacks are anonymous inner classes, so they read gaugeInfo, mIsDemo and mIsMetric
     * when they run, not when they are registered. gaugeInfo must therefore be inflated before any
     * of them executes.
     */
    public void initialize() {

		// Empties the stored snapshot so a string from before this instance is not left in place;
		// gaugesXMLBuilder starts empty alongside it.
		editor.putString("Gauges", "").apply();

		// EEC1
		mParameters.put(PGNs.EEC1.getValue(), new Parameter(PID.RPM, "770","rpm", PGNDirectory.PGNs.EEC1.getValue(), new IFunction() {
			public void execute(Object obj, int sa) {
				Log.d(TAG, "execute : PGN = " + PGNs.EEC1.getValue());
				TextView txt = (TextView) gaugeInfo.findViewById(R.id.RPMText);
				String val = "";
				if (!mIsDemo) {
					// The Parameter supplies the PGN, and the caller supplies sa, for the RPM
					// lookup; fillLayout passes sa 0.
					short rpm = getPGNRCollection().RPM(((Parameter)obj).pgn,sa);
					val = String.valueOf(rpm);
					// The XML gets the raw reading even when it is negative. Only a value of 0 or
					// more reaches the view, so a negative reading leaves the previous text and
					// colour in place.
					replaceOrAppendToXML("RPM", writeXMLSchema("RPM", "RPM", val, "rpm"));
					if (rpm >= 0) {
						txt.setText(String.valueOf(rpm));
						txt.setTextColor(Color.GREEN);
					}
				} else {
					// Demo text comes from the val string given when the Parameter was registered.
					txt.setText(((Parameter)obj).val);
					txt.setTextColor(Color.GREEN);
					replaceOrAppendToXML("RPM", writeXMLSchema("RPM", "RPM", "550", "rpm"));
				}

				// Each callback persists the entire builder, not just its own block, so the stored
				// string covers every parameter written so far.
				editor.putString("Gauges", gaugesXMLBuilder.toString());
				editor.apply();
			}

		}));
		// Registered under the InletExhaustCond PGN. The XML name is spelled
		// "InletExaustCondition" in all three calls, and replaceOrAppendToXML matches it exactly,
		// so a rename must change every occurrence.
		mParameters.put(PGNs.InletExhaustCond.getValue(), new Parameter(PID.IntakePressure, "2.61","na", PGNDirectory.PGNs.InletExhaustCond.getValue(), new IFunction() {
			public void execute(Object obj, int sa) {
				TextView txt = (TextView) gaugeInfo.findViewById(R.id.BoostPressureText);
				if (!mIsDemo) {
					// Rounded to three decimals by Helper.Round. A negative value leaves the view
					// untouched but is still written to the XML below.
					double boost = Helper.Round(getPGNRCollection().BoostPressure(), 3);
					if(boost>=0) {
						txt.setText(String.valueOf(boost));
						txt.setTextColor(Color.GREEN);
					}
					if(mIsMetric)
						replaceOrAppendToXML("InletExaustCondition", writeXMLSchema("InletExaustCondition","Boost Pressure", String.valueOf(boost),"kpa"));
					else
						replaceOrAppendToXML("InletExaustCondition", writeXMLSchema("InletExaustCondition", "Boost Pressure", String.valueOf(boost), "psi"));
				} else {
					txt.setText(((Parameter)obj).val);
					txt.setTextColor(Color.GREEN);
					replaceOrAppendToXML("InletExaustCondition", writeXMLSchema("InletExaustCondition","Boost Pressure","2.61","psi"));
				}

				editor.putString("Gauges", gaugesXMLBuilder.toString());
				editor.apply();
			}

		}));
		// EEC2
		mParameters.put(PGNs.EEC2.getValue(), new Parameter(PID.PctLoad, "54","na", PGNDirectory.PGNs.EEC2.getValue(), new IFunction() {
			public void execute(Object obj, int sa) {

			
				// Percent load and accelerator position come from the same PGN, and each is shown
				// only when it is 0 or more.
				TextView txt = (TextView) gaugeInfo.findViewById(R.id.PCTLoadText);
				TextView expr = (TextView) gaugeInfo.findViewById(R.id.AcceleratorPositionText);
				if (!mIsDemo) {
					short load = getPGNRCollection().PctLoad();
					// Load goes into the XML unconditionally; accelerator position is recorded
					// only inside its display check.
					replaceOrAppendToXML("PercentLoad", writeXMLSchema("PercentLoad", "Percent Load", Short.toString(load), "%"));
					if (load >= 0) {
						txt.setText(String.valueOf(load));
						txt.setTextColor(Color.GREEN);
					}
					int acc = getPGNRCollection().AccPedPos();
					if(acc>=0) {
						expr.setText(String.valueOf(acc));
						expr.setTextColor(Color.GREEN);
						replaceOrAppendToXML("AcceleratorPosition", writeXMLSchema("AcceleratorPosition", "Accelerator Position", String.valueOf(acc), "%"));
					}
				} else {
					// In demo mode both views show the registered "54", and only percent load is
					// recorded.
					txt.setText(((Parameter)obj).val);
					txt.setTextColor(Color.GREEN);
					expr.setText(((Parameter)obj).val);
					expr.setTextColor(Color.GREEN);
					replaceOrAppendToXML("PercentLoad", writeXMLSchema("PercentLoad","Percent Load", "54","%"));
				}

				editor.putString("Gauges", gaugesXMLBuilder.toString());
				editor.apply();
			}

		}));
		// CC1
		mParameters.put(PGNs.CruiseControlVehSpeed.getValue(), new Parameter(PID.VehSpeed, "54","na", PGNDirectory.PGNs.CruiseControlVehSpeed.getValue(), new IFunction() {
			public void execute(Object obj, int sa) {

				// Besides the two speeds, this callback fills five switch labels that arrive on
				// the same refresh pass.
				TextView vehSpeed = (TextView) gaugeInfo.findViewById(R.id.VehSpeedText);
				TextView crsSpeed = (TextView) gaugeInfo.findViewById(R.id.CruiseSpeedText);
				TextView PBSwitch = (TextView) gaugeInfo.findViewById(R.id.ParkBrakeSwitchText);

				TextView CruiseSwitch = (TextView) gaugeInfo.findViewById(R.id.CruiseSwitchText);
				TextView CruiseResumAcc = (TextView) gaugeInfo.findViewById(R.id.CruiseResumeAccelText);

				TextView ClutchSwitch = (TextView) gaugeInfo.findViewById(R.id.ClutchSwitchText);
				TextView BrakeSwitch = (TextView) gaugeInfo.findViewById(R.id.BrakeSwitchText);

				SwitchState pSw ;
				SwitchState bSw ;
				SwitchState cSw;
				SwitchState crsSw;
				SwitchState resAcc;
				if (!mIsDemo) {
					pSw = getPGNRCollection().ParkBrakeSwitch();
					bSw = getPGNRCollection().BrakeSwitch();
					cSw = getPGNRCollection().ClutchSwitch();
					crsSw = getPGNRCollection().CruiseSwitch();
					resAcc = getPGNRCollection().CruiseResumeAccel();


					// Vehicle speed uses the Parameter's PGN and sa, as RPM does. val is then
					// reused for cruise speed.
					short val = getPGNRCollection().Speed(((Parameter)obj).pgn,sa);
					if(mIsMetric)
						replaceOrAppendToXML("VehicleSpeed", writeXMLSchema("VehicleSpeed","Vehicle Speed", String.valueOf(val),"kph"));
					else
						replaceOrAppendToXML("VehicleSpeed", writeXMLSchema("VehicleSpeed","Vehicle Speed", String.valueOf(val),"mph"));


					// val is a short, so the comparison with 0.0 promotes it to double; 0 or more
					// is shown.
					if (val >= 0.0) {
						vehSpeed.setText(String.valueOf(val));
						vehSpeed.setTextColor(Color.GREEN);
					}

					// CC
					val = getPGNRCollection().CruiseSpeed();
					if(mIsMetric)
						replaceOrAppendToXML("CruiseSpeed", writeXMLSchema("CruiseSpeed","Cruise Speed", String.valueOf(val),"kph"));
					else
						replaceOrAppendToXML("CruiseSpeed", writeXMLSchema("CruiseSpeed","Cruise Speed", String.valueOf(val),"mph"));
					if(val>=0) {
						crsSpeed.setText(String.valueOf(val));
						crsSpeed.setTextColor(Color.GREEN);
					}

				} else {
					vehSpeed.setText(((Parameter)obj).val);
					vehSpeed.setTextColor(Color.GREEN);
					crsSpeed.setText(((Parameter)obj).val);
					crsSpeed.setTextColor(Color.GREEN);
					// Demo switch states: park brake and cruise On, the other three Off.
					pSw = SwitchState.On;
					bSw = SwitchState.Off;
					cSw = SwitchState.Off;
					crsSw = SwitchState.On;
					resAcc = SwitchState.Off;
				}
				// Each label first gets the enum's String.valueOf text, then SetSwitchStateText
				// colours it from that text, so setText must come before the colour call. No
				// switch state is written to the XML.
				CruiseSwitch.setText(String.valueOf(crsSw));
				CruiseResumAcc.setText(String.valueOf(resAcc));
				ClutchSwitch.setText(String.valueOf(cSw));
				BrakeSwitch.setText(String.valueOf(bSw));
				SetSwitchStateText(CruiseSwitch);
				SetSwitchStateText(BrakeSwitch);
				SetSwitchStateText(ClutchSwitch);
				SetSwitchStateText(CruiseResumAcc);
				
				PBSwitch.setText(String.valueOf(pSw));
				SetSwitchStateText(PBSwitch);

				editor.putString("Gauges", gaugesXMLBuilder.toString());
				editor.apply();
			}

		}));
		// FD
		mParameters.put(PGNs.FanDrive.getValue(), new Parameter(PID.FanState, "2.61","na", PGNDirectory.PGNs.FanDrive.getValue(), new IFunction() {
			public void execute(Object obj, int sa) {

				
				TextView fanState = (TextView) gaugeInfo.findViewById(R.id.FanStateText);
				
				// The fan state text goes to the view and to the XML with an empty unit, and
				// SetFanStateText reads the label back to choose the colour.
				FanStates fanSt = null;
				if (!mIsDemo) {
					fanSt = getPGNRCollection().FanState();
				} else {
					fanSt = FanStates.Engine;
				}
				fanState.setText(String.valueOf(fanSt));
				SetFanStateText(fanState);
				replaceOrAppendToXML("FanDrive", writeXMLSchema("FanDrive","Fan State", String.valueOf(fanSt),""));

				editor.putString("Gauges", gaugesXMLBuilder.toString());
				editor.apply();
			}

		}));
		// EFLP
		mParameters.put(PGNs.EngineFluidLevPres.getValue(), new Parameter(PID.OilPressure, "2.61","na", PGNDirectory.PGNs.EngineFluidLevPres.getValue(), new IFunction() {
			public void execute(Object obj, int sa) {

				
				TextView coolantLevel = (TextView) gaugeInfo.findViewById(R.id.CoolantLevelText);

				TextView oilPres = (TextView) gaugeInfo.findViewById(R.id.OilPressureText);
				double OP;
				if (!mIsDemo)
				{
					// CoolantLevel() is rounded to int. A result below 0 shows NA in gray and
					// records N/A with an empty unit.
					int CoolantLevel = Math.round(getPGNRCollection().CoolantLevel());

					if(CoolantLevel<0){
						coolantLevel.setText("NA");
						coolantLevel.setTextColor(Color.GRAY);
						replaceOrAppendToXML("CoolantLevel", writeXMLSchema("CoolantLevel","Coolant Level","N/A",""));
					}
					else {
						coolantLevel.setText(String.valueOf(CoolantLevel));
						coolantLevel.setTextColor(Color.GREEN);
						replaceOrAppendToXML("CoolantLevel", writeXMLSchema("CoolantLevel","Coolant Level", String.valueOf(CoolantLevel),"%"));
					}

					// A negative oil pressure is recorded as N/A and the callback returns at once.
					// The colouring at the end and this callback's preference write are skipped,
					// while the N/A block stays in the builder for the next callback that persists
					// it.
					OP = Helper.Round(getPGNRCollection().OilPressure(), 3);
					if(OP<0.0){
						oilPres.setText("NA");
						oilPres.setTextColor(Color.GRAY);
						replaceOrAppendToXML("OilPressure", writeXMLSchema("OilPressure", "Oil Pressure", "N/A", ""));
						return;
					}
					if(mIsMetric)
						replaceOrAppendToXML("OilPressure", writeXMLSchema("OilPressure","Oil Pressure", String.valueOf(OP),"kpa"));
					else
						replaceOrAppendToXML("OilPressure", writeXMLSchema("OilPressure","Oil Pressure", String.valueOf(OP),"psi"));

				} // end if
				else {
					coolantLevel.setText("100");
					coolantLevel.setTextColor(Color.GREEN);
					oilPres.setText("40.7");
					oilPres.setTextColor(Color.GREEN);
					replaceOrAppendToXML("CoolantLevel", writeXMLSchema("CoolantLevel", "Coolant Level", "100","%"));
					replaceOrAppendToXML("OilPressure", writeXMLSchema("OilPressure","Oil Pressure","40.7","psi"));
					OP = 40.7;
				} // end else


				// Colour bands apply to both live and demo values: exactly 0 is yellow, below 20
				// or above 100 is red, anything else is green. For example 15.2 turns red and the
				// demo 40.7 green. The single | evaluates both comparisons and gives the same
				// result as ||.
				if (OP == 0.0) {
					oilPres.setTextColor(Color.YELLOW);

				} else if (OP < 20.0 | OP > 100.0) {
					oilPres.setTextColor(Color.RED);


				} else {
					oilPres.setTextColor(Color.GREEN);

				}
				// For live data this is the only place the oil pressure text is set, apart from
				// the NA case.
				oilPres.setText(String.valueOf(OP));


				editor.putString("Gauges", gaugesXMLBuilder.toString());
				editor.apply();
			}

		}));

		// ET
		mParameters.put(PGNs.EngineTemp.getValue(), new Parameter(PID.OilTemp, "2.61","na", PGNDirectory.PGNs.EngineTemp.getValue(), new IFunction() {
			public void execute(Object obj, int sa) {

				
				TextView coolantTemp = (TextView) gaugeInfo.findViewById(R.id.CoolantTempText);				

				TextView oilTemp = (TextView) gaugeInfo.findViewById(R.id.OilTempText);
				if (!mIsDemo)
				{
					// Both temperatures are rounded to int. Any result below 0 shows NA and
					// records N/A; otherwise the value is shown green and recorded with C or F,
					// depending on mIsMetric.
					int CoolantTemp = Math.round(getPGNRCollection().CoolantTemp());
					if(CoolantTemp<0)
					{
						coolantTemp.setText("NA");
						coolantTemp.setTextColor(Color.GRAY);
						replaceOrAppendToXML("CoolantTemp", writeXMLSchema("CoolantTemp","Coolant Temp","N/A",""));
					}
					else
					{
						coolantTemp.setText(String.valueOf(CoolantTemp));
						coolantTemp.setTextColor(Color.GREEN);
						if(mIsMetric)
							replaceOrAppendToXML("CoolantTemp", writeXMLSchema("CoolantTemp","Coolant Temp",String.valueOf(CoolantTemp),"C"));
						else
							replaceOrAppendToXML("CoolantTemp", writeXMLSchema("CoolantTemp","Coolant Temp",String.valueOf(CoolantTemp),"F"));
					}

					int OilTemp = Math.round(getPGNRCollection().OilTemp());
					if(OilTemp < 0){
						oilTemp.setText("NA");
						oilTemp.setTextColor(Color.GRAY);
						replaceOrAppendToXML("OilTemp", writeXMLSchema("OilTemp","Oil Temp","N/A",""));

					}
					else{
						oilTemp.setText(String.valueOf(OilTemp));
						oilTemp.setTextColor(Color.GREEN);
						if(mIsMetric)
							replaceOrAppendToXML("OilTemp", writeXMLSchema("OilTemp","Oil Temp",String.valueOf(OilTemp),"C"));
						else
							replaceOrAppendToXML("OilTemp", writeXMLSchema("OilTemp","Oil Temp",String.valueOf(OilTemp),"F"));
					}

				} else {
					coolantTemp.setText("180");
					coolantTemp.setTextColor(Color.GREEN);
					oilTemp.setText("150");
					oilTemp.setTextColor(Color.GREEN);
					replaceOrAppendToXML("CoolantTemp", writeXMLSchema("CoolantTemp","Coolant Temp", "180","F"));
					replaceOrAppendToXML("OilTemp", writeXMLSchema("OilTemp","Oil Temp","150","F"));
				}



				editor.putString("Gauges", gaugesXMLBuilder.toString());
				editor.apply();
			}

		}));
		// TF
		mParameters.put(PGNs.TransmissionFluids.getValue(), new Parameter(PID.TransTemp, "2.61","na", PGNDirectory.PGNs.TransmissionFluids.getValue(), new IFunction() {
			public void execute(Object obj, int sa) {

				
				TextView TransmissionTemp = (TextView) gaugeInfo.findViewById(R.id.TransTempText);

				if (!mIsDemo)
				{
					// The NA cut-off here is -250, not 0: -10 displays, -273 shows NA, and a
					// reading above 250 turns red. The XML key is spelled "TansmissionTemp" in
					// every call and must stay identical for replaceOrAppendToXML to find the
					// existing block.
					int TransTemp = Math.round(getPGNRCollection().TransTemp());
					if(TransTemp  <= -250){
						TransmissionTemp.setText("NA");
						TransmissionTemp.setTextColor(Color.GRAY);
						replaceOrAppendToXML("TansmissionTemp", writeXMLSchema("TansmissionTemp", "Trans Temp", "N/A", ""));
					}
					else{
						if(mIsMetric)
							replaceOrAppendToXML("TansmissionTemp", writeXMLSchema("TansmissionTemp", "Trans Temp", String.valueOf(TransTemp),"C"));
						else
							replaceOrAppendToXML("TansmissionTemp", writeXMLSchema("TansmissionTemp", "Trans Temp",  String.valueOf(TransTemp), "F"));
						if(TransTemp > 250){
							TransmissionTemp.setTextColor(Color.RED);
							TransmissionTemp.setText(String.valueOf(TransTemp));
						}else{
							TransmissionTemp.setTextColor(Color.GREEN);
							TransmissionTemp.setText(String.valueOf(TransTemp));
						}
					}

				} else {
					TransmissionTemp.setText("200");
					TransmissionTemp.setTextColor(Color.GREEN);
					replaceOrAppendToXML("TansmissionTemp",writeXMLSchema("TansmissionTemp", "Trans Temp", "200","F"));
				}


				editor.putString("Gauges", gaugesXMLBuilder.toString());
				editor.apply();
			}

		}));
		// B1
		mParameters.put(PGNs.Brakes.getValue(), new Parameter(PID.BrakeAirPressure, "2.61","na", PGNDirectory.PGNs.Brakes.getValue(), new IFunction() {
			public void execute(Object obj, int sa) {

				
				TextView brakeAppText = (TextView) gaugeInfo.findViewById(R.id.BrakeAppPressureText);
				TextView brakePrimaryText = (TextView) gaugeInfo.findViewById(R.id.BrakePrimaryPressureText);
				TextView brakeSecondaryText = (TextView) gaugeInfo.findViewById(R.id.BrakeSecondaryPressureText);

				if (!mIsDemo)
				{
					double BrakeAppPressure = Helper.Round(getPGNRCollection().BrakeAppPressure(), 3);
					double BrakePrimaryPressure = Helper.Round(getPGNRCollection().BrakePrimaryPressure(), 3);
					double BrakeSecondaryPressure = Helper.Round(getPGNRCollection().BrakeSecondaryPressure(), 3);

					// All three pressures are set as text first, and the checks further down
					// overwrite the text with NA when a value is negative.
					brakeAppText.setText(String.valueOf(BrakeAppPressure));
					brakePrimaryText.setText(String.valueOf(BrakePrimaryPressure));
					brakeSecondaryText.setText(String.valueOf(BrakeSecondaryPressure));
					// Only non-negative readings are recorded here, with kpa or psi. Negative ones
					// are recorded as N/A by the checks below.
					if(mIsMetric){
						if(BrakeAppPressure>=0.0)
							replaceOrAppendToXML("BrakesApp", writeXMLSchema("BrakesApp","Brake App Pressure",String.valueOf(BrakeAppPressure),"kpa"));
						if(BrakePrimaryPressure>=0.0)
							replaceOrAppendToXML("BrakesPrimary",writeXMLSchema("BrakesPrimary","Brake Primary Pressure",String.valueOf(BrakePrimaryPressure),"kpa"));
						if(BrakeSecondaryPressure>=0.0)
							replaceOrAppendToXML("BrakesSecondary",writeXMLSchema("BrakesSecondary","Brake Secondary Pressure",String.valueOf(BrakeSecondaryPressure),"kpa"));
					}
					else{
						if(BrakeAppPressure>=0.0)
							replaceOrAppendToXML("BrakesApp",writeXMLSchema("BrakesApp","Brake App Pressure",String.valueOf(BrakeAppPressure),"psi"));
						if(BrakePrimaryPressure>=0.0)
							replaceOrAppendToXML("BrakesPrimary",writeXMLSchema("BrakesPrimary","Brake Primary Pressure",String.valueOf(BrakePrimaryPressure),"psi"));
						if(BrakeSecondaryPressure>=0.0)
							replaceOrAppendToXML("BrakesSecondary",writeXMLSchema("BrakesSecondary","Brake Secondary Pressure",String.valueOf(BrakeSecondaryPressure),"psi"));
					}


					// The application pressure has three bands: below 0 is NA, exactly 0 is
					// yellow, and anything above 0 is green.
					if (BrakeAppPressure < 0.0) {
						brakeAppText.setText("NA");
						brakeAppText.setTextColor(Color.GRAY);
						replaceOrAppendToXML("BrakesApp", writeXMLSchema("BrakesApp","Brake App Pressure","N/A",""));
					} else if (BrakeAppPressure == 0.0) {
						brakeAppText.setTextColor(Color.YELLOW);
					} else {
						brakeAppText.setTextColor(Color.GREEN);

					}
					// Primary and secondary pressures share four bands: below 0 is NA gray,
					// exactly 0 is yellow, above 0 but under 65 is red, and 65 or more is green.
					// For example 60.5 is red and 121 is green.
					if (BrakePrimaryPressure < 0.0) {
						brakePrimaryText.setText("NA");
						brakePrimaryText.setTextColor(Color.GRAY);
						replaceOrAppendToXML("BrakesPrimary", writeXMLSchema("BrakesPrimary","Brake Primary Pressure","N/A",""));

					} else if (BrakePrimaryPressure == 0.0) {
						brakePrimaryText.setTextColor(Color.YELLOW);
					} else if (BrakePrimaryPressure < 65.0) {
						brakePrimaryText.setTextColor(Color.RED);

					} else {
						brakePrimaryText.setTextColor(Color.GREEN);

					}
					if (BrakeSecondaryPressure < 0.0) {
						brakeSecondaryText.setText("NA");
						brakeSecondaryText.setTextColor(Color.GRAY);
						replaceOrAppendToXML("BrakesSecondary", writeXMLSchema("BrakesSecondary","Brake Secondary Pressure","N/A",""));

					} else if (BrakeSecondaryPressure == 0.0) {
						brakeSecondaryText.setTextColor(Color.YELLOW);
					} else if (BrakeSecondaryPressure < 65.0) {
						brakeSecondaryText.setTextColor(Color.RED);

					} else {
						brakeSecondaryText.setTextColor(Color.GREEN);

					}
				} else {
					brakeAppText.setText("43.7");
					brakePrimaryText.setText("121");
					brakeSecondaryText.setText("123");
					brakeAppText.setTextColor(Color.GREEN);
					brakePrimaryText.setTextColor(Color.GREEN);
					brakeSecondaryText.setTextColor(Color.GREEN);
					replaceOrAppendToXML("BrakesApp", writeXMLSchema("BrakesApp","Brake App Pressure","43.7","psi"));
					replaceOrAppendToXML("BrakesPrimary",writeXMLSchema("BrakesPrimary","Brake Primary Pressure", "121","psi"));
					replaceOrAppendToXML("BrakesSecondary", writeXMLSchema("BrakesSecondary", "Brake Secondary Pressure","123","psi"));
				}


				editor.putString("Gauges", gaugesXMLBuilder.toString());
				editor.apply();
			}

		}));

		// IO
		mParameters.put(PGNs.IdleOperation.getValue(), new Parameter(PID.IdleHrs, "2.61","na", PGNDirectory.PGNs.IdleOperation.getValue(), new IFunction() {
			public void execute(Object obj, int sa) {

				TextView EngineIdle = (TextView) gaugeInfo.findViewById(R.id.EngIdleText);
				TextView EngineIdlePercentage = (TextView) gaugeInfo.findViewById(R.id.EngineIdlePercent);

				if (!mIsDemo) {

					// Idle hours are shown with US grouping, so 7550.5 appears as 7,550.5. The
					// live XML value is the plain String.valueOf text and is written even when
					// negative.
					double val = Helper.Round(getPGNRCollection().IdleHrs(), 3);

					replaceOrAppendToXML("EngineIdle", writeXMLSchema("EngineIdle", "Engine Idle", String.valueOf(val),"hrs"));
					if (val >= 0.0) {
						EngineIdle.setText(NumberFormat.getNumberInstance(Locale.US).format(val));
						EngineIdle.setTextColor(Color.GREEN);
					}

					// Idle percentage shares the EngineIdlePercent view with the
					// EngineHoursRevolutions callback, whose demo branch sets it to 9.5.
					double temp = Helper.Round(getPGNRCollection().IdlePercentage(), 3);

					replaceOrAppendToXML("IdlePercentage", writeXMLSchema("IdlePercentage" ,"Idle Percentage", String.valueOf(temp), "%"));
					if(temp >= 0.0)
					{
						EngineIdlePercentage.setText(String.valueOf(temp));
						EngineIdlePercentage.setTextColor(Color.GREEN);
					}


				} else {
					replaceOrAppendToXML("EngineIdle", writeXMLSchema("EngineIdle", "Engine Idle", NumberFormat.getNumberInstance(Locale.US).format(7550.5),"hrs"));
					EngineIdle.setText(NumberFormat.getNumberInstance(Locale.US).format(7550.5));
					EngineIdle.setTextColor(Color.GREEN);

				}
				Log.i("TAG", "Final XML Parser: "+ gaugesXMLBuilder);

				editor.putString("Gauges", gaugesXMLBuilder.toString());
				editor.apply();

			}
		}));
		// EHR
		mParameters.put(PGNs.EngineHoursRevolutions.getValue(), new Parameter(PID.TotalHrs, "2.61","na", PGNDirectory.PGNs.EngineHoursRevolutions.getValue(), new IFunction() {
			public void execute(Object obj, int sa) {

				TextView EngineTotalHrs = (TextView) gaugeInfo.findViewById(R.id.EngTotalText);
				TextView EngineIdlePercentage = (TextView) gaugeInfo.findViewById(R.id.EngineIdlePercent);

				if (!mIsDemo) {

					double engTotal = Helper.Round(getPGNRCollection().TotalHrs(), 3);

					// Unlike engine idle, the XML value here is US-formatted, so 79000.2 becomes
					// 79,000.2. It is written even when the reading is negative.
					replaceOrAppendToXML("EngineHoursRevolutions", writeXMLSchema("EngineHoursRevolutions", "Engine Hours Revolution", NumberFormat.getNumberInstance(Locale.US).format(engTotal),"hrs"));
					if (engTotal >= 0.0) {
						EngineTotalHrs.setText(NumberFormat.getNumberInstance(Locale.US).format(engTotal));
						EngineTotalHrs.setTextColor(Color.GREEN);
					}


				} else {

					String total = "79000.2";
						replaceOrAppendToXML("EngineHoursRevolutions", writeXMLSchema("EngineHoursRevolutions", "Engine Hours Revolution", NumberFormat.getNumberInstance(Locale.US).format(Double.valueOf(total)),"hrs"));
						double val= Double.parseDouble(total);

					EngineTotalHrs.setText(NumberFormat.getNumberInstance(Locale.US).format(val));
					EngineTotalHrs.setTextColor(Color.GREEN);
					EngineIdlePercentage.setText("9.5");
					EngineIdlePercentage.setTextColor(Color.GREEN);

				}

				Log.i("TAG", "Final XML Parser: "+ gaugesXMLBuilder);


				editor.putString("Gauges", gaugesXMLBuilder.toString());
				editor.apply();
			}
		}));
		// VD
		mParameters.put(PGNs.VehicleDist.getValue(), new Parameter(PID.HiResDistance, "2.61","na", PGNDirectory.PGNs.EngineHoursRevolutions.getValue(), new IFunction() {
			public void execute(Object obj, int sa) {

				TextView txt = (TextView) gaugeInfo.findViewById(R.id.DistanceText);

				if (!mIsDemo) {

					// Distance() is truncated to int. The grouped text is set first and replaced
					// by NA when the value is negative. This callback and the HiResVehicleDist
					// callback both write DistanceText, so whichever runs later in a fillLayout
					// pass decides the final text.
					int vDist= (int)getPGNRCollection().Distance();
					txt.setText(NumberFormat.getNumberInstance(Locale.US).format(vDist));
					if(vDist < 0){
						txt.setText("NA");
						txt.setTextColor(Color.GRAY);
						replaceOrAppendToXML("VehicleDist", writeXMLSchema("VehicleDist","Vehicle Distance","N/A",""));
					}else{
						if(mIsMetric)
							replaceOrAppendToXML("VehicleDist", writeXMLSchema("VehicleDist", "Vehicle Distance", String.valueOf(vDist),"km"));
						else
							replaceOrAppendToXML("VehicleDist", writeXMLSchema("VehicleDist", "Vehicle Distance", String.valueOf(vDist),"mi"));
						txt.setTextColor(Color.GREEN);
					}


				} else {
					String dist = "179203";
					txt.setText(NumberFormat.getNumberInstance(Locale.US).format(179203));
					txt.setTextColor(Color.GREEN);
					replaceOrAppendToXML("VehicleDist", writeXMLSchema("VehicleDist","Vehicle Distance", NumberFormat.getNumberInstance(Locale.US).format(Double.valueOf(dist)),"mi"));

				}

				Log.i("TAG", "Final XML Parser: "+ gaugesXMLBuilder);

				editor.putString("Gauges", gaugesXMLBuilder.toString());
				editor.apply();
			}
		}));
		// HV
		mParameters.put(PGNs.HiResVehicleDist.getValue(), new Parameter(PID.Odometer, "2.61","na", PGNDirectory.PGNs.EngineHoursRevolutions.getValue(), new IFunction() {
			public void execute(Object obj, int sa) {

				TextView odo = (TextView) gaugeInfo.findViewById(R.id.OdometerText);

				TextView txt = (TextView) gaugeInfo.findViewById(R.id.DistanceText);

				if (!mIsDemo)
				{
					// Both readings are fetched so the odometer can be checked against the
					// high-res distance.
					int Odometer = (int)getPGNRCollection().Odometer();
					int Distance = (int)getPGNRCollection().Distance();

					// Populate Values:
					odo.setText(NumberFormat.getNumberInstance(Locale.US).format(Odometer));
					txt.setText(NumberFormat.getNumberInstance(Locale.US).format(Distance));

					if(mIsMetric){
						if(Odometer>=0){
							replaceOrAppendToXML("Odometer", writeXMLSchema("Odometer", "Odometer", NumberFormat.getNumberInstance(Locale.US).format(Odometer),"km"));

						}
						if(Distance>=0)
							replaceOrAppendToXML("HiResVehicleDist", writeXMLSchema("HiResVehicleDist","High-Res Vehicle Distance", NumberFormat.getNumberInstance(Locale.US).format(Distance),"km"));
					}
					else{
						if(Odometer>=0)
							replaceOrAppendToXML("Odometer", writeXMLSchema("Odometer", "Odometer", NumberFormat.getNumberInstance(Locale.US).format(Odometer),"mi"));
						if(Distance>=0)
							replaceOrAppendToXML("HiResVehicleDist", writeXMLSchema("HiResVehicleDist", "High-Res Vehicle Distance", NumberFormat.getNumberInstance(Locale.US).format(Distance),"mi"));
					}


					if(Odometer<0){
						odo.setText("NA");
						odo.setTextColor(Color.GRAY);
						replaceOrAppendToXML("Odometer", writeXMLSchema("Odometer","Odometer","N/A",""));
					}else if (Distance >= 0) {
						// colour by how far the odometer deviates from the high-res distance
						int odometerDiff = Math.abs(Odometer - Distance);
						// Example: an odometer of 165000 against a distance of 179203 differs by
						// 14203. That is red with the imperial alert of 10000, but only yellow
						// with the metric limits of 6437 and 16093. When the distance is negative,
						// the odometer colour is left as it was.
						if (odometerDiff > OdometerAlert)
							odo.setTextColor(Color.RED);
						else if (odometerDiff > OdometerWarning)
							odo.setTextColor(Color.YELLOW);
						else
							odo.setTextColor(Color.GREEN);
					}
					// The distance label is green for any value of 0 or more; it gets no deviation
					// banding.
					if(Distance<0){
						txt.setText("NA");
						txt.setTextColor(Color.GRAY);
						replaceOrAppendToXML("HiResVehicleDist", writeXMLSchema("HiResVehicleDist","High-Res Vehicle Distance","N/A",""));

					}
					else{
						txt.setTextColor(Color.GREEN);
					}
				} else {

					String dist = "179203";
					String odometer = "165000";
					odo.setText(NumberFormat.getNumberInstance(Locale.US).format(165000));
					// Demo colours are fixed to green without the deviation check.
					odo.setTextColor(Color.GREEN);
					txt.setText(NumberFormat.getNumberInstance(Locale.US).format(179203));
					txt.setTextColor(Color.GREEN);
					replaceOrAppendToXML("Odometer", writeXMLSchema("Odometer","Odometer", NumberFormat.getNumberInstance(Locale.US).format(Double.valueOf(odometer)),"mi"));
					replaceOrAppendToXML("HiResVehicleDist", writeXMLSchema("HiResVehicleDist","High-Res Vehicle Distance", NumberFormat.getNumberInstance(Locale.US).format(Double.valueOf(dist)),"mi"));
				}


				Log.i("TAG", "Final XML Parser: "+ gaugesXMLBuilder);
				editor.putString("Gauges", gaugesXMLBuilder.toString());
				editor.apply();

			}
		}));
		//DEF
		mParameters.put(PGNs.CatalystTank.getValue(), new Parameter(PID.CatalystTank, "2.61","na", PGNDirectory.PGNs.CatalystTank.getValue(), new IFunction() {

			public void execute(Object obj, int sa) {

				TextView defLevel = (TextView) gaugeInfo.findViewById(R.id.DefLevelText);

				TextView defTemp = (TextView) gaugeInfo.findViewById(R.id.DefTempText);

				if (!mIsDemo)
				{
					// DEF temperature uses the same -250 cut-off as transmission temperature,
					// while DEF level uses 0. Both values are set as text first and replaced by NA
					// below when out of range.
					int defT = Math.round(getPGNRCollection().DefTemp());
					short defL = getPGNRCollection().DefLevel();
					defLevel.setText(String.valueOf(defL));
					defTemp.setText(String.valueOf(defT));

					if(mIsMetric){
						if(defL>=0)
							replaceOrAppendToXML("DefLevel", writeXMLSchema("DefLevel","Def Level", String.valueOf(defL),"%"));
						if(defT > -250)
							replaceOrAppendToXML("DefTemp", writeXMLSchema("DefTemp","Def Temp", String.valueOf(defT),"C"));
					}
					else{
						if(defL>=0)
							replaceOrAppendToXML("DefLevel", writeXMLSchema("DefLevel", "Def Level", String.valueOf(defL),"%"));
						if(defT > -250)
							replaceOrAppendToXML("DefTemp", writeXMLSchema("DefTemp", "Def Temp", String.valueOf(defT), "F"));
					}


					if(defL < 0){
						replaceOrAppendToXML("DefLevel", writeXMLSchema("DefLevel","Def Level","N/A",""));
						defLevel.setText("NA");
						defLevel.setTextColor(Color.GRAY);

					}else{
						defLevel.setTextColor(Color.GREEN);
					}

					if (defT <= -250) {
						defTemp.setText("NA");
						replaceOrAppendToXML("DefTemp", writeXMLSchema("DefTemp","Def Temp","N/A",""));
						defTemp.setTextColor(Color.GRAY);

					} else {
						defTemp.setTextColor(Color.GREEN);
					}
					Log.i("TAG", "Final XML Parser: "+ gaugesXMLBuilder);


					editor.putString("Gauges", gaugesXMLBuilder.toString());
					editor.apply();
				}
				else {
					defLevel.setText("25");
					defLevel.setTextColor(Color.GREEN);
					defTemp.setText("150");
					defTemp.setTextColor(Color.GREEN);
				}
			}
		}));

		//EP
		mParameters.put(PGNs.VehicleElectricalPower.getValue(), new Parameter(PID.Charging, "2.61","na", PGNDirectory.PGNs.VehicleElectricalPower.getValue(), new IFunction() {
			public void execute(Object obj, int sa) {

				TextView batteryPotential = (TextView) gaugeInfo.findViewById(R.id.BatteryPotentialText);

				if (!mIsDemo)
				{
					// Bands: below 0 is NA gray, below 12 is red, and 12 or more is green. For
					// example 11.8 is red and the demo 14.5 green. Every non-negative value is
					// recorded in volts.
					double val = Helper.Round(getPGNRCollection().BatteryPotential(), 3);

					batteryPotential.setText(String.valueOf(val));
					if (val < 0.0) {
						batteryPotential.setText("NA");
						batteryPotential.setTextColor(Color.GRAY);
						replaceOrAppendToXML("VehicleElectricalPower", writeXMLSchema("VehicleElectricalPower","Battery Potential","N/A",""));

					} else if (val < 12.0) {
						batteryPotential.setTextColor(Color.RED);
						replaceOrAppendToXML("VehicleElectricalPower", writeXMLSchema("VehicleElectricalPower","Battery Potential", String.valueOf(val),"V"));
					} else {
						batteryPotential.setTextColor(Color.GREEN);

						replaceOrAppendToXML("VehicleElectricalPower", writeXMLSchema("VehicleElectricalPower","Battery Potential", String.valueOf(val),"V"));
					}
				} else {

					replaceOrAppendToXML("VehicleElectricalPower", writeXMLSchema("VehicleElectricalPower","Battery Potential", "14.5","V"));

					batteryPotential.setText("14.5");
					batteryPotential.setTextColor(Color.GREEN);
				}

				Log.i("TAG", "Final XML Parser: "+ gaugesXMLBuilder);

				editor.putString("Gauges", gaugesXMLBuilder.toString());
				editor.apply();
			}

		}));

		mParameters.put(PGNs.FuelEconomy.getValue(), new Parameter(PID.AvgFuelEcon, "15","na", PGNDirectory.PGNs.FuelEconomy.getValue(), new IFunction() {
			public void execute(Object obj, int sa) {

				TextView fuelEconomy = (TextView) gaugeInfo.findViewById(R.id.FuelEconomy);
				double val=0.0;

				if (!mIsDemo)
				{
					// Below 0 shows NA. Otherwise the value is shown with US grouping and recorded
					// as kpl or mpg, then coloured red below 10 and green from 10 up; for example
					// 9.4 is red.
					val = Helper.Round(getPGNRCollection().AvgFuelEcon(), 3);
					if(val<0.0){
						fuelEconomy.setText("NA");
						fuelEconomy.setTextColor(Color.GRAY);
						replaceOrAppendToXML("FuelEconomy", writeXMLSchema("FuelEconomy", "Fuel Economy", "N/A", ""));
					}else{
						fuelEconomy.setText(NumberFormat.getNumberInstance(Locale.US).format(val));
						if(mIsMetric)
							replaceOrAppendToXML("FuelEconomy", writeXMLSchema("FuelEconomy", "Fuel Economy", String.valueOf(val),"kpl"));
						else
							replaceOrAppendToXML("FuelEconomy", writeXMLSchema("FuelEconomy", "Fuel Economy", String.valueOf(val),"mpg"));
						if(val<10.0){
							fuelEconomy.setTextColor(Color.RED);
						}else{
							fuelEconomy.setTextColor(Color.GREEN);
						}
					}

				} else {

					fuelEconomy.setText("11");
					fuelEconomy.setTextColor(Color.GREEN);
					val = 6.022779994155884;
					replaceOrAppendToXML("FuelEconomy", writeXMLSchema("FuelEconomy", "Fuel Economy", String.valueOf(Helper.Round(val, 3)),"mpg"));

				}

				Log.i("TAG", "Final XML Parser: "+ gaugesXMLBuilder);

				editor.putString("Gauges", gaugesXMLBuilder.toString());
				editor.apply();

			}
		}));
	} // end initialize

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		// Sets the screen name from the gauges string resource.
		this.setName(getActivity().getResources().getString(R.string.gauges));

		// gaugeInfo must exist before showUI runs, because fillLayout and every callback find
		// their views through it.
		gaugeInfo = inflater.inflate(R.layout.guage, null, false);
		// Kept hidden until fillLayout has run every callback; fillLayout then shows it and
		// removes the progress bar.
		gaugeInfo.findViewById(R.id.gauge_scrollView).setVisibility(View.INVISIBLE);
			
		// Converts the mile thresholds to kilometres: 4000 * 1.609344 = 6437.376, which truncates
		// to 6437, and 10000 gives 16093. This reads the stored setting again rather than using
		// mIsMetric.
		if(PersistentStorage.get(getActivity()).metric()){
			OdometerWarning = (int) (OdometerWarning * 1.609344f);
			OdometerAlert = (int) (OdometerAlert * 1.609344f);
		}

		setHasOptionsMenu(true);
		showUI();

		mRefresh = (ImageButton) gaugeInfo.findViewById(R.id.refresh_gauge_button);
		mRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button acts only while the app is running.
				if (mPacLink.getAppMode() == IPacLinkControllerInterface.APP_MODE_RUNNING) {
					// stop the stream while refreshing, otherwise start it with a timeout
					if (mRefreshAnim != null && mRefreshAnim.isRunning())
						toggleGaugesStream(false);
					else {
						// Removing any queued timeout first keeps at most one pending. The new one
						// fires after 10000 ms and stops the stream with a toast, unless
						// handleMessage removes it when a matching PGN update arrives.
						mHandler.removeMessages(ADAPTER_TIMEOUT);
						toggleGaugesStream(true);
						mHandler.sendMessageDelayed(mHandler.obtainMessage(ADAPTER_TIMEOUT), 10000);
					}
				}
			}
		});
		return gaugeInfo;
	}

	public void showUI() {
		// Demo mode is chosen only here, from the app mode at view creation: ready-to-run selects
		// the demo values.
		if (mPacLink.getAppMode() == IPacLinkControllerInterface.APP_MODE_READY_TO_RUN)
			mIsDemo = true;

		fillLayout();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Only when connected and on adaptor version 2, every registered PID is requested once in
		// single-packet mode.
		if(mPacLink.getConnectionState() == IPacLinkControllerInterface.ConnectionStates.Connected.getValue()) {
			
		       Iterator mapIterator = mParameters.entrySet().iterator();
		        Map.Entry mapEntry = null;
		        Parameter entry;
		        // Sized to the map and filled in HashMap iteration order, one PID per registered
		        // PGN.
		        PID[] Pids = new PID[mParameters.size()];
	
			 if(mPacLink.getAdaptorVersion() == 2) {	
			        int i = 0;
			        while(mapIterator.hasNext()) {
			        	mapEntry = (Map.Entry)mapIterator.next();
			            entry = (Parameter)mapEntry.getValue();
			            Pids[i] = entry.pid;
			            i++;
			        }
		
			    mPacLink.SendRequestPIDs(Pids, PIDDirectory.Mode.SINGLE_PACKET);
			 }
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Leaving the screen while connected stops streaming.
		if(mPacLink.getConnectionState() == IPacLinkControllerInterface.ConnectionStates.Connected.getValue()) {
			toggleGaugesStream(false);
		}
	}

	/**
	 * Starting needs APP_MODE_RUNNING and first animates the refresh button, which later marks the
	 * stream as on. Adaptor versions other than 1 and 2 get no stream calls, but the animation
	 * still runs.
	 */
	public void toggleGaugesStream(boolean ON) {
		if (ON) {
			if (mPacLink.getAppMode() == IPacLinkControllerInterface.APP_MODE_RUNNING) {
				animateRefresh();
			
			       Iterator mapIterator = mParameters.entrySet().iterator();
			        Map.Entry mapEntry = null;
			        Parameter entry;
			        PID[] Pids = new PID[mParameters.size()];
			        int i = 0;
			        while(mapIterator.hasNext()) {
			        	mapEntry = (Map.Entry)mapIterator.next();
			            entry = (Parameter)mapEntry.getValue();
			            Pids[i] = entry.pid;
			            i++;
			        }
			        
					  // Version 1 clears all streams, switches to single-packet mode, adds stream
					  // 243 carrying every registered PID, starts streaming, and schedules
					  // ONREQUEST_PGNS for 5 seconds later.
					  if(mPacLink.getAdaptorVersion() == 1) { 
					mPacLink.RequestRemoveAllStreams();
					mPacLink.setMode(PIDDirectory.Mode.SINGLE_PACKET);
					mPacLink.RequestAddStream(243, 1000, Pids);
					mPacLink.StartStreaming();
		        	mHandler.sendMessageDelayed(mHandler.obtainMessage(ONREQUEST_PGNS), 5000);
					  } else if(mPacLink.getAdaptorVersion() == 2) { 
					mPacLink.StreamSingleByte(Pids,200);
				}
			}
		} else {
			// These stream calls run only once the animation exists, which means after at least
			// one start.
			if (mRefreshAnim != null) {
				mRefreshAnim.stop();

				mPacLink.StopStreaming();
				mPacLink.RequestRemoveAllStreams();
				mRefresh.setImageResource(R.drawable.ic_refresh1);
			}

			// This cleanup runs whenever the app is running on adaptor version 1. It removes
			// stream 243, the one added in the start path.
			if (mPacLink.getAppMode() == IPacLinkControllerInterface.APP_MODE_RUNNING && mPacLink.getAdaptorVersion() == 1) {
				mPacLink.CleanAllRequests();

				mPacLink.RequestRemoveStream(243);
			}
		}
	}

	/**
	 * Runs every callback with sa 0, whichever PGN triggered the update, then reveals the gauges.
	 * Declared synchronized, so concurrent callers on this instance run one pass at a time.
	 */
	private synchronized void fillLayout() {
        Iterator mapIterator = mParameters.entrySet().iterator();
        Map.Entry mapEntry = null;
        Parameter entry;

        while(mapIterator.hasNext()) {
        	mapEntry = (Map.Entry)mapIterator.next();
            entry = (Parameter)mapEntry.getValue();
            
            entry.func.execute(entry, 0);
        }		
        
		// The progress bar is optional in the layout; when it is present, it is removed after the
		// first fill.
		LinearLayout pb = (LinearLayout) gaugeInfo.findViewById(R.id.progressBar);
		if(pb != null)
			pb.setVisibility(View.GONE);   
		gaugeInfo.findViewById(R.id.gauge_scrollView).setVisibility(View.VISIBLE);
	}

	/**
	 * Picks green, red or yellow by comparing the label's current text with the string forms of On
	 * and Off. Callers set the text before calling it.
	 */
	private void SetSwitchStateText(TextView tw){
		if(tw.getText() == String.valueOf(SwitchState.On))
			tw.setTextColor(Color.GREEN);

		else if(tw.getText() == String.valueOf(SwitchState.Off))
			tw.setTextColor(Color.RED);

		else
			tw.setTextColor(Color.YELLOW);
	}
	/**
	 * Picks red, yellow or green by comparing the label's current text with state strings. Callers
	 * set the text before calling it.
	 */
	private void SetFanStateText(TextView tw){
		if(tw.getText() == String.valueOf(FanStates.Off)){
			tw.setTextColor(Color.RED);
		}
		else if(tw.getText() == String.valueOf(SwitchState.NA)){
			tw.setTextColor(Color.YELLOW);
		}
		else {
			tw.setTextColor(Color.GREEN);
		}
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			switch (msg.what) {
			case ADAPTER_TIMEOUT:
				// The timeout stops streaming and tells the user that no gauge data arrived in
				// time.
				toggleGaugesStream(false);
				toast(getString(R.string.gauge_timeout));
				break;
			case ONREQUEST_PGNS:
				handleOnRequestPGNs();
				break;
			case IPacLinkControllerInterface.PACLINK_PGN_DATA_UPDATE:
				mDataReceived = true;
				AdaptorPGNResponse update = (AdaptorPGNResponse)msg.obj;
				// Only result 1 counts, and the PGN must be a key of mParameters. Any such PGN
				// redraws all gauges and cancels the pending timeout. Message codes without a case
				// fall through the switch with no action.
				if (update.result == 1) {
					if ((mParameters != null) && mParameters.containsKey(update.pgn)) {
						fillLayout();
						mHandler.removeMessages(ADAPTER_TIMEOUT);
					} // end if
				}
				break;
			} // end switch
		} // end try
		catch (Exception ex) {
			ex.printStackTrace();
			toast("Gauge Fragment Error = " + ex.getMessage());
		} // end catch
	} // end handleMessage

	/**
	 * Runs 5 seconds after a version 1 stream starts. It asks once for these five PIDs, and only
	 * if the app is still running.
	 */
	private void handleOnRequestPGNs() {
		if(mPacLink.getAppMode() == IPacLinkControllerInterface.APP_MODE_RUNNING) {
			PID[] Pids = { PID.IdleHrs, PID.TotalHrs, PID.CatalystTank, PID.Odometer, PID.Distance  };
			mPacLink.SendRequestPIDs(Pids);
		}
	}
	
	/**
	 * Clears the shared flag that handleMessage sets on each PGN data update.
	 */
	public static void deInit() {
		mDataReceived = false;
	}

	@Override
	public Bitmap getCaptureBitmap() {
		Bitmap bitmap = null;
		Log.d(TAG, "getCaptureBitmap<<");
		try {
			ScrollView view = (ScrollView)gaugeInfo.findViewById(R.id.gauge_scrollView);
			if(view == null) {
				Log.e(TAG,"getCaptureBitmap : Unexpected error null value");				
			}
			else
			{
				int height = 0;
				
				List<Bitmap> bitmaps = new ArrayList();

				// Measures with exact 0-by-0 specs before the parts are built. The width used
				// afterwards comes from getWidth, the laid-out width, not the measured one.
				view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY));
				int width = view.getWidth();

				// signature and VIN headers are stacked above the gauges
				View headerView = Helper.getPacLinkSignatureView(getActivity());
				if(headerView != null) {
					bitmaps.add(Helper.createBitmapFromSignatureView(headerView, view.getWidth()));
					// The canvas height is the sum of the parts' heights. For example, headers of
					// 120 and 80 over a 2000-pixel scroll capture give a 2200-pixel image.
					height += headerView.getMeasuredHeight();
				}

				if(getPGNRCollection() != null) {
					headerView = Helper.composeVINView(getActivity(), getPGNRCollection().VIN());
					if(headerView != null) {
						bitmaps.add(Helper.createBitmapFromView(headerView, view.getWidth() , 0));
						height += headerView.getMeasuredHeight();
					}
				}

				Bitmap screenBitmap = Helper.createBitmapFromScrollView(view);
				bitmaps.add(screenBitmap);
				height += screenBitmap.getHeight();
				
				// ARGB_8888 uses four bytes per pixel, so the image size grows with the full
				// scroll height.
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	            Canvas canvas = new Canvas(bitmap);
	            canvas.drawColor(Color.WHITE);
				Paint paint = new Paint();
				int iHeight = 0;
	            for (Bitmap bmp : bitmaps) {
	            	canvas.drawBitmap(bmp, 0, iHeight, paint);
	            	iHeight += bmp.getHeight();
	            	// Each part is recycled right after it is drawn, so the bitmaps in the list
	            	// must not be used after this loop.
	            	bmp.recycle();
	            }
			}
		}
		catch(Exception e)
		{
			Log.e(TAG,"getCaptureBitmap : Unexpected exception = " + e.getMessage());
			bitmap = null;
		}
		return (bitmap);
	}

    private void animateRefresh() {
   	    // Swaps in the animation drawable and keeps it in mRefreshAnim; the refresh button and
   	    // toggleGaugesStream read that field to tell whether a stream is on.
   	    mRefresh.setImageResource(R.drawable.refresh_animation);
		mRefreshAnim = (AnimationDrawable) mRefresh.getDrawable();
		mRefreshAnim.start();
    }

	/**
	 * Builds one block with two tabs of indent, three for its children, and a trailing newline.
	 * For example ("RPM", "RPM", "550", "rpm") gives a Parameter named RPM with Desc RPM, Value
	 * 550 and Units rpm. The strings are inserted as given.
	 */
	private String writeXMLSchema(String paramName, String desc, String value, String units){
		return "\t\t<Parameter name=\"" + paramName +"\">" +
				"\n\t\t\t<Desc>" + desc + "</Desc>" +
				"\n\t\t\t<Value>" + value + "</Value>" +
				"\n\t\t\t<Units>" + units + "</Units>" + "\n\t\t</Parameter>\n";
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d(TAG, "onCreateOptionsMenu<<");		
		// Removes the mDefaultCode entry from the menu for this screen.
		menu.removeItem(R.id.mDefaultCode);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Returning false leaves the selection unconsumed after the superclass has handled it.
		return false;
	}

	/**
	 * One gauge registration: pgn for lookups, the demo text in val, the callback, and pid for
	 * stream and request calls. The units argument is not stored.
	 */
	private class Parameter {
        int pgn;
        String val;
        IFunction func;
        PID pid;
        public Parameter(PID pid0, String value, String units, int pgn0, IFunction function) {
        	pgn = pgn0;
            val = value;
            func = function;
            pid = pid0;
        }        
    }
    
    /**
     * fillLayout passes the owning Parameter as object and 0 as sa.
     */
    private interface IFunction {
        public void execute(Object object, int sa);
    }
	
	// Replaces the existing entry for this parameter, or appends a new one.
	private void replaceOrAppendToXML(String parameterName, String xmlParameter){
		String endString = "</Parameter>";
		// Matches the opening text up to the name, without the closing quote, and takes the first
		// occurrence.
		int nameIdx = gaugesXMLBuilder.indexOf("<Parameter name=\"" + parameterName);
		if(nameIdx >= 0){
			int endAt = gaugesXMLBuilder.indexOf(endString, nameIdx);
			// The replaced range runs from that '<' through the next </Parameter>, so the new
			// block takes the old one's place and blocks keep first-seen order. The tabs before
			// the old block and the newline after it stay in the builder.
			gaugesXMLBuilder.replace(nameIdx, endAt + endString.length(), xmlParameter);
		} else {
			// A name not yet present goes at the end, after every block already written.
			gaugesXMLBuilder.append(xmlParameter);
		}
	}
}
