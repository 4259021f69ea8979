/*
 * Carries an IP address with its country, city, state and network provider, as Gson reads it,
 * mapping the short JSON keys co, ci and st onto readable names.
 */
package com.renlelin.livestb.launcher.data.entitiy

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class IpInfo(
    @field:SerializedName("ip") val ip: String,
    @field:SerializedName("co") val country: String,
    @field:SerializedName("ci") val city: String,
    @field:SerializedName("st") val state: String,
    @field:SerializedName("isp") val isp: String
){
    override fun toString(): String {
        return "IpInfo(ip='$ip', country='$country', city='$city', state='$state', isp='$isp')"
    }
}
