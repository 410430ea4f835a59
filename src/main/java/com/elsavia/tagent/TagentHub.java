package com.elsavia.tagent;

/**
 * Handed to the manager, its file store and its uploader when they are built. Holds nothing
 * they read.
 */
public class TagentHub {
}
