/*
 * Lists two authentication steps, Entry and Code, declared in that order.
 */
package com.melrazo.app.auth

enum class AuthStep { Entry, Code }
