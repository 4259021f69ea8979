/*
 * Shows the activation prompt with the box's baptize code, the end date of an expired subscription
 * if one is stored, and a status line. Everything comes from ActivationViewModel, whose states are
 * written from the socket's thread. onDone runs whenever the stored account is found active.
 */
package com.renlelin.livestb.launcher.ui.screen.activation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renlelin.livestb.launcher.R
import com.renlelin.livestb.launcher.util.ActivationUtil
import com.renlelin.livestb.launcher.util.ConnectivityObserver

@Composable
fun ActivationScreen(viewModel: ActivationViewModel, onDone: () -> Unit = {}) {
    val context = LocalContext.current
    // Keyed on the account, so the check runs at start and again when the server sends one.
    LaunchedEffect(viewModel.account) {
        // The check reads the stored account, which onAccount saves before it sets
        // viewModel.account. Each new account reruns it, so onDone can be called more than once.
        if (ActivationUtil.isActivated(context)) onDone()
    }

    // The server's answer first, else how far the link to it has come.
    val link = viewModel.message ?: when {
        // The socket is up but the server has not answered yet.
        viewModel.isSocketConnected -> stringResource(R.string.label_activation_waiting)
        // Unknown counts as still connecting, because the view model starts in Unknown until the
        // observer first reports. Any other status shows no internet.
        viewModel.connection == ConnectivityObserver.Status.Available
                || viewModel.connection == ConnectivityObserver.Status.Unknown -> stringResource(R.string.connecting)
        else -> stringResource(R.string.no_internet_connection)
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = stringResource(R.string.label_activate_box),
                color = Color.White,
                style = MaterialTheme.typography.headlineMedium,
            )
            Spacer(modifier = Modifier.height(16.dp))
            // With no stored code, an empty string fills the format argument, so the label still
            // shows, only without a number.
            Text(
                text = stringResource(R.string.label_activation_code, viewModel.code ?: ""),
                color = Color.White,
                style = MaterialTheme.typography.headlineSmall,
            )
            // The end-date line exists only once an account is known; for example, a first
            // activation with no stored account leaves it out.
            viewModel.account?.let {
                Text(
                    text = stringResource(R.string.label_subscription_ended, it.toDateString()),
                    color = Color.White,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            Spacer(modifier = Modifier.height(32.dp))
            // The status line comes last, below a larger gap, and holds the server's message or
            // the link state worked out above.
            Text(text = link, color = Color.White, style = MaterialTheme.typography.bodyLarge)
        }
    }
}
