/*
 * Loads, finds, saves and removes events and the animals they belong to, through ORMLite DAOs
 * taken from the shared CalfBookSQLiteHelper. Loading re-reads foreign references so callers get
 * filled objects, and loadEvent reuses loadAnimalWithFKs for the event's animal. Saving writes the
 * event before its products so they can point to it. Deleting removes rows that have no server id
 * and flags the others as deleted and dirty. reverseStatusEvent builds on deleteEvent, then resets
 * the animal's status and records the change in a History row.
 */
package com.telvabex.vahs.calfbook;

import com.telvabex.vahs.calfbook.db.Animal;
import com.telvabex.vahs.calfbook.db.AnimalSubgroup;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.telvabex.vahs.calfbook.db.Event;
import com.telvabex.vahs.calfbook.db.EventProduct;
import com.telvabex.vahs.calfbook.db.History;
import com.telvabex.vahs.calfbook.db.Location;
import com.telvabex.vahs.calfbook.db.Management;
import com.telvabex.vahs.calfbook.db.Note;
import com.telvabex.vahs.calfbook.db.Product;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Date;

public class EventHelper {
    private EventHelper() {

    }

    /**
     * Returns null when no animal has this id. Otherwise each non-null reference (dam, foster dam,
     * sire, group, herd, location and each subgroup link) is replaced by the row re-read by its
     * id. Group, herd and subgroups all come from the Management table.
     */
    public static Animal loadAnimalWithFKs(long id, CalfBookSQLiteHelper dbHelper) {

        RuntimeExceptionDao<Animal, Long> animalDao = dbHelper.getCachedDao(Animal.class);
        RuntimeExceptionDao<Management, Long> managementDao = dbHelper.getCachedDao(Management.class);
        RuntimeExceptionDao<Location, Long> locationDao = dbHelper.getCachedDao(Location.class);
        dbHelper.getCachedDao(Note.class);

        Animal animal = animalDao.queryForId(id);
        if (animal == null) {
            return null;
        }

        if (animal.getDam() != null) {
            animal.setDam(animalDao.queryForId(animal.getDam().getId()));
        }
        if (animal.getFosterDam() != null) {
            animal.setFosterDam(animalDao.queryForId(animal.getFosterDam().getId()));
        }
        if (animal.getSire() != null) {
            animal.setSire(animalDao.queryForId(animal.getSire().getId()));
        }
        if (animal.getGroup() != null) {
            animal.setGroup(managementDao.queryForId(animal.getGroup().getId()));
        }
        if (animal.getHerd() != null) {
            animal.setHerd(managementDao.queryForId(animal.getHerd().getId()));
        }
        if (animal.getLocation() != null) {
            animal.setLocation(locationDao.queryForId(animal.getLocation().getId()));
        }

        for (AnimalSubgroup as : animal.getSubgroups()) {
            as.setSubgroup(managementDao.queryForId(as.getSubgroup().getId()));
        }

        return animal;
    }

    public static boolean checkAntibioticWarning(long id, CalfBookSQLiteHelper dbHelper) {
        RuntimeExceptionDao<EventProduct, Long> eventProductDao = dbHelper.getCachedDao(EventProduct.class);

        String query = "SELECT COUNT(ep._id) FROM event e " +
                "INNER JOIN eventProduct ep ON e._id=ep.event_id " +
                "INNER JOIN product p ON p._id=ep.product_id " +
                "WHERE e.animal_id=? AND p.antibiotic=1 AND e.deleted=0 AND ep.deleted=0";

        // True when any event of the animal not flagged deleted used at least one product flagged
        // antibiotic=1 and not flagged deleted on the event; the id is bound as a string argument.
        return eventProductDao.queryRawValue(query, Long.toString(id)) > 0;
    }

