/*
 * Declares getter and setter pairs for three string properties, which Realm proxies implement to
 * access stored values.
 */
package io.realm;

public interface GaugesRealmObjectRealmProxyInterface {
    public String realmGet$PIDDirectoryName();
    public void realmSet$PIDDirectoryName(String value);
    public String realmGet$valueResult();
    public void realmSet$valueResult(String value);
    public String realmGet$unitMeasurement();
    public void realmSet$unitMeasurement(String value);
}
