/*
 * Shows a black full-screen form with the Wi-Fi address that DHCP assigned and three rows of four
 * editable octet boxes for IP, mask and gateway. On first composition a one-shot effect reads the
 * WifiManager's DHCP info, turns each packed address into dotted text through NetworkUtil, and
 * splits it into the three state lists that the rows render. Edits write only into those lists.
 * The top address text is set from DHCP alone, so typing in the boxes never changes it.
 */
package com.renlelin.livestb.launcher.ui.screen.wizard

import android.content.Context
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.renlelin.livestb.launcher.util.NetworkUtil
import com.renlelin.livestb.launcher.ui.theme.DividerColor
import com.renlelin.livestb.launcher.ui.theme.TextColor

@Composable
fun WizardIpConfigScreen() {
    val context = LocalContext.current
    // The system service is fetched again on every recomposition, but only the DhcpInfo read
    // during the first composition matters, because the effect below runs once and keeps that
    // value.
    val wifiManager =
        context.getSystemService(Context.WIFI_SERVICE) as WifiManager
    val dhcpInfo: DhcpInfo? = wifiManager.dhcpInfo

    // Four empty strings give four boxes before DHCP data arrives, and they stay empty if dhcpInfo
    // is null; each entry holds one octet as typed text.
    val ipAddress = remember { mutableStateListOf("", "", "", "") }

    val netMask = remember { mutableStateListOf("", "", "", "") }

    val gateway = remember { mutableStateListOf("", "", "", "") }

    // Separate from the ipAddress list so the header keeps the DHCP value while the boxes are
    // being edited.
    val ipAddressText = remember { mutableStateOf("") } // Pour l'affichage de l'IP en haut

    // Keyed on Unit, so it runs once per entry into composition and does not refill the boxes, or
    // overwrite edits, on later recompositions.
    LaunchedEffect(Unit) {
        // When DHCP info is null nothing is replaced, and all three rows stay as four empty boxes
        // with an empty header value.
        dhcpInfo?.let {
            val ipText = NetworkUtil.intToInetAddress(it.ipAddress)
            val maskText = NetworkUtil.intToInetAddress(it.netmask)
            val gatewayText = NetworkUtil.intToInetAddress(it.gateway)

            ipAddress.clear()
            ipAddress.addAll(ipText.split("."))
            netMask.clear()
            netMask.addAll(maskText.split("."))
            gateway.clear()
            gateway.addAll(gatewayText.split("."))
            ipAddressText.value = ipText
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopCenter
    ) {
        // The form takes 60% of the screen width; inside every row the label takes weight 0.4 and
        // the value area 0.6, which keeps all value columns lined up.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.6f)
                .fillMaxHeight(1.0f)
                .padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(48.dp))
            // Shows the DHCP-assigned address as read, not the edited octets.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "Wi-Fi IP",
                    modifier = Modifier.weight(0.4f),
                    color = TextColor,
                    style = MaterialTheme.typography.bodyLarge
                )
                Text(
                    text = ipAddressText.value,
                    modifier = Modifier
                        .weight(0.6f)
                        .padding(start = 10.dp),
                    color = TextColor,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
            Spacer(Modifier.height(8.dp))

            // The empty 0.4-weight spacer stands in for a label, so the checkbox starts under the
            // value column of the rows above and below.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.weight(0.4f))
                Row(Modifier.weight(0.6f), verticalAlignment = Alignment.CenterVertically) {
                    // The checked state is the constant true, and the change handler does nothing,
                    // so this box always shows DHCP as on.
                    Checkbox(
                        checked = true, onCheckedChange = {})
                    Text(
                        text = "Auto (DHCP)",
                        color = TextColor,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }

            Spacer(Modifier.height(8.dp))
            HorizontalDivider(thickness = 2.dp, color = DividerColor)
            Spacer(Modifier.height(16.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "IP",
                    modifier = Modifier.weight(0.4f),
                    color = TextColor,
                    style = MaterialTheme.typography.bodyLarge
                )
                Row(Modifier.weight(0.6f), verticalAlignment = Alignment.CenterVertically) {
                    // Iterating a snapshot state list means the row is rebuilt when the DHCP fill
                    // changes its contents, and the number of boxes matches the list size.
                    ipAddress.forEachIndexed { index, _ ->
                        if (index > 0) {
                            Text(
                                text = ".",
                                modifier = Modifier.padding(horizontal = 4.dp),
                                color = TextColor,
                                style = MaterialTheme.typography.bodyLarge
                            )
                        }
                        println("ip index: $index, Value: ${ipAddress[index]}")
                        // The field shows the list entry and writes each keystroke back to the
                        // same index, which is what redraws it; nothing limits the text to digits,
                        // to 0 to 255, or to three characters, and the Number keyboard type is
                        // only a hint to the input method.
                        TextField(
                            value = ipAddress[index],
                            onValueChange = {
                                println("Value[$index] has been changed to $it")
                                ipAddress[index] = it
                            },
                            modifier = Modifier
                                .width(64.dp)
                                .align(Alignment.CenterVertically)
                                .height(52.dp),
                            textStyle = MaterialTheme.typography.titleMedium.copy(
                                color = TextColor,
                                textAlign = TextAlign.Center
                            ),
                            keyboardOptions = KeyboardOptions(
                                autoCorrectEnabled = false,
                                keyboardType = KeyboardType.Number,
                                imeAction = ImeAction.Next
                            ),
                            singleLine = true, // Pour empêcher les retours à la ligne
                            colors = TextFieldDefaults.colors(focusedTextColor = TextColor)
                        )
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "Mask",
                    modifier = Modifier.weight(0.4f),
                    color = TextColor,
                    style = MaterialTheme.typography.bodyLarge
                )
                Row(Modifier.weight(0.6f), verticalAlignment = Alignment.CenterVertically) {
                    // Built the same way as the IP row, bound to the mask list.
                    netMask.forEachIndexed { index, _ ->
                        if (index > 0) {
                            Text(
                                text = ".",
                                modifier = Modifier.padding(horizontal = 4.dp),
                                color = TextColor,
                                style = MaterialTheme.typography.bodyLarge
                            )
                        }
                        // Typed text is stored as is, so the mask can hold any string until other
                        // code checks it.
                        TextField(
                            value = netMask[index],
                            onValueChange = {
                                netMask[index] = it
                            },
                            modifier = Modifier
                                .width(64.dp)
                                .align(Alignment.CenterVertically)
                                .height(52.dp),
                            textStyle = MaterialTheme.typography.titleSmall.copy(
                                color = TextColor,
                                textAlign = TextAlign.Center
                            ),
                            keyboardOptions = KeyboardOptions(
                                autoCorrectEnabled = true,
                                keyboardType = KeyboardType.Number,
                                imeAction = ImeAction.Done
                            ),
                            singleLine = true,
                            colors = TextFieldDefaults.colors(focusedTextColor = TextColor)
                        )
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "Gateway",
                    modifier = Modifier.weight(0.4f),
                    color = TextColor,
                    style = MaterialTheme.typography.bodyLarge
                )
                Row(Modifier.weight(0.6f), verticalAlignment = Alignment.CenterVertically) {
                    // Same layout as the other two rows, bound to the gateway list filled from
                    // DHCP.
                    gateway.forEachIndexed { index, _ ->
                        if (index > 0) {
                            Text(
                                text = ".",
                                modifier = Modifier.padding(horizontal = 4.dp),
                                color = TextColor,
                                style = MaterialTheme.typography.bodyLarge
                            )
                        }
                        // Each box edits only its own gateway octet, and the header and the other
                        // rows stay as they are.
                        TextField(
                            value = gateway[index],
                            onValueChange = {
                                gateway[index] = it
                            },
                            modifier = Modifier
                                .width(64.dp)
                                .align(Alignment.CenterVertically)
                                .height(52.dp),
                            textStyle = MaterialTheme.typography.titleSmall.copy(
                                color = TextColor,
                                textAlign = TextAlign.Center
                            ),
                            keyboardOptions = KeyboardOptions(
                                autoCorrectEnabled = true,
                                keyboardType = KeyboardType.Number,
                                imeAction = ImeAction.Done
                            ),
                            singleLine = true,
                            colors = TextFieldDefaults.colors(focusedTextColor = TextColor)
                        )
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

@Composable
@Preview
fun WizardIpConfigScreenPreview() {
    // Renders the full screen, so the preview also runs the WifiManager lookup and the DHCP
    // effect.
    WizardIpConfigScreen()
}
