/*
 * A table that handles no key bindings itself and forwards key events to its scroll pane. Each
 * settled selection is reported to Gate.distrib, after which focus returns to Gate.code. Rows are
 * coloured by the position of each ticket's reference in the database's list of showing
 * references. setParent and setPanel must both be called before events arrive or rows are painted.
 */
import java.awt.Component;
import java.awt.event.KeyEvent;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.TableCellRenderer;

public class myJTable extends JTable
{
  private JScrollPane parent;
  private DistributionPanel panel;

  public myJTable()
  {
  }

  public void setParent( JScrollPane p )
  {
    this.parent = p;
  }

  public void setPanel( DistributionPanel p )
  {
    this.panel = p;
  }
  
  public void valueChanged( ListSelectionEvent e )
  {
    if( e.getValueIsAdjusting() == false )
    {
      // The minimum index is -1 when the selection is empty, so clearing the selection is not
      // reported.
      if( ((DefaultListSelectionModel)e.getSource()).getMinSelectionIndex() >= 0 )
      {
        Gate.distrib( ((DefaultListSelectionModel)e.getSource()).getMinSelectionIndex() );
      }
    }
    super.valueChanged(e);
    Gate.code.requestFocus();
  }

  protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed)
  {
    return false;
  }

  protected void processKeyEvent(KeyEvent e)
  {
    parent.dispatchEvent(e);
  }

  public Class getColumnClass(int column)
  {   
    // The class comes from the first row's value, so every row of that column is rendered as that
    // type.
    return getValueAt(0, column).getClass();   
  } 
	
  public Component prepareRenderer(TableCellRenderer renderer, int row, int column) 
  {
    Component c = super.prepareRenderer(renderer, row, column);
		
    int selected = this.getSelectedRow();
    JComponent com = (JComponent)c;
		
    // Only the selected row is opaque, so the other rows show whatever is behind the table.
    if( row != selected )
    {
      com.setOpaque( false );
    }
    else
    {
      com.setOpaque( true );
    }
		
    if( !c.getBackground().equals(this.getSelectionBackground()) )
    {
      // The row index is used directly as an index into showingTickets, so the table rows must
      // stay in the same order as that list.
      String type = this.panel.DATABASE_MARSHALL.showingTickets.get(row)[2];
      for( int i = 0; i < this.panel.DATABASE_MARSHALL.showingRefs.size(); i++ )
      {
        if( this.panel.DATABASE_MARSHALL.showingRefs.get(i).equals(type) )
        {
          // The colour alternates with the reference's position in showingRefs. With refs [A, B,
          // C], a ticket whose reference is C is found at index 2 and gets COL1, and one with
          // reference B gets COL3.
          if( i % 2 == 0 )
          {
            c.setForeground( Gate.COL1 );
          }
          else
          {
            c.setForeground( Gate.COL3 );
          }
          break;
        }
      }
    }
    return c;
  }
}
