package com.renlelin.livestb.launcher

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel

import com.renlelin.livestb.launcher.ui.screen.baptize.BaptizeScreen
import com.renlelin.livestb.launcher.ui.screen.baptize.BaptizeViewModel
import com.renlelin.livestb.launcher.util.BaptizeUtil

@Composable
fun AppInitializer(onCompleted: () -> Unit = {}) {
    val context: Context = LocalContext.current

    // When BaptizeUtil reports the device as baptized, onCompleted runs directly during
    // composition rather than in an effect, and nothing is drawn.
    if (BaptizeUtil.isBaptized(context)) {
        onCompleted()
        return
    }

    // viewModel() returns the instance kept by the nearest ViewModelStoreOwner, so it persists
    // across recompositions.
    val viewModel: BaptizeViewModel = viewModel()

    // Runs on every composition of the not-yet-baptized path
    viewModel.init(context)

    BaptizeScreen(viewModel = viewModel)
}
