/*
 * Joins one protocol to one product as a row of its own with a database-generated id. A protocol's
 * products are held as a collection of these links.
 */
package com.telvabex.vahs.calfbook.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class ProtocolProduct {

    @DatabaseField(generatedId = true)
    int id;

    @DatabaseField(canBeNull = false, foreign = true)
    Protocol protocol;

    @DatabaseField(canBeNull = false, foreign = true)
    Product product;

    public ProtocolProduct() {
    }

    public ProtocolProduct(final Protocol protocol, final Product product) {
        this();
        this.protocol = protocol;
        this.product = product;
    }

    /**
     * Both sides must be set and must match under Protocol and Product equality. The generated id
     * is ignored, so two unsaved links to the same pair compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ProtocolProduct)) {
            return false;
        }
        ProtocolProduct other = (ProtocolProduct) obj;
        return other != null && protocol != null && product != null
                && protocol.equals(other.getProtocol())
                && product.equals(other.getProduct());
    }

    /**
     * Example: a protocol hash of 0 from a null name gives just the product's hash.
     */
    @Override
    public int hashCode() {
        return 31 * (protocol == null ? 0 : protocol.hashCode()) + (product == null ? 0 : product.hashCode());
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }
}
