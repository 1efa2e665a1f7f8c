/*
 * Draws a status row: a small indicator picked from the given State, followed by a text label.
 * Each indicator sits in a fixed-size box, so labels line up when rows are stacked. The preview
 * below stacks one row per state.
 */
package de.norlerex.dev.wfc.plugin

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.WatchLater
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import bayern.kickner.loadingdialogs.KittLoadingLightAnimated

@Composable
fun Line(state: State, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Fixed-size slot for the status indicator so the texts stay aligned
        Box(modifier = Modifier.width(35.dp).height(20.dp), contentAlignment = Alignment.Center) {
            when (state) {
                State.Loading -> {
                    // The transparent background lets the row's surface show behind the animated
                    // lights. Its 10 dp height fits inside the 20 dp slot.
                    KittLoadingLightAnimated(
                        lightCount = 6,
                        backgroundColor = Color.Transparent,
                        height = 10.dp
                    )
                }
                State.Success -> {
                    Icon(Icons.Filled.Done, contentDescription = "Done", tint = Color.Green)
                }
                State.Error -> {
                    Icon(Icons.Filled.ErrorOutline, contentDescription = "Error", tint = Color.Red)
                }
                State.Pending -> {
                    // No tint is given, so the icon takes the current default content colour,
                    // unlike the green and red icons above.
                    Icon(Icons.Default.WatchLater, contentDescription = "Error")
                }
            }
        }

        // The label comes after the fixed-width slot, so it starts at the same offset whatever the
        // state.
        Text(text)
    }
}

/**
 * This is a design-time preview that shows all four indicator cases at once.
 */
@Preview
@Composable
fun Preview() {
    Column {
        Line(State.Loading, "Demo Laden")
        Line(State.Success, "Demo Erfolgreich")
        Line(State.Error, "Demo Fehler")
        Line(State.Pending, "Demo Warten")
    }
}
