/*
 * Closed set of session states; only SignedIn carries data: handle, user id and role.
 */
package com.melrazo.app.auth

sealed interface AuthState {
    data object Loading : AuthState
    data object SignedOut : AuthState
    data class SignedIn(val handle: String, val userId: String, val role: String) : AuthState
}
