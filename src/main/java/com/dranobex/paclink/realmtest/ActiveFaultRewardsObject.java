/*
 * Persists one fault's SPN, FMI, P-code and description as a Realm model object. The public
 * getters and setters route through the realmGet$ and realmSet$ methods, so a RealmObjectProxy
 * subclass that overrides those methods handles every access. A plain instance just reads and
 * writes its own fields.
 */
package com.dranobex.paclink.realmtest;

import io.realm.ActiveFaultRewardsObjectRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

public class ActiveFaultRewardsObject extends RealmObject implements ActiveFaultRewardsObjectRealmProxyInterface {

  private String spn, fmi, pCode, faultDescription;

  /**
   * Only a Realm-made proxy subclass passes this instanceof check; for a plain new instance the
   * context injection is skipped.
   */
  public ActiveFaultRewardsObject() {
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
  }

  /**
   * Calling realmGet$spn() rather than reading the field lets a proxy override supply the value.
   */
  public String getSpn() {
    return realmGet$spn();
  }

  public void setSpn(String spn) {
    realmSet$spn(spn);
  }

  public String getFmi() {
    return realmGet$fmi();
  }

  public void setFmi(String fmi) {
    realmSet$fmi(fmi);
  }

  public String getpCode() {
    return realmGet$pCode();
  }

  public void setpCode(String pCode) {
    realmSet$pCode(pCode);
  }

  public String getFaultDescription() {
    return realmGet$faultDescription();
  }

  public void setFaultDescription(String faultDescription) {
    realmSet$faultDescription(faultDescription);
  }

  /**
   * These accessors satisfy the proxy interface and touch only the local fields; a proxy subclass
   * replaces them.
   */
  @Override
  public String realmGet$faultDescription() {
    return faultDescription;
  }

  @Override
  public String realmGet$fmi() {
    return fmi;
  }

  @Override
  public String realmGet$pCode() {
    return pCode;
  }

  @Override
  public String realmGet$spn() {
    return spn;
  }

  @Override
  public void realmSet$faultDescription(String faultDescription) {
    this.faultDescription = faultDescription;
  }

  @Override
  public void realmSet$fmi(String fmi) {
    this.fmi = fmi;
  }

  @Override
  public void realmSet$pCode(String pCode) {
    this.pCode = pCode;
  }

  @Override
  public void realmSet$spn(String spn) {
    this.spn = spn;
  }
}
