// Replacement for io.realm.internal.RealmObjectProxy (see io.realm.Realm): no model implements it.
package io.realm.internal;

public interface RealmObjectProxy {

    void realm$injectObjectContext();
}
