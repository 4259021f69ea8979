package com.renlelin.livestb.launcher.data.entitiy

import androidx.annotation.Keep
import z9.b_2

/**
 * Field keys are the short JSON names, e.g. "co" maps to country and "ci" to city.
 */
@Keep
data class IpInfo(
    @field:b_2("ip") val ip: String,
    @field:b_2("co") val country: String,
    @field:b_2("ci") val city: String,
    @field:b_2("st") val state: String,
    @field:b_2("isp") val isp: String
){
    /**
     * All five fields are printed, including ip.
     */
    override fun toString(): String {
        return "IpInfo(ip='$ip', country='$country', city='$city', state='$state', isp='$isp')"
    }
}
