/*
 * Lists the admin screen's tabs, each with its upper-case display label.
 */
package com.melrazo.app.admin

internal enum class AdminTab(val label: String) {
    Dashboard("DASHBOARD"), Members("MEMBERS"), Graph("GRAPH"), Sfu("SFU"), Catalogue("CATALOGUE"), Credits("CREDITS")
}
