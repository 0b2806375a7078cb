package fenveno.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;

/**
 * Hilfen für Tests der Fenster: Aufrufe im Event-Thread, Suchen von Fenstern und Komponenten.
 */
class Gui {

  static <T> T edt(Callable<T> c) throws Exception {
    Object[] rv = new Object[1];
    Exception[] ex = new Exception[1];
    EventQueue.invokeAndWait(() -> {
      try {
        rv[0] = c.call();
      } catch (Exception e) {
        ex[0] = e;
      }
    });
    if (ex[0] != null) throw ex[0];
    @SuppressWarnings("unchecked") T t = (T) rv[0];
    return t;
  }

  static void waitFor(Callable<Boolean> cond) throws Exception {
    long end = System.currentTimeMillis() + 30000;
    while (!edt(cond)) {
      if (System.currentTimeMillis() > end) throw new AssertionError("Zeit abgelaufen");
      Thread.sleep(50);
    }
  }

  /** Wartet auf ein sichtbares Fenster der Klasse und liefert es. */
  static <T extends Window> T window(Class<T> type) throws Exception {
    Window[] found = new Window[1];
    waitFor(() -> {
      for (Window w : Window.getWindows()) {
        if (type.isInstance(w) && w.isShowing()) found[0] = w;
      }
      return found[0] != null;
    });
    return type.cast(found[0]);
  }

  /** Sucht im Fenster die erste Komponente der Klasse, die die Bedingung erfüllt. */
  static <T extends Component> T find(Container c, Class<T> type, Predicate<T> cond) {
    for (Component child : c.getComponents()) {
      if (type.isInstance(child) && cond.test(type.cast(child))) return type.cast(child);
      if (child instanceof Container) {
        T t = find((Container) child, type, cond);
        if (t != null) return t;
      }
    }
    return null;
  }

  /** Klickt die Schaltfläche mit dem Text, ohne auf modale Dialoge zu warten. */
  static void click(Container c, String text) throws Exception {
    AbstractButton b = edt(() -> find(c, AbstractButton.class, x -> text.equals(x.getText()) || text.equals(x.getToolTipText())));
    EventQueue.invokeLater(b::doClick);
  }

  /** Wartet auf einen Dialog, liefert seinen Text und schließt ihn. */
  static String closeDialog() throws Exception {
    JDialog d = window(JDialog.class);
    return edt(() -> {
      StringBuilder buf = new StringBuilder();
      collectText(d.getContentPane(), buf);
      d.dispose();
      return buf.toString();
    });
  }

  private static void collectText(Container c, StringBuilder buf) {
    for (Component child : c.getComponents()) {
      if (child instanceof javax.swing.text.JTextComponent) buf.append(((javax.swing.text.JTextComponent) child).getText());
      if (child instanceof javax.swing.JLabel) buf.append(((javax.swing.JLabel) child).getText()).append('\n');
      if (child instanceof Container) collectText((Container) child, buf);
    }
  }
}
