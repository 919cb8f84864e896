/*
 * Describes a product as an ORMLite row whose columns are all non-null: name, site, units,
 * withdrawal, base weight, units per base, price and an antibiotic flag. Its text form is its
 * name.
 */
package com.telvabex.vahs.calfbook.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;

@DatabaseTable
public class Product extends SyncableEntity {
    private static final long serialVersionUID = 1L;

    @DatabaseField(canBeNull = false)
    private String name;

    @DatabaseField(canBeNull = false)
    private String site;

    @DatabaseField(canBeNull = false)
    private String units;

    /**
     * Primitive ints default to 0, so a product saved without setting withdrawal or baseWeight
     * stores 0 rather than breaking the non-null rule.
     */
    @DatabaseField(canBeNull = false)
    private int withdrawal;

    @DatabaseField(canBeNull = false)
    private int baseWeight;

    /**
     * Unlike the ints, the BigDecimal columns start null, so they must be set before saving or the
     * insert violates the non-null column.
     */
    @DatabaseField(canBeNull = false)
    private BigDecimal unitsBase;

    @DatabaseField(canBeNull = false)
    private BigDecimal price;

    @DatabaseField(canBeNull = false)
    private boolean antibiotic;

    /**
     * Returns the name, or null while the name is unset.
     */
    @Override
    public String toString() {
        return name;
    }

    public Product() {
    }

    public Product(final String name) {
        this();
        this.name = name;
    }

    /**
     * Passes the id to SyncableEntity, and the name stays null.
     */
    public Product(Long id) {
        super(id);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public int getWithdrawal() {
        return withdrawal;
    }

    public void setWithdrawal(int withdrawal) {
        this.withdrawal = withdrawal;
    }

    public int getBaseWeight() {
        return baseWeight;
    }

    public void setBaseWeight(int baseWeight) {
        this.baseWeight = baseWeight;
    }

    public BigDecimal getUnitsBase() {
        return unitsBase;
    }

    public void setUnitsBase(BigDecimal unitsBase) {
        this.unitsBase = unitsBase;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public boolean isAntibiotic() {
        return antibiotic;
    }

    public void setAntibiotic(boolean antibiotic) {
        this.antibiotic = antibiotic;
    }
}
