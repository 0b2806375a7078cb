/*
 * Drives the help window from the main window's menu and checks three things. The help opens on
 * the home page, a license link is followed, and going back restores the scroll position. The test
 * then opens the about dialog and checks its text.
 */
package fenveno.ui;

import static fenveno.ui.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.Point;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JViewport;
import javax.swing.event.HyperlinkEvent;

import org.junit.jupiter.api.Test;

import fenveno.Main;

class HelpFrmTest {

  static String page(JEditorPane pane) {
    // Returns an empty string before a page is loaded, so the endsWith checks simply fail until
    // loading ends.
    return pane.getPage() != null ? pane.getPage().getPath() : "";
  }

  @Test
  void helpOpensStartPageFollowsLicenseLinkAndGoesBackToScrollPosition() throws Exception {
    LoadFrm frm = edt(() -> { LoadFrm f = new LoadFrm(); f.setVisible(true); return f; });
    EventQueue.invokeLater(() -> frm.getJMenuBar().getMenu(1).getItem(0).doClick());
    HelpFrm help = window(HelpFrm.class);
    JEditorPane pane = edt(() -> find(help, JEditorPane.class, x -> true));
    // The small size makes the home page taller than the viewport. The wait below needs at least
    // 100 pixels of extra height, or scrolling to y 100 could not hold.
    JViewport view = edt(() -> { help.setSize(400, 200); help.validate(); return (JViewport) pane.getParent(); });
    waitFor(() -> page(pane).endsWith("/help/home.htm")
                  && pane.getHeight() > view.getHeight() + 100);
    edt(() -> { view.setViewPosition(new Point(0, 100)); return null; });

    edt(() -> {
      // Calls the listener directly with an ACTIVATED event whose URL is resolved against the
      // current page.
      help.hyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, new URL(pane.getPage(), "license.htm")));
      return null;
    });
    waitFor(() -> page(pane).endsWith("/help/license.htm"));
    assertTrue(edt(pane::getText).contains(Main.COPYRIGHT));

    click(help, "Zur\u00fcck");
    // Allows 2 pixels of deviation in the restored scroll position.
    waitFor(() -> page(pane).endsWith("/help/home.htm") && Math.abs(view.getViewPosition().y - 100) <= 2);

    EventQueue.invokeLater(() -> frm.getJMenuBar().getMenu(1).getItem(3).doClick());
    String about = closeDialog();
    assertTrue(about.contains(Main.APPNAME + " " + Main.VERSION) && about.contains(Main.COPYRIGHT), about);
    // Disposed windows are no longer showing, so later window() lookups cannot pick them up.
    edt(() -> { help.dispose(); frm.dispose(); return null; });
  }
}
