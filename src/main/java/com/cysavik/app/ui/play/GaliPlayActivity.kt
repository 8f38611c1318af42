/*
 * Uses the gali kind, with the game name and time extras as heading.
 */
package com.cysavik.app.ui.play

/** Bet on a gali market (extras game_id, game_name, time). */
class GaliPlayActivity : BetPlayScreen("gali") {
    override fun heading() = intent.getStringExtra("game_name").orEmpty() to intent.getStringExtra("time").orEmpty()
}
