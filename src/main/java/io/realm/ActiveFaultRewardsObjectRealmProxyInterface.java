/*
 * Declares a getter and setter pair for each of four string properties, the accessor contract that
 * Realm model proxies implement.
 */
package io.realm;

public interface ActiveFaultRewardsObjectRealmProxyInterface {
    public String realmGet$faultDescription();
    public void realmSet$faultDescription(String value);
    public String realmGet$spn();
    public void realmSet$spn(String value);
    public String realmGet$fmi();
    public void realmSet$fmi(String value);
    public String realmGet$pCode();
    public void realmSet$pCode(String value);
}
