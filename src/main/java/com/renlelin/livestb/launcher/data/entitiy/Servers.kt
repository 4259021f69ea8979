/*
 * Holds the img and stream strings together as one value with data-class equality and copying.
 */
package com.renlelin.livestb.launcher.data.entitiy

data class Servers(
    val img: String,
    val stream: String
)
