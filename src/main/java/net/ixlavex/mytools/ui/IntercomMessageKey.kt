/*
 * Turns a message into its id, for use wherever a key is needed.
 */
package net.ixlavex.mytools.ui

import net.ixlavex.mytools.data.IntercomMessage

internal class IntercomMessageKey : (IntercomMessage) -> Any {
    override fun invoke(message: IntercomMessage): Any = message.id
}
