/*
 * Shows a modal loading dialog made of a rounded surface that holds the animated Kitt light, a 12
 * dp gap and the centred message. onDismissRequest is empty and both dismiss flags are off, so
 * neither back press nor outside taps change anything. Only the caller can end it, by no longer
 * calling LoadingDialog. The message is the only input, and the light runs by itself with no
 * parameters.
 */
package bayern.kickner.loadingdialogs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * A dialog with the Kitt light above the message. It cannot be dismissed by the user: it shows as long
 * as the caller keeps it in the composition.
 */
@Composable
fun LoadingDialog(message: String) {
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
    ) {
        // The rounded surface in the theme's surface colour is what the user sees as the dialog
        // box, and the 16 dp padding sits inside it.
        Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.surface) {
            Column(
                modifier = Modifier.padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The light comes first in the column, so it stays above the message whatever the
                // message's length.
                KittLoadingLightAnimated()
                Spacer(modifier = Modifier.height(12.dp))
                Text(text = message, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
            }
        }
    }
}
