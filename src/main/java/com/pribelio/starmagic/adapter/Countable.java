/*
 * Interface with a single count() method that returns an int tally.
 */
package com.pribelio.starmagic.adapter;

public interface Countable {
    int count();
}
