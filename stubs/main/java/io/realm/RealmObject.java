// Replacement for io.realm.RealmObject (see Realm): base class of the realm models.
package io.realm;

public abstract class RealmObject {
}
