package cn.ixvotra.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import cn.ixvotra.app.navigation.IxvotraApp
import cn.ixvotra.app.ui.design.IxvotraTypography

/** The app's one activity: the five-tab app in a Material theme with the app's typography. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(typography = IxvotraTypography) {
                IxvotraApp()
            }
        }
    }
}
