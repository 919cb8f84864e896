/*
 * A join row that links an Animal to a Management subgroup, and the element type of Animal's
 * eagerly loaded subgroups collection. Both foreign keys are required.
 */
package com.telvabex.vahs.calfbook.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class AnimalSubgroup {
    @DatabaseField(generatedId = true)
    int id;

    @DatabaseField(canBeNull = false, foreign = true)
    Animal animal;

    @DatabaseField(canBeNull = false, foreign = true)
    Management subgroup;

    /**
     * ORMLite needs a no-argument constructor to build objects from query rows.
     */
    public AnimalSubgroup() {
    }

    public AnimalSubgroup(Animal animal, Management subgroup) {
        this();
        this.animal = animal;
        this.subgroup = subgroup;
    }

    public Animal getAnimal() {
        return animal;
    }

    public void setAnimal(Animal animal) {
        this.animal = animal;
    }

    public Management getSubgroup() {
        return subgroup;
    }

    public void setSubgroup(Management subgroup) {
        this.subgroup = subgroup;
    }

    /**
     * Two objects are equal when both hold a non-null animal and subgroup that compare equal, and
     * the generated id is ignored. An object with a null animal or subgroup is not equal to
     * anything, not even to itself.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AnimalSubgroup)) {
            return false;
        }
        AnimalSubgroup other = (AnimalSubgroup) o;
        return ((other != null) && (animal != null) && (subgroup != null) && animal.equals(other.getAnimal()) && subgroup.equals(other.getSubgroup()));
    }
}
