/*
 * Provides WfcButton, a Material 3 button with an accent fill and a white label. Test only renders
 * it with a no-op click handler.
 */
package de.norlerex.dev.wfc.theme

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
private fun Test() {
    WfcButton(text = "Test", onClick = {})
}

@Composable
fun WfcButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // When disabled, the container switches to dashGrey while the label stays white. The small
    // corner shape comes from the enclosing MaterialTheme.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = MaterialTheme.shapes.extraSmall,
        colors = ButtonColors(
            containerColor = colorAccent,
            contentColor = Color.White,
            disabledContainerColor = dashGrey,
            disabledContentColor = Color.White
        )
    ) { Text(text) }
}
