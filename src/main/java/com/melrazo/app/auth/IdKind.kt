/*
 * Lists three identifier kinds: Handle, Phone and Email.
 */
package com.melrazo.app.auth

enum class IdKind { Handle, Phone, Email }
