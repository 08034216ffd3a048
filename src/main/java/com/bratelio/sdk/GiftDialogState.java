/*
 * Mutable pair shared through GiftDialogHolder: the fragment to show and the caller's listener.
 */
package com.bratelio.sdk;

final class GiftDialogState {
    GiftDialogFragment dialogFragment;
    BrateLio.GiftDialogListener listener;
}
