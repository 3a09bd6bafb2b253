/*
 * Maps a file-like name to the resource id of a background drawable, with the logomark drawable as
 * the result for any unknown name.
 */
package dranozo.sdk.ui;

import dranozo.sdk.R;

/**
 * Take a filename and assume it's in the drawables.
 * Allow partial file paths etc and then do a lookup
 * of a name in drawables, once found return a resource id
 * for a default image if nothing is found
 */
public class DrawableFromName {

    /**
     * Strips a directory prefix and extension, then matches the base name exactly and
     * case-sensitively. Example: "images/inferno.png" gives startPos 7 and endPos 14, so the key
     * is "inferno" and back_inferno is returned. With no slash, lastIndexOf is -1 and startPos
     * becomes 0. With no dot after it, endPos is the length. Only the first dot after the last
     * slash counts, so "inferno.v2.png" also yields "inferno".
     */
    public static int getBackground(String name) {

        int startPos = name.lastIndexOf('/') + 1;
        int endPos = name.indexOf('.', startPos);

        if (endPos < 0) endPos = name.length();
        name = name.substring(startPos, endPos);

        // Keys are hyphenated, while resource names use underscores and a back_ prefix.
        switch (name) {
            case "aralon-sword-and-shadow":
                return R.drawable.back_aralon_sword_and_shadow;
            case "breach-and-clear":
                return R.drawable.back_breach_and_clear;
            case "dr-schplots-nanobots":
                return R.drawable.back_dr_schplots_nanobots;
            case "flick-fishing-remastered":
                return R.drawable.back_flick_fishing_remastered;
            case "hail-to-the-king-deadbat":
                return R.drawable.back_hail_to_the_king_deadbat;
            case "fireball-se":
                return R.drawable.back_fireball_se;
            case "inferno":
                return R.drawable.back_inferno;
            case "orc-vengeance":
                return R.drawable.back_orc_vengeance;
            case "paint-it-back":
                return R.drawable.back_paint_it_back;
            case "pocket-rpg":
                return R.drawable.back_pocket_rpg;
            case "puzzlejuice":
                return R.drawable.back_puzzlejuice;
            case "return-of-the-zombie-king":
                return R.drawable.back_return_of_the_zombie_king;
            case "roofbot-puzzler-on-the-roof":
                return R.drawable.back_roofbot_puzzler_on_the_roof;
            case "the-big-journey":
                return R.drawable.back_the_big_journey;
            case "spider-2":
                return R.drawable.back_spider_2;
            case "zombie-match-defense":
                return R.drawable.back_zombie_match_defense;
            case "bardbarian":
                return R.drawable.back_bardbarian;
            default:
                return R.drawable.logomark;
        }
    }
}
