/*
 * A scroll pane that handles no key bindings itself and forwards every key event to the panel
 * given through setParent. That panel must be set before the first key event arrives.
 */
import java.awt.event.KeyEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

public class myJScrollPane extends JScrollPane
{
  private JPanel parent;

  public myJScrollPane()
  {
  }

  public void setParent( JPanel p )
  {
    this.parent = p;
  }

  protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed)
  {
    return false;
  }

  protected void processKeyEvent(KeyEvent e)
  {
    parent.dispatchEvent(e);
  }
}
