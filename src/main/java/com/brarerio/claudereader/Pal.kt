/*
 * Supplies the app's colours as computed properties, each choosing between a light and a night
 * value on every read according to the shared dark flag. load copies that flag from Prefs, and
 * wrap calls load before building a context whose night-mode bits match it, so resources resolved
 * through that context agree with the colours here. styleSystemBars reads barIsLight, which is
 * derived from the current bar colour, so it only gives the right icon shade once dark has been
 * set. uprightOnPhones is separate from the palette and only sets an orientation request on the
 * activity.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.view.Window

/**
 * The app's colours, each with a light and a dark value. [dark] chooses which
 * one is handed out; [load] reads it from the saved preferences.
 */
object Pal {
    /**
     * Volatile so a write on one thread is seen by reads on others; every getter reads it afresh,
     * so changing it alters every colour returned from then on with nothing to refresh.
     */
    @Volatile var dark = false

    /** Lock phones (smallest width under 600dp) to portrait; leave tablets free. */
    fun uprightOnPhones(activity: Activity) {
        // The smallest width does not change with rotation, so a device is classed once. For
        // example, 411dp gets user portrait, while 800dp is left unspecified and follows the
        // platform default.
        activity.requestedOrientation =
            if (activity.resources.configuration.smallestScreenWidthDp < 600)
                ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
            else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    /** Dark status and navigation bar icons on a light bar, light ones otherwise. */
    fun styleSystemBars(w: Window) {
        val flags = 0x2010   // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | LIGHT_NAVIGATION_BAR
        val decor = w.decorView
        // The two bits are ORed into, or masked out of, the existing visibility, so any other
        // flags already set on the decor view are kept.
        decor.systemUiVisibility =
            if (barIsLight) decor.systemUiVisibility or flags
            else             decor.systemUiVisibility and flags.inv()
    }

    /** A context whose night mode follows the saved preference rather than the system. */
    fun wrap(base: Context): Context {
        // Loading first keeps the night bits below and the colour getters in agreement, both taken
        // from the same saved preference.
        load(base)
        // The configuration is copied so the base context's own configuration is never modified.
        val c = Configuration(base.resources.configuration)
        // Only the bits under UI_MODE_NIGHT_MASK are cleared and replaced with YES or NO; the UI
        // mode type bits pass through unchanged.
        c.uiMode = (c.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
            (if (dark) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO)
        return base.createConfigurationContext(c)
    }

    fun load(ctx: Context) { dark = Prefs(ctx).dark }

    /**
     * Every colour getter goes through here with the light value first, so pick(a, b) returns b
     * only while dark is true.
     */
    private fun pick(light: Int, night: Int) = if (dark) night else light
    /**
     * Color.parseColor throws IllegalArgumentException on a malformed string; since getters parse
     * on each read, such a string would fail at its first read rather than when the object loads.
     */
    private fun hex(s: String) = Color.parseColor(s)

    // Surfaces.
    val page    get() = pick(hex("#FEFAF0"), hex("#606677"))
    val surface get() = pick(hex("#FEFCF6"), hex("#55617C"))
    val field   get() = pick(hex("#F1EADB"), hex("#3C465D"))
    val track   get() = pick(hex("#E6DDC8"), hex("#3B465E"))
    val piece   get() = pick(hex("#FDFBF7"), hex("#66718F"))
    val line    get() = pick(hex("#E2D8C4"), hex("#2E3B5A"))

    // Text.
    val ink      get() = pick(hex("#1E2A4A"), hex("#F6F0E2"))
    val muted    get() = pick(hex("#6B6A70"), hex("#A7AFC4"))
    val faint    get() = pick(hex("#ABA69C"), hex("#5E6A86"))
    /** Whether [bar] is pale enough that its icons want to be dark. */
    val barIsLight get() = Color.luminance(bar) > 0.5f
    /**
     * Changing either value here can flip barIsLight, and with it the icon shade chosen by
     * styleSystemBars.
     */
    val bar        get() = pick(hex("#FEFAF0"), hex("#5F6677"))
    val onBar      get() = pick(hex("#FEFAF1"), hex("#F6F0E2"))

    // Accent.
    val accent      get() = pick(hex("#C25F56"), hex("#D56653"))
    /** Text that should read as the accent, such as links. */
    val link        get() = pick(hex("#C64539"), hex("#FFC8BC"))
    val accentSoft  get() = pick(hex("#FFFAF0"), hex("#3A2A3C"))
    val accentTint  get() = pick(hex("#F8E7DD"), hex("#3A2A3C"))
    val accentEdge  get() = pick(hex("#F0C2B8"), hex("#5A3A48"))

    /**
     * Raw ARGB ints with alpha in the top byte; in each mode the low 24 bits repeat that mode's
     * accent value.
     */
    val ripple      get() = pick(0x33C25F56, 0x44D56653)
    /** The accent at low alpha. */
    val accentFaint get() = pick(0x50C25F56, 0x60D56653)
    val chosen      get() = pick(hex("#C98F14"), Color.WHITE)
    // Speaker tints, and the green/red actions.
    val claudeBg    get() = claudeBubble
    val claudeName  get() = pick(hex("#C0473A"), hex("#FF8A78"))
    val solBg       get() = pick(hex("#EBF1E4"), hex("#4E5A53"))
    val solName     get() = pick(hex("#24607A"), hex("#7CC8DC"))
    val solSoft     get() = pick(hex("#DDE9EE"), hex("#1B3A46"))
    val group       get() = pick(hex("#7C5CBE"), hex("#B39CF0"))
    val green       get() = pick(hex("#2E8A48"), hex("#6FCF8A"))
    val onGreen     get() = pick(hex("#FFFFFF"), hex("#6FCF8A"))
    val greenSoft   get() = pick(hex("#5C9B60"), hex("#1E3A30"))
    val greenEdge   get() = pick(hex("#BFE0C8"), hex("#2E5A44"))
    val red         get() = pick(hex("#8A0000"), hex("#FF7A6E"))
    val redSoft     get() = pick(hex("#FBE6E4"), hex("#3D2430"))
    val redEdge     get() = pick(hex("#F2C4C0"), hex("#5E3440"))

    val amber       get() = pick(hex("#C98F14"), hex("#F2B84B"))
    val amberSoft   get() = pick(hex("#F7EBCB"), hex("#3A3222"))
    // Translucent highlight colour.
    val highlight   get() = pick(Color.argb(140, 0xFF, 0xC4, 0x00), Color.argb(110, 0xE3, 0xA9, 0x2B))

    /** A thin translucent shading for a pressed state, in either mode. */
    val shade get() = pick(0x1C000000, 0x28FFFFFF)
    val ban         get() = pick(hex("#FBE08A"), hex("#4D3D12"))
    val banEdge     get() = pick(hex("#D9A21B"), hex("#F2B84B"))
    val banInk      get() = pick(hex("#7A5200"), hex("#F2B84B"))
    val blue        get() = pick(hex("#346EBE"), hex("#7FA8F0"))

    // Pin colours.
    val pinGreen    get() = pick(hex("#509B5C"), hex("#4F9C5E"))
    val pinYellow   get() = pick(hex("#CB9D2A"), hex("#CEA155"))
    val pinRed      get() = pick(hex("#C64539"), hex("#E66652"))

    // The application bar.
    val titleText   get() = pick(hex("#932C25"), hex("#F6F0E2"))
    /** The bar's icons. */
    val barIcon get() = pick(hex("#383838"), hex("#F6F0E2"))
    val logo        get() = pick(hex("#C64539"), hex("#F06A55"))
    val logoText    get() = pick(hex("#FFFFFF"), hex("#FFFFFF"))

    // Session rows.
    val sessionText get() = pick(hex("#1E2A4A"), hex("#F6F0E2"))

    // The reply pane.
    val replyIcon   get() = pick(hex("#383838"), hex("#F6F0E2"))
    val replyText   get() = pick(hex("#1E2A4A"), hex("#F6F0E2"))
    val replyHint   get() = pick(hex("#6B6A70"), hex("#A7AFC4"))

    // The hold-to-talk button.
    val talk        get() = pick(hex("#CD4D42"), hex("#F06A55"))
    val talkIcon    get() = pick(hex("#FFFFFF"), hex("#FFFFFF"))
    val buttonIcon   get() = pick(hex("#1E2A4A"), hex("#F6F0E2"))
    val meText      get() = pick(hex("#FFFFFF"), Color.WHITE)

    // Bubbles.
    val claudeBubble get() = pick(hex("#FFF0E5"), hex("#685E5E"))
    /**
     * Bubble text and time text use the same pairs as ink and muted, so a change to one set does
     * not carry over to the other.
     */
    val bubbleText   get() = pick(hex("#1E2A4A"), hex("#F6F0E2"))
    val timeText    get() = pick(hex("#6B6A70"), hex("#A7AFC4"))

    // The "working" affordance.
    val workBg      get() = pick(hex("#FFFAF0"), hex("#84868B"))
    val workText    get() = pick(hex("#C64539"), Color.WHITE)

    val modeIcon    get() = pick(hex("#1F2B49"), hex("#A7AFC4"))

    // Filled buttons.
    val fillButton  get() = pick(hex("#C64539"), hex("#F06A55"))
    val fillText    get() = pick(hex("#FFFFFF"), hex("#FFFFFF"))
    val menuIcon    get() = pick(hex("#C64539"), hex("#F06A55"))

    // Quick replies and choices.
    val quickBg     get() = pick(hex("#F0E5CC"), hex("#3D4352"))
    val quickText   get() = pick(hex("#1E2A4A"), hex("#F6F0E2"))
    val choiceText  get() = pick(hex("#C64539"), hex("#F6F0E2"))
    val quickIcon   get() = pick(hex("#1F2B49"), hex("#FFFFFF"))
    /**
     * Uses the same pair as fillButton and menuIcon; all three must be edited together to stay
     * matched.
     */
    val switchOn    get() = pick(hex("#C64539"), hex("#F06A55"))
}
