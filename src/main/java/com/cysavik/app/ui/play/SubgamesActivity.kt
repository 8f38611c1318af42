/*
 * Uses the main kind, with the game name as title and no subtitle.
 */
package com.cysavik.app.ui.play

/** Bet on a main market (extras game_id, game_name, default_bet_on "open"/"close"). */
class SubgamesActivity : BetPlayScreen("main") {
    override fun heading() = intent.getStringExtra("game_name").orEmpty() to ""
}
