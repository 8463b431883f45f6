/*
 * The short drama channel: a titled page whose only action is going back.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import one.yymh.app.ui.components.WebNavbar

/**
 * Shows only the navbar and a centred label, with no state and no loading, so onBack is the only
 * action the user can take.
 */
@Composable
fun DramaScreen(onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().background(Color(0xFFF7F8FA))) {
        WebNavbar("短剧", onBack = onBack)
        // The Box comes after the navbar in the Column, so fillMaxSize gives it only the height
        // left over and the label is centred below the bar.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("短剧频道", color = Color(0xFF62616A)) }
    }
}
