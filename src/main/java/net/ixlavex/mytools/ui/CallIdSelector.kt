package net.ixlavex.mytools.ui

import net.ixlavex.mytools.data.CallEntry

/**
 * Geef het id van het opgevraagde gesprek.
 */
internal object CallIdSelector : (CallEntry) -> Long {
    /**
     * Maps a call to its id, so the same call always yields the same value.
     */
    override fun invoke(entry: CallEntry): Long = entry.id
}
