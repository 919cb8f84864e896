/*
 * Defines a named protocol with a type, an optional diagnosis and an eagerly loaded collection of
 * ProtocolProduct links to its products. Protocols are compared by name alone, and
 * ProtocolProduct's equality builds on that comparison.
 */
package com.telvabex.vahs.calfbook.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

@DatabaseTable
public class Protocol extends SyncableEntity {
    private static final long serialVersionUID = 1L;

    @DatabaseField(canBeNull = false)
    private String name;

    @DatabaseField(canBeNull = false)
    private String type;

    /**
     * Not initialised, so it is null on a new protocol until it is set or ORMLite fills it when
     * the row is queried.
     */
    @ForeignCollectionField(eager = true)
    private Collection<ProtocolProduct> products;

    @DatabaseField(foreign = true)
    private Diagnosis diagnosis;

    public String toString() {
        return name;
    }

    /**
     * Two protocols with the same name are equal whatever their ids or types. A protocol with a
     * null name equals nothing, not even itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Protocol)) {
            return false;
        }
        Protocol protocol = (Protocol) obj;
        return protocol != null && name != null && name.equals(protocol.getName());
    }

    /**
     * Uses 0 for a null name, which keeps hashCode consistent with equals because equals never
     * matches such protocols.
     */
    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    public Protocol() {
    }

    public Protocol(Long id) {
        super(id);
    }

    public Protocol(final String name) {
        this();
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Collection<ProtocolProduct> getProducts() {
        return products;
    }

    public void setProducts(Collection<ProtocolProduct> products) {
        this.products = products;
    }

    public Diagnosis getDiagnosis() {
        return diagnosis;
    }

    public void setDiagnosis(Diagnosis diagnosis) {
        this.diagnosis = diagnosis;
    }
}
