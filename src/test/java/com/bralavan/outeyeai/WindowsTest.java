/*
 * Runs Calls scripts against FloatingWindow and PipTextModule and checks what the screen command
 * prints. The overlay window must show only once the overlay permission is granted, and it must
 * carry the latest updateText. The PiP activity must show each update, with two texts shown as
 * "upper | lower".
 */
package com.bralavan.outeyeai;

import org.junit.Test;

import java.util.List;

/** The floating window (behind the overlay permission) and the PiP text activity, read from the screen. */
public class WindowsTest extends Booted {
  /**
   * The main activity's window may be printed first as an image, so this optional group matches a
   * screen with or without it.
   */
  private static final String SPLASH = "(window .*MainActivity: \\[image]\n)?";

  @Test
  public void floatingWindowShowsOnlyWithThePermissionAndFollowsUpdates() throws Exception {
    new Calls(modules).run(List.of("FloatingWindow.show \"first\"", "screen", "FloatingWindow.openOverlayPermissionSettings",
        "overlay true", "FloatingWindow.show \"second\"", "FloatingWindow.updateText \"heard words\"", "screen",
        "FloatingWindow.hide", "FloatingWindow.moveAppToBackground", "screen"));
    // The first screen may list no overlay window, so a show call without the permission displays
    // nothing.
    awaitPrinted("> screen\n" + SPLASH + "> FloatingWindow.openOverlayPermissionSettings\nactivity started: android.settings.action.MANAGE_OVERLAY_PERMISSION");
    awaitPrinted("window overlay: heard words\n");
    awaitPrinted("> screen\n" + SPLASH + "app moved to the background");
  }

  @Test
  public void pipTextActivityShowsEachUpdateUntilHidden() throws Exception {
    new Calls(modules).run(List.of("PipTextModule.show \"first\"", "PipTextModule.updateText \"single\"", "PipTextModule.updateText2 \"upper\" \"lower\"", "screen",
        "PipTextModule.updateText3 [{\"text\": \"one\", \"translation\": \"eins\"}]", "screen", "PipTextModule.updateText \"single again\"", "screen",
        "PipTextModule.hide", "screen"));
    awaitPrinted("PipTextActivity: upper \\| lower\n");
    awaitPrinted("PipTextActivity: one \\| eins\n");
    awaitPrinted("PipTextActivity: single again\n");
    // \z ties the match to the end of the output, so the last screen after hide must print nothing
    // more.
    awaitPrinted("> PipTextModule.hide\n> screen\n" + SPLASH + "\\z");
  }
}
