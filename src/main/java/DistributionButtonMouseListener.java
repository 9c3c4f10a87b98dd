/*
 * Forwards mouse events from a JTable to the JButton painted in the cell under the pointer,
 * because a table only paints renderer components and those never receive input themselves. Every
 * callback hands its event to forwardEventToButton, which finds the cell, converts the event into
 * the button's coordinates, dispatches it and repaints the table so the button's new look shows.
 */
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumnModel;

public class DistributionButtonMouseListener implements MouseListener
{
    private JTable JTABLE;
    /**
     * The row comes from integer division, which assumes equal row heights: with rows 20 high, y =
     * 45 gives row 2. Events outside the cells, on non-button cells or on disabled buttons are
     * dropped.
     */
    private void forwardEventToButton(MouseEvent e){
        TableColumnModel columnModel = JTABLE.getColumnModel();
        int column = columnModel.getColumnIndexAtX(e.getX());
        int row    = e.getY() / JTABLE.getRowHeight();
        if(row < JTABLE.getRowCount() && row >= 0 && column < JTABLE.getColumnCount() && column >= 0){
            Object value = JTABLE.getValueAt(row, column);
            if(!(value instanceof JButton))return;
            JButton button = (JButton)value;
            if(button.isEnabled()){
                MouseEvent buttonEvent = (MouseEvent)SwingUtilities.convertMouseEvent(
                JTABLE, e, button);
                button.dispatchEvent(buttonEvent);
                JTABLE.repaint();
            }
        }else return;
    }

    public DistributionButtonMouseListener(JTable table){
        JTABLE = table;
    }

    @Override
    public void mouseClicked(MouseEvent e){
        forwardEventToButton(e);
    }

    @Override
    public void mouseEntered(MouseEvent e){
        forwardEventToButton(e);
    }

    @Override
    public void mouseExited(MouseEvent e){
        forwardEventToButton(e);
    }

    @Override
    public void mousePressed(MouseEvent e){
        forwardEventToButton(e);
    }

    @Override
    public void mouseReleased(MouseEvent e){
        forwardEventToButton(e);
    }
}