    /**
     * Each event product's product is refreshed with queryForSameId. The animal goes through
     * loadAnimalWithFKs, so its parents, groups and location are filled as well.
     */
    public static Event loadEvent(long id, CalfBookSQLiteHelper dbHelper) {
        RuntimeExceptionDao<Event, Long> eventDao = dbHelper.getCachedDao(Event.class);
        RuntimeExceptionDao<Product, Long> productDao = dbHelper.getCachedDao(Product.class);
        Event event = eventDao.queryForId(id);
        for (EventProduct product : event.getEventProducts()) {
            product.setProduct(productDao.queryForSameId(product.getProduct()));
        }
        event.setAnimal(loadAnimalWithFKs(event.getAnimal().getId(), dbHelper));
        return event;
    }

    /**
     * Matches the tag exactly among animals not flagged deleted and returns the first hit, or null
     * from queryForFirst when there is none. The checked SQLException from building the query is
     * rethrown unchecked.
     */
    public static Animal findAnimalWithRFID(String cciaTag, CalfBookSQLiteHelper dbHelper) {
        try {
            RuntimeExceptionDao<Animal, Long> animalDao = dbHelper.getCachedDao(Animal.class);
            QueryBuilder<Animal, Long> query = animalDao.queryBuilder();
            query.where().eq("cciaTag", cciaTag).and().eq("deleted", false);
            return animalDao.queryForFirst(query.prepare());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static void saveEvent(Event event, CalfBookSQLiteHelper dbHelper) {
        RuntimeExceptionDao<Event, Long> eventDao = dbHelper.getCachedDao(Event.class);
        RuntimeExceptionDao<EventProduct, Long> eventProductDao = dbHelper.getCachedDao(EventProduct.class);

        // A null id means the event was never stored, so it is inserted; otherwise the existing
        // row is updated.
        boolean newObject = (event.getId() == null);

        // Set before the write so that the stored row carries the dirty flag.
        event.setDirty(true);
        if (newObject) {
            eventDao.create(event);
        } else {
            eventDao.update(event);
        }


        // Runs after the event is written, so a new event already has its id when unsaved products
        // are linked to it with setEvent. Products that already have an id are only updated.
        for (EventProduct product : event.getEventProducts()) {
            if (product.getId() != null) {
                eventProductDao.update(product);
            } else {
                product.setEvent(event);
                eventProductDao.create(product);
            }
        }
    }

    public static void deleteEvent(Event event, CalfBookSQLiteHelper dbHelper) {
        RuntimeExceptionDao<Event, Long> eventDao = dbHelper.getCachedDao(Event.class);
        RuntimeExceptionDao<EventProduct, Long> eventProductDao = dbHelper.getCachedDao(EventProduct.class);

        // Re-reads the event so its product collection reflects what is stored, not what the
        // caller holds.
        event = eventDao.queryForSameId(event);
        for (EventProduct product : event.getEventProducts()) {
            // A product with no server id is deleted outright; one with a server id is kept,
            // flagged deleted and dirty. The event gets the same rule below, after its products.
            if (product.getServerId() == null) {
                eventProductDao.delete(product);
            } else {
                product.setDeleted(true);
                product.setDirty(true);
                eventProductDao.update(product);
            }
        }
        if (event.getServerId() == null) {
            eventDao.delete(event);
        } else {
            event.setDeleted(true);
            event.setDirty(true);
            eventDao.update(event);
        }
    }

    public static void reverseStatusEvent(Event event, CalfBookSQLiteHelper dbHelper) {
        RuntimeExceptionDao<Animal, Long> animalDao = dbHelper.getCachedDao(Animal.class);
        RuntimeExceptionDao<History, Long> historyDao = dbHelper.getCachedDao(History.class);

        // deleteEvent reassigns only its own parameter, so event here is still the caller's
        // object, and its animal reference supplies the id for the reload.
        deleteEvent(event, dbHelper);
        // Revert the animal to the "Current" status
        Animal animal = animalDao.queryForSameId(event.getAnimal());
        if (!"Current".equals(animal.getStatus())) {
            // Built before setStatus so it records the old status going to "Current".
            History history = new History("status", animal.getStatus(), "Current");
            animal.setStatus("Current");
            animal.setDirty(true);

            // The animal is saved first; the history row is then dated, linked to it and created.
            animalDao.update(animal);
            history.setDate(new Date());
            history.setAnimal(animal);
            historyDao.create(history);
        }
    }
}
