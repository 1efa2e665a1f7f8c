/*
 * Lists the match states a meter reading can have, each with a numeric code, an icon and a display
 * text. The "CLEARLY" and "SIMILAR" variants pair a sure match with an unsure one, for both open
 * and done orders.
 */
package de.norlerex.dev.wfc.plugin.funk.multifunk

import androidx.annotation.DrawableRes
import de.norlerex.R

/**
 * Each code from 1 to 5 is distinct, so code identifies a constant.
 */
enum class Status(val code: Int, @DrawableRes val imageDrawable: Int, val description: String ) {
  CLEARLY_FOUND(1, R.drawable.ic_baseline_check_circle_outline_24_match, "Offen"),
  SIMILAR_FOUND(2, R.drawable.ic_baseline_check_circle_outline_24_match_not_sure, "Vermutlich offen"),
  NOT_FOUND(3, R.drawable.ic_baseline_error_outline_24, "Nicht gefunden"),
  CLEARLY_DONE(4, R.drawable.ic_baseline_cloud_done_24_match, "Erledigt"),
  SIMILAR_DONE(5, R.drawable.ic_baseline_cloud_done_24_match_not_sure, "Vermutlich erledigt");
}
