/*
 * The boards of a lounge.
 */
package com.navercorp.nng.android.sdk.api.entity.community

data class Boards(val boards: List<Board>) {
    data class Board(val boardId: Int, val title: String?)
}
