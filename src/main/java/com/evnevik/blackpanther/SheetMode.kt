/*
 * Which sheet is shown, with None meaning no sheet.
 */
package com.evnevik.blackpanther

internal enum class SheetMode {
    None, AddEntry, Review, Album, ReadingPhoto, PhotoError, Pairing, AllDevices
}
