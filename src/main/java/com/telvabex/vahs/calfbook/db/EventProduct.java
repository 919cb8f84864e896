/*
 * ORMLite row that links a product to an Event, with an optional quantity and price; the event is
 * required and the product may be null.
 */
package com.telvabex.vahs.calfbook.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;

/**
 * A product given in an event, with its quantity and price.
 */
@DatabaseTable
public class EventProduct extends SyncableEntity {
    private static final long serialVersionUID = 1L;

    /**
     * As a foreign field only the event's id is stored here, so a loaded row's Event carries just
     * that id until it is refreshed.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    private Event event;

    @DatabaseField(foreign = true)
    private Product product;

    @DatabaseField
    private Integer quantity;

    /**
     * BigDecimal keeps prices exact, so 0.10 is not rounded the way a binary double would round
     * it.
     */
    @DatabaseField
    private BigDecimal price;

    public EventProduct() {
    }

    public EventProduct(Event event, Product product) {
        this.event = event;
        this.product = product;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }
}
