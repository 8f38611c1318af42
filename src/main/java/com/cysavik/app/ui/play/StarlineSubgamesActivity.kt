/*
 * Uses the starline kind, with the fixed title "Starline" and the slot time.
 */
package com.cysavik.app.ui.play

/** Bet on a starline slot (extras game_id, display_time). */
class StarlineSubgamesActivity : BetPlayScreen("starline") {
    override fun heading() = "Starline" to intent.getStringExtra("display_time").orEmpty()
}
