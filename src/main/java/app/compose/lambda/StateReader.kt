/*
 * Returns the current value of its receiver, which must be an o0.s3_2.
 */
package app.compose.lambda

class StateReader(receiver: Any?, owner: Class<*>?, name: String?, signature: String?, flags: Int) :
    kotlin.jvm.internal.q_2(receiver, owner, name, signature, flags) {
    override fun get(): Any? = (receiver as o0.s3_2<*>).value
}
