/*
 * Stand-in for libsu's root shell (com.topjohnwu.superuser.Shell), which no registry serves and
 * which needs the box's su binary. It records each command in the order given, runs none of them
 * on this machine, and answers each as done with no output.
 */
package com.topjohnwu.superuser

import java.util.Collections

abstract class Shell {

    class Result(val out: List<String>, val code: Int) {
        val isSuccess: Boolean get() = code == 0
    }

    class Job(private val commands: List<String>) {
        fun exec(): Result {
            Shell.commands.addAll(commands)
            return Result(emptyList(), 0)
        }
    }

    companion object {
        /** Every command given to the shell so far, in order. */
        @JvmField
        val commands: MutableList<String> = Collections.synchronizedList(mutableListOf())

        @JvmStatic
        fun cmd(vararg commands: String): Job = Job(commands.toList())
    }
}
