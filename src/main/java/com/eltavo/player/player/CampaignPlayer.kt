/*
 * Drives a Campaign on the main looper: apply swaps in new content and starts at step 0, stop
 * clears everything, and runStep does the cycling. Each runStep picks the next allowed step, fades
 * the stage out, then renders it through the injected closures and fades it back in. It then posts
 * itself for the following step. The fields campaign, index, advance and shownSig are shared
 * between runStep, the fade end action and stop. The end action re-checks campaign and index so a
 * stale fade cannot paint over a newer step.
 */
package com.eltavo.player.player

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View

/**
 * The campaign step cycler. One screen plays a schedule of steps; each step
 * shows a layout or an item for its duration, then the next; the schedule
 * loops. Steps whose gate is not allowed are skipped.
 *
 * Rendering and step callbacks are injected as closures, so the cycler only
 * owns the timing. One handler owns the clock and only one advance is ever
 * pending; it stops via [stop].
 */
class CampaignPlayer(
    private val stage: View,
    private val zones: () -> ZoneManager?,
    private val render: (CampaignStep) -> Unit,
    private val onLayoutStart: (CampaignStep.Layout) -> Unit,
    private val onItemStart: (CampaignStep.Item) -> Unit,
    /** Called when no step is currently allowed; re-checked on a slow tick. */
    private val onNothingAllowed: () -> Unit
) {
    /**
     * Bound to the main looper, so advances run on the same thread as the stage's animations.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var campaign: Campaign? = null
    /**
     * -1 means nothing is playing: before start, after stop, or while every step is blocked.
     */
    private var index: Int = -1
    /**
     * The single pending advance, kept so it can be removed before another is posted.
     */
    private var advance: Runnable? = null
    // sig of whatever is on stage — set only for a layout step, null across an
    // item and at boot. The one input to Campaign.keepsStage (see its kdoc).
    private var shownSig: String? = null

    /** The step now on stage. */
    val currentIndex: Int get() = index
    /**
     * Stays true while every step is blocked, since the campaign is kept and retried.
     */
    val isActive: Boolean get() = campaign != null

    /**
     * Start (or re-sync to) [c]. Idempotent by sig: re-delivered identical
     * content must not restart the step being shown.
     */
    fun apply(c: Campaign) {
        // The incoming object is not stored on a match, so the current steps keep playing even if
        // only file_url or _ds changed.
        if (campaign?.sig == c.sig) return
        // Clearing shownSig here means the first step of a new campaign always repaints.
        stop()
        campaign = c
        Log.i(TAG, "playing ${c.steps.size} step(s)")
        runStep(0)
    }

    /** Tear down the cycler. */
    fun stop() {
        advance?.let { handler.removeCallbacks(it) }
        advance = null
        campaign = null
        index = -1
        shownSig = null
    }

    // A layout step with no zone items has nothing to paint, so it is blocked;
    // otherwise the ZoneManager decides from the step's gate.
    private fun allowed(s: CampaignStep): Boolean = try {
        if (s is CampaignStep.Layout && s.zoneItems.isEmpty()) {
            false
        } else {
            // With no ZoneManager available, every step with items is allowed.
            zones()?.allows(s.gate) ?: true
        }
    } catch (e: Throwable) {
        true // never let a gate bug black a step the floor could satisfy
    }

    /** Show step [from] (wrapping), arm the next advance. Loops forever. */
    private fun runStep(from: Int) {
        val c = campaign ?: return
        // Disarm first: however we got here, only one advance is ever pending.
        advance?.let { handler.removeCallbacks(it) }
        val next = Campaign.nextAllowed(c.steps, from) { allowed(it) }
        if (next == -1) {
            // Every step is blocked: report it and re-evaluate on a slow tick.
            index = -1
            shownSig = null
            onNothingAllowed()
            // Retries from the same position, so play resumes where it stalled rather than at step
            // 0.
            schedule(30_000) { runStep(from) }
            return
        }
        // Set before the fade so the end action can tell whether a later step has superseded it.
        index = next
        val step = c.steps[next]

        // Same layout already on stage: skip the repaint and just restart the timer.
        if (step is CampaignStep.Layout && Campaign.keepsStage(shownSig, step)) {
            // No fade on this path, so the step gets exactly its duration. The start callback
            // still fires on each pass.
            runCatching { onLayoutStart(step) }
                .onFailure { Log.w(TAG, "layout log failed: ${it.message}") }
            schedule(step.durationMs) { runStep(next + 1) }
            return
        }

        // withEndAction only runs when an animation ends normally, so cancelling drops a previous
        // step's pending render.
        stage.animate().cancel()
        stage.animate().alpha(0f).setDuration(FADE_MS).withEndAction {
            // Guarded: stop() may have landed during the fade.
            if (campaign !== c || index != next) return@withEndAction
            // Render faults are per-step: log and carry on with the cycle.
            shownSig = null
            runCatching {
                render(step)
                shownSig = (step as? CampaignStep.Layout)?.stageSig
            }
                .onFailure { e ->
                    Log.w(TAG, "step $next failed to render: ${e.message}")
                }
            // Start callbacks fire even when render failed.
            when (step) {
                is CampaignStep.Layout -> onLayoutStart(step)
                is CampaignStep.Item -> onItemStart(step)
            }
            stage.animate().alpha(1f).setDuration(FADE_MS).start()
        }.start()

        // The fade-out is added so the step keeps its full duration on stage.
        schedule(step.durationMs + FADE_MS) { runStep(next + 1) }
    }

    /**
     * Overwrites advance without removing the old one; runStep removes it before every call here.
     */
    private fun schedule(delayMs: Long, fn: () -> Unit) {
        val r = Runnable { fn() }
        advance = r
        handler.postDelayed(r, delayMs)
    }

    companion object { const val FADE_MS = 250L }

    private val TAG = "CampaignPlayer"
}
