/*
 * Draws the card body for one member's last known position. It shows a header with a close button,
 * then the age and accuracy of the fix, an extra line when another member has been silent for a
 * while, and the battery state, and, for other members only, buttons to ring or share. The caller
 * owns three state holders: the card reads now to work out each age, so the card is redrawn when
 * now changes. It writes null into selected to close the card and writes the member's id into
 * confirmRing to start the ring confirmation.
 */
package net.ixlavex.mytools.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.ixlavex.mytools.R
import net.ixlavex.mytools.location.Locations

// Card content for one member's last known position.
internal class LocationSeenContent(
    private val seen: Locations.Seen,
    private val isMe: Boolean,
    private val name: String,
    private val selected: MutableState<String?>,
    private val now: MutableLongState,
    private val confirmRing: MutableState<String?>,
    private val ctx: Context,
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = if (isMe) {
                        // The own device is labelled by a format string filled with seen.name,
                        // while other members use the name passed in.
                        stringResource(R.string.loc_this_device_named, seen.name)
                    } else {
                        name
                    },
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                // The click handler is remembered without keys, so it is built once and keeps the
                // selected holder it first captured.
                TextButton(
                    onClick = remember {
                        {
                            selected.value = null
                        }
                    },
                    content = {
                        Icon(imageVector = Icons.Filled.Close, contentDescription = null)
                    }
                )
            }
            // Only a positive accuracy is shown. Zero or a negative value uses the plain text.
            // toInt truncates, so 12.7f shows as 12.
            val text = if (seen.accuracy > 0f) {
                stringResource(
                    R.string.loc_position_measured_accuracy,
                    ago(now.longValue - seen.fixAt),
                    seen.accuracy.toInt()
                )
            } else {
                stringResource(R.string.loc_position_measured, ago(now.longValue - seen.fixAt))
            }
            Text(text = text, style = MaterialTheme.typography.bodySmall)

            // Shown for other members when nothing was heard for over a minute.
            if (!isMe && now.longValue - seen.receivedAt > 60_000L) {
                Text(
                    text = stringResource(
                        R.string.loc_last_heard,
                        ago(now.longValue - seen.receivedAt)
                    ),
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // A negative battery level means it is unknown.
            Text(
                text = if (seen.battery >= 0) {
                    // The charging flag only picks the format string, and both strings get the
                    // same level as their argument.
                    stringResource(
                        if (seen.charging) {
                            R.string.loc_battery_charging
                        } else {
                            R.string.loc_battery
                        },
                        seen.battery
                    )
                } else {
                    stringResource(R.string.loc_battery_unknown)
                },
                style = MaterialTheme.typography.bodySmall
            )

            // Buttons only for other members.
            if (!isMe) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.padding(top = 8.dp)
                ) {
                    // Keyed on seen, so the captured id follows the member shown. Ringing happens
                    // only after confirmation, through RingAction.
                    OutlinedButton(
                        onClick = remember(seen) {
                            {
                                // Asks for confirmation before ringing.
                                confirmRing.value = seen.id
                            }
                        },
                        content = {
                            Text(text = stringResource(R.string.loc_ring))
                        }
                    )
                    // The share handler is not remembered, so every recomposition builds it again
                    // from the current seen and name. It calls ctx.getString because
                    // stringResource can only be called from composable code. With latDeg 48.2,
                    // lonDeg 16.37 and name "A B", the text is geo:48.2,16.37?q=48.2,16.37(A%20B).
                    // Uri.encode keeps spaces or parentheses in the name from breaking the query.
                    OutlinedButton(
                        onClick = {
                            // Shares the position as a geo: URI.
                            ctx.startActivity(
                                systemChooser(
                                    "geo:${seen.latDeg},${seen.lonDeg}" +
                                        "?q=${seen.latDeg},${seen.lonDeg}" +
                                        "(${Uri.encode(name)})",
                                    ctx.getString(R.string.loc_share)
                                )
                            )
                        },
                        content = {
                            Text(text = stringResource(R.string.loc_share))
                        }
                    )
                }
            }
        }
    }
}
