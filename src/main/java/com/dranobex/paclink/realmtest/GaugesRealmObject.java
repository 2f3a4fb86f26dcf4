/*
 * Persists one gauge reading as a Realm model object: a PID directory name, a value and its unit,
 * all as strings. As in the fault model, the getters and setters go through realmGet$ and
 * realmSet$, so a RealmObjectProxy subclass can intercept them. A plain instance keeps its data in
 * its own fields.
 */
package com.dranobex.paclink.realmtest;

import io.realm.GaugesRealmObjectRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

public class GaugesRealmObject extends RealmObject implements GaugesRealmObjectRealmProxyInterface {

  private String PIDDirectoryName, valueResult, unitMeasurement;

  /**
   * Only a Realm proxy subclass passes this check and gets its object context injected; a plain
   * instance skips it.
   */
  public GaugesRealmObject() {
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
  }

  public String getPIDDirectoryName() {
    return realmGet$PIDDirectoryName();
  }

  public void setPIDDirectoryName(String PIDDirectoryName) {
    realmSet$PIDDirectoryName(PIDDirectoryName);
  }

  /**
   * The value is kept as text, so any number formatting happens before setValueResult is called.
   */
  public String getValueResult() {
    return realmGet$valueResult();
  }

  public void setValueResult(String valueResult) {
    realmSet$valueResult(valueResult);
  }

  public String getUnitMeasurement() {
    return realmGet$unitMeasurement();
  }

  public void setUnitMeasurement(String unitMeasurement) {
    realmSet$unitMeasurement(unitMeasurement);
  }

  @Override
  public String realmGet$PIDDirectoryName() {
    return PIDDirectoryName;
  }

  @Override
  public String realmGet$unitMeasurement() {
    return unitMeasurement;
  }

  @Override
  public String realmGet$valueResult() {
    return valueResult;
  }

  @Override
  public void realmSet$PIDDirectoryName(String PIDDirectoryName) {
    this.PIDDirectoryName = PIDDirectoryName;
  }

  @Override
  public void realmSet$unitMeasurement(String unitMeasurement) {
    this.unitMeasurement = unitMeasurement;
  }

  @Override
  public void realmSet$valueResult(String valueResult) {
    this.valueResult = valueResult;
  }
}
