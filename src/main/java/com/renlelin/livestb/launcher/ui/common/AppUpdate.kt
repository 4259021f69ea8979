/*
 * Draws an update screen on a transparent full-size box, with a title and subtitle near the bottom
 * and a white-label logo near the top. The texts and the logo sit in two separate full-size
 * columns layered in the same Box, so they overlap rather than stack, and each is placed by its
 * own padding and arrangement. The logo source is chosen in order: embedded base64 data first,
 * then a URL loaded through Coil, then an empty placeholder box.
 */
package com.renlelin.livestb.launcher.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import coil.compose.AsyncImage

import com.renlelin.livestb.launcher.data.entitiy.WhiteLabel
import com.renlelin.livestb.launcher.util.LiveLog

@Composable
fun AppUpdate(
    modifier: Modifier = Modifier,
    whiteLabel: WhiteLabel,
    title: String,
    subTitle: String,
    titleColor: Color = Color.White
) {

    // This container uses a fresh Modifier, so the caller's modifier is applied only to the two
    // inner columns.
    Box(modifier = Modifier.fillMaxSize()
        .background(Color.Transparent, RectangleShape),
        contentAlignment = Alignment.TopCenter) {

        // Bottom arrangement together with 96 dp of bottom padding keeps the subtitle 96 dp above
        // the bottom edge.
        Column(
            modifier = modifier
                .align(Alignment.Center)
                .fillMaxSize()
                .padding(bottom = 96.dp)
            ,verticalArrangement = Arrangement.Bottom
            ,horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Pushes the texts down to the bottom of the column
            Spacer(modifier = Modifier.weight(1f))
            Text(
                title,
                color = titleColor,
                style = MaterialTheme.typography.headlineMedium
            )
            Spacer(
                modifier = Modifier
                    .height(16.dp)
                    .background(Color.Red, RectangleShape)
            )
            Text(
                subTitle,
                color = Color.White,
                fontStyle = FontStyle.Italic,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // This column is declared after the text column, so it is drawn above it in the Box, and
        // its 136 dp top padding starts the logo 136 dp below the top edge.
        Column(
            modifier = modifier
                .align(Alignment.Center)
                .padding(top = 136.dp)
                .fillMaxSize()
            ,verticalArrangement = Arrangement.Top
            ,horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The logo is remembered per white label value, so a pushed white label shows its own.
            val base64Logo = remember(whiteLabel.b64Logo) { whiteLabel.b64Logo }
            // A non-null base64 logo is used even when a URL logo is also set.
            if (base64Logo != null) {
                Box(
                    modifier = Modifier.height(136.dp)
                ) {
                    Base64Image(base64Logo)
                }
            } else {
                // An empty URL means there is no logo to fetch, so no network load is attempted.
                if(whiteLabel.logo.isNotEmpty()){
                    val url = remember(whiteLabel.logo) { whiteLabel.logo }
                    // This log runs on every recomposition of this branch, not only on the first
                    // load.
                    LiveLog.debug("AppUpdate", "Rendering with url $url")
                    AsyncImage(
                        model = url,
                        contentDescription = "MSO Logo",
                        modifier = Modifier
                            .height(136.dp)
                            .zIndex(2f),
                    )
                } else {
                    // When neither logo source is present, this content-free box, a fifth of the
                    // width wide, takes the logo's place.
                    Box(modifier = Modifier.fillMaxWidth(.2f))
                }
            }
        }

    }
}
