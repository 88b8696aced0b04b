/*
 * Enumerates the two modes an authentication flow can take: SignIn or SignUp.
 */
package com.melrazo.app.auth

enum class AuthMode { SignIn, SignUp }
