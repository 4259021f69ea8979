/*
 * Holds a subscription account that Gson fills from the matching JSON keys, and turns its expiry
 * time in epoch milliseconds into a locale date string or a count of days left.
 */
package com.renlelin.livestb.launcher.data.entitiy.subscription

import java.text.DateFormat
import java.util.Date
import kotlin.math.ceil

import com.google.gson.annotations.SerializedName

data class Account(
    @SerializedName("coins")
    val coins: Int,
    @SerializedName("msg")
    val msg: String?,
    @SerializedName("customerId")
    val customerId: String,
    @SerializedName("exp")
    val exp: Long,
    @SerializedName("mso")
    val mso: String?
) {

    fun toDateString(): String {
        return DateFormat.getDateInstance().format(Date(this.exp))
    }

    fun toExpDays(): Int {
        // Partial days round up, so 1.5 days left gives 2; an expiry less than a day in the past
        // gives 0, and older ones give negative days.
        return ceil((this.exp - System.currentTimeMillis()) / (1000.0 * 60 * 60 * 24)).toInt()
    }

}
