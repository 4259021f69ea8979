/*
 * Top-level config pairing an integer v with a Servers value.
 */
package com.renlelin.livestb.launcher.data.entitiy

data class BaseConfig(val v: Int, val servers: Servers)
