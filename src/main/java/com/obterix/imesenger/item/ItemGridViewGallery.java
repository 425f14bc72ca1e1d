/*
 * Plain holder for a pair of image URIs, top and bottom.
 */
package com.obterix.imesenger.item;

public class ItemGridViewGallery {
    public String uriTop, uriBottom;
    public ItemGridViewGallery() {
    }

}
