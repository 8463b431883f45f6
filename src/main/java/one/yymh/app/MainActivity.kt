/*
 * Hosts the app's Compose UI: each onCreate builds preferences, a repository and an image loader
 * and hands them to YymhAppRoot, while onStart and onStop tell AppStatsReporter about foreground
 * and background moves.
 */
package one.yymh.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import coil.ImageLoader
import coil.compose.LocalImageLoader
import one.yymh.app.data.AppPreferences
import one.yymh.app.data.AppRepository
import one.yymh.app.data.AppStatsReporter

class MainActivity : ComponentActivity() {

    override fun onStart() {
        super.onStart()
        AppStatsReporter.onForeground(applicationContext)
    }

    override fun onStop() {
        // A configuration change recreates the activity; it is not a move to the background.
        if (!isChangingConfigurations) AppStatsReporter.onBackground()
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val preferences = AppPreferences(applicationContext)
        val repository = AppRepository(preferences)
        // Coil fetches images with the OkHttp client the repository supplies, so whatever that
        // client adds to requests applies to images too.
        val imageLoader = ImageLoader.Builder(applicationContext)
            .okHttpClient(repository.imageClient())
            .build()

        setContent {
            // Composables under YymhAppRoot that read Coil's LocalImageLoader get this loader
            // instead of Coil's default.
            CompositionLocalProvider(LocalImageLoader provides imageLoader) {
                YymhAppRoot(preferences, repository, lifecycle)
            }
        }
    }
}
