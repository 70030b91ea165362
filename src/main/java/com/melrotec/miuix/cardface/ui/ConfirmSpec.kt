/*
 * Describes a confirmation dialog. destructive is false unless the caller sets it.
 */
package com.melrotec.miuix.cardface.ui

internal data class ConfirmSpec(
    val title: String,
    val message: String,
    val confirmText: String,
    val destructive: Boolean = false,
    val onConfirm: () -> Unit,
)
