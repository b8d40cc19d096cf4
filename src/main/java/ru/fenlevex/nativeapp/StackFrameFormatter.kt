/*
 * Turns one stack frame into class.method:line text, for example Foo.run:42.
 */
package ru.fenlevex.nativeapp

internal object StackFrameFormatter : (StackTraceElement) -> CharSequence {
    override fun invoke(frame: StackTraceElement) = "${frame.className}.${frame.methodName}:${frame.lineNumber}"
}
