/*
 * Records one thing that happened to an animal as an ORMLite row that requires a date, type,
 * protocol name and animal. Optional readings use boxed types, so a missing value stays null
 * instead of becoming zero. The products used are held in an eagerly loaded child collection of
 * EventProduct rows, which ORMLite finds through their foreign field back to the event.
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
public class Event extends SyncableEntity {
    private static final long serialVersionUID = 1L;

    /**
     * Defaults to the moment the object is built, so an event created without setDate is dated
     * now. The column rejects null.
     */
    @DatabaseField(canBeNull = false)
    private Date date = new Date();

    @DatabaseField(canBeNull = false)
    private String type;

    @DatabaseField(foreign = true)
    private Diagnosis diagnosis;

    @DatabaseField(canBeNull = false)
    private String protocolName;

    /**
     * Null means no weight was recorded. The separate primitive weightActual defaults to false
     * when unset.
     */
    @DatabaseField
    private Integer weight;

    @DatabaseField
    private boolean weightActual;

    /**
     * Boxed, so null means no score was taken rather than a score of 0.
     */
    @DatabaseField
    private Short bodyScore;

    @DatabaseField
    private BigDecimal temperature;

    @DatabaseField
    private BigDecimal pregStage;

    @DatabaseField
    private Boolean pregStatus;

    @DatabaseField
    private Boolean postMortem;

    @DatabaseField
    private Boolean castrate;

    @DatabaseField
    private Boolean dehorn;

    @DatabaseField
    private BigDecimal price;

    @DatabaseField(foreign = true)
    private Location destination;

    @DatabaseField
    private String comment;

    /**
     * Required owner of the event. Only the animal's id is stored, and on load the Animal object
     * has just that id until it is refreshed.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    private Animal animal;

    /**
     * Starts as an empty list, so a new, unsaved event can be read without a null check. Because
     * eager is set, ORMLite replaces this field with the child rows when an event is queried.
     */
    @ForeignCollectionField(eager = true)
    private Collection<EventProduct> eventProducts = new ArrayList<EventProduct>();

    public Event() {

    }

    /**
     * Passes the id through to SyncableEntity. Every other field keeps its default, so the date is
     * still set to now.
     */
    public Event(Long id) {
        super(id);
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Diagnosis getDiagnosis() {
        return diagnosis;
    }

    public void setDiagnosis(Diagnosis diagnosis) {
        this.diagnosis = diagnosis;
    }

    public String getProtocolName() {
        return protocolName;
    }

    public void setProtocolName(String protocolName) {
        this.protocolName = protocolName;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public boolean isWeightActual() {
        return weightActual;
    }

    public void setWeightActual(boolean weightActual) {
        this.weightActual = weightActual;
    }

    public Short getBodyScore() {
        return bodyScore;
    }

    public void setBodyScore(Short bodyScore) {
        this.bodyScore = bodyScore;
    }

    public BigDecimal getTemperature() {
        return temperature;
    }

    public void setTemperature(BigDecimal temperature) {
        this.temperature = temperature;
    }

    public BigDecimal getPregStage() {
        return pregStage;
    }

    public void setPregStage(BigDecimal pregStage) {
        this.pregStage = pregStage;
    }

    public Boolean getPregStatus() {
        return pregStatus;
    }

    public void setPregStatus(Boolean pregStatus) {
        this.pregStatus = pregStatus;
    }

    public Boolean getPostMortem() {
        return postMortem;
    }

    public void setPostMortem(Boolean postMortem) {
        this.postMortem = postMortem;
    }

    public Boolean getCastrate() {
        return castrate;
    }

    public void setCastrate(Boolean castrate) {
        this.castrate = castrate;
    }

    public Boolean getDehorn() {
        return dehorn;
    }

    public void setDehorn(Boolean dehorn) {
        this.dehorn = dehorn;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public Location getDestination() {
        return destination;
    }

    public void setDestination(Location destination) {
        this.destination = destination;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Animal getAnimal() {
        return animal;
    }

    public void setAnimal(Animal animal) {
        this.animal = animal;
    }

    public Collection<EventProduct> getEventProducts() {
        return eventProducts;
    }

    public void setEventProducts(Collection<EventProduct> eventProducts) {
        this.eventProducts = eventProducts;
    }
}
