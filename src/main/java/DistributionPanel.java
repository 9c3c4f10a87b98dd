/*
 * Shows a scrollable three-column table of tickets and lets each valid one be redeemed through a
 * button in its row. update rebuilds the row list from DATABASE_MARSHALL.showingTickets and tells
 * the model to refresh. The model reads that list, a custom renderer paints each JButton itself,
 * and DistributionButtonMouseListener passes table mouse events on to the button under the
 * pointer. That button's click handler calls Gate.redeem with the row's code. A marshall must be
 * supplied through the constructor or setMarshall before any rows appear.
 */
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

public class DistributionPanel extends JPanel
{
    /**
     * While null, the model reports no rows, update only repaints and empty does nothing.
     */
    public DatabaseMarshall DATABASE_MARSHALL;
    private AbstractTableModel MODEL;
    /**
     * One Object[] per row: the code, the ticket's element 12, and the redeem JButton.
     */
    private Vector<Object[]> DATA;
    public myJTable JTABLE;
    private myJScrollPane SCROLL;
    private TableCellRenderer RENDERER;
    private TableCellRenderer DEFAULT_RENDERER;

    public DistributionPanel(DatabaseMarshall datamarshall)
    {
        setLayout(null);
        DATABASE_MARSHALL = datamarshall;
        DATA = new Vector<Object[]>();

        MODEL = new AbstractTableModel(){
            int cols = 3;
            public int getColumnCount(){
                return cols;
            }

            public int getRowCount(){
                if(DATABASE_MARSHALL == null)return 0;
                return DATA.size();
            }

            public Object getValueAt(int row, int col){
                if(row < DATA.size() && row >= 0){
                    if(col < DATA.get(row).length && col >= 0)
                    return DATA.get(row)[col];
                    else return null;
                }
                return null;
            }

            public String getColumnName(int col) {
                if(col == 0)return "Code";
                if(col == 1)return "Type";
                if(col == 2)return "Redeem";
                return "";
            }

            // The class is taken from the first row, so column 2 reports JButton and picks up the
            // renderer registered for JButton.class below.
            public Class getColumnClass(int c){
                return getValueAt(0, c).getClass();
            }
        };

        JTABLE = new myJTable();
        JTABLE.setModel(MODEL);
        // Equal min, max and preferred values fix each width: 64 + 130 + 105 = 299, which fits
        // inside the 300-wide scroll pane.
        JTABLE.getColumn("Code").setPreferredWidth(64);
        JTABLE.getColumn("Code").setMaxWidth(64);
        JTABLE.getColumn("Code").setMinWidth(64);
        JTABLE.getColumn("Type").setPreferredWidth(130);
        JTABLE.getColumn("Type").setMaxWidth(130);
        JTABLE.getColumn("Type").setMinWidth(130);
        JTABLE.getColumn("Redeem").setPreferredWidth(105);
        JTABLE.getColumn("Redeem").setMaxWidth(105);
        JTABLE.getColumn("Redeem").setMinWidth(105);
        JTABLE.setOpaque(false);
        JTABLE.getTableHeader().setVisible(false);
        JTABLE.getTableHeader().setOpaque(false);
        // A zero preferred size keeps the hidden header from taking space above the first row.
        JTABLE.getTableHeader().setPreferredSize(new Dimension(0,0));
        JTABLE.getTableHeader().setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
        JTABLE.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
        JTABLE.setRowHeight(20);
        JTABLE.setSelectionBackground(Gate.SEL1);
        // Kept so that values which are not components still get the standard text rendering.
        DEFAULT_RENDERER = JTABLE.getDefaultRenderer(null);

        // Renders component values (the redeem buttons) directly
        RENDERER = new javax.swing.table.TableCellRenderer(){

            public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int col) {

                if (value instanceof Component)
                return (Component)value;
                return DEFAULT_RENDERER.getTableCellRendererComponent(
                table, value, isSelected, hasFocus, row, col);
            }
        };
        JTABLE.setDefaultRenderer(JButton.class, RENDERER);
        // The painted buttons get no events of their own, so this listener forwards them.
        JTABLE.addMouseListener(new DistributionButtonMouseListener(JTABLE));

        SCROLL = new myJScrollPane();
        SCROLL.getViewport().add(JTABLE);
        SCROLL.setParent(this);
        SCROLL.setBounds(0, 0, 300, 260);
        SCROLL.setOpaque(false);
        SCROLL.getViewport().setOpaque(false);
        SCROLL.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
        JTABLE.setParent(SCROLL);
        JTABLE.setPanel(this);

        add(SCROLL);
    }

    public void setMarshall(DatabaseMarshall marshall){
        DATABASE_MARSHALL = marshall;
        repaint();
    }

    /**
     * These icons are loaded from paths relative to the working directory. The disabled icon marks
     * redeemed tickets.
     */
    final ImageIcon valid = new ImageIcon("G/buttons/button_Valid_a.png");
    final ImageIcon valid_pressed = new ImageIcon("G/buttons/button_Valid_b.png");
    final ImageIcon redeemed = new ImageIcon("G/buttons/button_Redeemed.png");

    public void update(){
        if(DATABASE_MARSHALL != null){
            DATA.removeAllElements();
            for(int i=0;i<DATABASE_MARSHALL.showingTickets.size();i++){
                // Element 0 is the code passed to Gate.redeem and element 12 fills the second
                // column. An element 1 equal to "Y" marks the ticket as redeemed.
                final String code = DATABASE_MARSHALL.showingTickets.get(i)[0];
                final String name = DATABASE_MARSHALL.showingTickets.get(i)[12];

                String type = "VALID";
                if(DATABASE_MARSHALL.showingTickets.get(i)[1].equals("Y"))type = "REDEEMED";
                final JButton button = new JButton(valid);
                button.setPressedIcon(valid_pressed);
                button.setDisabledIcon(redeemed);
                // Only the click triggers redemption. Each update builds a fresh button and
                // listener, and each captures its own row's code.
                button.addMouseListener(new MouseListener(){
                    public void mouseExited(MouseEvent e){

                    }
                    public void mouseEntered(MouseEvent e){

                    }
                    public void mouseReleased(MouseEvent e){

                    }
                    public void mousePressed(MouseEvent e){}
                    public void mouseClicked(MouseEvent e){
                        Gate.redeem(code);
                    }
                });
                // A disabled button shows the redeemed icon and receives no forwarded events, so a
                // redeemed ticket cannot be redeemed again from this table.
                if(DATABASE_MARSHALL.showingTickets.get(i)[1].equals("Y"))button.setEnabled(false);
                DATA.add(new Object[]{code,name,button});
            }
            // Without this event the JTable keeps showing the old row count and cells.
            MODEL.fireTableDataChanged();
        }
        repaint();
    }

    /**
     * Clears the rows without repainting the panel itself; the model event alone makes the table
     * redraw.
     */
    public void empty(){
        if(DATABASE_MARSHALL != null){
            DATA.removeAllElements();
            MODEL.fireTableDataChanged();
        }
    }

    @Override
    protected void paintComponent(Graphics g){
        super.paintComponent(g);
    }
}
