/*
 * Exception that carries a numeric server status and puts it in its message.
 */
package ru.fenlevex.nativeapp

class ApiFailure(val status: Int) : Exception("Сервер: $status")
