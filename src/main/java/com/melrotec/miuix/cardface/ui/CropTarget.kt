/*
 * Enum of the two places a crop can be aimed at: Editor or Gallery.
 */
package com.melrotec.miuix.cardface.ui

enum class CropTarget { Editor, Gallery }
