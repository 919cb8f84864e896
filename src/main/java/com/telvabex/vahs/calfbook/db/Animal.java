/*
 * Maps one animal record to its ORMLite table. The scalar fields are columns, and breed, parents,
 * herd, group and location are stored as ids of other entity rows. Subgroups and notes are foreign
 * collections loaded eagerly with the animal. Identity and the id constructor come from
 * SyncableEntity.
 */
package com.telvabex.vahs.calfbook.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

@DatabaseTable
public class Animal extends SyncableEntity {

    /**
     * TagInventoryActivity matches this value against tagInventory.cciaTag to hide tags that are
     * already in use.
     */
    @DatabaseField
    private String cciaTag;

    @DatabaseField
    private String otherTag;

    @DatabaseField
    private String dnaTag;

    /**
     * AnimalSuggestionProvider searches and sorts on this column, and toString prints it first.
     */
    @DatabaseField
    private String dangleTag;

    /**
     * The prefix, number and suffix columns are added to older databases by the version 11 upgrade
     * step.
     */
    @DatabaseField
    private String danglePrefix;

    @DatabaseField
    private String dangleNumber;

    @DatabaseField
    private String dangleSuffix;

    @DatabaseField
    private String tatoo;

    @DatabaseField
    private String brand;

    /**
     * By default ORMLite fills only the id of a foreign field when it loads the row, so the other
     * fields stay unset until the object is refreshed.
     */
    @DatabaseField(foreign = true)
    private Breed breed;

    /**
     * The dam, foster dam and sire fields all reference other rows of this same table.
     */
    @DatabaseField(foreign = true)
    Animal dam;

    @DatabaseField(foreign = true)
    Animal fosterDam;

    @DatabaseField(foreign = true)
    Animal sire;

    /**
     * The column is not nullable, and new objects start as "Current". The version 7 upgrade sets
     * "Current" or "Dead" from the old calfStatus column.
     */
    @DatabaseField(canBeNull = false)
    private String status = "Current";

    /**
     * The herd and group fields use the same Management type and are stored as separate foreign id
     * columns.
     */
    @DatabaseField(foreign = true)
    private Management herd;

    @DatabaseField(foreign = true)
    private Location location;

    @DatabaseField(foreign = true)
    private Management group;

    @DatabaseField
    private String gender;

    @DatabaseField
    private String colour;

    @DatabaseField
    private Date birthDate;

    /**
     * With eager loading, ORMLite fills this collection whenever an animal is queried. The initial
     * empty list serves an object that has not been loaded from the database.
     */
    @ForeignCollectionField(eager = true)
    private Collection<AnimalSubgroup> subgroups = new ArrayList<AnimalSubgroup>();

    @DatabaseField
    private boolean birthDateActual;

    /**
     * ORMLite's default mapping for BigDecimal stores it as text.
     */
    @DatabaseField
    private BigDecimal birthWeight;

    @DatabaseField
    private boolean birthWeightActual;

    /**
     * Boxed rather than primitive, so the column can hold no value.
     */
    @DatabaseField
    private Short calvingEase;

    @ForeignCollectionField(eager = true)
    private Collection<Note> notes = new ArrayList<Note>();

    @DatabaseField
    private String other1;

    @DatabaseField
    private String other2;

    @DatabaseField
    private String other3;

    /**
     * ORMLite needs a no-argument constructor to build objects from query rows.
     */
    public Animal() {
    }

    public Animal(Long id) {
        super(id);
    }

    @Override
    public String toString() {
        // When dangleTag is "A12" and cciaTag is "123456789", this returns "A12 123456789". A null
        // field appears as "null".
        return dangleTag + ' ' + cciaTag;
    }

    public String getCciaTag() {
        return cciaTag;
    }

    public void setCciaTag(String cciaTag) {
        this.cciaTag = cciaTag;
    }

    public String getDangleTag() {
        return dangleTag;
    }

    public void setDangleTag(String dangleTag) {
        this.dangleTag = dangleTag;
    }

    public String getDanglePrefix() {
        return danglePrefix;
    }

    public void setDanglePrefix(String danglePrefix) {
        this.danglePrefix = danglePrefix;
    }

    public String getDangleNumber() {
        return dangleNumber;
    }

    public void setDangleNumber(String dangleNumber) {
        this.dangleNumber = dangleNumber;
    }

    public String getDangleSuffix() {
        return dangleSuffix;
    }

    public void setDangleSuffix(String dangleSuffix) {
        this.dangleSuffix = dangleSuffix;
    }

    public String getDnaTag() {
        return dnaTag;
    }

    public void setDnaTag(String dnaTag) {
        this.dnaTag = dnaTag;
    }

    public String getOtherTag() {
        return otherTag;
    }

    public void setOtherTag(String otherTag) {
        this.otherTag = otherTag;
    }

    public String getTatoo() {
        return tatoo;
    }

    public void setTatoo(String tatoo) {
        this.tatoo = tatoo;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public Animal getDam() {
        return dam;
    }

    public void setDam(Animal dam) {
        this.dam = dam;
    }

    public Animal getFosterDam() {
        return fosterDam;
    }

    public void setFosterDam(Animal fosterDam) {
        this.fosterDam = fosterDam;
    }

    public Animal getSire() {
        return sire;
    }

    public void setSire(Animal sire) {
        this.sire = sire;
    }

    public Management getHerd() {
        return herd;
    }

    public void setHerd(Management herd) {
        this.herd = herd;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Management getGroup() {
        return group;
    }

    public void setGroup(Management group) {
        this.group = group;
    }

    public Collection<AnimalSubgroup> getSubgroups() {
        return subgroups;
    }

    public void setSubgroups(Collection<AnimalSubgroup> subgroups) {
        this.subgroups = subgroups;
    }

    public Collection<Note> getNotes() {
        return notes;
    }

    public void setNotes(Collection<Note> notes) {
        this.notes = notes;
    }

    public Breed getBreed() {
        return breed;
    }

    public void setBreed(Breed breed) {
        this.breed = breed;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getColour() {
        return colour;
    }

    public void setColour(String colour) {
        this.colour = colour;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public boolean isBirthDateActual() {
        return birthDateActual;
    }

    public void setBirthDateActual(boolean birthDateActual) {
        this.birthDateActual = birthDateActual;
    }

    public BigDecimal getBirthWeight() {
        return birthWeight;
    }

    public void setBirthWeight(BigDecimal birthWeight) {
        this.birthWeight = birthWeight;
    }

    public boolean isBirthWeightActual() {
        return birthWeightActual;
    }

    public void setBirthWeightActual(boolean birthWeightActual) {
        this.birthWeightActual = birthWeightActual;
    }

    public Short getCalvingEase() {
        return calvingEase;
    }

    public void setCalvingEase(Short calvingEase) {
        this.calvingEase = calvingEase;
    }

    public String getOther1() {
        return other1;
    }

    public void setOther1(String other1) {
        this.other1 = other1;
    }

    public String getOther2() {
        return other2;
    }

    public void setOther2(String other2) {
        this.other2 = other2;
    }

    public String getOther3() {
        return other3;
    }

    public void setOther3(String other3) {
        this.other3 = other3;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
