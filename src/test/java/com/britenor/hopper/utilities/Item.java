package com.britenor.hopper.utilities;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * The caller's part: a small entity stored by the database tests.
 */
@Entity
public class Item
{
    @Id
    private long id;

    public Item() { }

    public Item(long id) { this.id = id; }
}
